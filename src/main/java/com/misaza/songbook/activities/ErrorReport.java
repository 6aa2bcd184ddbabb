/*
 * Posts its first argument as a UTF-8 request body to the song server's error report endpoint on a
 * background thread and gives nothing back. Any exception is printed and dropped, and the
 * connection is always disconnected in the finally block.
 */
package com.misaza.songbook.activities;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one text to the song server's error report. A failure to reach the server is swallowed:
 * a report must never break the screen that sends it.
 */
public class ErrorReport extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://app.songbook.example:8880/api/errorReport");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // Only params[0] is sent, so execute must be given at least one string; any further
            // strings are ignored.
            out.write(params[0].getBytes("UTF-8"));
            out.close();
            // Reading the response code makes the request complete. The code itself is never
            // checked, so an error status is handled the same as success.
            connection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
}
