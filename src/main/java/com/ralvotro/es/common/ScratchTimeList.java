/*
 * Keeps, per branch ID, a time value and a text in two maps that put and remove change together,
 * and stores the whole list as JSON in SharedPreferences. saveToPreference serializes a copy with
 * Gson; loadFromPreference restores it, or returns an empty list when nothing was saved.
 */
package com.ralvotro.es.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * スクラッチ成功時に会員店舗のエリヤ期限切れ時間を記録しておくためののクラス
 */
public class ScratchTimeList
{
    /**
     * Gson writes and reads these private fields by name, so renaming either one stops previously
     * saved JSON from filling it.
     */
    private HashMap<String, Long> mTimeMap = new HashMap<>();
    private HashMap<String, String> mTextMap = new HashMap<>();

    /**
     * 指定のITEMをAddする
     * 1 BranchのItemsは単数
     */
    public void put(String branchID, Long time, String text)
    {
        mTimeMap.put(branchID, time);
        mTextMap.put(branchID, text);
    }

    /**
     * ITEMから時間を取得する
     *
     * @param branchID : key
     */
    public long getTime(String branchID)
    {
        // Returns 0 for an unknown branch; containsKey tells that apart from a stored 0.
        long time = 0;
        if( mTimeMap.containsKey(branchID) ) {
            time = mTimeMap.get(branchID);
        }
        return time;
    }

    /**
     * ITEMからText文字列を取得する
     *
     * @param branchID : key
     */
    public String getText(String branchID)
    {
        // Unknown branches give an empty string, not null.
        String text = "";
        if( mTextMap.containsKey(branchID) ) {
            text = mTextMap.get(branchID);
        }
        return text;
    }

    /**
     * branchIDのITEMが存在するか判定する
     */
    public boolean containsKey(String branchID) {
        // Judged by the time map alone, since put and remove add and drop each key in both maps
        // together.
        return mTimeMap.containsKey(branchID);
    }


    public void remove(String branchId) {
        if( containsKey(branchId) ) {
            mTimeMap.remove(branchId);
            mTextMap.remove(branchId);
        }
    }

    /**
     * 指定エリアの保存されているスクラッチの一覧をSharedPreferenceに保存する
     */
    public static void saveToPreference(Context context, ScratchTimeList scratchList)
    {
        final String KEY = "ScratchListKey";		// 一覧
        final String PREF_NAME = "ScratchList";      // プリファレンス名
        ScratchTimeList filteredList = new ScratchTimeList();

        // nullキーを除いた一覧を作り直す
        for(String key: scratchList.mTextMap.keySet())
        {
            if( key != null ) {
                // The time is looked up with a key from the text map and unboxed, which relies on
                // both maps holding the same keys, as put ensures.
                long time = scratchList.mTimeMap.get(key);
                String text = scratchList.mTextMap.get(key);
                filteredList.put(key, time, text);
            }
        }

        // Serializes the filtered copy's two map fields, keyed by branch ID.
        String json = new Gson().toJson(filteredList);
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putString(KEY, json).apply();
    }

    /**
     * 指定エリアの保存されているスクラッチの一覧をSharedPreferenceから読み出す
     */
    public static ScratchTimeList loadFromPreference(Context context)
    {
        final String KEY = "ScratchListKey";		 // 一覧
        final String PREF_NAME = "ScratchList";      // プリファレンス名
        ScratchTimeList scratchList = null;

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = pref.getString(KEY, null);
        if( json != null ) {
            scratchList = new Gson().fromJson(json, ScratchTimeList.class);
        } else {
            // Nothing saved yet gives an empty list, so this case never returns null.
            scratchList = new ScratchTimeList();
        }

        return scratchList;
    }
}
