/*
 * Builds the info tab as a column of buttons fetched from the server. Each time the fragment
 * resumes, an A64 request returns an array of menu entries, and each entry is parsed into an
 * InfoDetail. Entries with menu ID 1 are dropped when the activity reports no beacon support, and
 * the rest are rendered as colored buttons. Every button carries its menu ID and URL as view tags,
 * and one shared click listener reads them back to open either a fixed screen or the MMWeb screen
 * with that URL.
 */
package com.ralvotro.es.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.DesignSetting;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.MMButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoView extends BaseFragment {
    private static final String TAG = "InfoView";

    /**
     * The two tag keys are 0x10000000 and 0x10000001. Their top byte is 0x10, which
     * View.setTag(int, Object) accepts as a non-framework key, and because they differ the menu ID
     * and URL tags do not overwrite each other.
     */
    private static final int TagMenuID = 1 << 28;
    private static final int TagURL = 1 << 28 | 1;

    private LinearLayout mLayoutButtons;
    private ArrayList<InfoDetail> mInfoDetails;
    /**
     * Set to true only when a menu ID 1 entry is kept because beacons are supported, and reset to
     * false on every successful reply.
     */
    private boolean mBeaconUse = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.setTitle(6, "", null);
        View rootView = inflater.inflate(R.layout.info, container, false);
        mLayoutButtons = (LinearLayout) rootView.findViewById(R.id.layout_buttons);
        // A new list is made each time the view is created; onResume then fills it from the reply.
        mInfoDetails = new ArrayList<>();

        ImageView imgBG = (ImageView) rootView.findViewById(R.id.imageBG);
        if (mTopImageBitmap != null) {
            imgBG.setImageBitmap(mTopImageBitmap);
            imgBG.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the image's layout space when there is no top
            // bitmap.
            imgBG.setVisibility(View.INVISIBLE);
        }

        selectTab(18);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching in onResume rebuilds the buttons whenever the screen comes back into view. The
        // handler clears the list and removes the old buttons first, so buttons do not pile up.
        getInfoTabMenu();
    }

    private void mmWeb(String url) {
        Bundle args = new Bundle();
        args.putInt("ScreenID", Screen.MMWeb);
        args.putInt("MenuType", 18);
        args.putString("MenuUrl", url);
        args.putString("Title", "");
        changeScreen(Screen.MMWeb, args);
    }

    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The unboxing cast relies on the tags set in the response handler, where every button
            // built gets both tags.
            int menuId = (Integer)v.getTag(TagMenuID);
            String url = (String)v.getTag(TagURL);

            // Menu ID 2, and any other ID not listed, falls through to default and opens the URL
            // the same way as ID 0.
            switch (menuId) {
                case 0:
                    mmWeb(url);
                    break;
                case 1:
                    changeScreen(Screen.InfoBeaconList);
                    break;
                case 3:
                    changeScreen(Screen.InfoTransferTop);
                    break;
                case 4:
                    changeScreen(Screen.InfoRegulation);
                    break;
                case 5:
                    changeScreen(Screen.InfoPrivacyPolicy);
                    break;
                case 6:
                    // Appends the literal "1.7", the same string sent as ver. With no WebUrl the
                    // URL is "", so this passes just "1.7".
                    mmWeb(url + "1.7");
                    break;
                default:
                    mmWeb(url);
                    break;
            }
        }
    };

    private void getInfoTabMenu() {
        RequestParams params = new RequestParams();
        params.put("c", getMMApplication().setting.getCode());
        params.put("ver", "1.7");

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // Without network the method returns silently, and any buttons from an earlier reply stay
        // on screen.
        if (!api._networkStatus) {
            return;
        }
        api.getNew("A64", params, createApiResponseHandler(
                new ApiResponseHandler.OnJsonArrayListener() {
                    @Override
                    public void onJsonArray(JSONArray json) {
                        mInfoDetails.clear();
                        mBeaconUse = false;
                        try {
                            // A JSONException stops this loop, but entries parsed before it are
                            // kept and still get buttons below.
                            for (int i = 0; i < json.length(); ++i) {
                                JSONObject jo = json.getJSONObject(i);
                                InfoDetail detail = new InfoDetail(jo);
                                if (detail.mMenuID == 1 ) {
                                    if (((MainActivity) getActivity()).isBeaconSupport()) {
                                        mBeaconUse = true;
                                    } else {
                                        // Beacon 機能未サポートの場合はスキップ
                                        continue;
                                    }
                                }
                                mInfoDetails.add(detail);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        DesignSetting designSetting = getMMApplication().designSetting;
                        int buttonColor = designSetting.getButtonColor();
                        int buttonTextColor = designSetting.getButtonTextColor();
                        int bw = getResources().getDimensionPixelOffset(R.dimen.info_button_width);
                        int bh = getResources().getDimensionPixelOffset(R.dimen.info_button_height);
                        int bbm = getResources().getDimensionPixelOffset(R.dimen.info_button_mb);
                        int btm = getResources().getDimensionPixelOffset(R.dimen.info_button_mt);
                        // Old buttons are removed only on a successful reply, so a failed request
                        // leaves the previous ones in place.
                        mLayoutButtons.removeAllViews();

                        for (InfoDetail detail : mInfoDetails) {
                            MMButton button = new MMButton(getActivity(), null, R.style.AppTheme);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bw, bh);
                            // The first button's top margin is info_button_mt, after which the
                            // loop sets btm to bbm. With three buttons the top margins are mt, mb,
                            // mb, and every bottom margin is mb.
                            params.setMargins(0, btm, 0, bbm);
                            button.setLayoutParams(params);
                            button.setBackgroundColor(buttonColor);
                            button.setTextColor(buttonTextColor);
                            button.setText(detail.mTitle);
                            button.setTextSize(16.0f);
                            button.setTag(TagMenuID, detail.mMenuID);
                            button.setTag(TagURL, detail.mUrl);
                            button.setOnClickListener(mOnButtonClickListener);
                            mLayoutButtons.addView(button);
                            // 先頭ボタン以降の上マージンは下マージンと同じ
                            btm = bbm;
                        }
                    }
                }, new ApiResponseHandler.OnFailureListener() {
                    @Override
                    public void onFailure() {
                        // A failed request is only logged; no alert is shown and the current
                        // buttons remain.
                        Log.d("Debug", "failuer");
                    }
                }
        ));
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }

    /**
     * InfoMenuID and InfoMenuTitle are required, and a missing or unreadable value throws
     * JSONException from the constructor. WebUrl is optional and becomes an empty string when
     * absent, so mUrl is never null.
     */
    private static class InfoDetail {
        private int mMenuID;
        private String mTitle;
        private String mUrl;

        public InfoDetail(JSONObject jo) throws JSONException {
            mMenuID = jo.getInt("InfoMenuID");
            mTitle = jo.getString("InfoMenuTitle");
            if (jo.has("WebUrl")) {
                mUrl =  jo.getString("WebUrl");
            } else {
                mUrl = "";
            }
        }
    }
}
