package app.db.query;

import java.sql.ResultSet;

/** To call itr, use: 
<p>
  while(rs.next()){ <br>
     <br>}
</p>
*/
public interface OnLoad {
    /**
     * Receives the ResultSet itself rather than mapped rows.
     */
    void result(ResultSet rs);
}
