/*
 * Shows one shop's detail page in a WebView, with optional favorite and map buttons beneath it.
 * The shop arrives in one of two ways: ready-made in the "ShopDesc" argument, or as a bare id that
 * getShopInfo resolves by scanning the category list returned by "A47". In the second case
 * setupView runs again on the record it finds. setupView owns the progress dialog and the WebView
 * fields, and onDestroyView releases both. The favorite button's label and color follow the
 * server's reply to "U16", and each setupView call may also report the view through "U22".
 */
package com.ralvotro.es.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.common.ShopDesc;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.fragments.common.MMWebChromeClient;
import com.ralvotro.es.fragments.common.MMWebViewClient;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.MMButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDescView extends BaseFragment {
    private static final String TAG = ShopDescView.class.getSimpleName();

    /**
     * Null only when the fragment has no arguments; onCreateView then returns the empty layout and
     * skips setupView.
     */
    private ShopDesc mShopInfo;
    private MMButton mFavoriteButton;
    private WebView mWebView;

    /**
     * Sent as the ShopId request parameter in getShopInfo; stays null when the arguments lack
     * "seq".
     */
    private String mSeq;
    /**
     * Replaced on each setupView call and dismissed first, so this fragment shows at most one
     * dialog at a time.
     */
    private ProgressDialog mProgressDialog = null;

    public ShopDescView(){
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mShopInfo = null;
        mSeq = null;

        Bundle args = getArguments();
        if(args != null) {
            if (args.containsKey("ShopDesc")) {
                Log.d(TAG, "get ShopDesc");
                mShopInfo = args.getParcelable("ShopDesc");
            } else {
                // Only the id is filled in here; getShopInfo matches the fetched shops against
                // this id, so it must be set before the request is sent.
                mShopInfo = new ShopDesc();
                if (args.containsKey("seq")) {
                    mSeq = args.getString("seq");
                }
                mShopInfo.setShopId(args.getInt("id"));
                // The request is asynchronous: onCreateView still runs setupView with this stub,
                // and the response later replaces mShopInfo and calls setupView again on the
                // current view.
                getShopInfo();
            }
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        Bundle bundle = getArguments();
        if (bundle == null || !bundle.containsKey("SingleShop")) {
            super.setTitle(6, "", null);
        } else {
            super.setTitle(6,"",null);
        }

        View view = inflater.inflate(R.layout.shopinfo, container, false);
        // Reached only when there are no arguments, so there is no shop to show.
        if (mShopInfo == null)
            return view;

        setupView(view);

        selectTab(17);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Destroying the WebView releases its page, and clearing the field turns canGoBack and
        // goBack into no-ops once the view is gone.
        if (null != mWebView) {
            mWebView.destroy();
            mWebView = null;
        }
        // The dialog belongs to the activity window, so it is dismissed here to keep it from
        // outliving the view.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public boolean canGoBack() {
        // Lets back navigation step through the page history first; with no WebView there is
        // nothing to go back to.
        return (mWebView != null) ? mWebView.canGoBack() : false;
    }

    @Override
    public void goBack() {
        if (mWebView != null) mWebView.goBack();
    }

    private void getShopInfo(){
        Log.d(TAG, "getShopList");

        RequestParams params = new RequestParams();

        params.put("c",     getMMApplication().setting.getCode());
        params.put("ver",   "1.7");
        params.put("CaId",  "0");
        params.put("ShopId",  mSeq);

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // Without network the request is skipped, the stub shop stays on screen and no error is
        // shown.
        if (!api._networkStatus) {
            return;
        }
        api.getNew("A47", params,
                createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
                    @Override
                    public void onJsonArray(JSONArray categories) {
                        try {
                            Log.d(TAG, "A39 onApiRequestSuccess json="+categories.toString());
                            for(int i = 0; i < categories.length(); ++i) {
                                JSONObject categoryObj = categories.getJSONObject(i);
                                String category = categoryObj.getString("Category");
                                int categoryId = categoryObj.getInt("CategoryId");
                                // Categories without a shop list are skipped instead of throwing
                                // from getJSONArray.
                                if(!categoryObj.has("ShopList")) {
                                    continue;
                                }
                                JSONArray shopInfos = categoryObj.getJSONArray("ShopList");
                                for(int j=0;j<shopInfos.length();++j){
                                    JSONObject shopObj = shopInfos.getJSONObject((j));
                                    ShopDesc shopInfo = new ShopDesc(category, categoryId, shopObj);
                                    // The first shop whose id equals the one from the arguments
                                    // wins, and the return means later duplicates are never
                                    // examined. If no shop matches, mShopInfo stays the id-only
                                    // stub.
                                    if(shopInfo.getShopId()==mShopInfo.getShopId()){
                                        mShopInfo = shopInfo;
                                        View view = getView();
                                        // Rebuilds the whole view with the full record, including
                                        // a new progress dialog and a fresh page load.
                                        setupView(view);
                                        return;
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new ApiResponseHandler.OnFailureListener() {
                    @Override
                    public void onFailure() {
                    }
                }));
    }

    private void setupView(View view) {
        // A second setupView call, as after getShopInfo, would otherwise leave the earlier dialog
        // showing.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        // Indeterminate and cancelable; the same dialog is handed to the WebView client below.
        mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true, null);
        mWebView = (WebView) view.findViewById(R.id.web_view);
        mWebView.setWebViewClient(new MMWebViewClient(mProgressDialog, (MainActivity)getActivity()));
        mWebView.setWebChromeClient(new MMWebChromeClient());
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setSavePassword(true);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        mWebView.loadUrl(mShopInfo.getShopPage());

        mFavoriteButton = (MMButton) view.findViewById(R.id.favorateBtn);
        boolean isBottomButton = false;

        // The label is the configured favorite title plus a suffix: 登録 with a gray background when
        // the shop is not yet a favorite, and 解除 with the design button color when it is.
        if (mShopInfo.isFavoriteButtonFlag()) {
            isBottomButton = true;
            mFavoriteButton.setVisibility(View.VISIBLE);
            String favoriteShopTitle = getMMApplication().setting.getFavoriteShopTitle();

            if(!mShopInfo.isFavorite()){
                mFavoriteButton.setText(favoriteShopTitle + "登録");
                mFavoriteButton.setTextColor(getMMApplication().designSetting.getButtonTextColor());
                mFavoriteButton.setBackgroundColor(getResources().getColor(R.color.button_gray));
            }
            else{
                mFavoriteButton.setText(favoriteShopTitle + "解除");
                mFavoriteButton.setTextColor(getMMApplication().designSetting.getButtonTextColor());
                mFavoriteButton.setBackgroundColor(getMMApplication().designSetting.getButtonColor());
            }

            // The listener reads mShopInfo only when clicked, so it uses whichever record
            // setupView installed last.
            mFavoriteButton.setOnClickListener(new OnFavoriteClickListener());
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the whole
            // bar below.
            mFavoriteButton.setVisibility(View.INVISIBLE);
        }

        MMButton mapButton = (MMButton) view.findViewById(R.id.mapBtn);
        if (mShopInfo.isMapButtonFlag()) {
            isBottomButton = true;
            mapButton.setVisibility(View.VISIBLE);
            // Passes the shop's address, name and coordinates to the ShopMap screen. Coordinates
            // travel as strings, e.g. 35.6 becomes "35.6", which ShopMapView parses back with
            // Double.parseDouble.
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Click Filter button");

                    Bundle args = new Bundle();
                    args.putInt("ScreenID", Screen.ShopMap);
                    args.putInt("MenuType", 17);
                    args.putString("shopAddress", mShopInfo.getAddress());
                    args.putString("shopName", mShopInfo.getShop());
                    args.putString("shopLatitude", mShopInfo.getLatitude() + "");
                    args.putString("shopLongitude", mShopInfo.getLongitude() + "");
                    args.putString("Title", "");

                    ((MainActivity) getActivity()).changeScreen(args);
                }
            });
        } else {
            mapButton.setVisibility(View.INVISIBLE);
        }

        // The bottom bar collapses only when neither button is shown; one visible button keeps it.
        view.findViewById(R.id.bottom_button).setVisibility(isBottomButton ? View.VISIBLE:View.GONE);

        customizeViewColor(view, new int[]{R.id.mapBtn});

        // Runs on every setupView call, so the fetch path can reach it twice: once for the stub
        // and once for the fetched record.
        countUpShopInfo(mShopInfo.getShopId());
    }

    private void countUpShopInfo(int shopId) {
        // Only display method 1 reports views; any other value makes this a no-op.
        if(getMMApplication().setting.getShopListDisplayMethod() == 1) {
            NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
            if (!api._networkStatus) {
                return;
            }

            RequestParams params = new RequestParams();

            params.put("c", getCode());
            params.put("ShopId", shopId);

            api.getNew("U22", params,
                    createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject json) {
                            try {
                                Log.d(TAG, "U22 onApiRequestSuccess json=" + json.toString());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new ApiResponseHandler.OnFailureListener() {
                        @Override
                        public void onFailure() {
                            Log.d(TAG, "U12 onFailuer");
                        }
                    })
            );
        }
    }

    private class OnFavoriteClickListener implements View.OnClickListener {
        /**
         * The server decides the toggle. The request carries only the shop id, and the reply says
         * whether it updated and what the new state is.
         */
        @Override
        public void onClick(View v) {
            RequestParams params = new RequestParams();

            params.put("c", getCode());
            params.put("ShopId", mShopInfo.getShopId());

            NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
            if (!api._networkStatus) {
                return;
            }
            api.getNew("U16", params,
                    createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject json) {
                            try {
                                boolean isSuccess = false;
                                boolean isFavorite = false;
                                String message;

                                // getBoolean and getString throw JSONException when a key is
                                // missing, which leads to the error alert below rather than a
                                // partial update.
                                isSuccess = json.getBoolean("Update");
                                isFavorite = json.getBoolean("Favorite");
                                message = json.getString("Message");

                                // The server's message is shown whether or not the update
                                // succeeded.
                                showAlert(null, message, "確認");
                                if (isSuccess) {
                                    String favoriteShopTitle = getMMApplication().setting.getFavoriteShopTitle();
                                    if (!isFavorite) {
                                        mFavoriteButton.setText(favoriteShopTitle + "登録");
                                        mFavoriteButton.setBackgroundColor(getResources().getColor(R.color.button_gray));
                                    }else{
                                        mFavoriteButton.setText(favoriteShopTitle + "解除");
                                        mFavoriteButton.setBackgroundColor(getMMApplication().designSetting.getButtonColor());
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showFavoriteUpdateErrors();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    }, new ApiResponseHandler.OnFailureListener() {
                        @Override
                        public void onFailure() {
                            // Network or server failures show the same alert as a malformed reply.
                            showFavoriteUpdateErrors();
                        }
                    }));
        }
    }
    private void showFavoriteUpdateErrors() {
        showAlert("エラーが発生しました", "お気に入り登録できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }
}
