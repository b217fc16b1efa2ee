package app.core.main.data.database;

import android.content.Context;

import org.h2gis.api.Function;
import org.h2gis.functions.factory.H2GISFunctions;
import org.h2gis.utilities.SFSUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import app.client.core.network.api.ApiService;
import app.network.api.ApiClient;
import retrofit2.Response;

/**
 * The local map database, an H2 file "map" in the app's files directory with the H2GIS spatial
 * functions, and the app server's REST service.
 * <p>
 * A new database file gets the H2GIS functions and then the schema and seed SQL shipped as the
 * resources db/schema.sql and db/seed.sql (statements end with ';' at the end of a line). Callers
 * share one connection per database; closing it is allowed and leaves it open for the others.
 */
public class DatabaseManager {

    private static final String DB_NAME = "map";
    private static final String[] SQL_RESOURCES = {"db/schema.sql", "db/seed.sql"};

    private static final Map<String, Connection> connections = new HashMap<>();

    /** The shared connection to the context's map database, wrapped for spatial result sets. */
    public static synchronized Connection getConnection(Context context) throws SQLException {
        File base = new File(context.getFilesDir(), DB_NAME);
        String path = base.getAbsolutePath();
        Connection connection = connections.get(path);
        if (connection != null && !connection.isClosed()) {
            return connection;
        }
        File parent = base.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        boolean fresh = !new File(path + ".mv.db").exists();
        Connection raw = new org.h2.Driver().connect("jdbc:h2:" + path, new Properties());
        if (raw == null) throw new SQLException("cannot open database " + path);
        if (fresh) {
            try {
                initialize(raw);
            } catch (SQLException | IOException e) {
                raw.close();
                new File(path + ".mv.db").delete();
                new File(path + ".trace.db").delete();
                throw e instanceof SQLException ? (SQLException) e : new SQLException("database setup failed", e);
            }
        }
        connection = SFSUtilities.wrapConnection(keepOpen(raw));
        connections.put(path, connection);
        return connection;
    }

    /**
     * Registers the H2GIS functions one by one (H2GISFunctions.load also creates geometry domain
     * types that this H2 version rejects; the built-in GEOMETRY type is used instead), then runs
     * the schema and seed SQL.
     */
    private static void initialize(Connection connection) throws SQLException, IOException {
        try (Statement statement = connection.createStatement()) {
            for (Function function : H2GISFunctions.getBuiltInsFunctions()) {
                H2GISFunctions.registerFunction(statement, function, "");
            }
            for (String resource : SQL_RESOURCES) {
                runScript(statement, resource);
            }
        }
    }

    private static void runScript(Statement statement, String resource) throws SQLException, IOException {
        InputStream in = DatabaseManager.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sql = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (sql.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("--"))) continue;
                sql.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    execute(statement, sql);
                    sql.setLength(0);
                }
            }
            if (sql.toString().trim().length() > 0) execute(statement, sql);
        }
    }

    private static void execute(Statement statement, StringBuilder sql) throws SQLException {
        String text = sql.toString().trim();
        if (text.endsWith(";")) text = text.substring(0, text.length() - 1);
        if (!text.trim().isEmpty()) statement.execute(text);
    }

    /** The connection with close() turned into a no-op, so one caller cannot close it for all. */
    private static Connection keepOpen(Connection connection) {
        return (Connection) Proxy.newProxyInstance(DatabaseManager.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                        return null;
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** The app server's REST service. */
    public static ApiService getInstance() {
        return ApiClient.getInstance().getApiService();
    }

    public static ApiService getPointApi() {
        return getInstance();
    }

    public static ApiService getUserApi() {
        return getInstance();
    }

    /** A non-null response with a 2xx status. */
    public static boolean isSuccessful(Response<?> response) {
        return response != null && response.isSuccessful();
    }
}
