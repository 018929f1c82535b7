package app.db.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import conf.Application;

import java.text.SimpleDateFormat;
import java.util.function.LongSupplier;

import org.junit.jupiter.api.Test;

class AutoIncrementTest {
    
    /** Two IDs in a row: both start with the owner, then the minute's date, and count up by one */
    static void assertIds(long owner, LongSupplier next) {
        // The minute is read on both sides of the calls because it can turn between them. For
        // owner 42 at yyDDDHHmm 261231405, the first ID of that minute is 422612314050001.
        String before = new SimpleDateFormat("yyDDDHHmm").format(System.currentTimeMillis());
        long first = next.getAsLong();
        long second = next.getAsLong();
        String after = new SimpleDateFormat("yyDDDHHmm").format(System.currentTimeMillis());
        
        String id = String.valueOf(first);
        assertTrue(id.equals(owner + before + "0001") || id.startsWith(owner + after), id);
        assertEquals(first + 1, second);
        // the reset timer keeps no program from exiting
        assertTrue(Thread.getAllStackTraces().keySet().stream().allMatch(t -> t.isDaemon() || t == Thread.currentThread()));
    }
    
    @Test
    void idsComeFromUserDateAndCounter() {
        Application.USER_ID = 42;
        assertIds(42, () -> AutoIncrement.get().getId());
    }
    
    @Test
    void secondVersionIdsComeFromDevice() {
        Application.DEVICE_ID = 17;
        assertIds(17, () -> app.db2.query.AutoIncrement.get().getId());
    }
}
