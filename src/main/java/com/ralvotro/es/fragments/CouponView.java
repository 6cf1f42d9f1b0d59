/*
 * Loads a list of coupons from the "A57" API and shows each coupon as one swipeable ViewPager
 * page, with a row of small dot views that marks the current page. Each page can carry a use
 * button. Depending on the coupon's ButtonFlag, the button opens either a yes/no dialog or a
 * code-entry dialog, and then sends a "U20" request for that coupon. On success, a "used" image is
 * downloaded and shown on the page that was tapped. The pages, the dot array and the target image
 * view are fields shared between the network callbacks, the dialogs and the page listener, and the
 * pager gets its adapter only after the list response has arrived.
 */
package com.ralvotro.es.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvotro.es.R;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.ImageDownloadTask;
import com.ralvotro.es.view.common.MMButton;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponView extends BaseFragment {
    private static final String TAG = "CouponView";

    private ViewPager mViewPager;
    /**
     * Filled in the A57 response callback with one inflated page per JSON element, in response
     * order, and then handed to the adapter, so list index equals page position.
     */
    private ArrayList<View> viewList;//ページとして表示するViewのList

    /**
     * Allocated with the length of the JSON array before the loop. onPageSelected indexes it by
     * page position, so its length must match the number of pages.
     */
    private ImageView[] imageViews;//ページングを表す複数の点
    private LinearLayout mViewPoints;//ページング点を収容するLayout

    private ArrayList<CouponDetail> mCouponList;
    /**
     * Set from the "MenuItemID" argument. getVariantCoupon sends it as either pushcouponid or
     * pubid, depending on the CouponPush argument.
     */
    private int mCouponId;//MenuItemIDが無い場合は-1
    /**
     * Points at the image view of the page whose coupon is being used. confirm and passCode set it
     * just before useCoupon, and the download listener paints whichever view it holds when the
     * image arrives.
     */
    private ImageView mUsedImageView;//使用済の画像

    /**
     * Called when the used-image download finishes. A null bitmap leaves the target view
     * untouched, so a failed download shows nothing new and the use button stays hidden.
     */
    public ImageDownloadTask.OnDownloadCompleteListener mOnUseImageCompleteListener = new ImageDownloadTask.OnDownloadCompleteListener() {
        @Override
        public void onDownloadComplete(Bitmap bm) {
            if (bm != null) {
                if (mUsedImageView != null) {
                    mUsedImageView.setImageBitmap(bm);
                    mUsedImageView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.setTitle(6, "", "戻る");

        // Set View for the Fragment
        View view = inflater.inflate(R.layout.coupon, container, false);
        this.mViewPager = (ViewPager) view.findViewById(R.id.couponViewPager);
        this.mViewPoints = (LinearLayout) view.findViewById(R.id.indexViewGroup);
        // Reset on every view creation, so a recreated view starts with no target image, an empty
        // coupon list and no coupon ID.
        this.mUsedImageView = null;
        this.mCouponList = new ArrayList<>();
        this.mCouponId = -1;

        Bundle bundle = getArguments();
        // The fragment must be created with arguments: getArguments() is dereferenced here and
        // again in getVariantCoupon and the response callback.
        if (bundle.containsKey("MenuItemID")) {
            this.mCouponId = bundle.getInt("MenuItemID");
        }
        // The request is asynchronous, so the view is returned with an empty pager, and the pages
        // and dots are attached later by the response callback.
        getVariantCoupon(inflater);//クーポン情報を取得してpagerにセットする
        selectTab(1);
        return view;
    }

    /**
     * クーポン情報を取得する
     */
    private void getVariantCoupon(final LayoutInflater inflater) {
        Bundle bundle = getArguments();

        RequestParams rp = new RequestParams();
        rp.put("c", getCode());
        rp.put("ver", "1.7");

        //店舗一覧を表示しない場合は 0 をセットする
        int branchId = 0;
        // The branch ID is only taken from the arguments when the shop list is displayed.
        // Otherwise bid is sent as 0.
        if (getMMApplication().setting.isShopListDisplayFlag()) {
            branchId = bundle.getInt("MenuBranchID");
        }
        rp.put("bid", branchId);

        int pubId = 0;
        int pushCouponId = 0;
        // Example: CouponPush true with MenuItemID 12 sends pushcouponid=12 and pubid=0;
        // CouponPush false with 12 sends pubid=12 and pushcouponid=0; with no MenuItemID, both are
        // 0.
        if (bundle.getBoolean("CouponPush")) {
            pushCouponId = mCouponId;
        } else if (mCouponId != -1) {
            pubId = mCouponId;
        }
        rp.put("pubid", pubId);
        rp.put("pushcouponid", pushCouponId);

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // With no network, nothing is requested and no alert is shown, so the pager simply stays
        // empty.
        if (!api._networkStatus) return;
        api.getNew("A57", rp, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
            @Override
            public void onJsonArray(JSONArray json) {

                //クーポンリストを表示
                viewList = new ArrayList<View>();
                // One dot per coupon. If the array is empty, the pager gets an empty adapter and
                // no dots.
                imageViews = new ImageView[json.length()];
                try {
                    int btnBackColor = getMMApplication().designSetting.getButtonColor();
                    int btnTextColor = getMMApplication().designSetting.getButtonTextColor();

                    // Dots from any earlier fill are removed before this response adds its own, so
                    // the dot row matches this response's pages.
                    mViewPoints.removeAllViews();
                    for (int i = 0; i < json.length(); i++) {
                        // JsonObjectの取り出し
                        JSONObject jsonObject = json.getJSONObject(i);
                        //クーポン情報を解釈
                        CouponDetail couponDetail = new CouponDetail(jsonObject);
                        mCouponList.add(couponDetail);
                        //クーポン一覧の枠View
                        View couponView = inflater.inflate(R.layout.couponitem, null);
                        couponView.findViewById(R.id.couponLayout).setBackgroundColor(0xff8040);
                        couponView.findViewById(R.id.couponLayout).setBackgroundColor(couponDetail.mBackColor);
                        //クーポンタイトル
                        TextView titleView = (TextView) couponView.findViewById(R.id.titleTextView);
                        titleView.setText(couponDetail.getCouponTitle());
                        titleView.setTextColor(couponDetail.getTitleTextColor());
                        titleView.setBackgroundColor(couponDetail.getTitleBackColor());
                        //クーポンイメージ
                        ImageView iv = (ImageView) couponView.findViewById(R.id.couponImageView);
                        // With the flag set, Glide loads the URL into the page with a spinner
                        // placeholder. Without it, the image view is removed from layout entirely.
                        if (couponDetail.isCouponImageFlag()) {
                            iv.setVisibility(View.VISIBLE);
                            Uri uri = Uri.parse(couponDetail.getCouponImageUrl());
                            Glide.with(getActivity())
                                    .load(uri)
                                    .placeholder(R.drawable.loading_spinner)
                                    .fitCenter()
                                    .into(iv);
                        } else {
                            iv.setVisibility(View.GONE);
                        }
                        //クーポン本文
                        TextView bodyView = (TextView) couponView.findViewById(R.id.bodyTextView);
                        bodyView.setText(couponDetail.getCouponBody());
                        bodyView.setTextColor(couponDetail.getTextColor());
                        //区切り線
                        couponView.findViewById(R.id.border_line).setBackgroundColor(couponDetail.getTextColor());
                        //利用条件
                        TextView guideView = (TextView) couponView.findViewById(R.id.guideTextView);
                        // CouponDetail defaults the guide to a placeholder text when the key is
                        // absent, so this row is hidden only when the server sends an empty
                        // string.
                        if (couponDetail.getGuide().length() > 0) {
                            guideView.setText(couponDetail.getGuide());
                            guideView.setTextColor(couponDetail.getTextColor());
                            ((TextView) couponView.findViewById(R.id.textGuideHead)).setTextColor(couponDetail.getTextColor());
                        } else {
                            guideView.setVisibility(View.GONE);
                            couponView.findViewById(R.id.textGuideHead).setVisibility(View.GONE);
                        }
                        //利用済み回数
                        ((TextView) couponView.findViewById(R.id.useTimesHead)).setTextColor(couponDetail.getTextColor());
                        //利用済み回数の後に入る文字
                        ((TextView) couponView.findViewById(R.id.textView7)).setTextColor(couponDetail.getTextColor());
                        //有効期限
                        String expire = couponDetail.getExpire();
                        View expireLayout = couponView.findViewById(R.id.expireLayout);
                        // The expiry defaults to an empty string, so a missing "Expiry" key and an
                        // empty value both hide the expiry row.
                        if (expire.length() > 0) {
                            expireLayout.setVisibility(View.VISIBLE);
                            TextView expireView = (TextView) couponView.findViewById(R.id.expiryDateView);
                            expireView.setText(expire);
                            expireView.setTextColor(couponDetail.getTextColor());
                        } else {
                            expireLayout.setVisibility(View.GONE);
                        }
                        //利用済み回数
                        TextView usedLabelView = (TextView) couponView.findViewById(R.id.usetimesTextView);
                        //使用ボタン
                        MMButton useBtn = (MMButton) couponView.findViewById(R.id.useButton);

                        int buttonFlag = couponDetail.getButtonFlag();
                        // ButtonFlag 0 hides the use count, its heading and the button. Any other
                        // value shows them, and OnUseBtnClickListener then picks the dialog: 1
                        // gives the confirm dialog, anything else gives the code dialog.
                        if (buttonFlag != 0) {
                            //回数
                            usedLabelView.setText(couponDetail.getUseTimes() + "回");
                            usedLabelView.setTextColor(couponDetail.getTextColor());
                            //使う
                            useBtn.setTextColor(btnTextColor);
                            useBtn.setBackgroundColor(btnBackColor);
                            useBtn.setText(couponDetail.getButtonName());
                            // Each page gets its own listener instance carrying that coupon's IDs
                            // and that page's views, so the dialog and request act on the page
                            // whose button was tapped.
                            OnUseBtnClickListener clickListener = new OnUseBtnClickListener();
                            clickListener.couponId = couponDetail.getCouponId();
                            clickListener.branchId = couponDetail.getBranchId();
                            clickListener.imageView = (ImageView) couponView.findViewById(R.id.usedImageView);
                            clickListener.useButton = useBtn;
                            clickListener.scrollView = (ScrollView) couponView.findViewById(R.id.scrollView);
                            clickListener.buttonFlag = buttonFlag;
                            useBtn.setOnClickListener(clickListener);
                        } else {
                            usedLabelView.setVisibility(View.GONE);
                            couponView.findViewById(R.id.useTimesHead).setVisibility(View.GONE);
                            useBtn.setVisibility(View.GONE);
                        }

                        //リストへ追加
                        viewList.add(couponView);

                        // ページindexを表示
                        ImageView imageView = new ImageView(getActivity());
                        // The dot is 10×10 with 5 on each side; LayoutParams takes these as raw
                        // pixels, not density-scaled units.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(10, 10);
                        layoutParams.setMargins(5, 0, 5, 0);
                        imageView.setLayoutParams(layoutParams);
                        imageViews[i] = imageView;
                        //最初のページを選択状態にする
                        if (i == 0) {
                            imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
                        } else {
                            imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                        }
                        mViewPoints.addView(imageViews[i]);
                    }
                    // The adapter is attached only after every page is built. If the loop throws,
                    // none of the pages are shown.
                    mViewPager.setAdapter(new MMViewPagerAdapter(viewList));
                    mViewPager.addOnPageChangeListener(new NavigationPageChangeListener());
                    mViewPager.setCurrentItem(0);
                    //ポップアップ表示情報を取得する
                    int popupCouponId = getMMApplication().setting.getPopupCouponId();
                    boolean isPush = getArguments().getBoolean("CouponPush", false);
                    if (popupCouponId != 0 && !isPush) {
                        updatePopupCoupon(popupCouponId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showGetCouponErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //ポップアップクーポンIDを削除する
                getMMApplication().setting.setPopupCouponId(0);
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                showGetCouponErrors();
            }
        }));
    }

    /**
     * ポップアップクーポンの情報を更新
     *
     * @param pubid クーポンID
     */
    private void updatePopupCoupon(int pubid) {
        // Reports the popup coupon through U21. The success callback only logs the response, and a
        // failure shows the same alert as a failed list load.
        RequestParams rp = new RequestParams();
        rp.put("c", getCode());
        rp.put("pubid", pubid);
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (!api._networkStatus) return;
        api.getNew("U21", rp, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                try {
                    Log.d(TAG, "U07 onApiRequestSuccess json=" + json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                showGetCouponErrors();
            }
        }));
    }

    /**
     * Shared alert for a failed A57 list load, a malformed A57 response and a failed U21 request.
     */
    private void showGetCouponErrors() {
        String message = "クーポン情報を取得できませんでした。申し訳ございませんが再度お試しください。";
        showAlert("エラーが発生しました", message, "確認");
    }

    /**
     * Its fields are filled by the page-building loop before the listener is attached, and they
     * stay fixed for that page.
     */
    private class OnUseBtnClickListener implements View.OnClickListener {
        int couponId;
        int branchId;
        ImageView imageView;
        TextView useButton;
        ScrollView scrollView;
        public int buttonFlag;

        @Override
        public void onClick(View v) {
            // Only flag 1 asks for a plain confirmation. Any other nonzero flag asks for a code,
            // which is then sent as CouponCode.
            if (buttonFlag == 1) {
                confirm("使用してよろしいですか？", couponId, branchId, imageView, useButton, scrollView);
            } else {
                passCode("承認番号を入力してください", couponId, branchId, imageView, useButton, scrollView);
            }
        }

    }

    /**
     * The "use" action sits on the negative button and the cancel action on the positive one, so
     * swapping the buttons' roles would change which one sends U20.
     */
    private void confirm(String message, final int couponId, final int branchId, final ImageView imageView, final TextView useBtn, final ScrollView scroll) {

        new AlertDialog.Builder(getActivity())
                // 表示メッセージを設定
                .setTitle("クーポンを使用")
                .setMessage(message)
                        // ネガティブボタンに「使用」を設定
                .setNegativeButton("使用", new DialogInterface.OnClickListener() {
                    // 使用ボタンクリック処理
                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Set before the request so the download listener later paints this page's
                        // image view, not one from a page used earlier.
                        mUsedImageView = imageView;
                        // The button stays hidden while U20 runs, which blocks a repeated use. The
                        // failure and offline paths in useCoupon make it visible again; on success
                        // it stays hidden.
                        useBtn.setVisibility(View.INVISIBLE);
                        scroll.scrollTo(0, 0);
                        useCoupon(couponId, branchId, useBtn);
                    }
                })
                        // ポジティブボタンに「キャンセル」を設定
                .setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
                    // キャンセルボタンクリック処理
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                        // ダイアログを表示
                .show();
    }

    /**
     * The code field lives in a custom dialog layout. Its text is read only when "確認" is pressed,
     * and cancel sends nothing.
     */
    private void passCode(String message, final int couponId, final int branchId, final ImageView imageView, final TextView useBtn, final ScrollView scroll) {
        final FragmentActivity context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("クーポンを使用");
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dialog_coupon_input, null);
        builder.setView(view);

        builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EditText editText = (EditText) view.findViewById(R.id.editText);
                // The text is never null, so even an empty entry is sent as an empty CouponCode
                // value.
                String code = editText.getText().toString();
                mUsedImageView = imageView;
                // Hidden for the same reason as in confirm: useCoupon restores it on failure or
                // when offline, and leaves it hidden on success.
                useBtn.setVisibility(View.INVISIBLE);
                scroll.scrollTo(0, 0);
                useCoupon(couponId, branchId, code, useBtn);
            }
        });

        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        // The dialog is created before the focus listener is set, because the listener needs its
        // window to force the soft keyboard open.
        final AlertDialog alertDialog = builder.create();

        EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        alertDialog.show();

    }

    private void useCoupon(final int couponId, final int branchId, final TextView useButton) {
        // Passing a null code leaves CouponCode out of the request, which is how the confirm-only
        // path differs from the code-entry path.
        useCoupon(couponId, branchId, null, useButton);
    }

    /**
     * クーポンを使用
     *
     * @param couponId    クーポンID
     * @param branchId    ブランチID
     * @param code        認証コード
     * @param useButton   使用ボタン
     */
    private void useCoupon(final int couponId, final int branchId, final String code, final TextView useButton) {

        RequestParams rp = new RequestParams();
        rp.put("c", getCode());
        rp.put("bid", branchId);
        rp.put("CouponId", couponId);
        // CouponCode is added only for the code-entry path.
        if (code != null) {
            rp.put("CouponCode", code);
        }

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (!api._networkStatus) {
            // Nothing is sent, so the hidden button comes back for another try.
            useButton.setVisibility(View.VISIBLE);
            return;
        }
        api.getNew("U20", rp, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                try {
                    Log.d(TAG, "U20 onApiRequestSuccess json=" + json.toString());
                    // A missing "Update" key throws JSONException, which is handled below the same
                    // way as a refused use.
                    boolean updated = json.getBoolean("Update");//データ取得成功時true
                    if (updated) {
                        String imageUrl = json.getString("UsedImage");//imgUrl
                        Log.d(TAG, "UsedImage:" + imageUrl);
                        // The image is fetched in the background. When it completes,
                        // mOnUseImageCompleteListener shows it in mUsedImageView, while the use
                        // button stays hidden.
                        new ImageDownloadTask(getActivity(), mOnUseImageCompleteListener).execute(new String[]{imageUrl});//画像表示
                    } else {
                        useButton.setVisibility(View.VISIBLE);
                        String error;
                        // The server's message is shown when present. Otherwise a generic retry
                        // message is used.
                        if(json.has("Error")) {
                            error = json.getString("Error");//エラーメッセージ
                        } else {
                            error = "申し訳ございませんが再度お試しください。";
                        }

                        showUseCouponError(error);
                    }
                } catch (JSONException e) {
                    useButton.setVisibility(View.VISIBLE);
                    String error = "申し訳ございませんが再度お試しください。";
                    showUseCouponError(error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                // A transport failure restores the button so the user can try again, and shows the
                // generic retry message.
                useButton.setVisibility(View.VISIBLE);
                String error = "申し訳ございませんが再度お試しください。";
                showUseCouponError(error);
            }
        }));
    }

    private void showUseCouponError(String err) {
        showAlert("エラーが発生しました", err, "確認");
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }

    //クーポン情報
    private static class CouponDetail {
        private int mBranchId;
        private int mCouponId;
        private int mBackColor;
        private int mTextColor;
        private String mCouponTitle;
        private int mTitleBackColor;
        private int mTitleTextColor;
        private boolean mCouponImageFlag;
        private String mCouponImageUrl;
        private String mBadgeImageUrl;
        private String mCouponBody;
        private String mGuide;
        private String mExpire;
        private String mButtonName;
        private int mUseTimes;
        private int mButtonFlag;


        /**
         * Constructs a new CouponDetail.
         *
         * @param dic JSONObject
         * @throws JSONException
         */
        public CouponDetail(JSONObject dic) throws JSONException {
            this.mBranchId = getJsonInt(dic, "BranchId", 0);//for store
            this.mCouponId = getJsonInt(dic, "CouponId", -1);
            // Parses a hex RGB string, with "#" removed, and subtracts 0x1000000 to add a full
            // alpha byte. For example, "ffffff" gives 16777215 − 16777216 = −1, which is
            // 0xFFFFFFFF, opaque white.
            this.mTitleBackColor = Integer.parseInt(getJsonString(dic, "TitleBackColor", "ffffff").replace("#", ""), 16) - 0x1000000;
            this.mTitleTextColor = Integer.parseInt(getJsonString(dic, "TitleTextColor", "ffffff").replace("#", ""), 16) - 0x1000000;
            this.mBackColor = Integer.parseInt(getJsonString(dic, "BackColor", "ffffff").replace("#", ""), 16) - 0x1000000;
            this.mTextColor = Integer.parseInt(getJsonString(dic, "TextColor", "ffffff").replace("#", ""), 16) - 0x1000000;
            this.mCouponTitle = getJsonString(dic, "CouponTitle", "クーポン名");
            this.mCouponImageFlag = dic.getBoolean("CouponImageFlag");
            // Defaults to null. This URL is only read when CouponImageFlag is true.
            this.mCouponImageUrl = getJsonString(dic, "CouponImageUrl", null);
            this.mCouponBody = getJsonString(dic, "CouponBody", "クーポン本文");
            this.mGuide = getJsonString(dic, "Guide", "利用条件");
            this.mExpire = getJsonString(dic, "Expiry", "");//有効期限
            this.mUseTimes = getJsonInt(dic, "UseTimes", 0);
            this.mButtonFlag = getJsonInt(dic, "ButtonFlag", 0);
            this.mButtonName = getJsonString(dic, "ButtonName", "使用する");
        }

        //StoreId
        public int getBranchId() {
            return mBranchId;
        }

        //クーポンID
        public int getCouponId() {
            return mCouponId;
        }

        //クーポン背景色
        public int getBackColor() {
            return mBackColor;
        }

        //クーポンテキスト色
        public int getTextColor() {
            return mTextColor;
        }

        // クーポンタイトル文字色
        public int getTitleTextColor() {
            return mTitleTextColor;
        }

        // クーポンタイトル背景色
        public int getTitleBackColor() {
            return mTitleBackColor;
        }

        // クーポン名
        public String getCouponTitle() {
            return mCouponTitle;
        }

        // クーポン画像利用有無
        public boolean isCouponImageFlag() {
            return mCouponImageFlag;
        }

        // クーポン画像URL
        public String getCouponImageUrl() {
            return mCouponImageUrl;
        }

        // クーポン本文
        public String getCouponBody() {
            return mCouponBody;
        }

        // クーポン利用条件
        public String getGuide() {
            return mGuide;
        }

        // Expiry
        public String getExpire() {
            return mExpire;
        }

        // UseTimes
        public int getUseTimes() {
            return mUseTimes;
        }

        // ButtonFlag
        public int getButtonFlag() {
            return mButtonFlag;
        }

        // ButtonName
        public String getButtonName() {
            return mButtonName;
        }

        /**
         * Falls back to the default only when the key is absent. A key that is present is read
         * with getString, so its value is returned as a string.
         */
        private String getJsonString(JSONObject dic, String key, String defaultValue) throws JSONException {
            return (dic.has(key) ? dic.getString(key) : defaultValue);
        }

        /**
         * As with getJsonString, only an absent key uses the default. A present value that cannot
         * be read as an int throws JSONException.
         */
        private int getJsonInt(JSONObject dic, String key, int defaultValue) throws JSONException {
            return (dic.has(key) ? dic.getInt(key) : defaultValue);
        }
    }

    /**
     * Serves a fixed list of already-built views. Pages are never re-inflated, so instantiateItem
     * and destroyItem only attach and detach the same view instances.
     */
    public class MMViewPagerAdapter extends PagerAdapter {

        private List<View> mListViews;

        MMViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mListViews.get(position), 0);
            // The view itself is returned as the page key, which is why isViewFromObject can
            // compare by identity.
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return arg0 == arg1;
        }
    }

    //Pager callback
    private class NavigationPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Scroll state is not tracked, because the dots only change when a page becomes selected.
         */
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Once the loop ends, only the dot at the selected position has the focused
            // background, and every other dot is unfocused.
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[position].setBackgroundResource(R.drawable.page_indicator_focused);
                if (position != i) {
                    imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                }
            }
        }
    }
}
