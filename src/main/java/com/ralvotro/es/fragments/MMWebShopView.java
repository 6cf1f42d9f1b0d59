/*
 * Wraps the WebView built by the base web fragment in a layout with a bottom button bar, then asks
 * the server for shop data to decide which bottom buttons to show. onCreateView re-parents the
 * superclass's WebView into its own frame, hides the bar and starts the shop request. The response
 * handler stores the first shop in mShopDesc and reveals the favourite and map buttons according
 * to its flags. The favourite listener sends a toggle request and repaints the button from the
 * returned status. The map listener passes the shop's address, name and coordinates to
 * MainActivity. Both listeners read mShopDesc, so they are only attached after it is set.
 */
package com.ralvotro.es.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.common.ShopDesc;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.MMButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTML表示用のFragment
 */
public class MMWebShopView extends MMWebView {
    private MMButton mFavButton;
    private MMButton mMapButton;
    /**
     * Holds the first shop of the response; set only in the shop-list handler and read later by
     * both button listeners, so it stays null until a non-empty shop list arrives.
     */
    private ShopDesc mShopDesc;
    /**
     * Bar that holds both buttons; it stays hidden unless the response enables at least one of
     * them.
     */
    private RelativeLayout mBottomView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass returns its WebView as the root view; it is cast and added into this
        // fragment's layout, which is inflated with attachToRoot false so this method can return
        // the new root instead.
        WebView webView = (WebView) super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.web_shop, container, false);
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.web_view_frame);
        frame.addView(webView);

        // ボトムボタン
        mBottomView = (RelativeLayout) rootView.findViewById(R.id.bottom_button);
        mFavButton = (MMButton) rootView.findViewById(R.id.favorateBtn);
        mMapButton = (MMButton) rootView.findViewById(R.id.mapBtn);

        // Hidden at first, so the bar never appears when the request is skipped, fails or returns
        // a shop with neither button enabled.
        mBottomView.setVisibility(View.GONE);

        // ボタンの色
        customizeViewColor(rootView, new int[]{R.id.mapBtn});

        // Started only after the button views are bound, because the response handler writes to
        // them.
        getShopList();

        return rootView;
    }

    /***
     * 店舗情報を取得
     */
    private void getShopList() {
        // リクエストパラメータ
        RequestParams params = new RequestParams();
        // The shop-list request sends the code from the settings object, a fixed version string
        // and a category id of zero.
        params.put("c", getMMApplication().setting.getCode());
        params.put("ver", "1.7");
        params.put("CaId", 0);
        NetworkAPI network = NetworkAPI.sharedInstance(getActivity());
        // With no network the request is skipped silently: no alert is shown and the bar stays
        // hidden.
        if (network._networkStatus == false) return;
        network.getNew("A47", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
            @Override
            public void onJsonArray(JSONArray jsonArray) {
                // The expected shape is an array whose first object holds a ShopList array; a null
                // or empty outer array ends here without any alert.
                if (jsonArray == null || jsonArray.length() == 0) return;

                JSONObject jsonObj;
                try {
                    jsonObj = jsonArray.getJSONObject(0);
                    jsonArray = jsonObj.getJSONArray("ShopList");
                    int count = jsonArray.length();

                    // No shops means no buttons; only the first ShopList entry is used and any
                    // further entries are ignored.
                    if (count <= 0) return;

                    jsonObj = jsonArray.getJSONObject(0);
                    // 店情報をセットする
                    mShopDesc = new ShopDesc("", 0, jsonObj);

                    // 「お気に入り」「地図」を表示しない店舗は対象外
                    if (mShopDesc.isFavoriteButtonFlag() == false && mShopDesc.isMapButtonFlag() == false) {
                        return;
                    }

                    // ボトムボタンを表示
                    mBottomView.setVisibility(View.VISIBLE);

                    if (mShopDesc.isFavoriteButtonFlag() == true) {
                        // お気に入りボタンを表示
                        mFavButton.setVisibility(View.VISIBLE);

                        // 店舗のお気に入りタイトル
                        String favoriteShopTitle = getMMApplication().setting.getFavoriteShopTitle();

                        // The first label and colour follow the shop's current favourite state: a
                        // shop not yet in favourites shows the title plus 登録 on the gray colour,
                        // otherwise the title plus 解除 on the design button colour.
                        if (mShopDesc.isFavorite() == false) {
                            mFavButton.setText(favoriteShopTitle + "登録");
                            mFavButton.setTextColor(getMMApplication().designSetting.getButtonTextColor());
                            mFavButton.setBackgroundColor(getActivity().getResources().getColor(R.color.button_gray));
                        } else {
                            mFavButton.setText(favoriteShopTitle + "解除");
                            mFavButton.setTextColor(getMMApplication().designSetting.getButtonTextColor());
                            mFavButton.setBackgroundColor(getMMApplication().designSetting.getButtonColor());
                        }
                        mFavButton.setOnClickListener(new OnFavoriteClickListener());
                    } else {
                        // INVISIBLE keeps the button's space in the layout, unlike GONE.
                        mFavButton.setVisibility(View.INVISIBLE);
                    }

                    if (mShopDesc.isMapButtonFlag() == true) {
                        // 地図ボタンを表示
                        mMapButton.setVisibility(View.VISIBLE);
                        mMapButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {

                                // The map screen receives every shop value as a string; latitude
                                // and longitude are turned to text by concatenating an empty
                                // string.
                                Bundle arguments = new Bundle();
                                arguments.putInt("ScreenID", Screen.ShopMap);
                                arguments.putInt("MenuType", 17);
                                arguments.putString("shopAddress", mShopDesc.getAddress());
                                arguments.putString("shopName", mShopDesc.getShop());
                                arguments.putString("shopLatitude", mShopDesc.getLatitude() + "");
                                arguments.putString("shopLongitude", mShopDesc.getLongitude() + "");
                                arguments.putString("Title", "");
                                // Navigation goes through MainActivity, so this fragment has to be
                                // hosted by that activity for the cast to succeed.
                                MainActivity mainActivity = (MainActivity) getActivity();
                                mainActivity.changeScreen(arguments);
                            }
                        });
                    } else {
                        // 地図ボタンを表示しない
                        mMapButton.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    // A malformed response shows the shop-list alert; any other exception is only
                    // logged, and the buttons keep whatever state had been set before it was
                    // thrown.
                    showGetShopListErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                // A failed request shows the same alert as a malformed response.
                showGetShopListErrors();
            }
        }));
    }

    /***
     * 店舗情報取得時にエラー発生
     */
    private void showGetShopListErrors() {
        showAlert("エラーが発生しました",
                "店舗リストを取得できませんでした。申し訳ございませんが再度お試しください。",
                "確認");
    }

    /**
     * お気に入り登録時にエラー発生
     */
    private void showFavoriteUpdateErrors() {
        showAlert("エラーが発生しました",
                "お気に入り登録できませんでした。申し訳ございませんが再度お試しください。",
                "確認");
    }

    /**
     * Toggles the shop's favourite state on the server; it reads mShopDesc at click time, so it
     * must only be attached after the shop has been parsed.
     */
    private class OnFavoriteClickListener implements View.OnClickListener {
        public OnFavoriteClickListener() {

        }

        @Override
        public void onClick(View view) {
            // リクエストパラメータ
            RequestParams params = new RequestParams();
            // The code here comes from getCode(), while the shop-list request takes it from the
            // settings object.
            params.put("c", getCode());
            params.put("ShopId", mShopDesc.getShopId());

            NetworkAPI network = NetworkAPI.sharedInstance(getActivity());
            // Without network the click is ignored and the button keeps its state.
            if (network._networkStatus == false) return;
            network.getNew("U16", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject jsonObj) {
                    try {
                        // All three keys are required; if any is missing, JSONException skips the
                        // message and shows the favourite error alert instead.
                        boolean flag = jsonObj.getBoolean("Update");     // 情報更新ステータス
                        boolean fav = jsonObj.getBoolean("Favorite");   // お気に入り登録のステータス
                        String msg = jsonObj.getString("Message");      // リターンメッセージ

                        // メッセージをダイアログで表示
                        showAlert(null, msg, "確認");

                        // 情報が更新されたらボタンを表示を更新
                        if (flag) {
                            // 店舗のお気に入りタイトル
                            String favoriteShopTitle = getMMApplication().setting.getFavoriteShopTitle();
                            // The button is repainted only when Update is true; otherwise the
                            // server message is still shown but the label stays as it was. Only
                            // the label and background change here, and the text colour set at
                            // load is kept.
                            if (fav == false) {
                                mFavButton.setText(favoriteShopTitle + "登録");
                                mFavButton.setBackgroundColor(getActivity().getResources().getColor(R.color.button_gray));
                            } else {
                                mFavButton.setText(favoriteShopTitle + "解除");
                                mFavButton.setBackgroundColor(getMMApplication().designSetting.getButtonColor());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed favourite response shows its own alert; other exceptions
                        // below are only logged.
                        showFavoriteUpdateErrors();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new ApiResponseHandler.OnFailureListener() {
                @Override
                public void onFailure() {
                    showFavoriteUpdateErrors();
                }
            }));

        }
    }
}
