/*
 * Hands out JDBC connections to the database named by the db.url system property, or to the local
 * Derby default. Every call to db opens a new connection. When Derby does not report that the
 * database already existed, the connection first runs each statement of the kanexon.sql resource,
 * so a fresh database gets its schema before first use. Any SQL or read failure surfaces as
 * IllegalStateException.
 */
package data;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/** Opens connections to the embedded Derby database; a new database gets the schema of kanexon.sql */
public class Kanexon {
    
    /** System property that holds the JDBC URL */
    public static final String URL_PROPERTY = "db.url";
    /**
     * With create=true Derby makes the database on the first connect, which is why db has to check
     * whether it already existed.
     */
    public static final String DEFAULT_URL  = "jdbc:derby:database;create=true";
    
    public Connection db() {
        try {
            Connection conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL));
            if (!existed(conn.getWarnings())) {
                createSchema(conn);
            }
            return conn;
        } catch (SQLException | IOException ex) {
            throw new IllegalStateException("Cannot open the database: " + ex, ex);
        }
    }
    
    // Derby warns 01J01 when create=true finds the database already there
    private boolean existed(SQLWarning warning) {
        for (; warning != null; warning = warning.getNextWarning()) {
            if ("01J01".equals(warning.getSQLState())) return true;
        }
        return false;
    }
    
    private void createSchema(Connection conn) throws SQLException, IOException {
        String sql;
        try (InputStream in = Kanexon.class.getResourceAsStream("/kanexon.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement stmt = conn.createStatement()) {
            // The script is split on ';', and blank pieces, such as the one after a trailing
            // semicolon, are skipped.
            for (String query : sql.split(";")) {
                if (!query.isBlank()) stmt.executeUpdate(query);
            }
        }
    }
}
