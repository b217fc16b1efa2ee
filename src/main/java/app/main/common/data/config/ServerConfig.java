package app.main.common.data.config;

/**
 * The app server's base URL, ending in "/". The application sets it at start from
 * AppUtils.getBaseUrl; until then it holds the same default (the local server on the port named
 * by the system property app.server.port, 8765 when unset).
 */
public class ServerConfig {

    public static String baseUrl = "http://localhost:" + System.getProperty("app.server.port", "8765") + "/";
}
