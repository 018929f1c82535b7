/*
 * Groups four single-method callback interfaces that report the outcome of an update: with no
 * value, with an int, with a boolean or with a long.
 */
package app.db.query;

public class OnUpdate {
    
    public static interface OnExecute {
        void success();
    }
    
    public static interface OnExecuteRow {
        void success(int row);
    }
    
    public static interface OnExecuteOK {
        void success(boolean bln);
    }
    public static interface OnExecuteID {
        void success(long id);
    }
    
}
