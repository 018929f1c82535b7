/*
 * Runs INSERT and UPDATE statements on one connection in a single manual transaction, optionally
 * adding a DB_LOG row that commits together with them. Callers either queue several prepared
 * updates with addQuery and run them with executeAll, or prepare one statement with a setQuery
 * overload. In that second path they bind hand-written placeholders with bindParam, optionally
 * call buildLog, then call one execute overload. Each run commits or rolls back, then closes the
 * statement and the connection, so an instance serves one run. tableName, tColumns and tParams
 * record the latest map-based call and feed the log text.
 */
package app.db.query;

import app.db.log.LogBuilder;
import app.db.log.LogModel;

import data.Kanexon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbUpdater {

    public DbUpdater() {
        // The connection opens here and closeResource closes it after the first execute, so each
        // run needs a new DbUpdater.
        conn = new Kanexon().db();
    }
    
    /**
     * Builds and prepares an update query and adds it to the list run by executeAll
     * @param tableName
     * @param cols
     * @param param 
     */
    public void addQuery(String tableName, Map cols, Map param) {

        try {

            // Manual commit lets every statement queued here succeed or fail together in
            // executeAll.
            conn.setAutoCommit(false);
            this.tableName = tableName;
            // A copy, because getUQuery may remove ID from it; the caller's map stays as passed.
            tColumns = new HashMap(cols);
            tParams = param;
            DbQuery dbQ = new DbQuery(tableName).build(cols, param);
            queries.add(dbQ.getQuery());
            
            // DbQuery puts the SET values before the WHERE values, so numbering continues from the
            // last column: with two columns and one condition, the condition binds at index 3.
            int paramIndex = 1;
            PreparedStatement pStmt = conn.prepareStatement(dbQ.getQuery());
            for (Object obj : dbQ.getColumnValues()) {
                pStmt.setObject(paramIndex, obj);
                ++paramIndex;
            }
            for (Object obj : dbQ.getParamValues()) {
                pStmt.setObject(paramIndex, obj);
                ++paramIndex;
            }
            stmtList.add(pStmt);
            

        } catch (SQLException ex) {
            // Kept so that executeAll throws it instead of running a partial list; only the last
            // failure is remembered.
            failure = ex;
            System.out.println("Error in preparing statement: "+ex.toString());
        }
    }
    /**
     * Builds insert query<br>
     * <b> The prepared statement returns the generated ID </b>
     * @param cols
     * @param tableName
     * @param returnAI
     */
    public void setQuery(String tableName, Map cols, boolean returnAI) {

        try {

            conn.setAutoCommit(false);
            this.tableName = tableName;
            tColumns = new HashMap(cols);
            DbQuery dbQ = new DbQuery(tableName).build(cols);
            queries.add(dbQ.getQuery());
            
            int paramIndex = 1;
            // With this overload, whatever returnAI holds, the statement is prepared with
            // RETURN_GENERATED_KEYS, so execute(OnExecuteID) can read the new key.
            stmt = conn.prepareStatement(dbQ.getQuery(), Statement.RETURN_GENERATED_KEYS);
            for (Object obj : dbQ.getColumnValues()) {
                stmt.setObject(paramIndex, obj);
                ++paramIndex;
            }

        } catch (SQLException ex) {
            System.out.println("Error in preparing statement: "+ex.toString());
        }
    }
    /**
     * Builds insert query
     * @param cols
     * @param tableName 
     */
    public void setQuery(String tableName, Map cols) {

        try {

            conn.setAutoCommit(false);
            this.tableName = tableName;
            tColumns = new HashMap(cols);
            DbQuery dbQ = new DbQuery(tableName).build(cols);
            queries.add(dbQ.getQuery());
            
            int paramIndex = 1;
            // The values are bound here already, so this overload needs no bindParam calls.
            stmt = conn.prepareStatement(dbQ.getQuery());
            for (Object obj : dbQ.getColumnValues()) {
                stmt.setObject(paramIndex, obj);
                ++paramIndex;
            }

        } catch (SQLException ex) {
            System.out.println("Error in preparing statement: "+ex.toString());
        }
    }
    
    public DbUpdater(boolean createLog) {
        this.createLog  = createLog;
        conn = new Kanexon().db();
    }
    
    
    // GET
    protected String getIQuery() {
        
        // Renders the last insert as literal SQL for the log, quoting each value through getValue
        // instead of using placeholders. With A=1 and B="x" it gives INSERT INTO T ( A , B )
        // VALUES ( 1 , 'x' ), apart from key order.
        List<String> columns = new ArrayList<>(tColumns.keySet());
        
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ").append(tableName).append(" ( ");
        for (int i = 0; i < columns.size(); i++) {
            builder.append(i < columns.size() - 1 ? columns.get(i) + " , " : columns.get(i));
        }
        builder.append(" ) VALUES ( ");
        for (int i = 0; i < columns.size(); i++) {
            builder.append(i < columns.size() - 1 ?
                    getValue(tColumns.get(columns.get(i))) + " , " :
                    getValue(tColumns.get(columns.get(i))));
        }
        builder.append(" ) ");
        
        return builder.toString();
    }
    
    protected String getUQuery() {
        
        StringBuilder builder = new StringBuilder();
        // No condition map means the insert path: ID moves from the columns into the WHERE clause,
        // so the update text targets the same row. Because this changes tColumns, buildLog renders
        // the insert first. If the columns hold no ID, the clause reads ID = null.
        if (tParams == null) {
            tParams = new HashMap();
            tParams.put("ID", tColumns.get("ID"));
            tColumns.remove("ID");
        }
        
        
        List<String> columns = new ArrayList<>(tColumns.keySet());
        List<String> condition = new ArrayList<>(tParams.keySet());
        
        builder.append("UPDATE ").append(tableName).append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            builder.append(i < columns.size() - 1 ?
                    columns.get(i) + " = " + getValue(tColumns.get(columns.get(i))) + " , " :
                    columns.get(i) + " = " + getValue(tColumns.get(columns.get(i))));
        }
        builder.append(" WHERE ");
        for (int i = 0; i < condition.size(); i++) {
            // Conditions are joined with AND; with ID=5 the clause is WHERE ID = 5.
            builder.append(i == condition.size() - 1 ? condition.get(i) + " = " + getValue(tParams.get(condition.get(i))) : condition.get(i) + " = " + getValue(tParams.get(condition.get(i))) + " AND ");
        }

        return builder.toString();
    }
    
    // Strings are quoted as SQL literals with embedded quotes doubled
    protected String getValue(Object obj){
        // For O'Neil this returns 'O''Neil'. Numbers and other objects use their text form, and
        // null gives the bare word null.
        if (obj instanceof String)
            return "'"+obj.toString().replace("'", "''")+"'";
        return String.valueOf(obj);
    }
    
    /** To prepare a real query */
    public DbUpdater setQuery(String query) {
        try {
            conn.setAutoCommit(false);
            // Hand-written SQL: its placeholders are filled afterwards with bindParam, counted
            // from 1 by the shared index.
            stmt = conn.prepareStatement(query);
        } catch (SQLException ex) {
            Logger.getLogger(DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return this;
    }
    
    /** To prepare a real <b> for Generating Auto Increment ID </b>*/
    public DbUpdater setQuery(String query, boolean returnGeneratedId) {
        try {
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
        } catch (SQLException ex) {
            Logger.getLogger(DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }

        return this;
    }
    
    /** Prepares the DB_LOG entry for this query if set to true */
    public DbUpdater buildLog(boolean createLog){
        
        // The argument, not the createLog field, decides whether a log is prepared.
        if (!createLog) return this;
        // Only the map-based setQuery and addQuery overloads set tColumns. After a hand-written
        // query, IQuery and UQuery stay empty strings, so the log records an empty insert and
        // update.
        if (tColumns != null) {
            IQuery = getIQuery();
            UQuery = getUQuery();
        }
        // Only the latest recorded table and query are logged, even after several addQuery calls.
        LogBuilder buildr = new LogBuilder().setTable(tableName).build__tableRow(IQuery, UQuery);
        LogModel mdl = buildr.getLog();
        
        String logQ = 
                "INSERT INTO DB_LOG(COMPANY_ID, FYEAR, GEN_ID, TABLE_NAME, LOG_KEY, LOG_VAL, CREATE_ON, CREATE_BY, STATUS, SAVED_LOCAL, SAVED_SERVER)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        try {
            
            // Prepared now but executed only inside commit, after the main statement, so the log
            // row and the change share one transaction.
            logStmt = conn.prepareStatement(logQ);
            logStmt.setLong(1,      mdl.getCompany_id());
            logStmt.setString(2,    mdl.getfYear());
            logStmt.setLong(3,      mdl.getGenId());
            logStmt.setString(4,    mdl.getTableName());
            logStmt.setInt(5,       mdl.getLogKey());
            logStmt.setString(6,    mdl.getLogVal());
            logStmt.setLong(7,      mdl.getCreateOn());
            logStmt.setLong(8,      mdl.getCreateBy());
            logStmt.setInt(9,       mdl.getStatus());
            logStmt.setInt(10,      mdl.getSavedToLocal());
            logStmt.setInt(11,      mdl.getSavedToServer());
        } catch (SQLException ex) {
            Logger.getLogger(DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return this;
    }

    /** To bind real <b> for ? </b> with int value */
    public DbUpdater bindParam(int value) {
        try {
            // index is shared by every bindParam overload and never reset, so calls must follow
            // the order of the ? marks: bindParam(5).bindParam("x") fills positions 1 and 2.
            index++;
            stmt.setInt(index, value);
        } catch (SQLException ex) {
            Logger.getLogger(DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }
    /** To bind real <b> for ? </b> with String value */
    public DbUpdater bindParam(String value) {
        try {
            index++;
            stmt.setString(index, value);
        } catch (SQLException ex) {
            Logger.getLogger(DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }
    /** To bind real <b> for ? </b> with List<Object> value */
    public DbUpdater bindParam(List<Object> lst) {
        try {
            // Each element takes the next position, continuing from any earlier bindParam calls.
            for (int i = 0; i < lst.size(); i++) {
                index++;
                stmt.setObject(index, lst.get(i));
            }
        } catch (SQLException ex) {
            Logger.getLogger(DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }
    /** To bind real <b> for ? </b> with long value */
    public DbUpdater bindParam(long value) {
        try {
            index++;
            stmt.setLong(index, value);
        } catch (SQLException ex) {
            Logger.getLogger(DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }
    /** To bind real <b> for ? </b> with double value */
    public DbUpdater bindParam(double value) {
        try {
            index++;
            stmt.setDouble(index, value);
        } catch (SQLException ex) {
            Logger.getLogger(DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }
    
    /** To execute real query */
    public synchronized void execute() {
        // Delegates with a callback that does nothing, so commit and cleanup work the same as with
        // a caller's callback.
        execute(new OnUpdate.OnExecute() {
            @Override
            public void success()
            {}
        });
    }
    /** To execute real query with callback */
    public synchronized void execute(final OnUpdate.OnExecute onUpdate) {

        try {
            
            int row = stmt.executeUpdate();
            // Only a row count above zero commits. With zero rows affected, neither the log insert
            // nor the commit runs, and success is not called.
            if (row > 0) {
                // Should commit first
                commit();
                
                System.out.println(row + " Rows affected.");
                onUpdate.success();
                
            }
        } catch (SQLException ex) {
            // On failure the callback is never called; the error is only printed, after rolling
            // back.
            rollback();
            System.out.println("Error: " + ex.toString());
        } finally{
            closeResource();
        }
    }
    
    /** To execute real query with callback <b> true for success </b>*/
    public synchronized void execute(OnUpdate.OnExecuteOK onUpdate) {

        try {
            
            int row = stmt.executeUpdate();
            // success(false) covers both zero rows and any SQLException, so callers cannot tell
            // the two apart.
            if (row > 0) {
                // Should commit first
                System.out.println(row + " Rows affected.");
                commit();
                onUpdate.success(true);
            } else onUpdate.success(false);
            
        } catch (SQLException ex) {
            rollback();
            System.out.println("Error in Query: " + IQuery + " / " + UQuery);
            System.out.println("Error: " + ex.toString());
            System.out.println("Error: " + ex.getNextException());
            onUpdate.success(false);
        } finally{
            closeResource();
        }
    }
    /** To execute, commit and get generated Auto Increment ID */
    public synchronized void execute(final OnUpdate.OnExecuteID onUpdate) {

        try {
            
            // getGeneratedKeys returns the key only if the statement was prepared with
            // RETURN_GENERATED_KEYS, by setQuery(table, cols, true) or setQuery(query, true).
            stmt.executeUpdate();
                
            // Should commit first
            commit();
            rs = stmt.getGeneratedKeys();
            // No generated key means no callback at all.
            if (rs.next()) {
                onUpdate.success(rs.getLong(1));
            }
           
        } catch (SQLException ex) {
            rollback();
            System.out.println("Error in Query: " + IQuery + " / " + UQuery);
            System.out.println("Error: " + ex.toString());
            System.out.println("Error: " + ex.getNextException());
        } finally{
            closeResource();
        }
        
    }
    
    /** To execute and commit on batch mode and get total rows affected. <br>
     * Fires: <b>success(int row)</b>. <br>
     * Should <b>call addQuery(tableName, cols, params)</b> before calling this<br>
     */
    public synchronized void executeAll(final OnUpdate.OnExecuteRow onUpdate) {
        
        try {
            // A preparation failure recorded by addQuery stops the whole run before any statement
            // executes.
            if (failure != null) throw failure;
            int row = 0;
            for(PreparedStatement pst : stmtList){
                // Row counts are summed: two updates touching 1 and 3 rows report 4.
                int executed = pst.executeUpdate();
                row += executed;
            }
            // Should commit after all
            commit();
            // Called after the commit, so the rows and any log entry are already stored when the
            // callback runs.
            onUpdate.success(row);

        } catch (SQLException ex) {
            rollback();
            System.out.println("Error: " + ex.toString());
            System.out.println("Error: " + ex.getNextException());
        } finally{
            closeResource();
        }
    }
    
    /**
     * @param onUpdate Interface to signal after execution.
     * <b>success(int row)</b> of OnExecuteRow returns total rows affected.
     * <b>Note:</b> should call setQuery(table, cols) before this.*/
    public synchronized void execute(final OnUpdate.OnExecuteRow onUpdate) {

        try {
            
            // Unlike execute(OnExecute), this commits and reports even when zero rows were
            // affected.
            int row = stmt.executeUpdate();
            // Should commit first
            commit();
            onUpdate.success(row);
            
        } catch (SQLException ex) {
            rollback();
            System.out.println("Error in Query: " + IQuery + " / " + UQuery);
            System.out.println("Error: " + ex.toString());
            System.out.println("Error: " + ex.getNextException());
        } finally{
            closeResource();
        }
    }    
    
    // Runs the prepared DB_LOG insert, if any, in the same commit as the query
    private void commit() throws SQLException {
        // An exception from the log insert reaches the caller's catch, which then rolls back the
        // main statement as well.
        if (logStmt != null) logStmt.executeUpdate();
        conn.commit();
    }
    
    private void closeResource() {
        try {
            // Auto-commit is restored before closing, and the connection closes last, after the
            // statement, the log statement and the result set.
            conn.setAutoCommit(true);
            if (stmt != null) stmt.close();
            if (logStmt != null) logStmt.close();
            if (rs != null) rs.close();
            if (conn != null) conn.close();
        } catch (SQLException ex) {
            System.out.println("Error Closing Resources: "+ex.toString());
        }
    }
    
    private void rollback(){
        try {
            // Undoes everything since the last commit, including queued statements and the log
            // insert if it ran.
            conn.rollback();
        } catch (SQLException ex) {
            Logger.getLogger(DbUpdater.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    String tableName = "";
    
    // QUERIES
    String IQuery   = "";
    String UQuery   = "";
    
    List<Object> params;
    
    boolean createLog;
    
    Map tColumns, tParams;
    /**
     * Count of placeholders bound so far; the next bindParam uses index + 1.
     */
    int index = 0;
    Connection conn;
    PreparedStatement stmt, logStmt;
    
    /**
     * Statements queued by addQuery, which executeAll runs in insertion order.
     */
    List<PreparedStatement> stmtList = new ArrayList<>();
    /**
     * Collects the text of each query built from a map, and is only ever appended to.
     */
    List<String> queries = new ArrayList<>();
    
    ResultSet rs;
    // a query that addQuery could not prepare: executeAll fails with it
    SQLException failure;
}
