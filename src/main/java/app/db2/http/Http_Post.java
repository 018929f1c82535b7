/*
 * Sends a map of fields as a URL-encoded form in one HTTP POST and returns the response body as
 * UTF-8 text. setUrl and setData are chained first. getResponse then builds the form, writes it
 * and reads the reply. Any I/O failure is printed and yields an empty string, so a failed post
 * looks the same as an empty reply.
 */
package app.db2.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Posts form fields to a URL and reads back the response body */
public class Http_Post {
    
    public Http_Post setUrl(String url) {
        this.url = url;
        return this;
    }
    
    public Http_Post setData(Map<String, String> data) {
        this.data = data;
        return this;
    }
    
    public String getResponse() {
        StringBuilder form = new StringBuilder();
        // Pairs are joined by '&' in map iteration order, for example {a=1, b=x y} becomes
        // a=1&b=x+y, and a null value becomes the text null through String.valueOf.
        for (Map.Entry<String, String> field : data.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(String.valueOf(field.getValue()), StandardCharsets.UTF_8));
        }
        
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // setDoOutput must be set before getOutputStream, or the connection refuses to send a
            // request body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            System.out.println("Error in posting to " + url + ": " + ex.toString());
            return "";
        }
    }
    
    String url = "";
    Map<String, String> data;
}
