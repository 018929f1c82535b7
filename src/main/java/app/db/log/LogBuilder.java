/*
 * Assembles one DB_LOG entry at a time as a LogModel, whose log key marks the kind of change and
 * whose log value holds a JSON or SQL description of it. setTable and setGenID store state that
 * later build__ calls copy into the model, so they must be called before the build they apply to.
 * Each build__ call replaces the previous model. getLog returns that model, and getLogSQL renders
 * it as a literal INSERT into DB_LOG.
 */
package app.db.log;

import org.json.JSONObject;

import java.util.Map;

public class LogBuilder implements LogKeys{
    
    /**
     * Null until the first build__ call, so before one getLog returns null and getLogSQL throws
     * NullPointerException.
     */
    LogModel      lModel;
    
    
    // Generate
    public LogBuilder setTable(String tableName){
        this.tableName = tableName;
        return this;
    }
    public LogBuilder setGenID(long _id){
        genId = _id;
        return this;
    }
    
    public LogBuilder build__createTable(Map tData){
        json = new JSONObject(tData);
        
        // Build
        lModel = new LogModel();
        lModel.setTableName(tableName);
        // Like build__tableColumn and build__sql, this builder never copies genId, so the entry
        // keeps the model's default of 0.
        lModel.setLogKey(CHECK_TABLES);
        lModel.setLogVal(json.toString());
        return this;
    }
    
    public LogBuilder build__tableColumn(String table, String column, String dataType){
        json = new JSONObject();
        json.put(column, dataType);
        
        // Build
        lModel = new LogModel();
        // The table comes from the argument, and any name given to setTable is ignored.
        lModel.setTableName(table);
        lModel.setLogKey(CHECK_COLUMNS);
        lModel.setLogVal(json.toString());
        return this;
    }
    
    public LogBuilder build__tableRow(Map insertCols, Map updateCols, Map updateParams){
        
        rowColumns = new JSONObject(updateCols);
        rowParams = new JSONObject(updateParams);
        
        JSONObject update = new JSONObject();
        update.put(TABLE_ROW_COLUMNS, rowColumns);
        update.put(TABLE_ROW_PARAMS,  rowParams);
        
        json    = new JSONObject();
        // For insertCols {A=1}, updateCols {A=1} and updateParams {ID=5}, the value becomes
        // {"insert":{"A":1},"update":{"columns":{"A":1},"params":{"ID":5}}}, apart from key order.
        json.put(TABLE_ROW_INSERT, new JSONObject(insertCols));
        json.put(TABLE_ROW_UPDATE, update);
        
        // Build
        lModel = new LogModel();
        lModel.setGenId(genId);
        lModel.setTableName(tableName);
        lModel.setLogKey(TABLE_ROW);
        lModel.setLogVal(json.toString());
        return this;
    }
    
    public LogBuilder build__sql(String query){
        
        // Build
        lModel = new LogModel();
        lModel.setTableName(tableName);
        lModel.setLogKey(SQL);
        lModel.setLogVal(query);
        return this;
    }
    
    @Deprecated
    public LogBuilder build__tableRow(Map colData, Map paramData) {
        
        rowColumns = new JSONObject(colData);
        rowParams = new JSONObject(paramData);
        
        json    = new JSONObject();
        json.put(TABLE_ROW_COLUMNS, rowColumns);
        json.put(TABLE_ROW_PARAMS,  rowParams);
        
        // Build
        lModel = new LogModel();
        lModel.setGenId(genId);
        lModel.setTableName(tableName);
        lModel.setLogKey(TABLE_ROW);
        lModel.setLogVal(json.toString());
        return this;
    }
    public LogBuilder build__tableRow(String insert, String update){
        
        json    = new JSONObject();
        // Here insert and update are already-rendered SQL texts, stored as JSON strings rather
        // than nested objects; DbUpdater.buildLog passes its literal insert and update queries.
        json.put(TABLE_ROW_INSERT, insert);
        json.put(TABLE_ROW_UPDATE,  update);
        
        // Build
        lModel = new LogModel();
        lModel.setGenId(genId);
        lModel.setTableName(tableName);
        lModel.setLogKey(TABLE_ROW);
        lModel.setLogVal(json.toString());
        return this;
    }
    
    
    // GET
    public LogModel getLog(){
        return lModel;
    }
    public String getLogSQL(){
        
        String sql = "INSERT INTO DB_LOG(COMPANY_ID, FYEAR, GEN_ID, TABLE_NAME, LOG_KEY, LOG_VAL, CREATE_ON, CREATE_BY, STATUS, SAVED_LOCAL, SAVED_SERVER)";
        
        // Numeric fields go in unquoted and text fields are quoted through escape, so a quote
        // inside the log value is doubled rather than closing the literal.
        sql += "VALUES "
                + "( " 
                + lModel.getCompany_id() + ","+ "'" + escape(lModel.getfYear())+ "', " 
                + lModel.getGenId()      + ", " + "'"+ escape(lModel.getTableName()) + "', " 
                + lModel.getLogKey()     + ", "   + "'" + escape(lModel.getLogVal()) + "', " 
                + lModel.getCreateOn()   + ", " + lModel.getCreateBy()+ ", " 
                + lModel.getStatus()     + ", " + lModel.getSavedToLocal()+ ", " 
                + lModel.getSavedToServer() 
                + ")";
        
        System.out.println("LOG Q: " + lModel.getLogVal());

        return sql;
    }
    
    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escape(String value){
        // A null argument returns null, which the caller's concatenation writes as the text null
        // inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }
    
    String tableName = "";
    long genId = 0;
    JSONObject json;
    JSONObject rowColumns;
    JSONObject rowParams;
}
