/*
 * Wraps one shared AsyncHttpClient whose requests report back through a ResponseListener as a
 * status code and a body string, on both success and failure. getInstance creates the instance on
 * first use. get and post store the caller's listener in one shared field before sending, so each
 * response goes to whichever listener was set most recently.
 */
package ibase.android.sunpharmashine;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class ApiClient extends AsyncHttpClient {

    private static ApiClient instance = null;

    private ApiClient() {

    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
            // Added only when the instance is first created, so every later request made through
            // it carries this form-urlencoded UTF-8 header.
            instance.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        }
        return instance;
    }

    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Decodes the body bytes with the platform default charset.
            String response = new String(responseBody);
            responseListener.onResponse(statusCode, response);
        }

        // Failures reach the listener too, with their status code (0 when no response came).
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            responseListener.onResponse(statusCode, responseBody == null ? null : new String(responseBody));
        }
    };

    /**
     * Shared by both handler callbacks and overwritten by each get or post call.
     */
    private ResponseListener responseListener;

    public void get(Context context, String url, ResponseListener requestListener) {
        this.responseListener = requestListener;
        instance.get(url, responseHandler);
    }

    public void post(Context context, String api, ResponseListener requestListener) {
        this.responseListener = requestListener;
        instance.post(api, responseHandler);
    }

    public interface ResponseListener {
        abstract void onResponse(int statusCode, String response);

    }
}
