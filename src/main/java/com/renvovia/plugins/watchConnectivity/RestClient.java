/*
 * Posts form-encoded parameters with HttpURLConnection and returns the last line of the response
 * body. Cookies from 200 responses go into one static CookieManager shared by every instance, so a
 * session cookie set by the login call is sent on later calls even from a new RestClient. The
 * result is kept in lastResponse, so an IOException returns whatever this instance returned
 * before.
 */
package com.renvovia.plugins.watchConnectivity;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RestClient {

    URL url;
    HttpURLConnection connection;
    int requestCount = 0;
    String lastResponse = "";
    /**
     * Static so cookies outlive the per-call RestClient instances the plugin and the listener
     * service create.
     */
    static CookieManager cookieManager = new CookieManager();

    public RestClient() {
    }

    public String sendRequest(String serverUrl, HashMap<String, String> mParams) {

        try {

            url = null;
            try {
                url = new URL(serverUrl);
            } catch (MalformedURLException mue) {

                // Returned as the result; callers that test for "success" treat it as a failure.
                lastResponse = "Invalid URL: " + serverUrl;
                return lastResponse;
            }
            StringBuilder postData = new StringBuilder();

            // Builds "key=value" pairs joined by '&', both URL-encoded as UTF-8; a null value
            // becomes the text "null". Example: {A=1, B=x y} gives "A=1&B=x+y", in HashMap order.
            Iterator<Map.Entry<String, String>> paramIterator = mParams.entrySet().iterator();
            while (paramIterator.hasNext()) {
                Map.Entry<String, String> param = paramIterator.next();

                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                if (paramIterator.hasNext())
                    postData.append('&');

            }

            // URL-encoded text is all ASCII, so the byte count equals the character count and
            // matches the fixed length set below.
            byte[] postDataBytes = postData.toString().getBytes();

            connection = (HttpURLConnection) url.openConnection();
            // Installs the shared manager as the process-wide cookie handler on every call.
            CookieHandler.setDefault(cookieManager);

            // Stored cookies are joined into one Cookie header, separated by "; ".
            if (cookieManager.getCookieStore().getCookies().size() > 0) {


                connection.setRequestProperty("Cookie", TextUtils.join("; ", cookieManager.getCookieStore().getCookies()));
            }

            connection.setDoOutput(true);
            connection.setDoInput(true); // Allow Inputs
            connection.setReadTimeout(10000); // timeout in milli second
            connection.setConnectTimeout(60000); // connect to server time Out
            // Fixed-length mode requires exactly this many bytes to be written.
            connection.setFixedLengthStreamingMode(postDataBytes.length);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");


            connection.connect();
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postDataBytes);
            outputStream.close();

            // Only a 200 reply stores cookies and reads the body; any other code gives "error".
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                final Map<String, List<String>> headerFields = connection.getHeaderFields();
                final List<String> cookiesHeader = headerFields.get("Set-Cookie");
                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        // Only the first cookie parsed from each header line is stored, under a
                        // null URI.
                        cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                }
                requestCount++;
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String responseData;
                // Each line overwrites the previous one, so a multi-line body yields only its last
                // line, and an empty body leaves the earlier value.
                while ((responseData = responseReader.readLine()) != null) {
                    lastResponse = responseData;
                }
            } else {
                lastResponse = "error";
            }
        } catch (IOException e) {

        }
        // After an IOException the previous lastResponse, initially "", comes back unchanged.
        return lastResponse;

    }


}
