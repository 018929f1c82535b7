/*
 * Reports whether each of a table's three sync triggers exists by looking up its name in
 * SYS.SYSTRIGGERS. The names follow T_<table>, T_<table>_UPDATE and T_<table>_DEL, the same ones
 * Trigger_Create defines and Triggers_Drop removes. A lookup error is shown in a Swing message
 * dialog and counts as not existing.
 */
package app.db.schema;

import data.Kanexon;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;

public class Trigger_Check {
    
    public boolean InsertTriggerExist(String tableName) {
        // For table PERSON this checks T_PERSON, the insert trigger.
        String ins = "T_";
        ins += tableName;
        return exists(ins);
    }
    
    public boolean UpdateTriggerExist(String tableName) {
        String ins = "T_";
        ins += tableName;
        ins += "_UPDATE";
        return exists(ins);
    }
    
    public boolean DeleteTriggerExist(String tableName) {
        String ins = "T_";
        ins += tableName;
        ins += "_DEL";
        return exists(ins);
    }

    private boolean exists(String triggerName) {
        boolean exist = false;
        // The name is bound as a parameter and compared with equality, so its case must match the
        // stored trigger name exactly.
        String query = "SELECT * FROM SYS.SYSTRIGGERS WHERE TRIGGERNAME = ? ";
        try {
            conn = new Kanexon().db();
            stmt = conn.prepareStatement(query);
            stmt.setString(1, triggerName);
            rs = stmt.executeQuery();
            // Any returned row means the trigger exists.
            if (rs.next()) {
                exist = true;
            }
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(null, "Cannot Load data!!" + e);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException ex) {

            }
        }
        
        return exist;
    }

    /**
     * Scratch handles reassigned by each lookup.
     */
    Connection conn = null;
    ResultSet rs = null;
    Statement stmtt = null;
    PreparedStatement stmt = null;
    DatabaseMetaData md = null;

}
