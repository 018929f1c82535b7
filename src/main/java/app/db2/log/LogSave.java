/*
 * Inserts one DB_LOG row from a LogModel by binding its getters to the eleven placeholders of a
 * fixed INSERT and executing it through DbUpdater.
 */
package app.db2.log;

import app.db.log.LogModel;
import app.db2.query.DbUpdater;

/** Writes a built log entry into DB_LOG */
public class LogSave {
    
    public void insert(LogModel lm){
        // The bindParam chain must follow the column list, COMPANY_ID first and SAVED_SERVER last,
        // because each value fills the placeholder at the same position.
        new DbUpdater<>().setQuery("INSERT INTO DB_LOG (COMPANY_ID, FYEAR, GEN_ID, TABLE_NAME, LOG_KEY, LOG_VAL, CREATE_ON, CREATE_BY, STATUS, SAVED_LOCAL, SAVED_SERVER)"
                + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                .bindParam(lm.getCompany_id())
                .bindParam(lm.getfYear())
                .bindParam(lm.getGenId())
                .bindParam(lm.getTableName())
                .bindParam(lm.getLogKey())
                .bindParam(lm.getLogVal())
                .bindParam(lm.getCreateOn())
                .bindParam(lm.getCreateBy())
                .bindParam(lm.getStatus())
                .bindParam(lm.getSavedToLocal())
                .bindParam(lm.getSavedToServer())
                .execute();
    }
}
