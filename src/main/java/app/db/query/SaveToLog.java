/*
 * Empty class that has only a no-argument constructor, with no state and no work.
 */
package app.db.query;

public class SaveToLog {
    
    public SaveToLog() {
    }
}
