package data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Plain SQL on the test database, to set up and to check what the library wrote */
public class TestDb {
    
    public static void run(String sql) {
        // Each call opens and closes its own connection, so no state carries between calls.
        try (Connection conn = new Kanexon().db(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql);
        } catch (SQLException ex) {
            // Wrapped unchecked so tests need no throws clause.
            throw new IllegalStateException(ex);
        }
    }
    
    /** The first column of the first row, as a string; null when there is no row */
    public static String value(String sql) {
        try (Connection conn = new Kanexon().db(); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    public static int count(String sql) {
        // A query with no row gives null here, and parseInt then throws NumberFormatException.
        return Integer.parseInt(value(sql));
    }
}
