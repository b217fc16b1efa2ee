/*
 * Holds one map point's data and the rules for showing and acting on it. addMarker turns the point
 * into a Carto marker in a data source. It picks the icon by name or, for personal points, tints
 * an icon named in the point's metadata; showOnMap uses it to fill the shared result layer. The
 * ownership and game checks (hasMultiplePoints, isUnownedInGroup, isGamifiedLayer and those built
 * on them) query the local database on each call, except that hasMultiplePoints caches its answer.
 * writeToParcel and the Parcel constructor must keep one field order so a point survives a trip
 * through a Parcel.
 */
package app.map.metro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.vectorelements.Marker;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import lib.map.drawable.DrawableConverter;
import app.provider.personal.PersonalPointStore;
import app.map.IconLoader;
import app.core.main.util.BitmapUtils;
import app.utils.StringUtils;
import app.core.main.data.database.DatabaseManager;
import app.map.main.layer.manager.MapLayer;
import lib.map.datasource.VectorElementCollection;
import app.user.profile.UserProfile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.carto.map.android.view.MapView;

public class PointItem implements Parcelable{
    public final int id;
    /**
     * Marker location. addMarker draws nothing while it is null, and writeToParcel reads its x and
     * y.
     */
    public MapPos position;
    public final String title;
    public final String subtitle;
    public String iconName;
    public float rotation;
    public int rank;
    public String name;
    public int layerId;
    /**
     * The layer id, -1 until set. isGamifiedLayer looks this value up in the layers table, and
     * PersonalPointStore.PERSONAL_LAYER marks personal points.
     */
    public int type = -1;
    /**
     * Only stored and parcelled in this class.
     */
    public int sequence;
    /**
     * Last answer read by isGamifiedLayer; isGamified returns it without a query.
     */
    public boolean gamified = false;
    public double distance = 0;
    public String address;
    public String description;
    public boolean open;
    /**
     * Bitmap set by callers and written whole into the Parcel. addMarker ignores it and loads its
     * own icon.
     */
    public Bitmap icon;
    public String imageUrl;
    public int count;
    public boolean favorite;
    public int groupId;
    public String category;
    public float weight = 0;
    /**
     * Cache for hasMultiplePoints: null means not computed yet. It is carried through the Parcel,
     * so a copy keeps the cached answer.
     */
    public Boolean multiPointCache = null;
    public boolean visible = true;
    public boolean selected = false;
    /**
     * Separate from visible, which is what addMarker checks. Only setHidden and isHidden use this
     * field, and it is not parcelled.
     */
    public boolean hidden = false;
    /**
     * Free integer carried through the Parcel; MetroLine keeps its line color here.
     */
    public int extraFlags;
    public Geometry geometry;
    /**
     * isTransparent reports this same flag.
     */
    public boolean flagged;
    public boolean locked = false;
    public int creatorId;
    public String creatorName;
    public int editorId;
    public String editorName;
    /**
     * The point waits for validation by other users.
     */
    public boolean pending;
    /**
     * Id of the point's document (details, images) on the server; 0 when it has none.
     */
    public int documentId;
    /**
     * Read with all its columns from the points table (IconLoader), not only a search hit.
     */
    public boolean details;
    /**
     * Made on the device (a seeded history entry, a personal point), not a database point.
     */
    public boolean custom;
    /**
     * Score of a search hit; higher is better.
     */
    public float relevance;
    /**
     * Kind of a road or place as a word (e.g. "highway", "street") where the source gives one.
     */
    public String typeName;

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * sortOrder, normalColor and highlightColor are only stored and parcelled in this class; both
     * colors start from the same value.
     */
    public int sortOrder = 1;
    public int normalColor=1879048447;
    public int highlightColor=1879048447;

