/*
 * Runs one prepared statement many times as a JDBC batch inside a single transaction. setQuery
 * prepares the SQL and bindParam adds one batch entry per inner list. executeBatch then runs them
 * all, commits, and closes the statement and the connection, so an instance serves one batch.
 */
package app.db.query;

import data.Kanexon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbUpdaterBatch {
    
    public DbUpdaterBatch setQuery(String query) {
        try {
            this.query = query;
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(query);
        } catch (SQLException ex) {
            failure = ex;
            Logger.getLogger(DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }

        return this;
    }
    
    public DbUpdaterBatch bindParam(ArrayList<List<Object>> lists) {
        if (failure != null) return this;
        try {
            for (List<Object> lst : lists) {
                for (int i = 0; i < lst.size(); i++) {
                    // Each inner list fills positions from 1 upward in order, so its length must
                    // match the number of ? marks; [[1,"a"],[2,"b"]] adds two entries.
                    stmt.setObject(i + 1, lst.get(i));
                }
                stmt.addBatch();
            }
        } catch (SQLException ex) {
            failure = ex;
            Logger.getLogger(DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }

        return this;
    }
    /**
     * @param onUpdate Interface to signal after a batch has been executed and committed.*/
    public synchronized void executeBatch(final OnUpdate.OnExecute onUpdate) {

        try {
            
            if (failure != null) throw failure;
            int[] row = stmt.executeBatch();
            // An empty batch returns an empty array, so nothing is committed and success is not
            // called. row.length counts entries, not affected rows.
            if (row.length > 0) {
                // Should commit first
                conn.commit();
                
                System.out.println(row.length + " Rows affected.");
                onUpdate.success();
                
            }
        } catch (SQLException ex) {
            // A failure leaves the callback uncalled, and all entries are rolled back together.
            rollback();
            System.out.println("Error in Query: " + query);
            System.out.println("Error: " + ex.toString());
            System.out.println("Error: " + ex.getNextException());
        } finally{
            closeResource();
        }
        
    }
    
    private void closeResource() {
        try {
            conn.setAutoCommit(true);
            if (stmt != null) stmt.close();
            if (rs != null) rs.close();
            if (conn != null) conn.close();
        } catch (SQLException ex) {
            System.out.println("Error Closing Resources: "+ex.toString());
        }
    }
    
    private void rollback(){
        try {
            conn.rollback();
        } catch (SQLException ex) {
            Logger.getLogger(DbUpdaterBatch.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    String query;
    /**
     * Opened when the object is created, giving one connection per instance, which closeResource
     * closes after executeBatch.
     */
    Connection conn = new Kanexon().db();
    PreparedStatement stmt;
    ResultSet rs;
    // why setQuery or bindParam failed: executeBatch fails with it, so no partial batch runs
    SQLException failure;
}
