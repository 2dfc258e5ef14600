/*
 * Checks in the background whether the device is online and the ping address answers.
 * PingGoogleTask first asks the ConnectivityManager for the active network and sends an HTTP
 * request only if one is connected. It then hands the Boolean result to the listener on the main
 * thread.
 */
package com.cydelin.dolphins.jigsaw.puzzle.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class InternetHelper {

    /**
     * The address that PingGoogleTask asks; the system property "ping.address" points runs and
     * tests elsewhere.
     */
    public static String pingAddress = System.getProperty("ping.address", "https://www.google.com");

    /**
     * Reports whether the network is up and the ping address answers, on the main thread.
     */
    public static class PingGoogleTask extends AsyncTask<Context, Void, Boolean> {

        public interface OnTaskCompleted {
            void onTaskCompleted(Boolean result);
        }

        private final OnTaskCompleted listener;

        public PingGoogleTask(OnTaskCompleted listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Context... contexts) {
            ConnectivityManager connectivity = (ConnectivityManager) contexts[0].getSystemService(Context.CONNECTIVITY_SERVICE);
            // The service lookup can return null, and so can the active network; either case
            // counts as offline and returns false without touching the network.
            NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                return false;
            }
            try {
                // getResponseCode is what actually sends the request. Any exception, such as a
                // timeout after 3000 ms, an unknown host or a malformed address, is caught below
                // and reported as false.
                HttpURLConnection connection = (HttpURLConnection) new URL(pingAddress).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                int code = connection.getResponseCode();
                connection.disconnect();
                // Codes 1 to 399 count as reachable, so redirects count too: 301 gives true, while
                // 404 or the -1 of an invalid reply gives false.
                return code > 0 && code < 400;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // AsyncTask calls onPostExecute on the main thread, so the listener may touch views
            // directly.
            listener.onTaskCompleted(result);
        }
    }
}
