/*
 * Serves as the common base for web-service calls: doInBackground picks GET, POST or the
 * reachability check from the first parameter. Each of these opens its connection through
 * openConnection with fixed timeouts and reads the body through convertInputStreamToString. Every
 * IOException becomes RESPONSE_ERROR at the one catch in doInBackground, so subclasses only ever
 * receive a string in onPostExecute on the main thread.
 */
package in.normeto.util;

import android.os.AsyncTask;

import in.normeto.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one web-service call off the main thread. Callers subclass it and override
 * onPostExecute(String). The parameters are the request kind first:
 * (POST_REQUEST, url, json body), (GET_REQUEST, url) or (CHECK_NETWORK). The result is the
 * response body, RESPONSE_ERROR when the call failed, and for CHECK_NETWORK "1" when the servers
 * answer or "-1" when they do not. It is never null.
 */
public class AsyncTaskUtil extends AsyncTask<String, Void, String> {

    public static final String POST_REQUEST = "POST";
    public static final String GET_REQUEST = "GET";
    public static final String CHECK_NETWORK = "CHECK_NETWORK";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    @Override
    protected String doInBackground(String... params) {
        String result;
        try {
            // Any first parameter other than POST or GET falls through to the reachability check.
            // A missing URL or body throws ArrayIndexOutOfBoundsException, which the catch below
            // does not take.
            if (params[0].equals(POST_REQUEST)) {
                result = POST(params[1], params[2]);
            } else if (params[0].equals(GET_REQUEST)) {
                result = GET(params[1]);
            } else { // CHECK_NETWORK
                result = checkNetwork();
            }
        } catch (IOException e) {
            if (MyApplicationUtil.isDebugMode())
                e.printStackTrace();
            result = ConstantsUtil.RESPONSE_ERROR;
        }
        return result;
    }

    /**
     * Returns the body of a GET. A connection failure or an HTTP error status throws.
     */
    public static String GET(String url) throws IOException {
        HttpURLConnection connection = openConnection(url);
        try {
            return convertInputStreamToString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts the JSON body and returns the response body. A connection failure or an HTTP error
     * status throws.
     */
    private static String POST(String url, String json) throws IOException {
        HttpURLConnection connection = openConnection(url);
        try {
            // The method and doOutput must be set before getOutputStream opens the request;
            // writing the body then sends it.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(json.getBytes("UTF-8"));
            outputStream.close();
            return convertInputStreamToString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any HTTP answer from the main web service counts as reachable.
     */
    private static String checkNetwork() {
        String status;
        try {
            HttpURLConnection connection = openConnection(MyApplicationUtil.getAppContext().getString(R.string.main_webservice));
            // getResponseCode forces the request out, so any status, even a 500, proves the server
            // is reachable; only a failed connection or a timeout counts as not connected.
            connection.getResponseCode();
            connection.disconnect();
            status = Integer.toString(NetworkAvailableUtil.CONNECTED);
        } catch (IOException e) {
            status = Integer.toString(NetworkAvailableUtil.NOT_CONNECTED);
        }
        return status;
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A call waits at most 15 s to connect and then up to 30 s for each read, so a silent
        // server ends as an IOException rather than a hang.
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    /**
     * Line breaks are dropped, so a one-word answer such as "success" compares equal whatever line
     * ending the server adds.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder result = new StringBuilder();
        String line;
        // For example, a body "ok\r\n" gives "ok", and "a\nb" gives "ab", with no separator
        // between lines.
        while ((line = bufferedReader.readLine()) != null)
            result.append(line);
        inputStream.close();
        return result.toString();
    }
}
