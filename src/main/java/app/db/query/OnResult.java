/*
 * Groups callbacks; OnExists reports whether something exists through one of two methods.
 */
package app.db.query;

public class OnResult {
    
    public interface OnExists{
        void exists();
        void notExists();
    }
}
