/*
 * Holds the app settings fetched from the server and runs the two requests that fill them.
 * loadSetting sends fixed app values and the device identifier to API A45, builds a fresh Setting
 * and DesignSetting from the reply and hands both to its listener. checkSetting sends a code to
 * API A62 and passes four changing values straight to its listener without touching any Setting.
 * Both return early when NetworkAPI reports no network, and neither listener hears of a failed
 * request. After loading, only the popup coupon, information read, talk unread and member edited
 * values can change, through their setters.
 */
package com.ralvotro.es.common;

import android.content.Context;
import android.util.Log;

import com.ralvotro.es.beacon.BeaconDB;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting {

    private static String TAG = "Setting";

    // アプリ設定データ
    private String mCode;
    private boolean mRegistFlag;
    private String mRegistStartURL;
    private String mRegistFinishURL;
    private boolean mTopWebViewFlag;
    private String mTopWebViewURL;
    private boolean mNearShopMap;
    private boolean mShopListDisplayFlag;
    private String mShopPageUrl;
    private int mShopListDisplayMethod;
    private String mFavoriteShopTitle;
    private int mPopupCouponId;
    private String mInformationTitle;
    private boolean mInformationRead;
    private int mTalkUnreadCount;
    /**
     * Also copied into BeaconDB as soon as loadSetting parses it.
     */
    private int mBeaconInterval;
    private boolean mUpdateFlag;
    private String mStoreUrl;
    private int mUnitFlag;
    private String mUnitName;
    /**
     * Not part of the A45 reply, so it starts false on each loaded Setting and changes only
     * through setMemberEdited.
     */
    private boolean mMemberEdited;
    public int imageReadFlag;


    private boolean isLoaded = false;

    public String getCode() {
        return mCode;
    }

    public boolean isRegistFlag() {
        return mRegistFlag;
    }

    public String getRegistStartURL() {
        return mRegistStartURL;
    }

    public String getRegistFinishURL() {
        return mRegistFinishURL;
    }

    public boolean isTopWebViewFlag() {
        return mTopWebViewFlag;
    }

    public String getTopWebViewURL() {
        return mTopWebViewURL;
    }

    public boolean isNearShopMap() {
        return mNearShopMap;
    }

    public boolean isShopListDisplayFlag() {
        return mShopListDisplayFlag;
    }

    public String getShopPageUrl() {
        return mShopPageUrl;
    }

    public int getShopListDisplayMethod() {
        return mShopListDisplayMethod;
    }

    public String getFavoriteShopTitle() {
        return mFavoriteShopTitle;
    }

    public int getPopupCouponId() {
        return mPopupCouponId;
    }

    /**
     * This setter and the information-read and talk-unread setters match values that checkSetting
     * reports, so a loaded Setting can take them without a new A45 request. Fields without setters
     * are written only inside loadSetting.
     */
    public void setPopupCouponId(int popupCouponId) {
        mPopupCouponId = popupCouponId;
    }

    public String getInformationTitle() {
        return mInformationTitle;
    }

    public boolean isInformationRead() {
        return mInformationRead;
    }

    public void setInformationRead(boolean informationRead) {
        mInformationRead = informationRead;
    }

    public int getTalkUnreadCount() {
        return mTalkUnreadCount;
    }

    public void setTalkUnreadCount(int talkUnreadCount) {
        mTalkUnreadCount = talkUnreadCount;
    }

    public int getBeaconInterval() {
        return mBeaconInterval;
    }

    public boolean isUpdateFlag() {
        return mUpdateFlag;
    }

    public String getStoreUrl() {
        return mStoreUrl;
    }

    public int getUnitFlag() {
        return mUnitFlag;
    }

    public String getUnitName() {
        return mUnitName;
    }

    public boolean isMemberEdited() {
        return mMemberEdited;
    }

    public void setMemberEdited(boolean memberEdited) {
        mMemberEdited = memberEdited;
    }

    /**
     * Leaves every field at its Java default of null, false or 0 until loadSetting fills it.
     */
    public Setting() {
    }

    /**
     * Receives the Setting and DesignSetting built from one A45 reply. It is not called when the
     * request fails or a key is missing.
     */
    public interface SettingLoadedListener {
        void onSettingLoaded(Setting setting, DesignSetting dsetting);
    }

    /**
     * Receives the four A62 values in the order they are read from the reply.
     */
    public interface SettingCheckListener {
        void onSettingChecked(boolean topUpdateFlag, int popupCouponId, boolean informationRead, int talkUnreadCount);
    }

    /** API A62でTOP画面の再読み込み有無を取得する
     */
    public static void checkSetting(final Context context, final String code, final SettingCheckListener listener) {
        // The code is the only request parameter, sent under the key c.
        RequestParams params = new RequestParams();
        params.put("c", code);


        Log.d(TAG, "checkSetting params=" + params.toString());

        NetworkAPI api = NetworkAPI.sharedInstance(context);
        // Without a network the method ends here, so the listener is never called and the caller
        // gets no signal.
        if (!api._networkStatus) {
            return;
        }
        api.getNew("A62", params, new ApiResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {

                // REST API からのレスポンスを処理する.
                boolean topUpdateFlag = false;
                // These defaults reach the listener only when a non-JSON exception cuts the reads
                // short. For example, a NullPointerException from a null reply sends false, 0,
                // false, 0.
                int popupCouponId = 0;
                boolean informationRead = false;
                int talkUnreadCount = 0;

                try {
                    Log.d(TAG, "A62 onApiRequestSuccess json=" + json.toString());

                    // Reads stop at the first missing or mistyped key, and the listener is then not
                    // called, as on a failure.
                    topUpdateFlag = json.getBoolean("TopUpdateFlag");
                    popupCouponId = json.getInt("PopupCouponId");
                    informationRead = json.getBoolean("InformationRead");
                    talkUnreadCount = json.getInt("TalkUnreadCount");

                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    // Unlike the JSONException branch this one falls through, so the listener
                    // still runs with whatever values were read before the exception.
                    e.printStackTrace();
                }

                if (listener != null) {
                    listener.onSettingChecked(topUpdateFlag, popupCouponId, informationRead, talkUnreadCount);
                }

            }

            // A failed request calls no listener.
            @Override
            public void onFailure() {
            }
        });
    }


    /** API A45でアプリ設定データを取得する
     */
    public static void loadSetting(final Context context, final SettingLoadedListener listener) {

        RequestParams params = new RequestParams();
        // Fixed values sent with every A45 call. The id comes from DeviceUuidFactory for this
        // device.
        params.put("s", "14800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(context).getDeviceUuid());
        params.put("ver", "1.7");

        Log.d(TAG, "loadSetting params=" + params.toString());

        NetworkAPI api = NetworkAPI.sharedInstance(context);
        // As in checkSetting, no network means no request and no listener call.
        if (!api._networkStatus) {
            return;
        }
        api.getNew("A45", params, new ApiResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {

                // REST API からのレスポンスを処理する.
                Setting setting = new Setting();
                // Both objects are new on every reply, so separate loads never share an instance.
                DesignSetting dsetting = new DesignSetting();

                try {
                    Log.d(TAG, "A45 onApiRequestSuccess json=" + json.toString());

                    // Parsing stops at the first bad key, and the listener is then not called, as on
                    // a failure.
                    setting.mCode = json.getString("Code");
                    setting.mRegistFlag = json.getBoolean("RegistFlag");
                    setting.mRegistStartURL = json.getString("RegistStartURL");
                    setting.mRegistFinishURL = json.getString("RegistFinishURL");
                    setting.mTopWebViewFlag = json.getBoolean("TopWebViewFlag");
                    setting.mTopWebViewURL = json.getString("TopWebViewURL");
                    setting.mNearShopMap = json.getBoolean("NearShopMap");
                    setting.mShopListDisplayFlag = json.getBoolean("ShopListDisplayFlag");
                    setting.mShopPageUrl = json.getString("ShopPageUrl");
                    setting.mShopListDisplayMethod = json.getInt("ShopListDisplayMethod");
                    setting.mFavoriteShopTitle = json.getString("FavoriteShopTitle");
                    setting.mPopupCouponId = json.getInt("PopupCouponId");
                    setting.mInformationTitle = json.getString("InformationTitle");
                    setting.mInformationRead = json.getBoolean("InformationRead");
                    setting.mTalkUnreadCount = json.getInt("TalkUnreadCount");
                    setting.mBeaconInterval = json.getInt("BeaconInterval");
                    // Written to BeaconDB before the remaining keys are read. A later bad key
                    // still leaves the new interval in place even though the listener is not
                    // called.
                    BeaconDB.getInstance().setBeaconInterval(setting.mBeaconInterval);
                    setting.mUpdateFlag = json.getBoolean("UpdateFlag");
                    setting.mStoreUrl = json.getString("StoreURL");
                    setting.mUnitFlag = json.getInt("UnitFlag");
                    setting.mUnitName = json.getString("UnitName");

                    // Reached only if every setting key above parsed.
                    dsetting.setup(json, context);

                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    // Falls through as in checkSetting. The listener then gets a Setting holding
                    // only the fields read before the exception, and a DesignSetting that may not
                    // have been set up.
                    e.printStackTrace();
                }

                if (listener != null) {
                    listener.onSettingLoaded(setting, dsetting);
                }

            }

            // As with checkSetting, a failure reports nothing to the listener.
            @Override
            public void onFailure() {
            }
        });
    }
}
