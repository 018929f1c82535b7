/*
 * Tests DbVoucherNo against the VoucherServer program, started as a separate Java process.
 * Pointing the JVM's HTTP proxy at that process sends plain-HTTP URL connections to it, whatever
 * host they name. Each voucher type counts up from 1 on its own, and an empty type must end in
 * error().
 */
package app.db2.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import conf.Application;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DbVoucherNoTest {
    
    static Process server;
    
    @BeforeAll
    static void startVoucherServer() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "stubs/VoucherServer.java", "0").redirectErrorStream(true).start();
        // The server is started with port 0, and its first output line ends with the port it got,
        // which becomes the proxy port.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
    }
    
    @AfterAll
    static void stopVoucherServer() {
        server.destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
    
    /** The serial number that a load hands on, or -1 when it calls error() */
    static int load(String vchType) {
        // The array lets the anonymous callback hand back a value. load is expected to call back
        // before it returns, or 0 comes back.
        int[] slNo = {0};
        new DbVoucherNo(vchType).load(new DbVoucherNo.OnVchNoLoaded() {
            @Override
            public void success(int serial) {
                slNo[0] = serial;
            }
            
            @Override
            public void error() {
                slNo[0] = -1;
            }
        });
        return slNo[0];
    }
    
    @Test
    void numbersCountUpForEachVoucherType() {
        Application.COMPANY_ID = 3;
        Application.FISCAL_YEAR = "2026-27";
        
        assertEquals(1, load("SALES"));
        assertEquals(2, load("SALES"));
        assertEquals(1, load("PURCHASE"));
        assertEquals(-1, load(""));
    }
}
