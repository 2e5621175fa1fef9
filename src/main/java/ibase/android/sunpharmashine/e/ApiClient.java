package ibase.android.sunpharmashine.e;

import android.content.Context;

import e.a.a.a.e_2;

public class ApiClient extends d.e.a.a.a_2 {

    private static ApiClient instance = null;

    private ApiClient() {

    }

    /**
     * Creates one shared instance on first use and sets the content-type header once. The check is
     * not synchronized.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
            instance.a("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        }
        return instance;
    }

    d.e.a.a.c_2 responseHandler = new d.e.a.a.c_2() {
        @Override
        public void a(int statusCode, e_2[] headers, byte[] responseBody) {
            // Decodes the body with the platform default charset.
            String response = new String(responseBody);
            responseListener.onResponse(statusCode, response);
        }

        // Failures are not passed to the listener.
        @Override
        public void b(int statusCode, e_2[] headers, byte[] responseBody, Throwable error) {
            //On Failure
        }
    };

    /**
     * One listener serves every request, and each get or post replaces it. An earlier request's
     * response therefore reaches the latest listener.
     */
    private ResponseListener responseListener;

    public void get(Context context, String url, ResponseListener requestListener) {
        this.responseListener = requestListener;
        instance.a(url, responseHandler);
    }

    public void post(Context context, String api, ResponseListener requestListener) {
        this.responseListener = requestListener;
        instance.b(api, responseHandler);
    }

    public interface ResponseListener {
        abstract void onResponse(int statusCode, String response);

    }
}
