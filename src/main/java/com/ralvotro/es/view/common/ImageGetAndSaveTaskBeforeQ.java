/*
 * Downloads an image with an HTTP GET and writes it as a file in a MyPhoto folder under the
 * external storage root. It then inserts a MediaStore row whose DATA column points at that path,
 * so the media library lists it. Only jpeg, png and gif responses are saved. Other types, a
 * non-200 status and any exception return false. File names come from makeFileName, using the
 * current time to the millisecond plus an extension chosen from the content type.
 */
package com.ralvotro.es.view.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageGetAndSaveTaskBeforeQ extends AsyncTask<String, Void, Boolean> {

    private final static String TAG = "ImageGetAndSaveTaskBeforeQ";
    private Context mContext = null;

    /**
     * コンストラクタ
     * @param context:コンテキスト
     */
    public ImageGetAndSaveTaskBeforeQ(Context context) {
        mContext = context;
    }

    /**
     * バックグランドで実行するクラスです
     *
     * @param urls : 画像ダウンロード先のURL
     */
    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            URL url = new URL(urls[0]);
            // 動作確認用にファイルURLをログに出力
            Log.d("AsyncTaskLog", "MenuUrl="+url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.connect();

            String type = connection.getContentType();
            Log.d(TAG,"Type:" + type);

            // Any status other than 200 throws and ends in the generic catch, returning false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String filename = makeFileName(type, urls[0]);

                // 動作確認用にファイル名をログに出力
                Log.d(TAG, "filename:" + filename);
                // jpeg/png/gif以外は保存しない
                if (filename == null) {
                    throw new Exception();
                }

                // mkdir creates only the last folder level. If the folder still does not exist,
                // the FileOutputStream below throws FileNotFoundException, which reaches the
                // IOException catch and returns false.
                File internalPath = new File(Environment.getExternalStorageDirectory().getPath() + "/MyPhoto/");
                if (!internalPath.exists()) {
                    internalPath.mkdir();
                }
                // The same absolute path is used for writing and later as the DATA column of the
                // media row.
                String filePath = internalPath.getAbsolutePath() + "/" + filename;
                // 保存するデータの入ったストリームを作成
                // try-with-resources closes both streams also when the copy fails.
                try (DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());
                     // ローカルにファイルを保存するためのストリームを作成
                     DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(
                             new FileOutputStream(filePath)))) {
                    // インターネット接続のストリームから4096バイトずつ読み込み、それをローカルに書き出す
                    byte[] bytes = new byte[4096];
                    int bytesRead;
                    // Reads 4096-byte chunks until read returns -1, writing only the bytesRead
                    // bytes of each chunk.
                    while ((bytesRead = dataInputStream.read(bytes)) != -1) {
                        dataOutputStream.write(bytes, 0, bytesRead);
                    }
                    // ストリームを閉じる
                    dataInputStream.close();
                    // Flush pushes bytes still held in the BufferedOutputStream into the file
                    // before it is closed.
                    dataOutputStream.flush();
                    dataOutputStream.close();
                }
                // ローカルに保存したことをメディアライブラリーにも登録
                ContentValues contentValues = new ContentValues();
                ContentResolver contentResolver = mContext.getContentResolver();
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, type);
                contentValues.put(MediaStore.Images.Media.TITLE, filename);
                // DATA holds the absolute file path, which links the new row to the file written
                // above.
                contentValues.put(MediaStore.Images.Media.DATA, filePath);
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues);
                return true;
            } else{
                // Any status other than 200 throws and ends in the generic catch, returning false.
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
        }
        // 動作確認用にログを出す
        Log.d("AsyncTaskLog", "done.");
        // Any failure returns false.
        return false;
    }

    /**
     * ファイルタイプに基づいたファイル名を作る
     *
     * @param type:   タイプ
     * @param  url: ファイルURL
     * @return filename:         作成したファイル名
     */
    private String makeFileName(String type, String url) {
        String ext = null;
        // Checks substrings in the order jpeg, png, gif; any other type returns null, which the
        // caller turns into a failure.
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
        // ミリ秒まで入れて、同じ秒に保存した画像が上書きされないようにする
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

        // Milliseconds resolution gives 17 digits followed by the extension, for example 17 digits
        // then ".gif" for a GIF.
        String strDateTime = simpleDateFormat.format(date);
        String filename = strDateTime + ext;
        return filename;
    }
}
