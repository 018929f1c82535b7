/*
 * Exercises DbUpdater and DbUpdaterBatch against real tables: inserts from column maps, written
 * SQL with bound values, generated IDs, multi-statement commits, batches, and the DB_LOG entry
 * that buildLog adds. Several cases check all-or-nothing behaviour, meaning a failure anywhere
 * leaves no row behind and the callback reports false or never runs. The tables are created once
 * for the whole class, so each test uses its own IDs to avoid rows that other tests left.
 */
package app.db.query;

import static app.db.query.DbQueryTest.map;
import static data.TestDb.count;
import static data.TestDb.run;
import static data.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import app.db.log.LogBuilder;
import app.db.log.LogKeys;

import conf.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DbUpdaterTest {
    
    @BeforeAll
    static void tables() {
        run("CREATE TABLE UPD_ITEMS (ID BIGINT PRIMARY KEY, NAME VARCHAR(10), PRICE DOUBLE)");
        // GENERATED ALWAYS means inserts must leave ID out, and the generated-ID tests rely on
        // this.
        run("CREATE TABLE UPD_PARTS (ID BIGINT GENERATED ALWAYS AS IDENTITY, NAME VARCHAR(10))");
    }
    
    @Test
    void insertsRowFromColumnMap() {
        boolean[] ok = {false};
        DbUpdater updater = new DbUpdater();
        updater.setQuery("UPD_ITEMS", map("ID", 1, "NAME", "Pen", "PRICE", 2.5));
        // The cast selects the callback form that reports success as a boolean.
        updater.execute((OnUpdate.OnExecuteOK) success -> ok[0] = success);
        
        assertTrue(ok[0]);
        assertEquals("Pen", value("SELECT NAME FROM UPD_ITEMS WHERE ID = 1"));
    }
    
    @Test
    void buildLogWritesTheChangeToDbLog() {
        Map<String, Object> cols = map("ID", 20, "NAME", "O'Neil", "PRICE", 1.5);
        DbUpdater updater = new DbUpdater();
        updater.setQuery("UPD_ITEMS", cols);
        updater.buildLog(true).execute();
        
        // The caller's map must still hold ID after the log is built, so building the log may not
        // remove entries from it.
        assertTrue(cols.containsKey("ID"));
        // The logged update ends with the key condition, and the logged insert is replayed after
        // the row is deleted. The restored name with its apostrophe shows that the logged SQL
        // quotes values correctly.
        JSONObject log = new JSONObject(value("SELECT LOG_VAL FROM DB_LOG WHERE TABLE_NAME = 'UPD_ITEMS' AND LOG_KEY = " + LogKeys.TABLE_ROW));
        assertTrue(log.getString("update").endsWith(" WHERE ID = 20"), log.toString());
        run("DELETE FROM UPD_ITEMS WHERE ID = 20");
        run(log.getString("insert"));
        assertEquals("O'Neil", value("SELECT NAME FROM UPD_ITEMS WHERE ID = 20"));
    }
    
    @Test
    void logSqlInsertsTheEntryAsItIs() {
        // getLogSQL yields an INSERT into DB_LOG that run executes directly, giving GEN_ID 5 and
        // the given statement under the insert key.
        run(new LogBuilder().setTable("LOGSQL_T").setGenID(5).build__tableRow("INSERT INTO T VALUES ('a')", "").getLogSQL());
        
        assertEquals("5", value("SELECT GEN_ID FROM DB_LOG WHERE TABLE_NAME = 'LOGSQL_T'"));
        assertEquals("INSERT INTO T VALUES ('a')",
                new JSONObject(value("SELECT LOG_VAL FROM DB_LOG WHERE TABLE_NAME = 'LOGSQL_T'")).getString("insert"));
    }
    
    @Test
    void failedLogInsertRollsBackTheRowAndReportsFalse() {
        String year = Application.FISCAL_YEAR;
        // An FYEAR value too long for its column makes the DB_LOG write fail after the data
        // statement, so both updaters must roll their rows back. The finally block restores the
        // session value for later tests.
        Application.FISCAL_YEAR = "longer than FYEAR can hold";
        boolean[] ok = {true};
        try {
            DbUpdater updater = new DbUpdater();
            updater.setQuery("UPD_ITEMS", map("ID", 30, "NAME", "Lost"));
            updater.buildLog(true).execute((OnUpdate.OnExecuteOK) success -> ok[0] = success);
            // Second case: written SQL with generated keys whose log also fails. Only the absence
            // of the UPD_PARTS row is checked, not the callback.
            new DbUpdater().setQuery("INSERT INTO UPD_PARTS (NAME) VALUES (?)", true).bindParam("Lost")
                    .buildLog(true).execute((OnUpdate.OnExecuteID) generated -> {});
        } finally {
            Application.FISCAL_YEAR = year;
        }
        assertFalse(ok[0]);
        assertEquals(0, count("SELECT COUNT(*) FROM UPD_ITEMS WHERE ID = 30"));
        assertEquals(0, count("SELECT COUNT(*) FROM UPD_PARTS WHERE NAME = 'Lost'"));
    }
    
    @Test
    void insertHandsBackGeneratedId() {
        long[] id = {0};
        DbUpdater updater = new DbUpdater();
        updater.setQuery("UPD_PARTS", map("NAME", "Bolt"), true);
        updater.execute((OnUpdate.OnExecuteID) generated -> id[0] = generated);
        
        assertTrue(id[0] > 0);
        assertEquals("Bolt", value("SELECT NAME FROM UPD_PARTS WHERE ID = " + id[0]));
    }
    
    @Test
    void runsWrittenSqlWithBoundValues() {
        run("INSERT INTO UPD_ITEMS VALUES (2, 'Ink', 1.0)");
        // Starts at -1 so that a callback which never ran would fail the count check.
        int[] rows = {-1};
        new DbUpdater().setQuery("UPDATE UPD_ITEMS SET NAME = ?, PRICE = ? WHERE ID = ?")
                .bindParam("Blue ink").bindParam(4.5).bindParam(2L)
                .execute((OnUpdate.OnExecuteRow) affected -> rows[0] = affected);
        
        assertEquals(1, rows[0]);
        assertEquals("Blue ink", value("SELECT NAME FROM UPD_ITEMS WHERE ID = 2"));
        assertEquals("4.5", value("SELECT PRICE FROM UPD_ITEMS WHERE ID = 2"));
    }
    
    @Test
    void reportsFalseWhenNoRowChanged() {
        boolean[] ok = {true};
        // ID 404 is not in the table, so zero affected rows must be reported as false.
        new DbUpdater().setQuery("UPDATE UPD_ITEMS SET NAME = 'x' WHERE ID = ?").bindParam(404)
                .execute((OnUpdate.OnExecuteOK) success -> ok[0] = success);
        
        assertFalse(ok[0]);
    }
    
    @Test
    void updatesSeveralRowsInOneCommit() {
        run("INSERT INTO UPD_ITEMS VALUES (3, 'A', 1.0), (4, 'B', 1.0)");
        int[] rows = {0};
        DbUpdater updater = new DbUpdater();
        // addQuery queues updates that executeAll runs in one commit, reporting the total affected
        // rows, here 1 + 1 = 2.
        updater.addQuery("UPD_ITEMS", map("PRICE", 9.0), map("ID", 3));
        updater.addQuery("UPD_ITEMS", map("PRICE", 9.0), map("ID", 4));
        updater.executeAll(affected -> rows[0] = affected);
        
        assertEquals(2, rows[0]);
        assertEquals(2, count("SELECT COUNT(*) FROM UPD_ITEMS WHERE PRICE = 9.0"));
    }
    
    @Test
    void failingUpdateRollsBackTheOthers() {
        run("INSERT INTO UPD_ITEMS VALUES (5, 'C', 1.0)");
        DbUpdater updater = new DbUpdater();
        updater.addQuery("UPD_ITEMS", map("PRICE", 7.0), map("ID", 5));
        // This update fails when it runs because the name exceeds VARCHAR(10), so the price change
        // queued before it must be undone as well.
        updater.addQuery("UPD_ITEMS", map("NAME", "far too long a name"), map("ID", 5));
        updater.executeAll(affected -> {});
        assertEquals("1.0", value("SELECT PRICE FROM UPD_ITEMS WHERE ID = 5"));
        
        updater = new DbUpdater();
        updater.addQuery("UPD_ITEMS", map("PRICE", 7.0), map("ID", 5));
        // An unknown column fails when the statements are prepared, so the callback must never run
        // and the price must stay 1.0.
        updater.addQuery("UPD_ITEMS", map("NO_SUCH_COLUMN", 7.0), map("ID", 5));
        updater.executeAll(affected -> fail("a query that could not be prepared"));
        assertEquals("1.0", value("SELECT PRICE FROM UPD_ITEMS WHERE ID = 5"));
    }
    
    @Test
    void insertsManyRowsAsOneBatch() {
        ArrayList<List<Object>> rows = new ArrayList<>();
        for (int id = 10; id < 13; id++) rows.add(List.of(id, "Item " + id));
        boolean[] done = {false};
        // Three rows, IDs 10 to 12, go in as one batch, and the callback runs only after the batch
        // succeeds.
        new DbUpdaterBatch().setQuery("INSERT INTO UPD_ITEMS (ID, NAME) VALUES (?, ?)")
                .bindParam(rows).executeBatch(() -> done[0] = true);
        
        assertTrue(done[0]);
        assertEquals(3, count("SELECT COUNT(*) FROM UPD_ITEMS WHERE ID BETWEEN 10 AND 12"));
    }
    
    @Test
    void badRowLeavesNoneOfTheBatch() {
        // a name too long for its column fails when the batch runs, an ID that is no number when it is bound
        for (List<Object> bad : List.of(List.<Object>of(51, "far too long a name"), List.<Object>of("x", "Nib"))) {
            // Row 50 is valid and comes before the bad row, yet none of the batch may be kept,
            // whether the failure is in binding or in running.
            ArrayList<List<Object>> rows = new ArrayList<>(List.of(List.of(50, "Nib"), bad));
            new DbUpdaterBatch().setQuery("INSERT INTO UPD_ITEMS (ID, NAME) VALUES (?, ?)")
                    .bindParam(rows).executeBatch(() -> fail("a batch with a bad row"));
            assertEquals(0, count("SELECT COUNT(*) FROM UPD_ITEMS WHERE ID = 50"));
        }
    }
}
