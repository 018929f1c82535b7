/*
 * Callback that receives a whole ArrayList of results in one call.
 */
package app.db.query;

import java.util.ArrayList;

public interface ListLoader<T> {
    
    void load(ArrayList<T> result);
}
