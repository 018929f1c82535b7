/*
 * Holds callback interfaces; OnExists reports whether a looked-up record exists.
 */
package app.db2.query;

public class OnResult {
    
    
    public interface OnExists{
        void exists();
        void notExists();
    }
    
}
