package conf;

/** Session values of the calling program: the open company, its fiscal year, the user and the device */
public class Application {
    
    /**
     * Static and shared, so the whole JVM runs under one session.
     */
    public static long   COMPANY_ID     = 0;
    public static String FISCAL_YEAR    = "";
    public static long   USER_ID        = 0;
    public static long   DEVICE_ID      = 0;
}
