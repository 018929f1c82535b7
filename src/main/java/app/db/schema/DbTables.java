/*
 * Manages tables and views through JDBC. It checks that they exist through connection metadata,
 * runs CREATE, DROP and RENAME statements, and lists the APP schema's tables and views from the
 * system catalog. Each public operation gets a Connection from Kanexon().db() and closes it in
 * finally. Errors are printed and become false or an empty list. The IfExists and IfNotExists
 * methods call TableCreated first and only then the statement method. The fields are scratch
 * handles that every call overwrites.
 */
package app.db.schema;

import data.Kanexon;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DbTables {
    
    Connection conn = null;

    DatabaseMetaData md = null;
    ResultSet rs = null;

    Statement stmtt = null;
    PreparedStatement stmt = null;
    
    /**
     * Keys become column names and values become their types, in the order the map's keySet
     * iterates; for {ID=INT, NAME=VARCHAR(20)} and table T it builds "CREATE TABLE T ( ID INT,
     * NAME VARCHAR(20) ) ". An empty map appends no columns and no closing parenthesis.
     */
    public boolean createIfNotExists(String tableName, Map map){

        List<String> cols = new ArrayList<>(map.keySet());
        
        StringBuilder buildr = new StringBuilder("CREATE TABLE "+tableName+" ( ");
        for(int i=0; i<cols.size(); i++)
        {
            // Columns are separated by ", ", and the last one is followed by " ) " to close the
            // list.
            buildr.append(cols.get(i)).append(" ").append(map.get(cols.get(i))).append(i < cols.size() - 1 ? ", " : " ) ");
        }
        
        String query = buildr.toString();
        return createIfNotExists(tableName,query);
    }
    
    public boolean createIfNotExists(String tableName,String query) {
        // The result is false both when the table already exists and when creation fails; it is
        // true only when the table was created by this call.
        if (TableCreated(tableName)) {
            return false;
        }
        return CreateTable(tableName, query);
    }
    
    public boolean TableCreated(String TableName) {
        System.out.print("Checking " + TableName + "...");
        boolean found = false;
        try
        {
            conn = new Kanexon().db();
            md = conn.getMetaData();
            // A null types argument matches every table type, views included, which is why
            // DropViewIfExists can reuse this check; the name is a pattern and must match the case
            // stored in the catalog.
            rs = md.getTables(null, null, TableName, null);
            if (rs.next()) {
                found = true;
                System.out.println(TableName + " Exists.");
            } else {
                found = false;
                System.out.println("Not found... Will be created.");
            }
        } 
        catch (SQLException ex){ 

        } 
        finally 
        {
            try {
                if (rs != null) rs.close();
                if (conn != null) conn.close();
            } catch (SQLException ex) {

            }
        }
        return found;
    }
    
    public boolean DropView(String TableName){
        boolean success = false;
        String query = 
        " DROP VIEW "+TableName+" ";
        try
        {
            conn = new Kanexon().db();
            stmtt = conn.createStatement();
            stmtt.executeUpdate(query);
            System.out.println(TableName + " Dropped.");
            success = true;
        }
        catch (SQLException ex) {
            System.out.println(ex);
        } finally {
            try {
                if (stmtt != null) stmtt.close();
                if (conn != null) conn.close();
            } catch (SQLException ex) {
            }
        }
        
        return success;
    }
    
    /**
     * Returns true when there is nothing to drop; false means that the DROP itself failed.
     */
    public boolean DropViewIfExists(String TableName){
        if (TableCreated(TableName)) {
            return DropView(TableName);
        }
        
        //By default returns true;
        return true;
    }
    
    public boolean DropTable(String TableName){
        boolean success = false;
        String query = 
        " DROP TABLE "+TableName+" ";
        try {
            conn = new Kanexon().db();
            stmtt = conn.createStatement();
            stmtt.executeUpdate(query);
            System.out.println(TableName + " Dropped.");
            success = true;
        }
        catch (SQLException ex) {
            System.out.println(ex);
        } 
        finally {
            try {
                if (stmtt != null) stmtt.close();
                if (conn != null) conn.close();
            } catch (SQLException ex) {
            }
        }
        
        return success;
    }
    
    /**
     * Like DropViewIfExists: true when the table is absent, otherwise the outcome of the drop.
     */
    public boolean DropTableIfExists(String TableName){
        if (TableCreated(TableName)) {
            return DropTable(TableName);
        }
        
        //By default returns true;
        return true;
    }
    
    /**
     * Runs the given DDL unchanged; TableName is used only in the printed message.
     */
    public boolean CreateTable(String TableName,String query){
        boolean success = false;
        try {
            conn = new Kanexon().db();
            stmtt = conn.createStatement();
            stmtt.executeUpdate(query);
            System.out.println(TableName + " Created.");
            success = true;
        } catch (SQLException ex) {
            System.out.println(ex);
        } finally {
            try {
                if (stmtt != null) stmtt.close();
                if (conn != null) conn.close();
            } catch (SQLException ex) {
            }
        }
        return success;
    }
    
    public boolean renameTable(String OldTable,String newTable){
        boolean success = false;
        // the old table is looked up in the APP schema
        String query = "RENAME TABLE APP."+OldTable+" TO "+newTable;
        try {
            conn = new Kanexon().db();
            stmtt = conn.createStatement();
            stmtt.executeUpdate(query);
            System.out.println(newTable + " Created.");
            success = true;
        } catch (SQLException ex) {
            System.out.println(ex);
        } finally {
            try {
                if (stmtt != null) stmtt.close();
                if (conn != null) conn.close();
            } catch (SQLException ex) {
            }
        }
        return success;
    }
    
    public List<String> getTableList() {
        String query = 
        "SELECT ST.TABLENAME FROM SYS.SYSTABLES ST "+
        " LEFT OUTER JOIN SYS.SYSSCHEMAS SS ON ST.SCHEMAID = SS.SCHEMAID"+
        " WHERE SS.SCHEMANAME = 'APP' AND ST.TABLETYPE = 'T' ";
        
        List<String> tList = new ArrayList<>();
        try {
            conn = new Kanexon().db();
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            // Names are returned as the catalog stores them, and an error returns those read
            // before it.
            while (rs.next()) {
                tList.add(rs.getString(1));
            }
        } catch (SQLException ex) {
            System.out.println(ex);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (rs != null) rs.close();
                if (conn != null) conn.close();
            } catch (SQLException ex) {
            }
        }
        return tList;
    }
    
    public List<String> getViewList() {
        String query = 
        "SELECT ST.TABLENAME FROM SYS.SYSTABLES ST "+
        " LEFT OUTER JOIN SYS.SYSSCHEMAS SS ON ST.SCHEMAID = SS.SCHEMAID"+
        " WHERE SS.SCHEMANAME = 'APP' AND ST.TABLETYPE = 'V' ";
        
        List<String> tList = new ArrayList<>();
        try {
            conn = new Kanexon().db();
            stmt = conn.prepareStatement(query);
            rs = stmt.executeQuery();
            while (rs.next()) {
                tList.add(rs.getString(1));
            }
        } catch (SQLException ex) {
            System.out.println(ex);
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (rs != null) rs.close();
                if (conn != null) conn.close();
            } catch (SQLException ex) {
            }
        }
        return tList;
    }
    
}
