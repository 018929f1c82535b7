/*
 * Tests the annotation-driven second-version API. DbTables builds Q2_ITEMS from the Item class,
 * and DbUpdater inserts, updates, saves and runs SQL while writing DB_LOG entries. DbObjects loads
 * items by ID or by column values, and DbQuery builds SQL from maps and JSON objects. The writes
 * are expected to return 2, and rowLogs counts the row-log entries for each item to confirm how
 * many changes were logged.
 */
package app.db2.query;

import static data.TestDb.count;
import static data.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.db.log.LogKeys;
import app.db2.schema.DataType;
import app.db2.schema.DbTables;
import app.db2.schema.Fields;
import app.db2.schema.Identity;
import app.db2.schema.Table;

import conf.Application;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Db2QueryTest {
    
    @Table(tableName = "Q2_ITEMS")
    public static class Item {
        @DataType(type = "BIGINT PRIMARY KEY") @Fields(column = "ID") @Identity
        public long ID;
        @DataType(type = "VARCHAR(20)") @Fields(column = "NAME")
        public String NAME;
        @DataType(type = "INT") @Fields(column = "QTY")
        public int QTY;
    }
    
    static Item item(long id, String name, int qty) {
        Item item = new Item();
        item.ID = id;
        item.NAME = name;
        item.QTY = qty;
        return item;
    }
    
    /**
     * Counts TABLE_ROW entries for Q2_ITEMS whose text contains "ID":<id>}. For id 1 the pattern
     * %"ID":1}% matches text ending in "ID":1} but not "ID":10}, because the closing brace must
     * follow at once.
     */
    static int rowLogs(long id) {
        return count("SELECT COUNT(*) FROM DB_LOG WHERE TABLE_NAME = 'Q2_ITEMS' AND LOG_KEY = " + LogKeys.TABLE_ROW
                + " AND CAST(LOG_VAL AS VARCHAR(500)) LIKE '%\"ID\":" + id + "}%'");
    }
    
    @BeforeAll
    static void table() {
        new DbTables<Item>().createTable(Item.class);
    }
    
    @Test
    void insertUpdateAndSaveLogEachChange() {
        DbUpdater<Item> updater = new DbUpdater<>();
        // insert and update of ID 1 each return 2, and rowLogs(1) then expects exactly two row-log
        // entries, one per change.
        assertEquals(2, updater.insert(item(1, "Pen", 5)));
        assertEquals(2, updater.update(item(1, "Pen", 6)));
        assertEquals("6", value("SELECT QTY FROM Q2_ITEMS WHERE ID = 1"));
        assertEquals(2, rowLogs(1));
        
        // save inserts because ID 2 is new, and the second save updates the same row, changing QTY
        // to 9.
        new DbUpdater<Item>().save(item(2, "Ink", 1));
        assertEquals("Ink", value("SELECT NAME FROM Q2_ITEMS WHERE ID = 2"));
        assertEquals(2, new DbUpdater<Item>().save(item(2, "Ink", 9)));
        assertEquals("9", value("SELECT QTY FROM Q2_ITEMS WHERE ID = 2"));
    }
    
    @Test
    void failedLogInsertLeavesNoRow() {
        String year = Application.FISCAL_YEAR;
        // An FYEAR value that cannot fit makes the log write fail, and the item insert is expected
        // to be undone along with it.
        Application.FISCAL_YEAR = "longer than FYEAR can hold";
        try {
            new DbUpdater<Item>().insert(item(7, "Lost", 1));
        } finally {
            Application.FISCAL_YEAR = year;
        }
        assertEquals(0, count("SELECT COUNT(*) FROM Q2_ITEMS WHERE ID = 7"));
    }
    
    @Test
    void runQueryLogsItsSql() {
        new DbUpdater<Item>().insert(item(3, "Clip", 1));
        String sql = "UPDATE Q2_ITEMS SET QTY = 0 WHERE ID = 3";
        // runQuery returns 2 and logs the SQL text itself under LogKeys.SQL, which the check below
        // finds by exact match.
        assertEquals(2, new DbUpdater<Item>().runQuery(sql));
        
        assertEquals("0", value("SELECT QTY FROM Q2_ITEMS WHERE ID = 3"));
        assertEquals(1, count("SELECT COUNT(*) FROM DB_LOG WHERE LOG_KEY = " + LogKeys.SQL + " AND CAST(LOG_VAL AS VARCHAR(200)) = '" + sql + "'"));
    }
    
    @Test
    void runsSqlWithBoundValues() {
        new DbUpdater<Item>().insert(item(4, "Tape", 1));
        int[] rows = {0};
        new DbUpdater<Item>().setQuery("UPDATE Q2_ITEMS SET NAME = ?, QTY = ? WHERE ID = ?")
                .bindParam("Glue").bindParam(3).bindParam(4L)
                .execute(affected -> rows[0] = affected);
        
        assertEquals(1, rows[0]);
        assertEquals("Glue", value("SELECT NAME FROM Q2_ITEMS WHERE ID = 4"));
    }
    
    @Test
    void loadsModelByIdOrByColumns() {
        // The apostrophe in the name must survive both the insert and the later lookup by NAME.
        new DbUpdater<Item>().insert(item(5, "Pen's cap", 7));
        new DbUpdater<Item>().insert(item(6, "Pen's cap", 8));
        
        assertEquals("Pen's cap", new DbObjects<>(Item.class).loadById(5).NAME);
        // The two bindParam calls match on NAME and QTY together, and only ID 6 has QTY 8.
        Item found = new DbObjects<>(Item.class).bindParam("NAME", "Pen's cap").bindParam("QTY", 8).getModel();
        assertEquals(6, found.ID);
        // With no row for ID 404, getModel is expected to return an Item with default fields
        // rather than null, so its ID reads 0.
        assertEquals(0, new DbObjects<>(Item.class).bindParam("ID", 404L).getModel().ID);
    }
    
    @Test
    void buildsQueriesFromMapsAndJson() {
        Map<String, Object> cols = new LinkedHashMap<>();
        cols.put("NAME", "Pen");
        cols.put("QTY", 2);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("ID", 1);
        params.put("COMPANY_ID", 3);
        // Map order sets the column order, and the WHERE values come back as param values, 1 then
        // 3.
        assertEquals("INSERT INTO T ( NAME , QTY ) VALUES (  ? ,  ?  ) ", new DbQuery("T").build(cols).getQuery());
        DbQuery update = new DbQuery("T").build(cols, params);
        assertEquals("UPDATE T SET NAME = ? , QTY = ?  WHERE ID = ? AND COMPANY_ID = ? ", update.getQuery());
        assertEquals(List.of(1, 3), update.getParamValues());
        
        // JSON objects are expected to build the same INSERT and UPDATE shapes as maps.
        DbQuery json = new DbQuery("T").build(new JSONObject().put("NAME", "Pen"));
        assertEquals("INSERT INTO T ( NAME ) VALUES (  ?  ) ", json.getQuery());
        assertEquals(List.of("Pen"), json.getColumnValues());
        json = new DbQuery("T").build(new JSONObject().put("NAME", "Pen"), new JSONObject().put("ID", 1));
        assertEquals("UPDATE T SET NAME = ?  WHERE ID = ? ", json.getQuery());
        assertEquals(List.of(1), json.getParamValues());
    }
}
