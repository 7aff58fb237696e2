package com.fennotix.messenger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Talks to the backend. The system property "messenger.backend" (for example
 * http://127.0.0.1:8080), when set, takes the place of the scheme and host of the URLs in the code.
 */
public final class ServerUtilities {

    /**
     * Posts the JSON body and returns the response body.
     *
     * @throws IOException when the post fails or the server answers other than 200
     */
    public static String post(String endpoint, String json) throws IOException {
        String backend = System.getProperty("messenger.backend");
        URL url = new URL(backend == null ? endpoint : backend + new URL(endpoint).getPath());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + status);
            }
            InputStream in = conn.getInputStream();
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String response = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            return response;
        } finally {
            conn.disconnect();
        }
    }
}
