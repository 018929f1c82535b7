/*
 * Callback interfaces for finished statements, passing an affected-row count, a boolean flag,
 * nothing, or a long id.
 */
package app.db2.query;

public class OnUpdate {

    public interface OnExecuteRow{
        void success(int rows);
    }
    
    public interface OnExecuteOK{
        void success(boolean ok);
    }
    
    public interface OnExecute{
      void success();  
    }
    
    public interface OnExecuteID{
        void success(long id);
    }
}
