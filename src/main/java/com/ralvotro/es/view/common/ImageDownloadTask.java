/*
 * Downloads one image URL off the main thread, decodes it into a Bitmap and hands the result to an
 * optional listener on the UI thread. doInBackground uses only the first argument. An empty URL,
 * or any IOException during connect or decode, produces null, and the listener receives that null
 * as well.
 */
package com.ralvotro.es.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private final static String TAG = "ImageDownloadTask";
    private Context mContext = null;
    /**
     * Assigned from the argument on the background thread and holds the last URL requested.
     */
    private String mUrl = null;  // ダウンロードしたいファイルを指定する

    /**
     * 非同期処理完了時に呼ばれるコールバックリスナー
     */
    public interface OnDownloadCompleteListener {
        void onDownloadComplete(final Bitmap bitmap); // 処理結果を引数とするメソッドを定義
    }

    /**
     * コールバックリスナー
     */
    private OnDownloadCompleteListener mListener;

    /**
     * コンストラクタ
     *
     * @param context:コンテキスト
     * @param listener:OnDownloadCompleteListenerから派生したリスナークラス
     */
    public ImageDownloadTask(Context context, final OnDownloadCompleteListener listener) {
        mContext = context;
        this.mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... args) {
        // 第1引数のみ使用する
        mUrl = args[0];
        // 動作確認用にファイルURLをログに出力
        Log.d("AsyncTaskLog", "MenuUrl=" + mUrl);
        // An empty string skips the network entirely and returns null.
        if (mUrl.length() > 0) {
            return loadBitmap(mUrl);
        } else {
            return null;
        }
    }

    /**
     * 画像をダウンロードする
     *
     * @param url
     * @return imageBitmap
     */
    private Bitmap loadBitmap(String url) {
        Bitmap imageBitmap = null;
        HttpURLConnection conn = null;
        try {
            // new URL throws MalformedURLException, which is an IOException, so a bad URL also
            // ends in the catch below and yields null.
            URL imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            is = conn.getInputStream();
            // decodeStream returns null when the bytes cannot be decoded as an image.
            imageBitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 入力ストリームも閉じて接続を解放する
            if (conn != null) {
                // Runs on every path, after decoding has finished reading the stream.
                conn.disconnect();
            }
        }
        return imageBitmap;
    }

    /**
     * 非同期処理にかかった後処理
     *
     * @param result
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        // ログを出す
        Log.d("AsyncTaskLog", "done.");
        // コールバックを呼ぶ
        if (mListener != null) {
            // The listener is called with null on any failure, so it must handle a missing bitmap.
            mListener.onDownloadComplete(result);
        }
    }
}
