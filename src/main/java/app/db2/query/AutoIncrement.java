package app.db2.query;

import conf.Application;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class AutoIncrement {
    
    private static  AtomicLong id;
    private static AutoIncrement increment;
    public static AutoIncrement get(){
        if(increment == null){
            increment = new AutoIncrement();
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
        SimpleDateFormat sdf = new SimpleDateFormat("YYDDDHHmm");
        String date = sdf.format( cal.getTimeInMillis());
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
        Executors.newSingleThreadScheduledExecutor().schedule(r, 1, TimeUnit.MINUTES);
    }
    
    
}
