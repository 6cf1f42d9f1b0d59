/*
 * Base class for the screen fragments shown in MainActivity's content area. It draws the shared
 * title bar from the design settings, forwards navigation to the activity, and runs API requests
 * whose handlers it keeps track of. Each handler made by createApiResponseHandler is kept in a
 * list and cancelled in onDestroy. onCreate loads the saved top image and news icon from app files
 * for subclasses. MainActivity queries the hooks at the end, which default to no stacking, no
 * in-screen back and no reaction to location.
 */
package com.ralvotro.es.fragments.common;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.Constants;
import com.ralvotro.es.common.DesignSetting;
import com.ralvotro.es.common.MMApplication;
import com.ralvotro.es.common.ShopLocation;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 各画面Fragmentの基底クラス。タイトルバー・タブ・画面遷移・API呼び出しの共通処理
 */
public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    /**
     * Both bitmaps are null when the file is absent or unreadable; they are set in onCreate, so
     * subclasses can use them from onCreateView onward.
     */
    protected Bitmap mTopImageBitmap;
    protected Bitmap mNewsIconBitmap;
    // この画面が出したAPI要求 (onDestroyで取り消す)
    private ArrayList<ApiResponseHandler> mApiResponseHandlers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadTopImages uses getActivity(), which is already attached by the time onCreate runs.
        loadTopImages();
    }

    @Override
    public void onDestroy() {
        // Cancels every request this screen started, so no response reaches a destroyed fragment;
        // the list is then emptied.
        for (ApiResponseHandler handler : mApiResponseHandlers) {
            handler.cancel();
        }
        mApiResponseHandlers.clear();
        super.onDestroy();
    }

    /** 保存済みのトップ背景とニュースアイコン (なければnull) */
    protected void loadTopImages() {
        mTopImageBitmap = loadImageFile(DesignSetting.TopImageFileName);
        mNewsIconBitmap = loadImageFile(DesignSetting.NewsIconFileName);
    }

    /**
     * Reads from the app's private files; any IOException, including a missing file, gives null,
     * and decodeStream also returns null for data it cannot decode.
     */
    private Bitmap loadImageFile(String fileName) {
        try {
            FileInputStream stream = getActivity().openFileInput(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * This cast holds only while the fragment is attached to MainActivity.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public MMApplication getMMApplication() {
        return (MMApplication) getActivity().getApplication();
    }

    /**
     * Title views are looked up in the activity's title frame, not in this fragment's own view.
     */
    public View getTitleViewById(int id) {
        return getMainActivity().getMainTitleFrameLayout().findViewById(id);
    }

    public void setTitle(int type, String title, String leftText) {
        setTitle(type, title, leftText, null);
    }

    /**
     * type: Constants.HEADER_* の組み合わせ。rightTextがnullなら右ボタンは隠す
     */
    public void setTitle(int type, String title, String leftText, String rightText) {
        // Header colours are reapplied on every call, so each screen picks up the current design
        // settings.
        DesignSetting designSetting = getMMApplication().designSetting;
        int textColor = designSetting.getHeaderTextColor();
        getMainActivity().getMainTitleFrameLayout().setBackgroundColor(designSetting.getHeaderColor());

        ImageView image = (ImageView) getTitleViewById(R.id.main_title_image);
        // type is a bitwise OR of header flags; for example, HEADER_TITLE | HEADER_LEFT_BTN shows
        // the title text and the back button and hides the logo.
        if ((type & Constants.HEADER_TITLE_IMAGE) != 0) {
            image.setVisibility(View.VISIBLE);
            Glide.with(getActivity()).load(designSetting.getLogoImage()).into(image);
        } else {
            image.setVisibility(View.GONE);
        }

        TextView titleText = (TextView) getTitleViewById(R.id.main_title_text);
        titleText.setText(title);
        titleText.setTextColor(textColor);
        titleText.setVisibility((type & Constants.HEADER_TITLE) != 0 ? View.VISIBLE : View.GONE);

        TextView left = (TextView) getTitleViewById(R.id.main_title_leftBtn);
        // A null leftText gives the label "戻る".
        left.setText(leftText != null ? leftText : "戻る");
        left.setTextColor(textColor);
        // INVISIBLE, unlike GONE, keeps the button's space in the layout when it is hidden.
        left.setVisibility((type & Constants.HEADER_LEFT_BTN) != 0 ? View.VISIBLE : View.INVISIBLE);

        TextView right = (TextView) getTitleViewById(R.id.main_title_rightBtn);
        // A null rightText hides the right button and leaves its old text in place.
        if (rightText != null) {
            right.setText(rightText);
            right.setTextColor(textColor);
            right.setVisibility(View.VISIBLE);
        } else {
            right.setVisibility(View.INVISIBLE);
        }
    }

    /** 開く(ブラウザ)の表示はこの版の画面にないので何もしない */
    public void hideOpenWith() {
    }

    public String getCode() {
        return getMMApplication().setting.getCode();
    }

    public int getUnitFlag() {
        return getMMApplication().setting.getUnitFlag();
    }

    /**
     * Returns 0 when there are no arguments or no branch id key.
     */
    public int getBranchID() {
        Bundle args = getArguments();
        return args != null ? args.getInt(Constants.MenuBranchID, 0) : 0;
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Converts the menu type to a tab index through TabFragment and selects that tab.
     */
    public void selectTab(int menuType) {
        TabFragment tabFragment = getMainActivity().getTabFragment();
        tabFragment.selectByTabIndex(tabFragment.menuTypeToTabIndex(menuType));
    }

    public void showAlert(String title, String message, String button) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    /**
     * Passes an empty Bundle, so the new screen gets only the screen id that MainActivity adds.
     */
    public void changeScreen(int screenId) {
        changeScreen(screenId, new Bundle());
    }

    public void changeScreen(int screenId, Bundle args) {
        getMainActivity().changeScreen(screenId, args);
    }

    /** ボタンの色と文字色をデザイン設定にする */
    public void customizeViewColor(View view, int[] ids) {
        DesignSetting designSetting = getMMApplication().designSetting;
        // Every id must name a TextView, or a subclass of it, inside view.
        for (int id : ids) {
            TextView button = view.findViewById(id);
            button.setBackgroundColor(designSetting.getButtonColor());
            button.setTextColor(designSetting.getButtonTextColor());
        }
    }

    public ApiResponseHandler createApiResponseHandler(ApiResponseHandler.OnJsonObjectListener listener,
                                                       ApiResponseHandler.OnFailureListener failureListener) {
        // Registered in this fragment's list so that onDestroy cancels it; the same list is also
        // given to the handler.
        ApiResponseHandler handler = new ApiResponseHandler(listener, failureListener, mApiResponseHandlers);
        mApiResponseHandlers.add(handler);
        return handler;
    }

    public ApiResponseHandler createApiResponseHandler(ApiResponseHandler.OnJsonArrayListener listener,
                                                       ApiResponseHandler.OnFailureListener failureListener) {
        ApiResponseHandler handler = new ApiResponseHandler(listener, failureListener, mApiResponseHandlers);
        mApiResponseHandlers.add(handler);
        return handler;
    }

    /** A61: 現在地の近くの店舗 */
    public void getNearShopList(final OnNearShopListCallback callback) {
        // Sends the code and the activity's current coordinates; before the first fix these are
        // the initial constant strings.
        RequestParams params = new RequestParams();
        params.put("c", getCode());
        params.put("ver", "1.7");
        params.put("latitude", getMainActivity().getLatitude());
        params.put("longitude", getMainActivity().getLongitude());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // When _networkStatus is false the method returns without making a request, and the
        // callback is never called.
        if (!api._networkStatus) {
            return;
        }
        api.getNew("A61", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
            @Override
            public void onJsonArray(JSONArray json) {
                // A JSONException stops parsing at the bad element, but the shops parsed before it
                // are still passed on; for example, 3 elements with a malformed second one give a
                // list of 1.
                ArrayList<ShopLocation> list = new ArrayList<>();
                try {
                    for (int i = 0; i < json.length(); i++) {
                        list.add(new ShopLocation(json.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onNearShopList(list);
            }
        }, new ApiResponseHandler.OnFailureListener() {
            // On failure the error is only logged, and the callback is not called.
            @Override
            public void onFailure() {
                Log.d(TAG, "A61 onFailure");
            }
        }));
    }

    /**
     * MainActivity stacks this screen's arguments before leaving it only when this returns true.
     */
    public boolean isPushBackStack() {
        return false;
    }

    /**
     * Returning true makes MainActivity call goBack on this fragment instead of running its own
     * back steps.
     */
    public boolean canGoBack() {
        return false;
    }

    public void goBack() {
    }

    /**
     * Called by MainActivity's location listener on every new fix.
     */
    public void onLocationUpdate() {
    }
}
