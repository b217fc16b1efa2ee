// Stand-in for the app's servers (loopback test server): the images it draws.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Draws the images the stand-in server answers with: icons, avatars, place photos, map tiles,
 * the air-quality overlay and panorama pictures. Everything is drawn from the request and the
 * data set (shapes and colours only, no text, so no fonts are needed).
 */
final class Pictures {

    private Pictures() {
    }

    static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** "#rrggbb" or "#aarrggbb". */
    static Color color(String hex) {
        long v = Long.parseLong(hex.substring(1), 16);
        return hex.length() > 7 ? new Color((int) v, true) : new Color((int) v);
    }

    private static Graphics2D smooth(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    /** A map icon: the shape in the colour, white edged; "cross" adds a white cross. */
    static BufferedImage icon(Color fill, String shape, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(image);
        int m = size / 8, w = size - 2 * m;
        java.awt.Shape s;
        switch (shape) {
            case "square":
                s = new java.awt.geom.RoundRectangle2D.Double(m, m, w, w, w / 4.0, w / 4.0);
                break;
            case "diamond":
                s = new Polygon(new int[]{size / 2, size - m, size / 2, m}, new int[]{m, size / 2, size - m, size / 2}, 4);
                break;
            default:
                s = new java.awt.geom.Ellipse2D.Double(m, m, w, w);
        }
        g.setColor(fill);
        g.fill(s);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(Math.max(1, size / 16f)));
        g.draw(s);
        if ("cross".equals(shape)) {
            int t = size / 8;
            g.fillRect(size / 2 - t / 2, size / 4, t, size / 2);
            g.fillRect(size / 4, size / 2 - t / 2, size / 2, t);
        }
        g.dispose();
        return image;
    }

    /** A user picture: head and shoulders on the user's colour. */
    static BufferedImage avatar(Color background, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(image);
        g.setColor(background);
        g.fillOval(0, 0, size, size);
        g.setClip(new java.awt.geom.Ellipse2D.Double(0, 0, size, size));
        g.setColor(new Color(255, 255, 255, 220));
        g.fillOval(size * 5 / 16, size / 5, size * 6 / 16, size * 6 / 16);
        g.fillOval(size / 6, size * 5 / 8, size * 2 / 3, size * 2 / 3);
        g.dispose();
        return image;
    }

