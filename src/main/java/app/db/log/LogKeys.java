/*
 * Shared constants for log entries. The int values are codes stored as a LogModel's log key, and
 * the strings are key names for JSON and maps. These string names differ from the upper-case
 * DB_LOG column names in LogTables.
 */
package app.db.log;

public interface LogKeys {
    
    // Fields Keys
    public static final int TABLE_ROW               = 1;
    /**
     * Log key for entries whose value is raw SQL text, as built by LogBuilder.build__sql.
     */
    public static final int SQL                     = 2;
    public static final int VCH_NO                  = 3;
    
    // Check Keys
    public static final int UPDATE_IF_EXISTS        = 4;
    public static final int CHECK_TABLES            = 5;
    public static final int CHECK_COLUMNS           = 6;
    public static final int CHECK_VIEWS             = 7;
    
    
    public static final String COMPANY_ID           = "company_id";
    public static final String FYEAR                = "fyear";
    public static final String DB_NAME              = "db_name";
    public static final String TABLE_NAME           = "table_name";
    
    public static final String TABLE_ROW_COLUMNS    = "columns";
    public static final String TABLE_ROW_PARAMS     = "params";
    
    public static final String TABLE_ROW_INSERT     = "insert";
    public static final String TABLE_ROW_UPDATE     = "update";
    
    public static final String JSON_ERROR           = "JSON_ERROR";
    public static final String SUCCESS              = "SUCCESS";
    public static final String CONTENTS             = "CONTENTS";
}
