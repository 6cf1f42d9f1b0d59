/*
 * Downloads several image URLs one after another off the main thread, decodes each into a Bitmap
 * and collects them in argument order. The list is then passed to an optional listener on the UI
 * thread. Empty URLs are skipped entirely, so the list can be shorter than the arguments and later
 * positions shift. A failed download adds null, which keeps its slot.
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
import java.util.ArrayList;

public class ImageMultiDownloadTask extends  AsyncTask<String, Void, ArrayList<Bitmap>> {
    private final static String TAG = "ImageMultiDownloadTask";
    private Context mContext = null;
    private String mUrl = null; // ダウンロードしたいファイルを指定する

    /**
     * 非同期処理完了時に呼ばれるコールバックリスナー
     */
    public interface OnDownloadCompleteListener {
        void onDownloadComplete(final ArrayList<Bitmap> bitmap); // 処理結果を引数とするメソッドを定義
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
    public ImageMultiDownloadTask(Context context, final OnDownloadCompleteListener listener) {
        mContext = context;
        this.mListener = listener;
    }

    @Override
    protected ArrayList<Bitmap> doInBackground(String... args) {
        // With no arguments the loop does not run and an empty list is returned.
        int urlCount = args.length;
        Bitmap bitmap = null;
        ArrayList<Bitmap> ret = new ArrayList<Bitmap>();

        Log.d("AsyncTaskLog", "ImageMultiDownloadTask");
        for( int i = 0; i<urlCount; i++){
            mUrl = args[i];
            // An empty URL is skipped rather than given a null slot: arguments ["a","","b"] give a
            // two-element list whose index 1 holds b's bitmap.
            if (mUrl.length() > 0) {
                bitmap = loadBitmap(mUrl);
                // A failed load adds null here, so callers must check each element.
                ret.add(bitmap);
            }
        }
        return ret;
    }

    /**
     * 画像をダウンロードする
     *
     * @param url
     * @return imageBitmap
     */
    private Bitmap loadBitmap(String url) {
        // Returns null when connecting, reading or decoding fails, or when the bytes are not an
        // image.
        Bitmap imageBitmap = null;
        HttpURLConnection conn = null;
        try {
            URL imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            is = conn.getInputStream();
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
    protected void onPostExecute(ArrayList<Bitmap> result) {
        // ログを出す
        Log.d("AsyncTaskLog", "done.");
        // コールバックを呼ぶ
        if (mListener != null) {
            // The listener gets the list itself, never null, though single elements may be null.
            mListener.onDownloadComplete(result);
        }
    }
}
