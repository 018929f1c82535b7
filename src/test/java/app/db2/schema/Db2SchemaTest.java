/*
 * Tests schema upkeep against the test database: creating a table from annotated model classes,
 * adding columns when a model gains fields, renaming columns, and replacing and dropping views.
 * Each test sets up its own S2_ objects, through the library or plain SQL from TestDb. It checks
 * results through the library's queries or by reading DB_LOG rows directly. The upgrade test
 * relies on call order, since the second createTable call meets the table the first one made.
 */
package app.db2.schema;

import static data.TestDb.count;
import static data.TestDb.run;
import static data.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.db.log.LogKeys;

import java.util.Map;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;

class Db2SchemaTest {
    
    @Table(tableName = "S2_ITEMS")
    public static class Item {
        @DataType(type = "BIGINT PRIMARY KEY")
        public long ID;
        @DataType(type = "VARCHAR(40)")
        public String NAME;
        /** no data type: not a column */
        public String note;
    }
    
    /** A later version of Item, with one more column */
    @Table(tableName = "S2_ITEMS")
    public static class ItemWithPrice {
        @DataType(type = "BIGINT PRIMARY KEY")
        public long ID;
        @DataType(type = "VARCHAR(40)")
        public String NAME;
        @DataType(type = "DOUBLE")
        public double PRICE;
    }
    
    @Test
    void createsTableFromModelAndUpgradesIt() {
        DbTables<Item> tables = new DbTables<>();
        tables.createTable(Item.class);
        assertTrue(tables.TableCreated("S2_ITEMS"));
        // The CHECK_TABLES log value is a JSON map of column name to type; note has no DataType,
        // so it is absent.
        assertEquals(Map.of("ID", "BIGINT PRIMARY KEY", "NAME", "VARCHAR(40)"),
                new JSONObject(value("SELECT LOG_VAL FROM DB_LOG WHERE TABLE_NAME = 'S2_ITEMS' AND LOG_KEY = " + LogKeys.CHECK_TABLES)).toMap());
        
        tables.createTable(ItemWithPrice.class);
        assertTrue(new DbColumns("S2_ITEMS").columnExists("PRICE"));
        // Still one CHECK_TABLES row, because the table already exists; the added PRICE is logged
        // under CHECK_COLUMNS, holding only the new column.
        assertEquals(1, count("SELECT COUNT(*) FROM DB_LOG WHERE TABLE_NAME = 'S2_ITEMS' AND LOG_KEY = " + LogKeys.CHECK_TABLES));
        assertEquals(1, count("SELECT COUNT(*) FROM DB_LOG WHERE TABLE_NAME = 'S2_ITEMS' AND LOG_KEY = " + LogKeys.CHECK_COLUMNS
                + " AND CAST(LOG_VAL AS VARCHAR(100)) = '{\"PRICE\":\"DOUBLE\"}'"));
    }
    
    @Test
    void checkColumnsAddsMissingColumns() {
        run("CREATE TABLE S2_GROUPS (ID BIGINT)");
        DbColumns columns = new DbColumns("S2_GROUPS");
        // ID already exists, so only UNDER_ID is expected to be added.
        columns.checkColumns(Map.of("ID", "BIGINT", "UNDER_ID", "BIGINT"));
        assertTrue(columns.columnExists("UNDER_ID"));
        
        columns.rename("UNDER_ID", "PARENT_ID");
        assertFalse(columns.columnExists("UNDER_ID"));
        assertTrue(columns.columnExists("PARENT_ID"));
    }
    
    @Test
    void viewsAreRecreatedAndAllDropped() {
        run("CREATE TABLE S2_LEDGERS (ID BIGINT, NAME VARCHAR(20))");
        DbTables<Object> tables = new DbTables<>();
        tables.recreateView("S2_NAMES", "CREATE VIEW S2_NAMES AS SELECT NAME FROM S2_LEDGERS");
        // Reusing the name shows an existing view is replaced rather than failing; the ID column
        // proves the second definition took effect.
        tables.recreateView("S2_NAMES", "CREATE VIEW S2_NAMES AS SELECT ID, NAME FROM S2_LEDGERS");
        assertTrue(new DbColumns("S2_NAMES").columnExists("ID"));
        // This view depends on S2_NAMES, so dropAllViews has to remove views that depend on other
        // views.
        tables.recreateView("S2_NAMES_OF_NAMES", "CREATE VIEW S2_NAMES_OF_NAMES AS SELECT NAME FROM S2_NAMES");
        
        tables.dropAllViews();
        assertTrue(tables.getViewList().isEmpty());
        // Dropping views leaves base tables in place.
        assertTrue(tables.getTableList().contains("S2_LEDGERS"));
    }
}
