/*
 * Holds one scratch-game state read from a JSON object: init copies eleven fields and the getters
 * return them unchanged. Until init runs, the no-argument constructor leaves numbers at 0,
 * booleans false and strings null.
 */
package com.ralvotro.es.common;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratchInfo
{
    private int mDoScratch;
    private int mScratchID;
    private int mHistoryID;
    private int mWinNo;
    private String mText;
    private String mBackImage;
    private String mBackAfterImage;
    private boolean mButtonFlag;
    private String mButtonName;
    private boolean mHistoryFlag;
    private String mNextScratchDayTime;

    /**
     * Uses the strict JSONObject getters, so a missing key or a value that cannot be converted
     * throws JSONException; fields read before the failing key keep their new values while later
     * ones keep the old. The JSON key BackImageAfter fills mBackAfterImage.
     */
    public void init(JSONObject json) throws JSONException
    {
        this.mDoScratch = json.getInt("DoScratch");
        this.mScratchID = json.getInt("ScratchID");
        this.mHistoryID = json.getInt("HistoryID");
        this.mWinNo = json.getInt("WinNo");
        this.mText = json.getString("Text");
        this.mBackImage = json.getString("BackImage");
        this.mBackAfterImage = json.getString("BackImageAfter");
        this.mButtonFlag = json.getBoolean("ButtonFlag");
        this.mButtonName = json.getString("ButtonName");
        this.mHistoryFlag = json.getBoolean("HistoryFlag");
        this.mNextScratchDayTime = json.getString("NextScratchDayTime");
    }

    public ScratchInfo()
    {
    }

    public int getDoScratch()
    {
        return mDoScratch;
    }

    public int getScratchID()
    {
        return mScratchID;
    }

    public int getHistoryID(){ return mHistoryID; }

    public int getWinNo()
    {
        return mWinNo;
    }

    public String getText()
    {
        return mText;
    }

    public String getBackImage()
    {
        return mBackImage;
    }

    public String getBackAfterImage() {
        return mBackAfterImage;
    }

    public boolean isButton()
    {
        return mButtonFlag;
    }

    public String getButtonName()
    {
        return mButtonName;
    }

    public boolean isHistory()
    {
        return mHistoryFlag;
    }

    public String getNextScratchDayTime()
    {
        return mNextScratchDayTime;
    }
}
