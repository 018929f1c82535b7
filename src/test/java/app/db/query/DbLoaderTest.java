/*
 * Checks that DbLoader hands its result set to Result, which maps DB_LOG rows onto LogModel
 * objects either as a full list or as a single model. It also checks that the second-version
 * Result fills objects through setters marked with its own Column annotation. Each log test first
 * replaces the LOADER_T rows, so the expected counts hold however often the tests run.
 */
package app.db.query;

import static data.TestDb.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.db.log.LogModel;
import app.db2.schema.Column;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DbLoaderTest {
    
    /**
     * ORDER BY ID keeps the two rows in a fixed order for the index checks below.
     */
    static final String LOG_ROWS = "SELECT * FROM DB_LOG WHERE TABLE_NAME = 'LOADER_T' ORDER BY ID";
    
    static void logRows() {
        // Clearing first means rows left by an earlier run or test are never counted twice.
        run("DELETE FROM DB_LOG WHERE TABLE_NAME = 'LOADER_T'");
        run("INSERT INTO DB_LOG (COMPANY_ID, FYEAR, GEN_ID, TABLE_NAME, LOG_KEY, LOG_VAL, CREATE_ON, CREATE_BY, STATUS, SAVED_LOCAL, SAVED_SERVER)"
                + " VALUES (4, '2026-27', 90, 'LOADER_T', 2, 'first', 1000, 7, 0, 1, 0),"
                + " (4, '2026-27', 91, 'LOADER_T', 2, 'second', 2000, 7, 0, 1, 0)");
    }
    
    @Test
    void mapsLogRowsOntoLogModels() {
        logRows();
        List<LogModel> logs = new ArrayList<>();
        new DbLoader().setQuery(LOG_ROWS).load(rs ->
                new Result<>(LogModel.class, rs).build().load((ListLoader<LogModel>) logs::addAll));
        
        assertEquals(2, logs.size());
        LogModel first = logs.get(0);
        assertEquals(4, first.getCompany_id());
        assertEquals("2026-27", first.getfYear());
        assertEquals(90, first.getGenId());
        assertEquals(2, first.getLogKey());
        assertEquals("first", first.getLogVal());
        assertEquals(1, first.getSavedToLocal());
        assertEquals("second", logs.get(1).getLogVal());
    }
    
    @Test
    void modelLoaderGetsTheFirstRow() {
        logRows();
        List<LogModel> logs = new ArrayList<>();
        // ModelLoader receives a single model, so only the row with CREATE_ON 1000 is expected
        // even though two rows match.
        new DbLoader().setQuery(LOG_ROWS).load(rs ->
                new Result<>(LogModel.class, rs).build().load((ModelLoader<LogModel>) logs::add));
        
        assertEquals(1, logs.size());
        assertEquals(1000, logs.get(0).getCreateOn());
        
        // ID -1 matches nothing. The test expects the loader to be called with null rather than
        // skipped, so logs.get(1) exists and is null.
        new DbLoader().setQuery("SELECT * FROM DB_LOG WHERE ID = -1").load(rs ->
                new Result<>(LogModel.class, rs).build().load((ModelLoader<LogModel>) logs::add));
        assertNull(logs.get(1));
    }
    
    /**
     * The fields carry no annotation and only the setters are marked with app.db2.schema.Column,
     * so the mapping has to go through the setters.
     */
    public static class Price {
        String name;
        double amount;
        
        @Column(name = "NAME")
        public void setName(String name) {
            this.name = name;
        }
        
        @Column(name = "AMOUNT")
        public void setAmount(double amount) {
            this.amount = amount;
        }
    }
    
    @Test
    void secondVersionResultUsesItsOwnColumnAnnotation() {
        List<Price> prices = new ArrayList<>();
        // Selects two literal columns from a one-row system table, so the check needs no table of
        // its own.
        new DbLoader().setQuery("SELECT 'Pen' AS NAME, 2.5 AS AMOUNT FROM SYSIBM.SYSDUMMY1").load(rs ->
                prices.addAll(new app.db2.query.Result<>(Price.class, rs).build().getList()));
        
        assertEquals(1, prices.size());
        assertEquals("Pen", prices.get(0).name);
        assertEquals(2.5, prices.get(0).amount);
    }
}