    /** A place photo: a street front whose buildings, colours and windows follow from the id. */
    static BufferedImage photo(int id) {
        int w = 320, h = 200;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = smooth(image);
        g.setPaint(new java.awt.GradientPaint(0, 0, new Color(0x7fb2e5), 0, h * 0.6f, new Color(0xe3eef8)));
        g.fillRect(0, 0, w, h);
        long seed = id * 0x9E3779B97F4A7C15L;
        int x = 0;
        while (x < w) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int bw = 50 + (int) ((seed >>> 33) % 60);
            int bh = 70 + (int) ((seed >>> 40) % 90);
            float hue = ((seed >>> 20) % 360) / 360f;
            g.setColor(Color.getHSBColor(hue, 0.25f, 0.85f));
            g.fillRect(x, h - 30 - bh, bw - 4, bh);
            g.setColor(new Color(60, 80, 110, 170));
            for (int wy = h - 30 - bh + 10; wy < h - 45; wy += 18) {
                for (int wx = x + 6; wx < x + bw - 14; wx += 14) g.fillRect(wx, wy, 7, 10);
            }
            x += bw;
        }
        g.setColor(new Color(0x5f6368));
        g.fillRect(0, h - 30, w, 30);
        g.dispose();
        return image;
    }

    // ---- map tiles ----

    /**
     * A 256 px web-mercator tile z/x/y with the look of one tile key: background, roads, traffic
     * colours, building blocks, zones; styles (e.g. tarh=1) add the named zones.
     */
    static BufferedImage tile(JsonObject look, int z, int x, int y, Map<String, String> styles, List<Router.Road> roads) {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(image);
        double size = 2 * Geo.HALF_WORLD / (1 << z);
        double minX = -Geo.HALF_WORLD + x * size, maxY = Geo.HALF_WORLD - y * size;
        if (look.has("background")) {
            Color bg = color(look.get("background").getAsString());
            if (look.has("grain")) {
                for (int py = 0; py < 256; py++) {
                    for (int px = 0; px < 256; px++) {
                        long hsh = ((long) (x * 256 + px) * 73856093L) ^ ((long) (y * 256 + py) * 19349663L) ^ z * 83492791L;
                        int d = (int) ((hsh >>> 3) % 25) - 12;
                        image.setRGB(px, py, new Color(clamp(bg.getRed() + d), clamp(bg.getGreen() + d), clamp(bg.getBlue() + d)).getRGB());
                    }
                }
            } else {
                g.setColor(bg);
                g.fillRect(0, 0, 256, 256);
            }
        }
        JsonObject zones = StandInData.obj("zones");
        JsonObject tiles = StandInData.obj("tiles");
        List<String> zoneKeys = new ArrayList<>();
        if (look.has("zone")) zoneKeys.add(look.get("zone").getAsString());
        for (Map.Entry<String, String> s : styles.entrySet()) {
            if ("1".equals(s.getValue()) && zones.has(s.getKey()) && !zoneKeys.contains(s.getKey())) zoneKeys.add(s.getKey());
        }
        for (String key : zoneKeys) {
            Path2D.Double path = new Path2D.Double();
            boolean first = true;
            for (JsonElement c : zones.getAsJsonArray(key)) {
                double[] p = pixel(StandInData.lngLat(c), minX, maxY, size);
                if (first) path.moveTo(p[0], p[1]);
                else path.lineTo(p[0], p[1]);
                first = false;
            }
            path.closePath();
            String zoneColor = tiles.getAsJsonObject(key) != null && tiles.getAsJsonObject(key).has("color")
                    ? tiles.getAsJsonObject(key).get("color").getAsString() : "#44e53935";
            g.setColor(color(zoneColor));
            g.fill(path);
        }
        if (look.has("blocks")) {
            blocks(g, minX, maxY, size);
        }
        boolean traffic = look.has("traffic");
        if (look.has("roads") || traffic) {
            double scale = Math.pow(2, z - 15);
            for (Router.Road r : roads) {
                JsonObject kind = StandInData.obj("kinds").getAsJsonObject(r.kind);
                if (traffic && r.speed == 0) continue;
                Path2D.Double path = new Path2D.Double();
                for (int i = 0; i < r.line.length; i++) {
                    double[] p = pixel(r.line[i], minX, maxY, size);
                    if (i == 0) path.moveTo(p[0], p[1]);
                    else path.lineTo(p[0], p[1]);
                }
                float width = (float) Math.max(1, kind.get("width").getAsDouble() * scale);
                if (traffic) {
                    double f = Router.trafficFactor(r.kind);
                    g.setColor(f >= 0.85 ? new Color(0x43a047) : f >= 0.6 ? new Color(0xfb8c00) : new Color(0xe53935));
                } else {
                    g.setColor(new Color(0xbdbdbd));
                    g.setStroke(new BasicStroke(width + 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.draw(path);
                    g.setColor(color(kind.get("color").getAsString()));
                }
                g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(path);
            }
        }
        g.dispose();
        return image;
    }

    /** Building blocks inside each cell of the road-node grid, raised by a shifted shadow. */
    private static void blocks(Graphics2D g, double minX, double maxY, double size) {
        List<Double> lngs = new ArrayList<>(), lats = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : StandInData.obj("nodes").entrySet()) {
            double[] p = StandInData.lngLat(e.getValue());
            if (!lngs.contains(p[0])) lngs.add(p[0]);
            if (!lats.contains(p[1])) lats.add(p[1]);
        }
        lngs.sort(null);
        lats.sort(null);
        for (int i = 0; i + 1 < lngs.size(); i++) {
            for (int j = 0; j + 1 < lats.size(); j++) {
                double dx = (lngs.get(i + 1) - lngs.get(i)) * 0.15, dy = (lats.get(j + 1) - lats.get(j)) * 0.15;
                double[] a = pixel(new double[]{lngs.get(i) + dx, lats.get(j + 1) - dy}, minX, maxY, size);
                double[] b = pixel(new double[]{lngs.get(i + 1) - dx, lats.get(j) + dy}, minX, maxY, size);
                int lift = (int) Math.max(1, Math.min(8, (b[0] - a[0]) / 20));
                g.setColor(new Color(0, 0, 0, 60));
                g.fillRect((int) a[0] + lift, (int) a[1] + lift, (int) (b[0] - a[0]), (int) (b[1] - a[1]));
                g.setColor(new Color(0xd7ccc8));
                g.fillRect((int) a[0], (int) a[1], (int) (b[0] - a[0]), (int) (b[1] - a[1]));
            }
        }
    }

    private static double[] pixel(double[] lngLat, double minX, double maxY, double size) {
        double[] m = Geo.toMerc(lngLat[0], lngLat[1]);
        return new double[]{(m[0] - minX) / size * 256, (maxY - m[1]) / size * 256};
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    // ---- overlay ----

    /** Air-quality index values (rows top to bottom) as a see-through green-to-purple picture. */
    static BufferedImage heat(double[][] values) {
        int h = values.length, w = values[0].length;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double v = values[y][x];
                int rgb = v <= 50 ? 0x00e400 : v <= 100 ? 0xffff00 : v <= 150 ? 0xff7e00 : v <= 200 ? 0xff0000 : 0x8f3f97;
                image.setRGB(x, y, (140 << 24) | rgb);
            }
        }
        return image;
    }

    // ---- panorama ----

    /**
     * One picture of a panorama taken on a road: sky, buildings either side (from seed), the road
     * running along heading with its centre line. z = 0 is the whole 2:1 picture (512 x 256);
     * z > 0 is the 256 px tile x/y of a picture 2^z times as large.
     */
    static BufferedImage panorama(double heading, double roadWidth, long seed, int z, int x, int y) {
        int tw = z == 0 ? 512 : 256, th = 256;
        double fullW = 512.0 * (1 << z), fullH = 256.0 * (1 << z);
        BufferedImage image = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < th; j++) {
            for (int i = 0; i < tw; i++) {
                double u = (x * tw + i) / fullW, v = (y * th + j) / fullH;
                double yaw = Math.toRadians(u * 360 - heading);
                double side = Math.abs(Math.sin(yaw));
                int rgb;
                if (v < 0.5) {
                    int sector = (int) (u * 32);
                    long hsh = (seed + sector) * 0x9E3779B97F4A7C15L;
                    double top = 0.5 - (0.06 + ((hsh >>> 40) % 100) / 100.0 * 0.14) * Math.pow(side, 0.7);
                    if (v > top && side > 0.25) {
                        float hue = ((hsh >>> 20) % 360) / 360f;
                        boolean window = ((int) (u * 512 * 2) % 6 < 2) && ((int) (v * 256 * 2) % 8 < 3);
                        rgb = Color.getHSBColor(hue, 0.2f, window ? 0.45f : 0.82f).getRGB();
                    } else {
                        int b = (int) (229 - 120 * (0.5 - v));
                        rgb = new Color(clamp(b - 90), clamp(b - 40), clamp(b + 10)).getRGB();
                    }
                } else {
                    double pitch = (v - 0.5) * Math.PI;
                    double distance = 2.5 / Math.tan(Math.max(pitch, 1e-4));
                    double lateral = distance * side;
                    if (lateral < roadWidth / 2) {
                        boolean line = lateral < 0.12 && ((int) Math.floor(distance * Math.abs(Math.cos(yaw)) / 3)) % 2 == 0;
                        rgb = line ? 0xf5f5f5 : 0x5f6368;
                    } else {
                        rgb = lateral < roadWidth / 2 + 3 ? 0xb0a59a : 0xc9b79c;
                    }
                }
                image.setRGB(i, j, rgb);
            }
        }
        return image;
    }
}
