/*
 * Builds one in-memory Lucene index of points, named roads, bus lines and bus stations read from
 * the local database, and answers text queries and nearby lookups from it. The first search calls
 * build, which fills the static entries list and the RAMDirectory together, and each Lucene
 * document stores its position in that list so a hit can be turned back into a PointItem. reset
 * drops the directory, and the next search rebuilds both. searchAround either runs a text search,
 * scans the entries within a radius, or joins bus stations and metro stations in SQL, then fills
 * in distances and sorts nearest first.
 */
package app.search.local;

import android.content.Context;
import android.graphics.Color;

import com.carto.core.MapPos;
import com.vividsolutions.jts.geom.Geometry;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.h2gis.utilities.SpatialResultSet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.main.data.database.DatabaseManager;
import app.map.metro.MetroLine;
import app.map.metro.PointItem;
import app.provider.personal.PersonalPointStore;
import app.rightmenu.HighwayNames;
import app.util.GeoUtils;

/**
 * Full-text search over the places of the local database: points, named roads, bus lines and bus
 * stations, indexed once per process (and again after a delete) in an in-memory Lucene index.
 * Result types: 0 road, 1 point, 2 bus line, 3 bus station. A hit's score is kept in the item's
 * rotation, which the search screen ranks by. Also lists the places around a position for the
 * nearby screen.
 */
public class PoiSearcher {

    /**
     * These codes are written into each document's "type" field as strings, and search matches
     * them exactly with TermQuery, so they must stay in step with build.
     */
    public static final int TYPE_ROAD = 0;
    public static final int TYPE_POINT = 1;
    public static final int TYPE_BUS_LINE = 2;
    public static final int TYPE_BUS_STATION = 3;

    /**
     * Both radii are compared with GeoUtils.distance results; NEARBY_RADIUS limits the plain
     * nearby list and STATION_RADIUS limits bus and metro stations.
     */
    private static final double NEARBY_RADIUS = 3000;
    private static final double STATION_RADIUS = 1000;

    /**
     * Shared by all instances and replaced together under the class lock in build; an entry's
     * position in this list is the "index" value stored in its document, and a null directory
     * means the index still has to be built.
     */
    private static List<Entry> entries;
    private static RAMDirectory directory;

