package mobile.maps.app;

import com.carto.core.MapPos;
import com.carto.projections.EPSG3857;

import app.main.common.data.config.ServerConfig;
import app.service.NavigatorType;

/** Fixed settings of this build. */
public class AppConfig {

    /** The city centre (longitude 48.6706, latitude 31.3183) in the map projection. */
    public static MapPos defaultPos = new EPSG3857().fromWgs84(new MapPos(48.6706, 31.3183));

    /** Shown in the map corner when not empty; the stand-in map data needs no notice. */
    public static String copyrightNotice = "";

    /** Panorama service under the app server, ending in "/". */
    public static String panoramaBaseUrl = ServerConfig.baseUrl + "panorama/";

    /** Turn-by-turn guidance runs in the app's own navigator screen. */
    public static NavigatorType navigatorType = NavigatorType.internal;
}
