/*
 * Static helpers for date text, prefecture lookup, the storage write permission check and
 * timestamped image file names. Each method stands alone and keeps no state.
 */
package com.ralvotro.es.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.ralvotro.es.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * Builds a new formatter per call, since SimpleDateFormat is not thread-safe. Returns null
     * when the text does not match the pattern.
     */
    public static Date StrToDate(String str, String format) {

        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            date = sdf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String DateToStr(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /** 都道府県文字列から都道府県IDを取得する
     *
     * @param context Context
     * @param prefNm String: 登録項目「都道府県」選択値
     * @return int: 都道府県ID
     */
    public static int getPrefId(Context context, String prefNm) {

        // Returns the index of the first exact match. A name not in the array, or null, yields 0,
        // the same as the first entry.
        String prefs[] = context.getResources().getStringArray(R.array.array_prefs);
        for(int j = 0; j < prefs.length; j++) {
            if ( prefs[j].equals(prefNm) ) {
                return j;
            }
        }
        return 0;
    }

    /** アプリ領域のローカルストレージ(デバイス内ストレージ/SDカード)への書き込み権限の有無を取得する
     *
     * @param context Context
     * @return boolean: true権限あり, false権限許可されていない
     */
    public static boolean checkWriteStoragePermission(Context context) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            // Android 11以上はパーミッション判定をせず許可ありとする
            return true;
        }

        // Below Android 11 the result follows the runtime grant state of WRITE_EXTERNAL_STORAGE.
        int permissionCheck = ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        else {
            return true;
        }
    }

    /** 画像ファイルのタイムスタンプ付きの名前を作成する
     *
     * @param contentType String: コンテントタイプ
     * @return String: 画像ファイルのタイムスタンプ付きの名前
     */
    public static String makeImageFileName(String contentType) {
        String ext = null;
        // Case-sensitive substring checks run in this order, so image/jpeg gives .jpeg while
        // image/JPEG gives null. A null contentType throws NullPointerException.
        if (contentType.contains("jpeg")) {
            ext = ".jpeg";
        } else if (contentType.contains("png")) {
            ext = ".png";
        } else if (contentType.contains("gif")) {
            ext = ".gif";
        } else {
            return null;
        }

        // The 14-digit timestamp has one-second resolution, so two calls in the same second with
        // the same type return the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String timestamp = dateFormat.format(date);
        // 時刻+ファイルの種類(jpeg/png/gif)を拡張子にしたファイル名を作成する
        return timestamp + ext;
    }
}
