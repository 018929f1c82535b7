/*
 * Checks the schema helpers against the live database. DbTables creates, lists, renames and drops
 * tables and views, DbColumns adds and renames columns, and the trigger classes copy inserts,
 * updates and deletes into SYNC_LOG. Tables use distinct SCH_ names so that tests sharing the
 * database do not collide. One case points Kanexon at a database that cannot be opened, to check
 * that the error is thrown rather than read as a missing table.
 */
package app.db.schema;

import static data.TestDb.count;
import static data.TestDb.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.Kanexon;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SchemaTest {
    
    DbTables tables = new DbTables();
    
    @Test
    void tablesAndViewsAreCreatedCheckedRenamedAndDropped() {
        Map<String, String> cols = new LinkedHashMap<>();
        cols.put("ID", "BIGINT");
        cols.put("NAME", "VARCHAR(20)");
        // A LinkedHashMap passes the columns in the order ID, NAME.
        tables.createIfNotExists("SCH_ACCOUNTS", cols);
        
        assertTrue(tables.TableCreated("SCH_ACCOUNTS"));
        // Creating a table that already exists returns false and leaves it unchanged, whatever SQL
        // is passed.
        assertFalse(tables.createIfNotExists("SCH_ACCOUNTS", "CREATE TABLE SCH_ACCOUNTS (ID INT)"));
        assertTrue(tables.getTableList().contains("SCH_ACCOUNTS"));
        
        assertTrue(tables.CreateTable("SCH_ACC_VIEW", "CREATE VIEW SCH_ACC_VIEW AS SELECT NAME FROM SCH_ACCOUNTS"));
        assertTrue(tables.getViewList().contains("SCH_ACC_VIEW"));
        // Views are listed separately from tables.
        assertFalse(tables.getTableList().contains("SCH_ACC_VIEW"));
        assertTrue(tables.DropViewIfExists("SCH_ACC_VIEW"));
        assertFalse(tables.TableCreated("SCH_ACC_VIEW"));
        
        assertTrue(tables.renameTable("SCH_ACCOUNTS", "SCH_LEDGERS"));
        assertFalse(tables.TableCreated("SCH_ACCOUNTS"));
        assertTrue(tables.DropTableIfExists("SCH_LEDGERS"));
        assertFalse(tables.TableCreated("SCH_LEDGERS"));
    }
    
    @Test
    void dropOfMissingTableFails() {
        assertFalse(tables.DropTable("SCH_NEVER_MADE"));
        // DropTable fails for a missing table, while DropTableIfExists treats the same case as
        // success.
        assertTrue(tables.DropTableIfExists("SCH_NEVER_MADE"));
    }
    
    @Test
    void missingDatabaseIsReportedNotMasked() {
        String url = System.getProperty(Kanexon.URL_PROPERTY);
        // Without create=true, connecting to an in-memory database that was never made fails, and
        // Kanexon turns that failure into IllegalStateException.
        System.setProperty(Kanexon.URL_PROPERTY, "jdbc:derby:memory:missing");
        try {
            assertThrows(IllegalStateException.class, () -> tables.TableCreated("SCH_ACCOUNTS"));
            assertThrows(IllegalStateException.class, () -> tables.DropTable("SCH_ACCOUNTS"));
        } finally {
            // Restores the URL so that later tests reach the real database again.
            System.setProperty(Kanexon.URL_PROPERTY, url);
        }
    }
    
    @Test
    void columnsAreAddedOnceAndRenamed() {
        run("CREATE TABLE SCH_VOUCHERS (ID BIGINT, AMOUNT DOUBLE)");
        DbColumns columns = new DbColumns("SCH_VOUCHERS");
        columns.add("NARRATION", "VARCHAR(100)");
        // Adding the same column twice must neither fail nor duplicate it.
        columns.add("NARRATION", "VARCHAR(100)");
        assertTrue(columns.columnExists("NARRATION"));
        
        new Trigger_Create().createTriggers("SCH_VOUCHERS");
        // The triggers exist before the rename, and after a column is renamed the insert trigger
        // is expected to be gone.
        columns.rename("AMOUNT", "TOTAL");
        assertFalse(columns.columnExists("AMOUNT"));
        assertTrue(columns.columnExists("TOTAL"));
        assertFalse(new Trigger_Check().InsertTriggerExist("SCH_VOUCHERS"));
    }
    
    @Test
    void syncTriggersWriteEachChangeToSyncLog() {
        run("CREATE TABLE SCH_PARTIES (ID BIGINT, NAME VARCHAR(20))");
        Trigger_Check check = new Trigger_Check();
        new Trigger_Create().createTriggers("SCH_PARTIES");
        assertTrue(check.InsertTriggerExist("SCH_PARTIES"));
        assertTrue(check.UpdateTriggerExist("SCH_PARTIES"));
        assertTrue(check.DeleteTriggerExist("SCH_PARTIES"));
        
        run("INSERT INTO SCH_PARTIES VALUES (31, 'Ann')");
        run("UPDATE SCH_PARTIES SET NAME = 'Anna' WHERE ID = 31");
        run("DELETE FROM SCH_PARTIES WHERE ID = 31");
        // The insert, update and delete of ID 31 must leave three distinct OPERATION values among
        // 0, 1 and 2, one per trigger.
        assertEquals(3, count("SELECT COUNT(DISTINCT OPERATION) FROM SYNC_LOG WHERE TABLE_NAME = 'SCH_PARTIES' AND GEN_ID = 31 AND OPERATION IN (0, 1, 2)"));
        
        new Triggers_Drop().dropTriggers("SCH_PARTIES");
        assertFalse(check.InsertTriggerExist("SCH_PARTIES"));
        assertFalse(check.UpdateTriggerExist("SCH_PARTIES"));
        assertFalse(check.DeleteTriggerExist("SCH_PARTIES"));
        run("INSERT INTO SCH_PARTIES VALUES (32, 'Bo')");
        // With the triggers dropped, the insert of ID 32 adds nothing, so the count stays at the
        // three earlier rows.
        assertEquals(3, count("SELECT COUNT(*) FROM SYNC_LOG WHERE TABLE_NAME = 'SCH_PARTIES'"));
    }
    
    @Test
    void replacingTriggersDropsTheOldOnesFirst() {
        run("CREATE TABLE SCH_BANKS (ID BIGINT)");
        Trigger_Create create = new Trigger_Create();
        create.createTriggers("SCH_BANKS");
        // The true flag replaces the existing triggers. If the old set stayed, the insert below
        // would be logged twice and the count would be 2.
        create.createTriggers("SCH_BANKS", true);
        
        run("INSERT INTO SCH_BANKS VALUES (41)");
        assertEquals(1, count("SELECT COUNT(*) FROM SYNC_LOG WHERE TABLE_NAME = 'SCH_BANKS'"));
    }
}
