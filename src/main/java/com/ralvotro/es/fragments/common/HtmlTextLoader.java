/*
 * Downloads the text at the first URL passed to execute on a background thread and gives the
 * result, or null, to the listener on the UI thread in onPostExecute. The response is read as
 * UTF-8, with the connect and read timeouts of AsyncHttpURLConnectionClient.
 */
package com.ralvotro.es.fragments.common;

import android.os.AsyncTask;

import com.ralvotro.es.network.AsyncHttpURLConnectionClient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 指定URLのテキスト(HTML)を取得し、UIスレッドでリスナーに渡す。
 * Any status other than 200 or an IOException hands over null. A cancelled task calls nothing.
 */
public class HtmlTextLoader extends AsyncTask<String, Void, String> {

    /**
     * Called on the UI thread with the page text, or with null when the fetch failed.
     */
    public interface OnHtmlTextLoad {
        void onHtmlTextLoad(String text);
    }

    private final OnHtmlTextLoad mListener;

    public HtmlTextLoader(OnHtmlTextLoad listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection con = null;
        try {
            // Only urls[0] is fetched; any further arguments to execute are ignored.
            con = (HttpURLConnection) new URL(urls[0]).openConnection();
            con.setConnectTimeout(AsyncHttpURLConnectionClient.CONNECTION_TIMEOUT);
            con.setReadTimeout(AsyncHttpURLConnectionClient.READ_TIMEOUT);
            // The status is checked before reading, so the body of an error response is never
            // passed on.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(con.getInputStream(), "UTF-8");
            char[] buf = new char[4096];
            int n;
            // Reads in chunks of 4096 chars. Appending only n chars keeps a short final read from
            // adding leftover characters from the previous chunk.
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status and the
            // IOException case.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String text) {
        mListener.onHtmlTextLoad(text);
    }
}
