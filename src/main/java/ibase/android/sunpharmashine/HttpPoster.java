/*
 * Sends a form-encoded POST and returns the last line of the reply, or a failure text, as a
 * string. post encodes the map into a body, writes it with a fixed length and reads the reply only
 * on status 200. Any other status gives "failed", a malformed URL gives "Invalid URL: " plus the
 * URL, and an I/O error gives the exception's text. The url, connection and response fields keep
 * their values between calls on the same instance.
 */
package ibase.android.sunpharmashine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class HttpPoster
{
    URL url;
    HttpURLConnection connection;
    String response = "";


    public String post(String url_, HashMap<String, String> data){

        try
        {

            url = null;
            try
            {
                url = new URL(url_);
            }
            catch (MalformedURLException e)
            {
                response = "Invalid URL: " + url_;
                return response;
            }


            StringBuilder sbParams = new StringBuilder();

            int i = 0;
            // Keys and values are URL-encoded and joined as key=value pairs separated by "&". Order
            // follows the HashMap, not insertion.
            for (Object key : data.keySet())
            {
                if (i != 0)
                {
                    sbParams.append("&");
                }
                sbParams.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(data.get(key)), "UTF-8"));

                i++;
            }



            String paramsString = sbParams.toString();

            // The encoded form is plain ASCII; the byte length sets the fixed streaming length.
            byte[] pdata = paramsString.getBytes();

            connection =  (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true); // Triggers POST.
            connection.setDoInput(true);

            // Reading may wait 10 s for data, and connecting may take up to 60 s.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(60000);

            // Fixed-length streaming sends the body without buffering it. The length must match
            // the bytes written below exactly.
            connection.setFixedLengthStreamingMode(pdata.length);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");



            connection.connect();

            OutputStream os = connection.getOutputStream();
            os.write(pdata);
            os.close();



            // handle the response; only the last line is kept
            int status = connection.getResponseCode();

            if (status == 200)
            {
                // The body is decoded with the default charset, and each line overwrites the last,
                // so a body of "ok" then "done" returns "done".
                BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
                String line = "";
                while((line=br.readLine()) !=null){
                    response = line;
                }
            }
            else
            {
                response = "failed";
            }



        }
        catch (IOException e)
        {
            // Failures such as timeouts come back as text, the exception's class and message,
            // rather than being thrown to the caller.
            response = e.toString();
        }

        return response;

    }
}
