package app.db2.query;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DbQuery {

    public DbQuery(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The caller's map is kept, not copied. Keys and values come from the same unchanged map, so
     * their orders match and each value lines up with its placeholder.
     */
    public DbQuery build(Map data) {
        mapColumns = data;
        columns = new ArrayList<>(mapColumns.keySet());
        colValue = new ArrayList<>(mapColumns.values());
        buildIQuery();
        return this;
    }

    /**
     * Column order follows the HashMap, not the JSON text. Bind getColumnValues in that order.
     */
    public DbQuery build(JSONObject ins) {
        mapColumns = new HashMap<>();
        Iterator<String> keys = ins.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = ins.get(key);
            mapColumns.put(key, value);
        }
        columns = new ArrayList<>(mapColumns.keySet());
        colValue = new ArrayList<>(mapColumns.values());
        buildIQuery();
        return this;
    }

    /**
     * This method parses the values to be
     * updated and the conditional parameter(s)
     * and builds an update query
     * @param cols Values to be updated : columns::value 
     * @param parm Conditional parameters : columns::value 
     * @return This DbQuery class
     */
    public DbQuery build(JSONObject cols, JSONObject parm) {
        mapColumns = new HashMap<>();
        mapCondition = new HashMap<>();
        Iterator<String> c_key = cols.keys();
        Iterator<String> p_key = parm.keys();
        while (c_key.hasNext()) {
            String key = c_key.next();
            Object value = cols.get(key);
            mapColumns.put(key, value);
        }
        while (p_key.hasNext()) {
            String key = p_key.next();
            Object value = parm.get(key);
            mapCondition.put(key, value);
        }
        columns = new ArrayList<>(mapColumns.keySet());
        colValue = new ArrayList<>(mapColumns.values());/*Columns' values*/

        condition = new ArrayList<>(mapCondition.keySet());
        // Placeholders come SET first, then WHERE, so bind getColumnValues before getParamValues.
        paramValue = new ArrayList<>(mapCondition.values());

        buildUQuery();

        return this;
    }

    /**
     * This method parses the values to be
     * updated and the conditional parameter(s)
     * and builds an update query
     * @param data Values to be updated : columns::value 
     * @param condition Conditional parameters : columns::value 
     * @return This DbQuery class
     */
    public DbQuery build(Map data, Map condition) {
        mapColumns = data;
        mapCondition = condition;

        columns = new ArrayList<>(mapColumns.keySet());
        colValue = new ArrayList<>(mapColumns.values());/*Columns' values*/

        this.condition = new ArrayList<>(mapCondition.keySet());
        paramValue = new ArrayList<>(mapCondition.values());

        buildUQuery();
        return this;
    }

    /**
     * This method generate query for inserting row
     */
    private void buildIQuery() {
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ").append(tableName).append(" ( ");
        for (int i = 0; i < columns.size(); i++) {
            // Column names go into the SQL text as given; only values are sent as parameters. At
            // least one column is needed.
            builder.append(i < columns.size() - 1 ? columns.get(i) + " , " : columns.get(i));
        }
        builder.append(" ) VALUES ( ");
        for (int i = 0; i < columns.size(); i++) {
            // There is one placeholder per column. For columns a, b this gives "INSERT INTO t ( a
            // , b ) VALUES (  ? ,  ?  ) ".
            builder.append(i < columns.size() - 1 ? " ? , " : " ? ");
        }
        builder.append(" ) ");
        query = builder.toString();

        System.out.println(query);

    }

    /**
     * This method generate query for updating row
     */
    private void buildUQuery() {
        System.out.println("columns: " + columns.size());
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(tableName).append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            builder.append(i < columns.size() - 1 ? columns.get(i) + " = ? , " : columns.get(i) + " = ? ");
        }
        builder.append(" WHERE ");
        // With no condition the query ends in a bare WHERE, so at least one is needed. For
        // example, columns a, b and condition id give "UPDATE t SET a = ? , b = ?  WHERE id = ? ".
        for (int i = 0; i < condition.size(); i++) {
            builder.append(i == condition.size() - 1
                    ? condition.get(i) + " = ? " : condition.get(i) + " = ? AND ");
        }
        query = builder.toString();
        System.out.println(query);
    }

    /**
     * This method returns the built query
     * @return 
     */
    public String getQuery() {
        return query;
    }

    /**
     * This method returns a list of column values
     * associated with a certain row
     * @return 
     */
    public List<Object> getColumnValues() {
        return colValue;
    }

    public List<Object> getParamValues() {
        return paramValue;
    }

    private String tableName = "";
    private String query = "";
    private List<Object> colValue;
    private List<Object> paramValue;
    private List<String> columns;
    private List<String> condition;
    private Map mapColumns;
    private Map mapCondition;

}
