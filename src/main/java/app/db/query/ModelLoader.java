package app.db.query;

/**
 * Callback handing over one loaded model of type T.
 */
public interface ModelLoader<T> {
    
    // Should check for null in implementaion
    void load(T model);
}
