package br.com.tornebex.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the HTTP clients of the app's plain (non-CometD) requests.
 */
public class NetworkUtils {
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * A client for the debug and production stock-list service, with connect and read timeouts.
     */
    public static HttpClient buildDebugHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
        return new DefaultHttpClient(params);
    }
}
