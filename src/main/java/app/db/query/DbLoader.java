/*
 * Runs a stored SELECT on a fresh Kanexon connection and passes the open ResultSet to a callback;
 * setQuery must be called before load.
 */
package app.db.query;

import data.Kanexon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbLoader {
    
    /** To prepare a SELECT query */
    public DbLoader setQuery(String query) {
        this.query = query;
        return this;
    }
    
    /** Runs the query and hands its rows to onLoad */
    public void load(OnLoad onLoad) {
        
        // A failure to open the connection escapes as IllegalStateException from Kanexon, while
        // SQL errors in preparing or running the query are only printed.
        try (Connection conn = new Kanexon().db();
                PreparedStatement stmt = conn.prepareStatement(query);
                ResultSet rs = stmt.executeQuery()) {
            // onLoad must read every row it needs here, because the result set, statement and
            // connection all close as soon as it returns.
            onLoad.result(rs);
        } catch (SQLException ex) {
            System.out.println("Error in Query: " + query);
            System.out.println("Error: " + ex.toString());
        }
    }
    
    String query = "";
}
