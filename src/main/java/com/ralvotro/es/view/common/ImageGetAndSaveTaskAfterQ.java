/*
 * Downloads an image with an HTTP GET and saves it into the shared image collection through
 * MediaStore. It inserts a pending entry, streams the response into it and then clears the pending
 * flag. The display name is built by makeFileName from the content type and the current time to
 * the second. Returns true only when the copy and publish succeed. On a failed copy it deletes the
 * entry and returns false; a non-200 status or any other exception also returns false. The context
 * supplies the ContentResolver.
 */
package com.ralvotro.es.view.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageGetAndSaveTaskAfterQ extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "ImageGetAndSaveTaskAfterQ";
    private Context mContext = null;

    /**
     * コンストラクタ
     *
     * @param context:コンテキスト
     */
    public ImageGetAndSaveTaskAfterQ(Context context) {
        mContext = context;
    }

    /**
     * バックグランドで実行するクラスです
     *
     * @param urls : 画像ダウンロード先のURL
     */
    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urls[0]);
            // 動作確認用にファイルURLをログに出力
            Log.d("AsyncTaskLog", "MenuUrl=" + url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.connect();
            String type = connection.getContentType();
            Log.d(TAG, "Type:" + type);
            // Any status other than 200 throws, so it shares the generic catch and ends at false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String filename = makeFileName(type, urls[0]);
                Log.d(TAG, "filename:" + filename);

                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, type);
                // IS_PENDING 1 hides the entry from other apps until the write below completes.
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);

                // ContentResolverを使用して画像に対するContent URIを作成し保存先を取得します
                ContentResolver resolver = mContext.getContentResolver();
                Uri imageUri = resolver.insert(
                        MediaStore.Images.Media.getContentUri(
                                MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        contentValues);
                DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());
                // The inner try with catch Throwable closes the output stream on failure and
                // attaches any close error as suppressed before rethrowing, the same handling
                // try-with-resources performs.
                try {
                    OutputStream outputStream = mContext.getContentResolver().openOutputStream(imageUri);
                    try {
                        byte[] bytes = new byte[4096];
                        int bytesRead;
                        // Reads 4096-byte chunks until read returns -1, writing only the bytesRead
                        // bytes of each chunk.
                        while ((bytesRead = dataInputStream.read(bytes)) != -1) {
                            outputStream.write(bytes, 0, bytesRead);
                        }
                        dataInputStream.close();
                        outputStream.flush();
                    } catch (Throwable t) {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Throwable t2) {
                                // addSuppressed keeps the original copy error as the one that
                                // propagates, with the close failure recorded on it.
                                t.addSuppressed(t2);
                            }
                        }
                        throw t;
                    }
                    // On success the stream is closed before the entry is published, so the data
                    // is complete when IS_PENDING drops to 0.
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 書き込みに失敗した画像は公開せずに削除する
                    resolver.delete(imageUri, null, null);
                    return false;
                }
                // IS_PENDINGの値を0に変更してその他のアプリから画像に対して処理が行えるようにします
                contentValues.clear();
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing first means this update changes only the pending flag.
                resolver.update(imageUri, contentValues, null, null);
                return true;
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 入力ストリームも閉じて接続を解放する
            if (connection != null) {
                // Runs on every path, including the returns inside the try.
                connection.disconnect();
            }
        }
        // 動作確認用にログを出す
        Log.d("AsyncTaskLog", "done.");
        // Any failure returns false.
        return false;
    }

    /**
     * ファイルタイプに基づいたファイル名を作る
     *
     * @param type: タイプ
     * @param url:  ファイルURL
     * @return filename: 作成したファイル名
     */
    private String makeFileName(String type, String url) {
        // Checks substrings in the order jpeg, png, gif: "image/jpeg" gives ".jpeg" and
        // "image/png" gives ".png". Any other type returns null.
        String ext = null;
        if (type.contains("jpeg")) {
            ext = ".jpeg";
        } else if (type.contains("png")) {
            ext = ".png";
        } else if (type.contains("gif")) {
            ext = ".gif";
        } else {
            return null;
        }

        Date date = new Date();
        // Seconds resolution gives a name of 14 digits followed by the extension, for example 14
        // digits then ".png" for a PNG.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        String strDateTime = simpleDateFormat.format(date);
        String filename = strDateTime + ext;
        return filename;
    }
}