    private final Context context;
    /**
     * The same analyzer tokenizes documents in build and parses queries in search, so indexed
     * terms and query terms are split and lower-cased alike.
     */
    private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);

    public PoiSearcher(Context context) {
        this.context = context;
    }

    /**
     * Places whose name, address or category holds words starting with each word of the query,
     * best first, of the given result types.
     */
    public List<PointItem> search(String query, int maxHits, ArrayList<Integer> types) throws IOException, ParseException {
        List<PointItem> items = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        // Each word becomes one required clause: an exact name match boosted by 4, or a prefix
        // match on name, address or category. For example "park cafe" gives "+(name:park^4
        // name:park* address:park* category:park*) +(name:cafe^4 ...)". Escaping keeps characters
        // such as ':' or '*' in user text literal.
        for (String word : normalize(query).split("\\s+")) {
            if (word.length() > 0) {
                String term = QueryParser.escape(word);
                text.append("+(name:").append(term).append("^4 name:").append(term)
                        .append("* address:").append(term).append("* category:").append(term).append("*) ");
            }
        }
        // A blank or whitespace-only query returns here, before build, so it never reads the
        // database.
        if (text.length() == 0) {
            return items;
        }
        build();
        // The type clauses are SHOULD inside a group that is itself MUST, so a hit has to match at
        // least one of the requested types.
        BooleanQuery typeQuery = new BooleanQuery();
        for (Integer type : types) {
            typeQuery.add(new TermQuery(new Term("type", String.valueOf(type))), BooleanClause.Occur.SHOULD);
        }
        BooleanQuery fullQuery = new BooleanQuery();
        fullQuery.add(new QueryParser(Version.LUCENE_36, "name", analyzer).parse(text.toString()), BooleanClause.Occur.MUST);
        fullQuery.add(typeQuery, BooleanClause.Occur.MUST);

        // The reader is closed in finally, so it is released even when the search or a document
        // lookup throws.
        IndexReader reader = IndexReader.open(directory);
        try {
            IndexSearcher searcher = new IndexSearcher(reader);
            TopDocs hits = searcher.search(fullQuery, maxHits);
            for (ScoreDoc hit : hits.scoreDocs) {
                // The stored "index" field gives the hit's position in entries, and toItem gives a
                // fresh item each time, so setting the score below never changes a cached object.
                PointItem item = entries.get(Integer.parseInt(searcher.doc(hit.doc).get("index"))).toItem();
                // The score goes into both rotation and relevance, which lets the search screen
                // sort by it.
                item.setRotation(hit.score);
                item.relevance = hit.score;
                items.add(item);
            }
            searcher.close();
        } finally {
            reader.close();
        }
        return items;
    }

    /**
     * The places around a position, nearest first, each with its distance in metres: bus stations
     * within 1 km and the bus and metro lines that stop there for public transport, otherwise the
     * points within 3 km, or the points matching a word. Every item but a line or station is a
     * point of the local database, so it can be opened by its id.
     */
    public List<PointItem> searchAround(MapPos center, String word, boolean publicTransport) {
        List<PointItem> items = new ArrayList<>();
        try {
            // A word search does not filter by distance; every hit still gets its distance from
            // center in the loop below.
            if (word != null && word.trim().length() > 0) {
                ArrayList<Integer> types = new ArrayList<>();
                types.add(TYPE_POINT);
                items.addAll(search(word.trim(), 100, types));
            } else if (publicTransport) {
                build();
                items.addAll(busAround(center));
                items.addAll(metroAround(center));
            } else {
                build();
                for (Entry entry : entries) {
                    // Points from the personal layer are left out of the nearby list.
                    if (entry.type == TYPE_POINT && entry.layer != PersonalPointStore.PERSONAL_LAYER
                            && GeoUtils.distance(center, entry.position()) <= NEARBY_RADIUS) {
                        items.add(entry.toItem());
                    }
                }
            }
        } catch (IOException | ParseException e) {
            // A failure is only logged, and whatever items were already collected are still
            // measured, sorted and returned.
            e.printStackTrace();
        }
        for (PointItem item : items) {
            // A distance of 0 is treated as not yet set; stations and lines from busAround and
            // metroAround already carry theirs.
            if (item.getDistance() == 0) {
                item.setDistance(GeoUtils.distance(center, item.getPosition()));
            }
        }
        // Sorting nearest first also places each line at the distance of the station it was given.
        Collections.sort(items, Comparator.comparingDouble(PointItem::getDistance));
        return items;
    }

    private List<PointItem> busAround(MapPos center) {
        List<PointItem> stations = new ArrayList<>();
        // Lines are keyed by their database id, because only road entries have negated ids.
        Map<Long, Entry> lines = new HashMap<>();
        for (Entry entry : entries) {
            if (entry.type == TYPE_BUS_STATION && GeoUtils.distance(center, entry.position()) <= STATION_RADIUS) {
                PointItem station = entry.toItem();
                station.setDistance(GeoUtils.distance(center, entry.position()));
                stations.add(station);
            } else if (entry.type == TYPE_BUS_LINE) {
                lines.put(entry.id, entry);
            }
        }
        // Sorting stations before the query means the first station that shows a line is its
        // nearest, and the LinkedHashMap keeps that first one.
        Collections.sort(stations, Comparator.comparingDouble(PointItem::getDistance));
        // Each line is listed once, at its nearest station.
        Map<Long, PointItem> stoppingLines = new LinkedHashMap<>();
        // One statement is prepared and run again for each station; getId is the id cast to int by
        // toItem.
        try (PreparedStatement statement = connection().prepareStatement(
                "SELECT LINE_ID FROM STATION_LINE WHERE STATION_ID = ?")) {
            for (PointItem station : stations) {
                statement.setInt(1, station.getId());
                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    Entry line = lines.get(rs.getLong("LINE_ID"));
                    // A line already placed at a nearer station is skipped, so each line appears
                    // once.
                    if (line != null && !stoppingLines.containsKey(line.id)) {
                        PointItem item = line.toItem();
                        // The line item takes the station's position and distance, so it shows
                        // where it can be boarded.
                        item.setPosition(station.getPosition());
                        item.setDistance(station.getDistance());
                        stoppingLines.put(line.id, item);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        List<PointItem> items = new ArrayList<>(stations);
        items.addAll(stoppingLines.values());
        return items;
    }

    /** Each metro line with a station within 1 km, by its line number, at its nearest such station. */
    private List<PointItem> metroAround(MapPos center) {
        Map<Integer, PointItem> lines = new LinkedHashMap<>();
        try (PreparedStatement statement = connection().prepareStatement(
                "SELECT l.LINENUMBER, l.TITLE, l.ORIGIN, l.DESTINATION, l.COLOR, l.GEOMETRY, s.GEOMETRY AS STATION\n"
                        + "FROM METRO_LINES l JOIN METRO_STATIONS s ON s.LINENUMBER = l.LINENUMBER")) {
            // Unwrapping to the h2gis SpatialResultSet gives getGeometry for the line and station
            // columns.
            SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class);
            while (rs.next()) {
                Geometry station = rs.getGeometry("STATION");
                double distance = GeoUtils.distance(center, new MapPos(station.getCoordinate().x, station.getCoordinate().y));
                PointItem line = lines.get(rs.getInt("LINENUMBER"));
                // Only the nearest station per line number within 1 km wins. For example, stations
                // of one line at 800 m and 400 m keep the 400 m one, and a station at 1200 m is
                // never used.
                if (distance <= STATION_RADIUS && (line == null || distance < line.getDistance())) {
                    line = new MetroLine(rs.getInt("LINENUMBER"), station, rs.getGeometry("GEOMETRY"), rs.getString("TITLE"),
                            rs.getString("ORIGIN") + " - " + rs.getString("DESTINATION"), "metro", "METRO", Color.parseColor(rs.getString("COLOR")));
                    line.setDistance(distance);
                    lines.put(line.getId(), line);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>(lines.values());
    }

    private Connection connection() throws SQLException {
        return DatabaseManager.getConnection(context);
    }

    /** Drops the index, so the next search reads the places again (after a point is deleted). */
    public static synchronized void reset() {
        // Clearing the directory under the class lock that build also takes means a reset never
        // lands in the middle of a build; entries stays until the next build replaces it.
        directory = null;
    }

    /** Reads the places and indexes them, once per process and again after a reset. */
    private void build() throws IOException {
        synchronized (PoiSearcher.class) {
            // The check runs inside the lock, so two threads that call build together read the
            // database only once.
            if (directory != null) {
                return;
            }
            List<Entry> list = new ArrayList<>();
            try {
                readEntries(list);
            } catch (SQLException e) {
                // The SQL error is wrapped so callers deal with one exception type; directory
                // stays null, and the next call tries again.
                throw new IOException(e);
            }
            // The index is written completely before it is published, and entries is assigned
            // before directory, so a non-null directory always comes with its own list.
            RAMDirectory ram = new RAMDirectory();
            IndexWriter writer = new IndexWriter(ram, new IndexWriterConfig(Version.LUCENE_36, analyzer));
            for (int i = 0; i < list.size(); i++) {
                Entry entry = list.get(i);
                Document document = new Document();
                // "index" is only stored, to map a hit back, and "type" is indexed without
                // analysis so it matches the exact digit string.
                document.add(new Field("index", String.valueOf(i), Field.Store.YES, Field.Index.NO));
                document.add(new Field("type", String.valueOf(entry.type), Field.Store.NO, Field.Index.NOT_ANALYZED));
                addText(document, "name", entry.title);
                addText(document, "address", entry.address);
                addText(document, "category", entry.category);
                writer.addDocument(document);
            }
            writer.close();
            entries = list;
            directory = ram;
        }
    }

    private void readEntries(List<Entry> list) throws SQLException {
        Connection connection = connection();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT p.ID, p.TITLE, p.SUBTITLE, p.ICON, p.TYPE, p.ADDRESS, p.DESCRIPTION, p.FLAGGED,\n"
                        + "l.TITLE AS CATEGORY, ST_X(p.GEOMETRY) AS x, ST_Y(p.GEOMETRY) AS y\n"
                        + "FROM POINTS p LEFT JOIN LAYERS l ON l.ID = p.TYPE")) {
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                // Point entries come first and keep their positive database ids; layer, address,
                // category and the other extra fields are set after construction.
                Entry entry = new Entry(TYPE_POINT, rs.getLong("ID"), rs.getString("TITLE"), rs.getString("ICON"),
                        rs.getDouble("x"), rs.getDouble("y"));
                entry.subtitle = rs.getString("SUBTITLE");
                entry.layer = rs.getInt("TYPE");
                entry.address = rs.getString("ADDRESS");
                entry.description = rs.getString("DESCRIPTION");
                entry.flagged = rs.getBoolean("FLAGGED");
                entry.category = rs.getString("CATEGORY");
                list.add(entry);
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT ID, NAME, HIGHWAY, ICON, BRIDGE, TUNNEL, ST_X(ST_POINTONSURFACE(GEOMETRY)) AS x,\n"
                        + "ST_Y(ST_POINTONSURFACE(GEOMETRY)) AS y FROM ROADS WHERE NAME IS NOT NULL")) {
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                // The kind label is chosen in order: a bridge label when BRIDGE is 1, else a
                // tunnel label when TUNNEL is 1, else HighwayNames' name for the highway value.
                // The road's title is prefixed with that label unless the name already contains
                // it.
                String kind = rs.getInt("BRIDGE") == 1 ? "پل" : rs.getInt("TUNNEL") == 1 ? "تونل"
                        : HighwayNames.getName(rs.getString("HIGHWAY"));
                String name = rs.getString("NAME");
                Entry entry = new Entry(TYPE_ROAD, rs.getLong("ID"), name.contains(kind) ? name : kind + " " + name,
                        rs.getString("ICON") != null ? rs.getString("ICON") : "street", rs.getDouble("x"), rs.getDouble("y"));
                entry.category = kind;
                // The raw highway value replaces the default kind from the constructor and becomes
                // the item's typeName.
                entry.kind = rs.getString("HIGHWAY");
                list.add(entry);
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT ID, LINE_NUMBER, DETAIL, ST_X(ST_STARTPOINT(GEOMETRY)) AS x, ST_Y(ST_STARTPOINT(GEOMETRY)) AS y\n"
                        + "FROM BUS_LINES")) {
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                // DETAIL is copied to both subtitle and address, so a bus line can be found by
                // words in its detail text as well as by its title.
                Entry entry = new Entry(TYPE_BUS_LINE, rs.getLong("ID"), "خط " + rs.getString("LINE_NUMBER"), "bus",
                        rs.getDouble("x"), rs.getDouble("y"));
                entry.subtitle = rs.getString("DETAIL");
                entry.address = rs.getString("DETAIL");
                entry.category = "اتوبوس";
                list.add(entry);
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT ID, TITLE, ST_X(GEOMETRY) AS x, ST_Y(GEOMETRY) AS y FROM BUS_STATIONS")) {
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                // Bus stations have only a prefixed title and a category, so search finds them by
                // those fields alone.
                Entry entry = new Entry(TYPE_BUS_STATION, rs.getLong("ID"), "ایستگاه " + rs.getString("TITLE"),
                        "busstations", rs.getDouble("x"), rs.getDouble("y"));
                entry.category = "اتوبوس";
                list.add(entry);
            }
        }
    }

    private static void addText(Document document, String field, String value) {
        // A null value adds no field, so that entry can never match a term in that field.
        if (value != null) {
            document.add(new Field(field, normalize(value), Field.Store.NO, Field.Index.ANALYZED));
        }
    }

    /**
     * Arabic yeh and kaf are written as their Persian forms, Persian and Arabic digits as Latin
     * ones, and the half-space splits words.
     */
    private static String normalize(String text) {
        // Each character is mapped one for one, so the result has the same length as the input.
        StringBuilder normalized = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '\u06f0' && c <= '\u06f9') {
                c = (char) ('0' + c - '\u06f0');
            } else if (c >= '\u0660' && c <= '\u0669') {
                c = (char) ('0' + c - '\u0660');
            }
            // Turning the half-space into a plain space lets the analyzer split a word joined by
            // it into two terms, both in queries and in indexed text.
            normalized.append(c == '\u064a' ? '\u06cc' : c == '\u0643' ? '\u06a9' : c == '\u200c' ? ' ' : c);
        }
        return normalized.toString();
    }

    /** One indexed place. Roads keep negated ids, like road places elsewhere in the app. */
    private static class Entry {
        final int type;
        final long id;
        final String title;
        final String icon;
        final double x;
        final double y;
        String subtitle;
        String address;
        String description;
        String category;
        String kind;
        int layer;
        boolean flagged;

        Entry(int type, long id, String title, String icon, double x, double y) {
            this.type = type;
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.x = x;
            this.y = y;
            // The default kind is "point" for points and the icon name for every other kind;
            // readEntries overwrites it for roads.
            kind = type == TYPE_POINT ? "point" : icon;
        }

        MapPos position() {
            return new MapPos(x, y);
        }

        /**
         * A fresh item for the result list. Only points can be loaded again by id; the other kinds
         * are locked so that the app builds them from these values.
         */
        PointItem toItem() {
            // A road with id 42 becomes item id -42, while every other kind keeps its id, cast to
            // int.
            int itemId = (int) (type == TYPE_ROAD ? -id : id);
            PointItem item = new PointItem(itemId, position(), title, subtitle, icon, icon);
            item.setAddress(address);
            item.setDescription(description);
            item.setCategory(category);
            item.setFlagged(flagged);
            item.typeName = kind;
            if (type == TYPE_POINT) {
                // Only points carry their layer as both type and layer id; lines, stations and
                // roads are locked instead.
                item.setType(layer);
                item.setLayerId(layer);
            } else {
                item.setLocked(true);
            }
            return item;
        }
    }
}
