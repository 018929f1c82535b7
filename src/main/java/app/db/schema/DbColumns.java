/*
 * Checks for, adds and renames columns of the single table named at construction. Each operation
 * gets a Connection from Kanexon().db(), runs one metadata lookup or one statement, and closes
 * what it opened in finally. add and rename first call columnExists, which opens and closes its
 * own connection, so they use two connections one after the other. Errors are printed and become
 * false or a silent return.
 */
package app.db.schema;

import data.Kanexon;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DbColumns {
    
    /**
     * Scratch handles that each method reassigns; they carry nothing meaningful from one call to
     * the next.
     */
    Connection conn = null;

    DatabaseMetaData md = null;
    ResultSet rs = null;

    Statement stmtt = null;
    PreparedStatement stmt = null;
    
    /**
     * Concatenated directly into the DDL and passed to getColumns as a name pattern.
     */
    String TABLE_NAME;
    
    public DbColumns(String tableName) {
        this.TABLE_NAME = tableName;
    }
    
    /** Adds the column if it is missing; true when it was added */
    public boolean add(String ColumnName, String Datatype){
        // creating a column
        if(columnExists(ColumnName))
        {
            // An existing column returns false without running any statement.
            return false;
        }
        
        System.out.println("Creating " + ColumnName);
        
        // For table PERSON, add("AGE", "INT") builds " ALTER TABLE PERSON  ADD COLUMN AGE  INT ".
        String query = 
            " ALTER TABLE "+TABLE_NAME+
            "  ADD COLUMN "+ColumnName+" " +
            " "+Datatype+" ";
        
        try {
            conn = new Kanexon().db();
            stmtt = conn.createStatement();
            stmtt.executeUpdate(query);
            return true;
        }
        catch (SQLException ex) {
            System.out.println(ex.toString());
        }
        finally{
            try {
                if (stmtt != null) {
                    stmtt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {

            }
        }
        // Reached only after an SQLException, so false means either that the column already
        // existed or that the ALTER failed.
        return false;
    }
    
    public void rename(String oldName, String newName) {

        // Drop the table's triggers before renaming
        
        if(!columnExists(oldName))
            return;

        // Drops the table's three sync triggers; they are not recreated here, so after a rename
        // the table has none until Trigger_Create runs again.
        Triggers_Drop td = new Triggers_Drop();
        td.dropTriggers(TABLE_NAME);

        // For table PERSON, rename("NAME", "FULL_NAME") gives "RENAME COLUMN PERSON.NAME TO
        // FULL_NAME"; a failure is only printed, because the method returns nothing.
        String query = "RENAME COLUMN " + TABLE_NAME + "." + oldName + " TO " + newName;
        
        try {
            conn = new Kanexon().db();
            stmtt = conn.createStatement();
            stmtt.executeUpdate(query);
        }
        catch (SQLException ex) {
            System.out.println(ex.toString());
        }
        finally {
            try {
                if (stmtt != null) {
                    stmtt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (SQLException ex) {

            }
        }
    }
    
    public boolean columnExists(String ColumnName){
        
        System.out.println("Checking column: "+ColumnName+" in "+TABLE_NAME);
        boolean found = false;
        
        try {
            conn = new Kanexon().db();
            md = conn.getMetaData();
            
            // A null catalog and a null schema pattern leave the search unnarrowed by those, and
            // the table and column names act as JDBC patterns in which _ and % are wildcards.
            rs = md.getColumns(null, null, TABLE_NAME, ColumnName);
            // One matching metadata row is enough to report the column as present.
            if(rs.next()){
                found = true;
                System.out.println("Exists");
            }
        }
        catch (SQLException ex) {
            System.out.println(ex.toString());
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (SQLException ex) {
              System.out.println(ex.toString());
            }
        }
        
        return found;
    }
    
    
}
