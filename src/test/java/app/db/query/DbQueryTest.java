/*
 * Pins the exact SQL text that DbQuery builds from ordered column maps. An INSERT gets one
 * placeholder per column. An UPDATE returns its SET values and its WHERE values as separate lists.
 */
package app.db.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DbQueryTest {
    
    /**
     * Turns alternating key and value arguments into a LinkedHashMap so the columns keep their
     * given order, which the string comparisons depend on. An odd number of arguments fails on the
     * last key.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
    
    @Test
    void insertHasOnePlaceholderEachColumn() {
        DbQuery q = new DbQuery("ITEMS").build(map("ID", 1, "NAME", "Pen"));
        assertEquals("INSERT INTO ITEMS ( ID , NAME ) VALUES (  ? ,  ?  ) ", q.getQuery());
        assertEquals(List.of(1, "Pen"), q.getColumnValues());
    }
    
    @Test
    void updateJoinsConditionsWithAnd() {
        DbQuery q = new DbQuery("ITEMS").build(map("NAME", "Pen", "PRICE", 2.5), map("ID", 1, "COMPANY_ID", 3));
        assertEquals("UPDATE ITEMS SET NAME = ? , PRICE = ?  WHERE ID = ? AND COMPANY_ID = ? ", q.getQuery());
        assertEquals(List.of("Pen", 2.5), q.getColumnValues());
        assertEquals(List.of(1, 3), q.getParamValues());
    }
}
