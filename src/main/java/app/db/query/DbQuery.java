/*
 * Turns a column map, plus a condition map for updates, into a parameterized INSERT or UPDATE with
 * one ? per value. It keeps the values in placeholder order for the caller to bind. Column values
 * come first, then condition values, which is the order DbUpdater.addQuery binds them in.
 */
package app.db.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DbQuery {
    
    public DbQuery(String tableName) {
        this.tableName = tableName;
    }
    
    /**
     * Builds a parameterized insert query from the column map
     * @param data
     * @return 
     */
    public DbQuery build(Map data){
        
        mapColumns  = data;
        // The i-th value must belong to the i-th column, which relies on keySet and values walking
        // the same unchanged map in the same order.
        columns     = new ArrayList<>(mapColumns.keySet());
        colValue    = new ArrayList<>(mapColumns.values());
        
        buildIQuery();
        return this;
    }
    // Builds a parameterized update query; conditions are joined with AND
    public DbQuery build(Map data, Map condition){
        
        mapColumns      = data;
        mapCondition    = condition;
        
        columns     = new ArrayList<>(mapColumns.keySet());
        colValue    = new ArrayList<>(mapColumns.values());
        
        this.condition     = new ArrayList<>(mapCondition.keySet());
        paramValue  = new ArrayList<>(mapCondition.values());
        
        buildUQuery();
        return this;
    }
    
    
    private void buildIQuery(){
        
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ").append(tableName).append(" ( ");
        // For columns A and B on table T this yields INSERT INTO T ( A , B ) VALUES (  ? ,  ?  );
        // the last item gets no trailing comma.
        for (int i = 0; i < columns.size(); i++)
            builder.append(i < columns.size() - 1 ? columns.get(i)+ " , " : columns.get(i));
        
        builder.append(" ) VALUES ( ");
        for (int i = 0; i < columns.size(); i++)
            builder.append(i < columns.size() - 1 ? " ? , " : " ? ");
        builder.append(" ) ");
        
        
        query = builder.toString();
        System.out.println(query);
    }

    private void buildUQuery(){
        
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(tableName).append(" SET ");
        for (int i = 0; i < columns.size(); i++)
            builder.append(i < columns.size() - 1 ? columns.get(i)+ " = ? , " : columns.get(i)+ " = ? ");
        
        builder.append(" WHERE ");
        // An empty condition map leaves nothing after WHERE, so callers must pass at least one
        // condition.
        for (int i = 0; i < condition.size(); i++)
            builder.append(i == condition.size() - 1 ? condition.get(i)+ " = ? " : condition.get(i)+ " = ? AND ");
        
        query = builder.toString();
        System.out.println(query);
    }
    
    // GETTERS
    public String getQuery(){
        return query;
    }
    public List<Object> getColumnValues(){
        return colValue;
    }
    public List<Object> getParamValues(){
        return paramValue;
    }
    
    private String tableName = "";
    private String query = "";
    private List<Object> colValue;
    private List<Object> paramValue;
    private List<String> columns;
    private List<String> condition;
    
    private Map mapColumns, mapCondition;
}
