/*
 * Adds missing columns to one named table and renames columns, checking the database metadata
 * before each change. checkColumns drives the work: for each entry in a name-to-type map it calls
 * add, and logs through LogSave only the columns that add actually created. Every method opens its
 * own connection through Kanexon and closes it in finally. The instance fields conn, md, rs and
 * stmt are reused as scratch by each call.
 */
package app.db2.schema;

import app.db.log.LogBuilder;
import app.db.log.LogModel;
import app.db2.log.LogSave;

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

public class DbColumns {
    Connection conn = null;
    DatabaseMetaData md = null;
    ResultSet rs = null;
    Statement stmtt = null;
    PreparedStatement stmt = null;
    
    String TABLE_NAME;
    
    public DbColumns(String tableName){
        this.TABLE_NAME = tableName;
    }
    
    /**
     * Any exception ends the loop, so the remaining columns are skipped. A null type becomes the
     * text null through String.valueOf.
     */
    public void checkColumns(Map tMap){
        try{            
            
            
            List<String> cols = new ArrayList<>(tMap.keySet());
           
            for(int i = 0; i < cols.size(); i++){
                String columnName = cols.get(i);
                String dataType = String.valueOf(tMap.get(columnName));
                // only a column that was added is logged
                if (!add(columnName, dataType)) continue;
                
                LogBuilder lb = new LogBuilder().setTable(TABLE_NAME)
                    .build__tableColumn(TABLE_NAME, columnName, dataType);
                LogModel log = lb.getLog();
                new LogSave().insert(log);
                
                
            }
        
        }catch(Exception ex){
            System.out.println("Error: "+ex.toString());
        }
        
    }
    
    /** Adds the column if it is missing; true when it was added */
    public boolean add(String ColumnName, String Datatype){   
        
        if(this.columnExists(ColumnName)){
            return false;
        }
        
        System.out.print("Creating: "+ColumnName);
        
        // Name and type are concatenated as given; for example, NOTE and VARCHAR(50) give ALTER
        // TABLE T ADD COLUMN NOTE VARCHAR(50).
        String query =   " ALTER TABLE "+TABLE_NAME+"  ADD COLUMN "+ColumnName+ "  "+Datatype+" " ;            
        
        try {           
        conn = new Kanexon().db();
        // Auto-commit is off while the ALTER runs. Turning it back on in finally commits the open
        // transaction under JDBC rules, and that also happens after the return true.
        conn.setAutoCommit(false);       
        stmt = conn.prepareStatement(query);
        stmt.executeUpdate();      
        return true;

        } catch (SQLException ex) {
            
            System.out.println(ex.toString());                
            
        }
        finally{
            try{
                conn.setAutoCommit(true);
                if(stmt != null) { stmt.close(); }
                if(conn != null) { conn.close(); }
                }catch(SQLException ex){}
        }
        return false;
    }
    
    public void rename(String oldName, String newName){
        
        if(!this.columnExists(oldName)){
            return;
        }
        
        // Only the old name is qualified with the table; the new name is given bare.
        String query =  "RENAME COLUMN "+TABLE_NAME+"."+oldName+" TO "+newName;            
        
        try {           
        conn = new Kanexon().db();      
        stmtt = conn.createStatement();
        stmtt.executeUpdate(query);       

        } catch (SQLException ex) {
            
            System.out.println(ex.toString());                
            
        }
        finally{
            try{                
                if(stmtt != null) { stmtt.close(); }
                if(conn != null) { conn.close(); }
                }catch(SQLException ex){}
        }
        
    }
    
    /**
     * getColumns treats the table and column names as search patterns, so _ and % act as
     * wildcards, and any matching row counts as existing. SQL errors are printed and yield false,
     * which lets add go on to attempt the ALTER.
     */
    public boolean columnExists(String ColumnName){
        System.out.print("Checking column: "+ColumnName+" in "+TABLE_NAME+"...");
        boolean found = false;
        try {           
            conn = new Kanexon().db();
            md = conn.getMetaData();
            rs = md.getColumns(null,null, TABLE_NAME, ColumnName);

            if (rs.next()) {
                found = true;
                System.out.println("...Exists");
                
            }

        } catch(SQLException ex){
            System.err.println(ex.toString());
        }
        finally{
            try{
                if(rs != null) { rs.close(); }
                if(conn != null) { conn.close(); }
                }catch(SQLException ex){System.out.println(ex.toString());}
        }
        return found;
    }
}
