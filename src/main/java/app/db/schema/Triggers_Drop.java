/*
 * Removes the sync triggers of one table, or of every table in the APP schema. Each trigger name
 * is checked with Trigger_Check before it is dropped, so only triggers that exist are dropped.
 * Each drop opens and closes its own connection.
 */
package app.db.schema;

import data.Kanexon;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class Triggers_Drop {
    
    public void dropTriggers(){
        DbTables dt = new DbTables();
        // getTableList returns tables only, so views are skipped; an empty list drops nothing.
        List<String> list = dt.getTableList();
        
        for (String tableName : list) {
            dropTriggers(tableName);
        }
    }
    
    public void dropTriggers(String tableName) {
        // These names must match the ones Trigger_Create gives, or the existing triggers are not
        // found.
        String ins = "T_";
        ins += tableName;

        String upd = "T_";
        upd += tableName;
        upd += "_UPDATE";

        String del = "T_";
        del += tableName;
        del += "_DEL";

        Trigger_Check check = new Trigger_Check();
        
        if(check.InsertTriggerExist(tableName))
            drop(ins);
        
        if(check.UpdateTriggerExist(tableName))
            drop(upd);
        
        if(check.DeleteTriggerExist(tableName))
            drop(del);
    }

    /**
     * The success flag is returned, but dropTriggers ignores it, so a failed drop is only printed.
     */
    private boolean drop(String trigger) {
        boolean success = false;
        String query = "DROP TRIGGER " + trigger;        
        try {
            conn = new Kanexon().db();
            stmt = conn.prepareStatement(query);
            int ok = stmt.executeUpdate();            
            // DDL reports 0 rows
            if(ok>=0){
                success =true;
                System.out.println("Trigger "+trigger+" dropped");
            }
        } catch (SQLException e) {
            System.out.println("Cannot Load data!!" + e);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException ex) {

            }
        }
        
        return success;
    }
    
    Connection conn = null;
    ResultSet rs = null;
    Statement stmtt = null;
    PreparedStatement stmt = null;
    DatabaseMetaData md = null;
}
