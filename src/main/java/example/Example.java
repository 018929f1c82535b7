/*
 * Runs the library end to end. It sets the session values in Application, creates the ITEMS table
 * from the annotated Item class, inserts and then updates one row, and reads the row back by ID.
 * Finally it prints the DB_LOG rows written since the run began. The session values are set first,
 * before any table or row is touched.
 */
package example;

import app.db.log.LogModel;
import app.db.query.DbLoader;
import app.db.query.ListLoader;
import app.db.query.Result;
import app.db2.query.DbObjects;
import app.db2.query.DbUpdater;
import app.db2.schema.DataType;
import app.db2.schema.DbTables;
import app.db2.schema.Fields;
import app.db2.schema.Identity;
import app.db2.schema.Table;

import conf.Application;

/** The host program's part: sets the session, keeps an item in ITEMS and prints the DB_LOG entries it wrote */
public class Example {
    
    @Table(tableName = "ITEMS")
    public static class Item {
        @DataType(type = "BIGINT PRIMARY KEY") @Fields(column = "ID") @Identity
        public long ID;
        @DataType(type = "VARCHAR(60)") @Fields(column = "NAME")
        public String NAME;
        @DataType(type = "DOUBLE") @Fields(column = "PRICE")
        public double PRICE;
    }
    
    public static void main(String[] args) {
        Application.COMPANY_ID  = 1;
        Application.FISCAL_YEAR = "2026-27";
        Application.USER_ID     = 7;
        // The final query keeps only DB_LOG rows with CREATE_ON at or after this moment, which
        // leaves out log rows from earlier runs.
        long start = System.currentTimeMillis();
        
        new DbTables<Item>().createTable(Item.class);
        
        Item item = new Item();
        item.ID = 1;
        item.NAME = "Pencil";
        item.PRICE = 0.50;
        new DbUpdater<Item>().save(item);
        item.PRICE = 0.75;
        // The same ID now gets PRICE 0.75 in place of 0.50, so the load below should print 0.75.
        new DbUpdater<Item>().update(item);
        
        Item loaded = new DbObjects<>(Item.class).loadById(1);
        System.out.println("Loaded: ID=" + loaded.ID + " NAME=" + loaded.NAME + " PRICE=" + loaded.PRICE);
        
        // Result maps each DB_LOG row onto a LogModel, and the cast selects the ListLoader form of
        // load so that the whole list arrives in one call.
        new DbLoader().setQuery("SELECT * FROM DB_LOG WHERE CREATE_ON >= " + start + " ORDER BY ID").load(rs ->
                new Result<>(LogModel.class, rs).build().load((ListLoader<LogModel>) logs -> {
                    for (LogModel log : logs)
                        System.out.println("DB_LOG " + log.getId() + " " + log.getTableName() + " key " + log.getLogKey() + ": " + log.getLogVal());
                }));
    }
}
