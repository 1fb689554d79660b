/*
 * Wraps one shared AsyncHttpClient that sends requests to a single base URL. getInstance must run
 * first, because only the private constructor assigns the static client that post, get and
 * setClientAuth use. setClientAuth reads the stored token from SharedPrefsManager and adds it as
 * an Authorization header on that shared client, so later requests carry it.
 */
package oea.fragcamintent;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class CutPicRestClient {

    private final String LOG_TAG = "CutPicRestClient";
    private static CutPicRestClient clientInstance = null;
    private SharedPrefsManager sharedPrefsManager;

    // The system property cutpic.base_url points the app at another server, such as one on this machine.
    private static final String BASE_URL = System.getProperty("cutpic.base_url", "https://api-server.example/cutpic/");

    private static AsyncHttpClient client;

    /**
     * Reassigns the static client. It runs only once, through getInstance's null check.
     */
    private CutPicRestClient(Context ctx){
        Log.d(LOG_TAG, "constructor called for API client");
        client = new AsyncHttpClient();
        sharedPrefsManager = SharedPrefsManager.getInstance(ctx);
    }

    public static CutPicRestClient getInstance(Context ctx){

        if (clientInstance == null){
            Log.d("CutPicRestClient", "first call to rest client, making new instance");
            clientInstance = new CutPicRestClient(ctx);
        }
        return clientInstance;
    }

    public static void post(String relativeUrl, RequestParams params, AsyncHttpResponseHandler responseHandler){
        // The 90000 ms timeout is set on the shared client, so it also applies to any get sent
        // after a post.
        client.setTimeout(90000);
        client.post(getAbsoluteUrl(relativeUrl), params, responseHandler);
    }

    public static void get(String relativeUrl, AsyncHttpResponseHandler responseHandler){
        client.get(getAbsoluteUrl(relativeUrl), null, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl){
        // Plain concatenation: a relative path "jobs/" becomes BASE_URL followed by "jobs/", with
        // no slash added or removed.
        String finalUrl = BASE_URL + relativeUrl;
        Log.d("CutPicRestClient", "requested URL endpoint: " + finalUrl);
        return finalUrl;
    }

    public static void setClientAuth(Context ctx){

        SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance(ctx);
        // Builds the header value from the "Token " prefix and the stored token.
        String authString = "Token " + sharedPrefsManager.getAuthToken();
        Log.d("CutPicRestClient", "setting authorization header for client");
        client.addHeader("Authorization", authString);
    }
}
