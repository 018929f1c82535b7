package app.db2.query;

import conf.Application;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class AutoIncrement {
    
    /**
     * Replaced every minute by the reset thread. Volatile lets getId see the new counter.
     */
    private static volatile  AtomicLong id;
    // one daemon thread runs every reset, so the timer neither piles up threads nor keeps the program alive
    private static final ScheduledExecutorService RESET = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });
    private static AutoIncrement increment;
    public static synchronized AutoIncrement get(){
        if(increment == null){
            increment = new AutoIncrement();
            // This runs only once. Each reset schedules the next one, so resets go on for the life
            // of the program.
            initNumber();
        }
        return increment;
    }
    
    public long getId(){
        return id.addAndGet(1);
    }
    private static void initNumber(){
        Calendar cal = Calendar.getInstance();
        /* 
        * Device id, followed by
        * Year, Day of Year, Hour, Minute,
        * followed by a four-digit counter
        */
        SimpleDateFormat sdf = new SimpleDateFormat("yyDDDHHmm");
        String date = sdf.format( cal.getTimeInMillis());
        // The date part has 9 digits and the counter 4, so DEVICE_ID can have at most 6 digits if
        // the number is to fit in a long. Each reset restarts the count, so the first id ends in
        // 0001.
        String num = Application.DEVICE_ID+date+"0000"; 
        id = new AtomicLong(Long.parseLong(num));
        resetAfterOneMinute();
    }

    private static void resetAfterOneMinute() {
        Runnable r = new Runnable() {
            public void run() {
               initNumber();
            }
        };
        RESET.schedule(r, 1, TimeUnit.MINUTES);
    }
    
    
}
