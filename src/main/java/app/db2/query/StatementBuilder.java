/*
 * Turns an annotated model object into a JDBC PreparedStatement for INSERT or UPDATE. It also
 * builds a second PreparedStatement that records the change in DB_LOG. The expected flow is:
 * construct with the model, call init with a connection, call buildInsert, buildUpdate or
 * buildSQL, then call getStatement and getLog. The build step fills the shared fields query,
 * values, paramVal and lm, which the two getters read. Column values are read by reflection when
 * the build runs, so later edits to the model are not seen. Neither getter executes anything; the
 * caller runs and closes both statements.
 */
package app.db2.query;

import app.db.log.LogBuilder;
import app.db.log.LogModel;
import app.db2.schema.Fields;
import app.db2.schema.Identity;
import app.db2.schema.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatementBuilder<T> {
    
    /**
     * Leaves model and klass null; buildInsert and buildUpdate dereference both, so use the model
     * constructor for those.
     */
    public StatementBuilder() {
        
    }
    
    public StatementBuilder(T mdl){
        model = mdl;
        klass = model.getClass();
    }

    /**
     * Stores the connection that both getters prepare on, and returns this (raw-typed) so calls
     * can be chained.
     */
    public StatementBuilder init(Connection conn){
        this.conn = conn;
        return this;
    }
   
    
    /**
     * buildMap must run before setIQuery and buildLog_Row, because both read the maps and
     * tableName that buildMap sets.
     */
    public void buildInsert(){
        fields = klass.getDeclaredFields();
        methods = klass.getMethods();
        buildMap();
        setIQuery();
        buildLog_Row();
    }
    
    /**
     * Same steps as buildInsert; setUQuery takes tableName only from buildMap, so this order is
     * required.
     */
    public void buildUpdate(){
        fields = klass.getDeclaredFields();
        methods = klass.getMethods();
        buildMap();
        setUQuery();
        buildLog_Row();
    }
    
    /**
     * Takes a finished SQL string and leaves values and paramVal as they are, so on a fresh
     * builder getStatement binds no parameters. The log gets whatever tableName was last set,
     * empty by default.
     */
    public void buildSQL(String query){
        this.query = query;
        buildLog_SQL();
    }
    
    private void setIQuery(){
        
        // Both lists are read from the same HashMap, so columns.get(i) and values.get(i) belong
        // together. Their order is the map's, not the field declaration order.
        columns = new ArrayList<>(iCols.keySet());
        values = new ArrayList<>(iCols.values());
        
        StringBuilder builder = new StringBuilder();
        tableName = model.getClass().getAnnotation(Table.class).tableName();
        
        builder.append("INSERT INTO ").append(tableName).append(" ( ");
        for (int i = 0; i < columns.size(); i++) {
            // Example: columns A and B give INSERT INTO T ( A , B ) VALUES ( ? , ? ), one
            // placeholder per column. getStatement binds them in this same order.
            builder.append(i < columns.size() -  1 ? columns.get(i)+" , " :columns.get(i));            
        }        
        builder.append(" ) VALUES ( ");        
        for (int i = 0; i < columns.size(); i++) {
            builder.append(i < columns.size() -  1 ? " ? , " : " ? ");           
        }
        builder.append(" ) ");
        query = builder.toString();        
        System.out.println("QUERY: "+query);
        
    }
    
    private void setUQuery(){
        
        columns = new ArrayList<>(uCols.keySet());
        values = new ArrayList<>(uCols.values());
        
        params = new ArrayList<>(uParms.keySet());
        paramVal = new ArrayList<>(uParms.values());
        
        
        StringBuilder builder = new StringBuilder();
        
        builder.append("UPDATE ").append(tableName).append(" SET ");
        
        // The SET list comes first and then WHERE, matching getStatement, which binds values
        // before paramVal. For example, SET A = ? , B = ? WHERE ID = ? uses indexes 1, 2 and 3.
        for (int i = 0; i < columns.size(); i++) {
            builder.append(i < columns.size() -  1 ? columns.get(i)+" = ? , " :columns.get(i)+" = ? ");            
        }    
        
        builder.append(" WHERE ");
        
        // Each @Identity field adds one equality, joined with AND; with no identity field, nothing
        // follows WHERE.
        for (int i = 0; i < params.size(); i++) {
            builder.append(i == params.size() -  1 ? params.get(i)+" = ? " :params.get(i)+" = ? AND ");            
        }
        
        query = builder.toString();        
        System.out.println("QUERY: "+query);
        
    }
    
    private void buildMap(){
        
        iCols = new HashMap<>();
        uCols = new HashMap<>();
        uParms = new HashMap<>();
        
        tableName = model.getClass().getAnnotation(Table.class).tableName();
        
        Field identity = null;
        String identityCol = "ID";
        
         for(Field f : fields){

            if(f.isAnnotationPresent(Fields.class)){
                iCols.put(f.getAnnotation(Fields.class).column(), varValue(f));
                
                // identity columns go into the WHERE clause of updates, the rest into SET
                if(f.isAnnotationPresent(Identity.class)){
                    identity = f;
                    identityCol = f.getAnnotation(Fields.class).column();
                    uParms.put(identityCol, varValue(f));
                }
                else{
                    
                uCols.put(f.getAnnotation(Fields.class).column(), varValue(f));
                }
                
               
                
            }

        }
        

    }
    
    private void buildLog_Row(){
        
        lm = new LogBuilder()
                        .setTable(tableName)
                        .build__tableRow(iCols, uCols, uParms)
                        .getLog();
    }    
    private void buildLog_SQL(){
        
        lm = new LogBuilder()
                        .setTable(tableName)
                        .build__sql(query)
                        .getLog();
    }
    
    /**
     * Binds values, then paramVal, counting up from paramIndex. On SQLException the error is
     * printed and the statement is returned partly bound, or null if preparing it failed.
     */
    public PreparedStatement getStatement(){
        PreparedStatement stmt = null;
        
        try{        
        stmt = conn.prepareStatement(query);
        
        for(Object obj : values){
            stmt.setObject(paramIndex, obj);
            paramIndex++;
        }
              
        if(paramVal.size() > 0){
                for(Object obj : paramVal){
                    stmt.setObject(paramIndex, obj);                  
                    paramIndex++;
                }
            }
        
        }catch(SQLException ex){
            System.out.println("Error in parparing data: "+ex.toString());
        }
        return stmt;
    }
    
    /**
     * Needs lm from an earlier build call. Prepares an INSERT into DB_LOG with the eleven LogModel
     * values at fixed indexes and returns it unexecuted, or null if preparing fails.
     */
    public PreparedStatement getLog(){
        PreparedStatement log = null;
        String sql = "INSERT INTO DB_LOG  (COMPANY_ID, FYEAR, GEN_ID, TABLE_NAME, LOG_KEY, LOG_VAL,  CREATE_ON, CREATE_BY, STATUS, SAVED_LOCAL, SAVED_SERVER)"
                + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
     
       
       try{
        log = conn.prepareStatement(sql);
        
        log.setLong(1, lm.getCompany_id());
        log.setString(2, lm.getfYear());
        log.setLong(3, lm.getGenId());
        log.setString(4, lm.getTableName());
        log.setInt(5, lm.getLogKey());
        log.setString(6, lm.getLogVal());
        log.setLong(7, lm.getCreateOn());
        log.setLong(8, lm.getCreateBy());
        log.setInt(9, lm.getStatus());
        log.setInt(10, lm.getSavedToLocal());
        log.setInt(11, lm.getSavedToServer());

        
       }catch(SQLException ex){
           Logger.getLogger(StatementBuilder.class.getName()).log(Level.SEVERE, null, ex);
       }
       
        return log;
    }
    
    /**
     * Reads the field's current value from model, boxing primitives; setAccessible allows private
     * fields to be read. An access failure is logged and yields null, which is stored in the maps
     * like any other value.
     */
    protected Object varValue(Field f){
        try {
            f.setAccessible(true);
            return f.get(model);
            
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            Logger.getLogger(StatementBuilder.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    String query = "";
    
    Connection conn;
    
    /**
     * JDBC parameter indexes start at 1.
     */
    int paramIndex = 1;
    
    Field[] fields;
    Method[] methods;
    String tableName = "";
    LogModel lm;
    
    List<Field> fList = new ArrayList<>();
    List<Method> getters = new ArrayList<>();
            
    List<String> columns = new ArrayList<>();
    List<Object> values = new ArrayList<>();
    List<String> params = new ArrayList<>();
    List<Object> paramVal = new ArrayList<>();
 
    
    Map iCols;
    Map uCols;
    Map uParms;
    
    Class klass;
    T model;
    
    
}
