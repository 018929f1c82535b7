/*
 * Stand-in for the voucher server that app.db2.query.DbVoucherNo posts to (http://app.example/aws/req/vchno),
 * for running and testing the library on this machine. Not the real server.
 *
 * Run:  java stubs/VoucherServer.java PORT     (0 takes a free port; the port is printed)
 * and send the client's requests here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * POST /aws/req/vchno with the form fields company_id, fyear and vch_type answers {"SUCCESS":1,"CONTENTS":n},
 * n being the next serial number for that company, fiscal year and voucher type, counted from 1;
 * {"SUCCESS":0} when vch_type is missing or empty.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VoucherServer {
    
    public static void main(String[] args) throws Exception {
        Map<String, Integer> serials = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        
        server.createContext("/aws/req/vchno", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
            }
            
            String vchType = form.get("vch_type");
            String answer = "{\"SUCCESS\":0}";
            if (vchType != null && !vchType.isEmpty()) {
                int serial = serials.merge(form.get("company_id") + "/" + form.get("fyear") + "/" + vchType, 1, Integer::sum);
                answer = "{\"SUCCESS\":1,\"CONTENTS\":" + serial + "}";
            }
            
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Voucher server on port " + server.getAddress().getPort());
    }
}
