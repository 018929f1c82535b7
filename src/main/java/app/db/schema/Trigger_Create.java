/*
 * Creates three row triggers on a table that record every insert, update and delete in SYNC_LOG.
 * Each logged row holds the affected row's ID, an operation code (0 insert, 1 update, 2 delete),
 * the table name and DONE set to 0. The one-argument createTriggers adds only the triggers
 * Trigger_Check reports missing. The two-argument form creates all three, after first dropping the
 * existing ones when replace is true. Each trigger uses its own connection, and a failed one is
 * printed to stderr without stopping the others.
 */
package app.db.schema;

import data.Kanexon;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Trigger_Create {
    
    public void createTriggers(String TableName){
        Trigger_Check chk = new Trigger_Check();        
        if(!chk.InsertTriggerExist(TableName)){
            String query = getInsertQuery(TableName);
            create(query);
        }
        
        if(!chk.UpdateTriggerExist(TableName)){
            String query = getUpdateQuery(TableName);
            create(query);
        }
        
        if(!chk.DeleteTriggerExist(TableName)){
            String query = getDeleteQuery(TableName);
            create(query);
        }
    }
    
    /**
     * With replace false, any trigger that already exists makes its CREATE fail, and that error is
     * only printed.
     */
    public void createTriggers(String TableName,boolean replace){
        if(replace){
            Triggers_Drop drop = new Triggers_Drop();
            drop.dropTriggers(TableName);
        }
        String ins = getInsertQuery(TableName);
        String upd = getUpdateQuery(TableName);
        String del = getDeleteQuery(TableName);

        create(ins);
        create(upd);
        create(del);
        
    }
    
    private void create(String query) {
        try {
            conn = new Kanexon().db();
            // The DDL goes through prepareStatement with no parameters bound.
            stmt = conn.prepareStatement(query);
            stmt.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Error in  creating trigger: " + e.toString());
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException ex) {

            }
        }
    }

    private String getInsertQuery(String TableName) {
        // Requires an ID column on the table and a SYNC_LOG table with these columns; for PERSON
        // the trigger is T_PERSON and it inserts (NEW.ID, 0, 'PERSON', 0).
        String query = "CREATE TRIGGER T_" + TableName + " AFTER INSERT ON " + TableName + " "
                + " REFERENCING NEW AS NEW "
                + " FOR EACH ROW MODE DB2SQL "
                + " INSERT INTO SYNC_LOG(GEN_ID, OPERATION, TABLE_NAME, DONE) "
                + " VALUES(NEW.ID, 0, '" + TableName + "', 0)  ";

        return query;
    }

    private String getUpdateQuery(String TableName) {
        // Logs OLD.ID, so an update that changes the ID records the value from before the update.
        String query = "CREATE TRIGGER T_" + TableName + "_UPDATE AFTER UPDATE ON " + TableName + " " 
                + " REFERENCING OLD AS OLD "
                + " FOR EACH ROW MODE DB2SQL "
                + " INSERT INTO SYNC_LOG(GEN_ID, OPERATION, TABLE_NAME, DONE) "
                + " VALUES(OLD.ID, 1, '" + TableName + "', 0)  ";
        
        return query;
    }
    
    private String getDeleteQuery(String TableName) {
        // Operation code 2 marks deletes; only OLD exists for a deleted row.
        String query = "CREATE TRIGGER T_"+TableName+"_DEL AFTER DELETE ON "+TableName+ " " +
            " REFERENCING OLD AS OLD "+
            " FOR EACH ROW MODE DB2SQL "+
            " INSERT INTO SYNC_LOG(GEN_ID, OPERATION, TABLE_NAME, DONE) "+
            " VALUES(OLD.ID, 2, '"+TableName+"', 0)  ";
        
        return query;
    }

    Connection conn = null;
    ResultSet rs = null;
    Statement stmtt = null;
    PreparedStatement stmt = null;
    DatabaseMetaData md = null;
}
