/*
 * Creates, drops, renames and lists tables and views through JDBC, using a short-lived Kanexon
 * connection for each database call. createTable is the main path: it reads a @Table class's
 * public @DataType fields and builds a CREATE TABLE. It runs that through DbUpdater only when
 * TableCreated finds no such table, and logs the creation via LogSave. It then hands the same
 * name-to-type map to DbColumns, so columns missing from an existing table get added. The drop and
 * create helpers run SQL strings built by concatenation, report success as a boolean, and print
 * errors instead of throwing.
 */
package app.db2.schema;

import app.db.log.LogBuilder;
import app.db.log.LogModel;
import app.db2.log.LogSave;
import app.db2.query.DbUpdater;

import data.Kanexon;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbTables<T> {

    Connection conn = null;
    DatabaseMetaData md = null;
    ResultSet rs = null;
    Statement stmtt = null;
    PreparedStatement stmt = null;

    public void createTable(Class klass) {

        Table table;
        String tName;
        StringBuilder buildr;
        Field[] fields;
        Map tMap;
        String col, dType;
        int fcount;

        table = (Table) klass.getAnnotation(Table.class);
        tName = table.tableName();

        buildr = new StringBuilder("CREATE TABLE " + tName + " ( ");
        tMap = new HashMap<>();
        // getFields returns public fields, inherited ones included. The column name is the Java
        // field name, not the @Fields column.
        fields = klass.getFields();
        fcount = 0;
        // the statement closes after the last field that has a data type
        long typed = Arrays.stream(fields).filter(f -> f.isAnnotationPresent(DataType.class)).count();

        for (Field f : fields) {
            if (f.isAnnotationPresent(DataType.class)) {
                fcount++;

                col = f.getName();
                dType = (f.getAnnotation(DataType.class)).type();

                buildr.append(col).append(" ").append(dType);
                // Example: id with INT and name with VARCHAR(20) give CREATE TABLE T ( id INT,
                // name VARCHAR(20) ). Only the field at which fcount reaches typed gets the
                // closing parenthesis.
                buildr.append(typed == fcount ? " ) " : ", ");

                tMap.put(col, dType);
            }
        }

        System.out.println("QUERY: " + buildr.toString());

        // The log entry is built before the CREATE runs but saved only when createIfNotExists
        // reports the table was absent.
        LogBuilder lb = new LogBuilder().setTable(tName).build__createTable(tMap);
        LogModel log = lb.getLog();

        boolean ok = this.createIfNotExists(tName, buildr.toString());

        if (ok) {
            new LogSave().insert(log);
        }

        // adds any columns missing from an already existing table
        DbColumns dbCol = new DbColumns(tName);
        // Runs even when the table was just created; in that case the columns already exist and
        // none are added.
        dbCol.checkColumns(tMap);

    }

    /**
     * Column order follows the map's key iteration; each entry becomes name then type,
     * comma-separated, with the parenthesis closed after the last.
     */
    public boolean createIfNotExists(String tableName, Map map) {
        List<String> cols = new ArrayList<>(map.keySet());

        StringBuilder buildr = new StringBuilder("CREATE TABLE " + tableName + " ( ");

        for (int i = 0; i < cols.size(); i++) {
            buildr.append(cols.get(i)).append(" ").append(map.get(cols.get(i)));
            buildr.append(i < cols.size() - 1 ? ", " : " ) ");
        }

        String query = buildr.toString();

        return this.createIfNotExists(tableName, query);
    }

    /**
     * true means the table was not found and the statement was handed to DbUpdater. false means it
     * already existed and nothing ran.
     */
    public boolean createIfNotExists(String tableName, String query) {
        if (this.TableCreated(tableName)) {
            return false;
        }

        DbUpdater updater = new DbUpdater<>().setQuery(query);
        updater.execute();
        return true;
    }

    /**
     * getTables with null types matches views as well as tables, which is why the view helpers use
     * it too. The name is a search pattern, and a SQLException is swallowed, returning false.
     */
    public boolean TableCreated(String TableName) {
        System.out.println("Checking " + TableName + "...");
        boolean found = false;
        try {
            conn = new Kanexon().db();
            md = conn.getMetaData();
            rs = md.getTables(null, null, TableName, null);

            if (rs.next()) {
                found = true;
                System.out.print(TableName + " Exists.");
            } else {
                found = false;
                System.out.print("Not found... Will be created.");
            }
        } catch (SQLException ex) {

        } finally {
            try {
                if (rs != null) rs.close();
                if (conn != null) conn.close();
            } catch (SQLException ex) {
            }
        }
        return found;
    }

    /**
     * CreateTable runs query unchanged, so query must be the complete view statement; viewName is
     * used only for the drop and the printout.
     */
    public void recreateView(String viewName, String query) {
        DropViewIfExists(viewName);
        CreateTable(viewName, query);
    }

    public boolean DropView(String TableName) {
        boolean success = false;
        String query = " DROP VIEW " + TableName + " ";

        try {
            conn = new Kanexon().db();
            stmtt = conn.createStatement();
            stmtt.executeUpdate(query);

            System.out.println(TableName + " Dropped.");
            success = true;

        } catch (SQLException ex) {
            System.out.println(ex);
        } finally {
            try {
                if (stmtt != null) stmtt.close();
                if (conn != null) conn.close();
            } catch (SQLException se) {
            }
        }
        return success;
    }

    /**
     * Returns true when nothing by that name exists, and otherwise whatever DropView returns.
     */
    public boolean DropViewIfExists(String TableName) {

        if (this.TableCreated(TableName)) {
            return this.DropView(TableName);
        }
        return true;
    }

    public boolean DropTable(String TableName) {
        boolean success = false;
        String query = " DROP TABLE " + TableName + " ";

        try {
            conn = new Kanexon().db();
            stmtt = conn.createStatement();
            stmtt.executeUpdate(query);

            System.out.println(TableName + " Dropped.");
            success = true;

        } catch (SQLException ex) {
            System.out.println(ex);
        } finally {
            try {
                if (stmtt != null) stmtt.close();
                if (conn != null) conn.close();
            } catch (SQLException se) {
            }
        }
        return success;
    }

    /**
     * Returns true when nothing by that name exists, and otherwise whatever DropTable returns.
     */
    public boolean DropTableIfExists(String TableName) {

        if (this.TableCreated(TableName)) {
            return this.DropTable(TableName);
        }
        return true;
    }

    /**
     * Executes any statement text; TableName appears only in the success message.
     */
    public boolean CreateTable(String TableName, String query) {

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
            } catch (SQLException se) {
            }
        }
        return success;
    }

    public boolean renameTable(String OldTable, String newTable) {
        boolean success = false;
        // The old name is qualified with the APP schema, while the new one is given bare.
        String query = "RENAME TABLE APP." + OldTable + " TO " + newTable;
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
            } catch (SQLException se) {
            }
        }
        return success;
    }
    
    /**
     * Lists base tables (TABLETYPE 'T') in the APP schema from the system catalog. Errors are
     * printed and leave the list empty or partial.
     */
    public List<String> getTableList() {
        List<String> tList = new ArrayList<>();
        String query = "SELECT ST.TABLENAME FROM SYS.SYSTABLES ST "
                + " LEFT OUTER JOIN SYS.SYSSCHEMAS SS"
                + " ON ST.SCHEMAID = SS.SCHEMAID"
                + " WHERE SS.SCHEMANAME = 'APP'"
                + " AND ST.TABLETYPE = 'T' ";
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
            } catch (SQLException se) {
            }
        }
        return tList;
    }
    
    
    /**
     * Each pass re-reads the view list and recurses only while views remain, so it stops after the
     * first pass that leaves none.
     */
    public void dropAllViews() {               
              
        System.out.println("Removing views..");
        
        List<String> views = this.getViewList();
        
        for (String view : views) {
            this.DropViewIfExists(view);
            
        }
        
        // views depending on other views may fail on the first pass, so repeat
        views = this.getViewList();
        if(!views.isEmpty()){
            dropAllViews();
        }

      
    }
    
    /**
     * Same catalog query as getTableList, filtered on TABLETYPE 'V' to list views.
     */
    public List<String> getViewList() {
        List<String> tList = new ArrayList<>();
        String query = "SELECT ST.TABLENAME FROM SYS.SYSTABLES ST "
                + " LEFT OUTER JOIN SYS.SYSSCHEMAS SS"
                + " ON ST.SCHEMAID = SS.SCHEMAID"
                + " WHERE SS.SCHEMANAME = 'APP'"
                + " AND ST.TABLETYPE = 'V' ";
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
            } catch (SQLException se) {
            }
        }
        return tList;
    }

    T obj;
}