    /**
     * Leaves tag null, so getFullId equals id.
     */
    public PointItem(int id, MapPos mapPos, String title, String subtitle, String iconName, String name) {
        this.id = id;
        this.position = mapPos;
        this.title = title;
        this.subtitle = subtitle;
        this.setIconName(iconName);
        this.setName(name);
    }
    /**
     * Appended as decimal digits after id by getFullId, so for that method it must hold only
     * digits. It is not written to the Parcel.
     */
    public String tag=null;
    public PointItem(int id, MapPos mapPos, String title, String subtitle, String iconName, String name, String tag) {
        this.id = id;
        this.position = mapPos;
        this.title = title;
        this.subtitle = subtitle;
        this.setIconName(iconName);
        this.setName(name);
        this.tag=tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Computes the answer once and caches it. The result is false when the current user already
     * plays or edits a point in the group (see isUnownedInGroup), and false for group 0. Otherwise
     * it is true only when the points table has more than one row in the group: 3 rows give true,
     * 1 row gives false. A SQL failure also caches false, and the cached value is returned on
     * every later call.
     */
    public boolean hasMultiplePoints(Context context) {
        if (multiPointCache != null)
            return multiPointCache;

        if(!isUnownedInGroup(context)){
            multiPointCache=false;
            return false;
        }

        if (this.getGroupId() == 0) {
            multiPointCache = false;
            return false;
        }

        try {
            PreparedStatement statement = DatabaseManager.getConnection(context).prepareStatement("SELECT count(*) from points WHERE `group`=?");
            statement.setInt(1, getGroupId());
            ResultSet rs = statement.executeQuery();

            // rs.next() covers a result with no row; count(*) with no rows matching still gives
            // one row of 0.
            multiPointCache = rs.next() && rs.getInt(1) > 1;
            statement.close();
            return multiPointCache;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        multiPointCache = false;
        return false;
    }

    public boolean isGamified() {
        return gamified;
    }
    /**
     * Looks up the layer whose id equals type, not layerId, and stores the flag in gamified; a
     * stored 1 means gamified. When no layer row matches or the query fails, the previously stored
     * gamified value is returned.
     */
    public final boolean isGamifiedLayer(Context context) {
        try {
            PreparedStatement statement = DatabaseManager.getConnection(context).prepareStatement("SELECT ISGAMIFICATION FROM layers Where id=?");
            statement.setInt(1,type);
            ResultSet r=statement.executeQuery();
            if(r.next()) {
                boolean layerGamified = r.getInt("ISGAMIFICATION") == 1;
                this.gamified=layerGamified;
                statement.close();
                return layerGamified;
            }
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return gamified;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public boolean isFlagged(){
        return this.flagged;
    }

    public boolean isOpen() {
        return open;
    }

    public void setIcon(Bitmap b) {
        this.icon = b;
    }

    public void setLocked(boolean b) {
        this.locked = b;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setImageUrl(String s) {
        this.imageUrl = s;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setOpen(boolean b) {
        this.open = b;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCategory(String s) {
        this.category = s;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPosition(MapPos position) {
        this.position = position;
    }

    public void setSelected(boolean b) {
        this.selected = b;
    }

    public boolean isEligible(Context context) {
        UserProfile profile = UserProfile.getInstance(context);
        // The checks run cheapest first. A user below level 2 is rejected without touching the
        // database, and the group query runs only for a gamified layer.
        if (profile.getLevel() < 2 || !isGamifiedLayer(context) || !isUnownedInGroup(context))
            return false;
        return true;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * An open point is never actionable; otherwise the layer and group checks of isEligible apply,
     * without its level limit.
     */
    public boolean isActionable(Context context) {
        if (isOpen())
            return false;
        else return isGamifiedLayer(context)
                && isUnownedInGroup(context);
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    // true when the current user is neither player nor editor of any point in this group
    public final boolean isUnownedInGroup(Context context) {
        // Counts points in this group where the user is player or editor; zero means unowned. No
        // row or a SQL error returns false, so a failed lookup reads as owned and makes
        // isEligible, isActionable and hasMultiplePoints answer false.
        try {
            UserProfile p = UserProfile.getInstance(context);
            PreparedStatement statement = DatabaseManager.getConnection(context).prepareStatement("SELECT count(1) as cnt from points WHERE (player_id=? or editor_id=?) and `group`=?");
            statement.setInt(1, p.getUserId());
            statement.setInt(2, p.getUserId());
            statement.setInt(3, getGroupId());
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                boolean unowned = rs.getInt(1) == 0;
                statement.close();
                return unowned;
            }
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setFavorite(boolean isFavorite) {
        this.favorite = isFavorite;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    public void setFlagged(boolean isFlagged) {
        this.flagged = isFlagged;
    }

    public String getTag() {
        return tag;
    }

    public final void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getName() {
        return name;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Adds nothing when visible is false, position is null or no bitmap could be made. The last
     * case covers an unknown icon name, or a personal point whose metadata icon fails to load. The
     * hidden field is not consulted.
     */
    public void addMarker(Context context, LocalVectorDataSource mVectorDataSource) {
        if (!visible || position == null)
            return;

        Bitmap bitmap = null;

        // points of type 20000 take their icon and color from the point's metadata
        if (type != PersonalPointStore.PERSONAL_LAYER) {
            Drawable mapIcon = IconLoader.loadIcon(context, getIconName());
            if (mapIcon != null) {
                bitmap = DrawableConverter.toBitmap(mapIcon);
            }
        } else {
           bitmap = loadColoredIcon(context);
        }

        if (bitmap == null) {
            return;
        }

        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();

        markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(bitmap));
        markerStyleBuilder.setSize(15);
        markerStyleBuilder.setHideIfOverlapped(false);
        // The default color is opaque white. Favorite points outside the personal layer switch to
        // white with alpha 100 out of 255.
        markerStyleBuilder.setColor(new Color(android.graphics.Color.WHITE));

        if (favorite && this.type != PersonalPointStore.PERSONAL_LAYER) {
            markerStyleBuilder.setColor(new Color((short) 255, (short) 255, (short) 255, (short) 100));
        }

        MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

        Marker cartoMarker = new Marker(position, markerStyle);
        // Marked busstations only when iconName equals that string exactly, otherwise point. The
        // id is stored as text, e.g. 42 becomes "42", with the same keys bus station markers use.
        cartoMarker.setMetaDataElement("type",new Variant(!iconName.equals("busstations") ? "point" : "busstations"));
        cartoMarker.setMetaDataElement("id",new Variant(""+getId()));

        mVectorDataSource.add(cartoMarker);
    }

    public double getDistance() {
        return distance;
    }

    public int getCount() {
        return count;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public long getFullId(){
        // Joins id and tag as text before parsing rather than adding them: id 12 with tag "3"
        // gives "123" and so 123. A tag with non-digit characters makes parseLong throw
        // NumberFormatException.
        return  Long.parseLong(tag!=null ? id + tag: String.valueOf(id));
    }

    /**
     * Reads the point's icontype and iconcolor metadata through two left joins, so a point missing
     * either still yields a row with a null column. The named icon is drawn onto a new ARGB bitmap
     * through a LightingColorFilter that multiplies each channel by the color and adds 1. For
     * example, #FF0000 keeps red and nearly removes green and blue. A failing row (unknown icon,
     * null or unparsable color) is printed and the next row is tried. Null comes back when no row
     * succeeds, and addMarker then skips the point.
     */
    public final Bitmap loadColoredIcon(Context context) {
        try {
            PreparedStatement statement = DatabaseManager.getConnection(context).prepareStatement("SELECT \n" +
                    "icon.point_icon,\n" +
                    "color.point_icon_color\n" +
                    "from points\n" +
                    "left join \n" +
                    "(select point_id,\n" +
                    "value as point_icon\n" +
                    "from metadata join metadata_dic \n" +
                    "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                    "on(icon.point_id=points.id)\n" +
                    "left join\n" +
                    "(select point_id,\n" +
                    "value as point_icon_color\n" +
                    "from metadata join metadata_dic \n" +
                    "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                    "on(color.point_id=points.id)\n" +
                    "WHERE points.id=?");
            statement.setInt(1, getId());
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                try {
                    Bitmap mapIcon = DrawableConverter.toBitmap(IconLoader.loadIcon(context, rs.getString("point_icon")));
                    // A new mutable bitmap of the icon's size, which the tinted icon is drawn on.
                    Bitmap mutableBitmap = Bitmap.createBitmap(mapIcon.getWidth(), mapIcon.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setColorFilter(new LightingColorFilter(android.graphics.Color.parseColor(rs.getString("point_icon_color")), 1));
                    Canvas canvas = new Canvas(mutableBitmap);
                    canvas.drawBitmap(mapIcon, 0, 0, paint);
                    statement.close();
                    return mutableBitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getLayerId() {
        return layerId;
    }

    public String getAddress() {
        return address;
    }

    public MapPos getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return getDisplayName() + "\n" + getSubtitle();
    }

    public float getRotation() {
        return this.rotation;
    }

    public int getRank() {
        return this.rank;
    }

    /**
     * Falls back to name when title is null or only whitespace; a title of "  " shows the name.
     * toString and getTitle both go through this.
     */
    public String getDisplayName() {
        if (this.title == null || this.title.trim().length() == 0) {
            return this.name;
        } else {
            return this.title;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(layerId);
        parcel.writeInt(type);
        parcel.writeInt(sequence);
        parcel.writeByte(gamified ? (byte) 1 : (byte) 0);
        parcel.writeDouble(position.getX());
        parcel.writeDouble(position.getY());
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeString(iconName);
        parcel.writeDouble(distance);
        parcel.writeString(name);
        parcel.writeInt(id);
        parcel.writeString(address);
        parcel.writeByte(open ? (byte) 1 : (byte) 0);
        // Writes the icon bitmap itself into the Parcel, or a null entry when there is none.
        parcel.writeParcelable(icon, 0);
        parcel.writeString(imageUrl);
        parcel.writeInt(count);
        parcel.writeByte(favorite ? (byte) 1 : (byte) 0);
        parcel.writeInt(rank);
        parcel.writeInt(groupId);
        parcel.writeString(category);
        parcel.writeFloat(weight);
        // writeValue keeps all three states of the Boolean cache, including null.
        parcel.writeValue(this.multiPointCache);
        parcel.writeByte((byte) (this.visible ? 1 : 0));
        parcel.writeByte((byte) (this.selected ? 1 : 0));
        parcel.writeByte((byte) (this.flagged ? 1 : 0));
        parcel.writeInt(this.sortOrder);
        parcel.writeInt(this.extraFlags);
        parcel.writeInt(highlightColor);
        parcel.writeInt(normalColor);
        // Written last, null when absent; the reader parses the trailing string only when it is
        // non-empty.
        parcel.writeString(this.geometry != null ? this.geometry.toText() : null);
    }

    public static final Creator<PointItem> CREATOR = new Creator<PointItem>() {
        @Override
        public PointItem createFromParcel(Parcel source) {
            return new PointItem(source);
        }

        @Override
        public PointItem[] newArray(int i) {
            return new PointItem[i];
        }
    };

    /**
     * Mirrors writeToParcel read for read. title, subtitle and id are final, so this is where a
     * parcelled copy gets them.
     */
    public PointItem(Parcel parcel) {
        layerId = parcel.readInt();
        type = parcel.readInt();
        sequence = parcel.readInt();
        gamified = parcel.readByte() != 0;
        position = new MapPos(parcel.readDouble(), parcel.readDouble());
        title = parcel.readString();
        subtitle = parcel.readString();
        this.setIconName(parcel.readString());
        distance = parcel.readDouble();
        name = parcel.readString();
        id = parcel.readInt();
        address = parcel.readString();
        open = parcel.readByte() != 0;
        icon=parcel.readParcelable(Bitmap.class.getClassLoader());
        imageUrl = parcel.readString();
        count = parcel.readInt();
        favorite = parcel.readByte() != 0;
        rank = parcel.readInt();
        groupId = parcel.readInt();
        category = parcel.readString();
        weight = parcel.readFloat();
        multiPointCache = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.visible = parcel.readByte()!=0;
        this.selected = parcel.readByte()!=0;
        this.flagged=parcel.readByte()!=0;
        this.sortOrder=parcel.readInt();
        this.extraFlags=parcel.readInt();
        this.highlightColor=parcel.readInt();
        this.normalColor=parcel.readInt();
        try {
            String wkt=parcel.readString();
            if (StringUtils.isNotEmpty(wkt))
                this.geometry=new WKTReader().read(wkt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    public String getIconName() {
        return iconName;
    }

    public float getWeight() {
        return this.weight;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getTitle() {
        return getDisplayName();
    }

    /**
     * Shown with the "transparent" warning, like a flagged point.
     */
    public boolean isTransparent() {
        return isFlagged();
    }

    public boolean hasDetails() {
        return details;
    }

    public float getRelevance() {
        return relevance;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Id of the user who added the point.
     */
    public int getUserId() {
        return creatorId;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public int getEditorId() {
        return editorId;
    }

    public String getEditorName() {
        return editorName;
    }

    /**
     * The layer the point belongs to; 20000 is the user's personal points.
     */
    public int getCategoryId() {
        return type;
    }

    public boolean isPrivate() {
        return type == PersonalPointStore.PERSONAL_LAYER;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * True when the current user may validate the point (see isEligible).
     */
    public boolean canValidate(Context context) {
        return isEligible(context);
    }

    /**
     * True when the point's group holds several versions waiting for a review.
     */
    public boolean isReviewOpen(Context context) {
        return hasMultiplePoints(context);
    }

    /**
     * A logged-in user may edit points they added or edited, or any point from level 2 on.
     */
    public boolean canEdit(Context context) {
        UserProfile profile = UserProfile.getInstance(context);
        int userId = profile.getUserId();
        if (userId == -1)
            return false;
        // Level 2 is the same threshold isEligible uses for validation.
        return creatorId == userId || editorId == userId || profile.getLevel() >= 2;
    }

    public boolean isReportable() {
        // Only database points qualify: a positive id, not made on the device and not in the
        // personal layer. A personal point with a positive id is therefore neither reportable nor,
        // by isFromMap, from the map.
        return id > 0 && !custom && !isPrivate();
    }

    public int getDocumentId() {
        return documentId;
    }

    public MapPos getLocation() {
        return position;
    }

    public MapPos getPos() {
        return position;
    }

    /**
     * True for a place picked on the map or made on the device, which has no database point.
     */
    public boolean isFromMap() {
        // Any id of 0 or below counts as picked on the map, whatever custom holds.
        return id <= 0 || custom;
    }

    /**
     * Shows the point's marker as the map's one highlighted result ("__RESULT").
     */
    public void showOnMap(Context context, MapLayer mapLayer) {
        // A fresh collection in the map view's projection holds at most this one marker. If
        // addMarker adds nothing, the result layer is replaced with an empty one.
        VectorElementCollection source = new VectorElementCollection(MapView.projection);
        addMarker(context, source);
        // Removing by name first means a new result replaces the previous one instead of stacking
        // on it.
        mapLayer.remove("__RESULT", false);
        mapLayer.add(source, "__RESULT", false);
    }
}
