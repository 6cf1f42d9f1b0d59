/*
 * Runs HTTP GET and POST requests on AsyncTask's thread pool and hands the parsed JSON reply to an
 * ApiResponseHandler. get and post each build a fresh task, give it the handler and params, and
 * start it. doInBackground fetches the body as a string off the main thread, returning null on a
 * non-200 status or an I/O error. onPostExecute then parses it on the main thread and calls
 * exactly one handler callback. A null or unparseable body, or one that is neither an object nor
 * an array, ends in onFailure.
 */
package com.ralvotro.es.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpURLConnectionClient {
    /**
     * Both timeouts are in milliseconds (30 seconds), and only GetTask applies them.
     */
    public static final int READ_TIMEOUT = 30000;
    public static final int CONNECTION_TIMEOUT = 30000;

    public void get(String url, RequestParams params, ApiResponseHandler handler) {
        GetTask task = new GetTask();
        task.setApiResponseHandler(handler);
        task.setRequestParams(params);
        // The thread-pool executor lets several requests run at once instead of queuing on
        // AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public void post(String url, RequestParams params, ApiResponseHandler handler) {
        PostTask task = new PostTask();
        task.setApiResponseHandler(handler);
        task.setRequestParams(params);
        // Same setup as get; the task class alone decides the HTTP method.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * One-shot GET task; both setters must run before execution because doInBackground reads
     * mParams and onPostExecute reads mHandler.
     */
    public static class GetTask extends AsyncTask<String, Void, String> {
        private ApiResponseHandler  mHandler;
        private RequestParams       mParams;
        public void setApiResponseHandler(ApiResponseHandler handler) {
            mHandler = handler;
        }
        public void setRequestParams(RequestParams params) {
            mParams = params;
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = null;
            HttpURLConnection con = null;
            try {
                String requestUrl = urls[0];

                Log.d("AsyncTaskLog", "MenuUrl="+requestUrl);
                // Only a non-empty params string adds the query part: with params a=1 the URL
                // becomes url?a=1, and with none it stays as given.
                String params = mParams.toString();
                if (params.length() > 0) {
                    requestUrl = requestUrl + "?" + params;
                }

                URL url = new URL(requestUrl);
                con = (HttpURLConnection) url.openConnection();

                con.setConnectTimeout(CONNECTION_TIMEOUT);
                con.setReadTimeout(READ_TIMEOUT);
                con.setRequestMethod("GET");

                con.connect();
                // Any status other than 200 leaves result null, which onPostExecute turns into
                // onFailure.
                int status = con.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    StringBuilder stringBuilder = new StringBuilder();
                    InputStream stream = con.getInputStream();
                    InputStreamReader streamReader =
                            new InputStreamReader(stream,"UTF-8");
                    BufferedReader bufferedReader =
                            new BufferedReader(streamReader);
                    String line;
                    // readLine strips line breaks, so a multi-line body is joined into one line
                    // before parsing.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    streamReader.close();
                    stream.close();
                    result = stringBuilder.toString();
                }

            } catch (MalformedURLException e) {

                // Errors are only logged; result stays null and the handler gets onFailure.
                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            } finally {
                //通信終了処理
                if(con != null){ //コネクションを切断
                    con.disconnect();
                }
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            Log.d("AsyncTaskLog", "done.");
            JSONObject   jsonObject = null;
            JSONArray    jsonArray = null;
            if (null != result) {
                try{
                    // Leading whitespace or a byte-order mark is dropped; the type is then chosen by
                    // the first character, so any other text parses as neither.
                    result = result.replaceFirst("^[\\s\\uFEFF]+", "");
                    if (result.startsWith("{")) {
                        jsonObject = new JSONObject(result);

                    } else if (result.startsWith("[")) {
                        jsonArray = new JSONArray(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With no handler set, the result is parsed and then discarded.
            if (null != mHandler) {
                if (null != jsonObject) {
                    mHandler.onSuccess(jsonObject);
                } else if (null != jsonArray) {
                    mHandler.onSuccess(jsonArray);
                } else {
                    mHandler.onFailure();
                }
            }
        }
    }

    /**
     * One-shot POST task that sends mParams.toString() as the request body in UTF-8; as in
     * GetTask, both setters must run before execution.
     */
    public static class PostTask extends AsyncTask<String, Void, String> {
        private ApiResponseHandler  mHandler;
        private RequestParams       mParams;
        public void setApiResponseHandler(ApiResponseHandler handler) {
            mHandler = handler;
        }
        public void setRequestParams(RequestParams params) {
            mParams = params;
        }

        @Override
        protected String doInBackground(String... urls) {

            String requestUrl = urls[0];
            String result = null;

            URL url = null;
            HttpURLConnection con = null;
            try {
                url = new URL(requestUrl);
                Log.d("AsyncTaskLog", "MenuUrl=" + url);

                con = (HttpURLConnection) url.openConnection();
                // Enabling output makes HttpURLConnection send a POST, since no method is set
                // explicitly.
                con.setDoOutput( true );
                // A chunk length of 0 asks for the default chunk size, so the body is streamed
                // without a Content-Length header.
                con.setChunkedStreamingMode(0); // stream
                con.connect();

                OutputStream outStream = null;
                // A write failure is only logged; the response code is still read below, and the
                // stream is closed either way.
                try {
                    outStream = con.getOutputStream();
                    outStream.write(mParams.toString().getBytes("UTF-8"));
                    outStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally{
                    if (outStream != null) {
                        outStream.close();
                    }
                }

                // As in GetTask, only a 200 reply yields a body.
                int status = con.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    StringBuilder stringBuilder = new StringBuilder();
                    InputStream stream = con.getInputStream();
                    InputStreamReader streamReader =
                            new InputStreamReader(stream,"UTF-8");
                    BufferedReader bufferedReader =
                            new BufferedReader(streamReader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    streamReader.close();
                    stream.close();
                    result = stringBuilder.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                //通信終了処理
                if(con != null){ //コネクションを切断
                    con.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("AsyncTaskLog", "done.");
            JSONObject   jsonObject = null;
            JSONArray    jsonArray = null;
            if (null != result) {
                try{
                    // Same normalisation as GetTask: the first non-whitespace character picks
                    // object or array parsing.
                    result = result.replaceFirst("^[\\s\\uFEFF]+", "");
                    if (result.startsWith("{")) {
                        jsonObject = new JSONObject(result);

                    } else if (result.startsWith("[")) {
                        jsonArray = new JSONArray(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (null != mHandler) {
                if (null != jsonObject) {
                    mHandler.onSuccess(jsonObject);
                } else if (null != jsonArray) {
                    mHandler.onSuccess(jsonArray);
                } else {
                    mHandler.onFailure();
                }
            }
        }
    }
}
