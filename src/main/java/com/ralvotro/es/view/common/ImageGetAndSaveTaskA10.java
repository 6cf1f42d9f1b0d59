/*
 * Downloads an image with an HTTP GET and stores it in the shared image collection through
 * MediaStore. The entry is inserted with the pending flag set, so it stays hidden until its bytes
 * are written. The activity supplies the ContentResolver, and the display name comes from
 * Utils.makeImageFileName using the response content type. Returns true only after the copy
 * finishes and the entry is published. A non-200 status, a failed copy or any exception returns
 * false, and a failed copy also deletes the inserted entry.
 */
package com.ralvotro.es.view.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ralvotro.es.common.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class ImageGetAndSaveTaskA10 extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "ImageGetAndSaveTaskA10";
    private Activity mActivity = null;
    /**
     * Set only after the server answers with HTTP 200.
     */
    private String filename;
    /**
     * Public request-code constant; nothing in this class reads it.
     */
    public static final int ImagePickerCode = 10000;

    public ImageGetAndSaveTaskA10(Activity activity) {
        mActivity = activity;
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
            connection = (HttpURLConnection) url.openConnection();
            connection.setAllowUserInteraction(false);
            // Redirects are followed, so the status and content type checked below belong to the
            // final response.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.connect();
            String type = connection.getContentType();
            // Any status other than 200 throws, reaching the generic catch and returning false
            // before MediaStore is touched.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                filename = Utils.makeImageFileName(type);
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, type);
                // IS_PENDING 1 keeps other apps from seeing the entry while it is incomplete.
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);

                // ContentResolverを使用して画像に対するContent URIを作成し保存先を取得します
                ContentResolver resolver = mActivity.getContentResolver();
                // Inserting first reserves the row and yields the Uri that the output stream
                // writes into.
                Uri imageUri = resolver.insert(
                        MediaStore.Images.Media.getContentUri(
                                MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        contentValues);

                // try-with-resources closes the output stream. On a copy failure the pending entry
                // is deleted, not published.
                try (OutputStream outputStream = mActivity.getContentResolver().openOutputStream(imageUri)) {
                    DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());
                    // Copies in 4096-byte chunks; read returns -1 at end of stream, and only the
                    // bytesRead bytes of each chunk are written.
                    byte[] bytes = new byte[4096];
                    while (true) {
                        int bytesRead = dataInputStream.read(bytes);
                        if (bytesRead == -1) {
                            break;
                        }
                        outputStream.write(bytes, 0, bytesRead);
                    }
                    dataInputStream.close();
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes the half-written pending row so no broken image is left in the
                    // collection.
                    resolver.delete(imageUri, null, null);
                    return false;
                }
                // IS_PENDINGの値を0に変更してその他のアプリから画像に対して処理が行えるようにします
                contentValues.clear();
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing first means this update changes only the pending flag and leaves the
                // name and type alone.
                resolver.update(imageUri, contentValues, null, null);
                return true;
            } else {
                throw new Exception();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 入力ストリームも閉じて接続を解放する
            if (connection != null) {
                // Runs on every path, including the returns inside the try.
                connection.disconnect();
            }
        }
        // Any failure returns false.
        return false;
    }
}
