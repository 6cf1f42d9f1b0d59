/*
 * Shows the member card screen: creating the view requests A70 (points, visit count and purchase
 * price), and only when that succeeds requests A63, whose flags decide which of the card, the
 * exchange button, the barcode and the edit button appear. The card HTML comes from the
 * "MemberCard" preferences cache or, when that cache is empty, from an HtmlTextLoader download.
 * onHtmlTextLoad stores the download and renders it. showMemberCard puts the A70 numbers into the
 * HTML's placeholder spans. The exchange button asks A66 whether the member's mail is usable, then
 * opens the exchange screen or sends the member to the edit screen.
 */
package com.ralvotro.es.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.common.Setting;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.fragments.common.CardWebViewClient;
import com.ralvotro.es.fragments.common.HtmlTextLoader;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.MMButton;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountView extends BaseFragment implements HtmlTextLoader.OnHtmlTextLoad {

    private static final String TAG = "AccountView";

    /**
     * Renders the card HTML; its measured size feeds setupCardSize.
     */
    private WebView mWebView;
    /** バーコードを表示するイメージビュー */
    private ImageView mBarcodeView;
    /** Web画面表示エリアの幅 */
    private int mWebViewWidth;
    /** Web画面表示エリアの高さ */
    private int mWebViewHeight;
    /** カードイメージの幅 */
    private int mCardWidth;
    /** カードイメージの高さ */
    private int mCardHeight;
    private MMButton mPointExchangeBtn;
    private MMButton mMemberEditBtn;
    /**
     * Card download URL from A63; stays null until A63 answers, which mOnMemberUpdate checks
     * before downloading.
     */
    private String mMemberCardUrl;
    /**
     * Both input URLs come from A63 and are handed to the member edit screen; they are null if A63
     * has not answered.
     */
    private String mInputStartUrl;
    private String mInputFinishUrl;
    /**
     * These three A70 values stay -1 until A70 answers; showMemberCard leaves a placeholder
     * untouched while its value is negative.
     */
    private int mUnit;
    private int mVisitCount;
    private int mPurchasePrice;
    /**
     * Brightness as a fraction from 0 to 1, shared by every instance because it is static.
     */
    private static float sScreenBrightness = 0.5f;
    /**
     * Non-null while a card download is pending or was cancelled by onPause; onHtmlTextLoad sets
     * it back to null.
     */
    private HtmlTextLoader mHtmlTextLoader;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(6, "", null);
        // All per-view state is reset because onCreateView can run again on the same fragment
        // instance, and values from the old view must not leak into the new one.
        mHtmlTextLoader = null;
        mUnit = -1;
        mVisitCount = -1;
        mPurchasePrice = -1;
        mWebViewWidth = 0;
        mWebViewHeight = 0;
        mCardWidth = 0;
        mCardHeight = 0;
        View view = inflater.inflate(R.layout.account, container, false);

        mWebView = (WebView)view.findViewById(R.id.webMembersCard);

        mWebView.setWebViewClient(new CardWebViewClient(getMainActivity(), 16));
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Cached resources are used even when stale, and the network is used only when nothing is
        // cached.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Runs on every layout pass. Together with the call in the A63 handler, this means
        // setupCardSize runs whenever either the view size or the card size arrives last.
        mWebView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mWebViewWidth = mWebView.getWidth();
                        mWebViewHeight = mWebView.getHeight();
                        setupCardSize();
                    }
                }
        );


        mPointExchangeBtn = (MMButton)view.findViewById(R.id.pointExchangeBtn);
        Setting setting = getMMApplication().setting;

        // This is the default label; A63 may replace it with ExchangeButtonTitle or hide the
        // button.
        mPointExchangeBtn.setText(setting.getUnitName() + "交換");
        mPointExchangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointExchangeCheck();
            }
        });

        mMemberEditBtn = (MMButton)view.findViewById(R.id.membereditBtn);
        mMemberEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMemberEdit();
            }
        });

        mBarcodeView = (ImageView)view.findViewById(R.id.barcode);
        // Hidden until A63 reports BarcodeFlag.
        mBarcodeView.setVisibility(View.GONE);

        // Starts the A70 then A63 chain that fills the whole screen.
        getUnit();
        if (getMMApplication().setting.isMemberEdited()) {
            // The flag is cleared before the dialog is shown, so the notice appears only once per
            // update.
            getMMApplication().setting.setMemberEdited(false);
            // 会員情報更新済みの通知
            try {
                // Pressing the dialog's button runs mOnMemberUpdate, which refreshes the card; any
                // exception from building or showing the dialog is only printed.
                new AlertDialog.Builder(getActivity())
                        .setTitle("会員情報の登録・更新")
                        .setMessage("会員情報を更新しました。")
                        .setPositiveButton("確認", this.mOnMemberUpdate)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        customizeViewColor(view, new int[] {
                R.id.pointExchangeBtn,
                R.id.membereditBtn });
        selectTab(16);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A card download cancelled by onPause starts again.
        if (mHtmlTextLoader != null && mHtmlTextLoader.isCancelled()) {
            requestMemberCardHtml();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending card download is cancelled when the view is paused. The reference stays, so
        // onResume can start it again; a finished download clears it.
        if (mHtmlTextLoader != null) {
            mHtmlTextLoader.cancel(true);
        }
    }

    /**
     * WEBViewのサイズを適切に設定
     */
    private void setupCardSize() {
        // A zero card width would divide by zero, and a zero view width means layout has not
        // happened yet, so either case waits for the next call.
        if (mCardWidth == 0 || mWebViewWidth == 0) return;

        // The height keeps the card's aspect ratio; for example, a view 1080 wide and a 600×380
        // card give 1080*380/600 = 684. Multiplying before dividing keeps integer precision.
        int height = mWebViewWidth * mCardHeight / mCardWidth;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, height);
        mWebView.setLayoutParams(lp);
    }

    private void initBarcode(String url) {
        // Only the log uses the customer-URL form; Picasso loads the raw URL.
        Log.d(TAG, "barcode=" + NetworkAPI.getCustomerUrl(url));
        // Picasso fetches the image asynchronously and sets it on the view when it arrives.
        Picasso.with(getActivity()).load(url).into(mBarcodeView);
        mBarcodeView.setVisibility(View.VISIBLE);
    }

    /** 現在の画面の明るさを保存する */
    public static void saveScreenBrightness(Activity activity) {
        final ContentResolver resolver = activity.getContentResolver();
        try {
            // The system reports brightness as an integer from 0 to 255, so 128 becomes about
            // 0.502. If the setting is missing, the previous value is kept.
            final int i = Settings.System.getInt(
                    resolver,
                    Settings.System.SCREEN_BRIGHTNESS);
            sScreenBrightness = i / 255.0f;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }


    private DialogInterface.OnClickListener mOnMemberUpdate =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mMemberCardUrl == null) {
                // A63 has not answered yet: without the cached copy, its handler downloads the card.
                getActivity().getApplicationContext().getSharedPreferences("MemberCard",
                        MainActivity.MODE_PRIVATE).edit().remove("MemberCardKey").apply();
                return;
            }
            // A63 has already answered, so the card is downloaded again with fresh data; when the
            // download finishes, onHtmlTextLoad replaces the cached copy.
            requestMemberCardHtml();
        }
    };
    /**
     * A63を使って会員カードの表示情報を取得
     */
    private void initMemberCard() {
        RequestParams params = new RequestParams();
        params.put("c", getCode());
        params.put("ver", "1.7");
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // With no network, the method returns silently, with no error dialog, unlike a request
        // failure.
        if (!api._networkStatus) {
            Log.d(TAG, "initMemberCard network disabled.");
            return;
        }
        api.getNew("A63", params, createApiResponseHandler(
                new ApiResponseHandler.OnJsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject json) {
                        try {
                            Log.d(TAG, "A63 onApiRequestSuccess json=" + json.toString());
                            // The fields are read in order, and a missing or mistyped one throws
                            // JSONException, leading to showMemberErrors before any view changes.
                            // mMemberCardUrl may already be set by then.
                            boolean memberCardFlag = json.getBoolean("MemberCardFlag");
                            mMemberCardUrl = json.getString("MemberCardURL");
                            boolean exchangeButtonFlag = json.getBoolean("ExchangeButtonFlag");
                            String exchangeButtonTitle = json.getString("ExchangeButtonTitle");
                            boolean barcodeFlag = json.getBoolean("BarcodeFlag");
                            String barcodeUrl = json.getString("BarcodeURL");
                            boolean inputButtonFlag = json.getBoolean("InputButtonFlag");
                            String inputButtonTitle = json.getString("InputButtonTitle");
                            mInputStartUrl = json.getString("InputStartURL");
                            mInputFinishUrl = json.getString("InputFinishURL");
                            if (memberCardFlag) {
                                SharedPreferences settings =
                                        getActivity().getApplicationContext().
                                        getSharedPreferences("MemberCard", MainActivity.MODE_PRIVATE);
                                // Returns an empty string when nothing is cached.
                                String memberCard = settings.getString("MemberCardKey", "");

                                mWebView.setVisibility(View.VISIBLE);
                                // The card size is read only when the card is shown. setupCardSize
                                // resizes the view at once if layout has already measured it.
                                mCardWidth = json.getInt("CardImageWidth");
                                mCardHeight = json.getInt("CardImageHeight");
                                setupCardSize();
                                // With an empty cache the card is downloaded; otherwise the cached
                                // copy is shown with no network call, until mOnMemberUpdate clears
                                // the cache or a new download overwrites it.
                                if (memberCard.length() == 0) {
                                    requestMemberCardHtml();
                                } else {
                                    showMemberCard(memberCard);
                                }
                            } else {
                                mWebView.setVisibility(View.GONE);
                            }
                            if (exchangeButtonFlag) {
                                mPointExchangeBtn.setText(exchangeButtonTitle);
                                mPointExchangeBtn.setVisibility(View.VISIBLE);
                            } else {
                                // INVISIBLE keeps the button's space in the layout, unlike the
                                // barcode, which uses GONE.
                                mPointExchangeBtn.setVisibility(View.INVISIBLE);
                            }
                            if (barcodeFlag) {
                                mBarcodeView.setVisibility(View.VISIBLE);
                                initBarcode(barcodeUrl);
                            } else {
                                mBarcodeView.setVisibility(View.GONE);
                            }
                            if (inputButtonFlag) {
                                mMemberEditBtn.setText(inputButtonTitle);
                                mMemberEditBtn.setVisibility(View.VISIBLE);
                            } else {
                                mMemberEditBtn.setVisibility(View.INVISIBLE);
                            }
                        } catch (JSONException je) {
                            // Only JSON errors reach the user; any other exception is just
                            // printed.
                            showMemberErrors();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new ApiResponseHandler.OnFailureListener() {
                    @Override
                    public void onFailure() {
                        showMemberErrors();
                    }
                }
        ));
    }

    /**
     * カードの表示
     *
     * @param memberCard カード表示用HTMLソース
     */
    private void showMemberCard(String memberCard) {
        String str = memberCard;
        // A null source leaves the WebView as it was.
        if (str == null) return;
        if (mUnit >= 0) {
            // Only the exact empty span is replaced; for example, mUnit 120 turns <span
            // id="unit"></span> into 120.
            str = str.replace("<span id=\"unit\"></span>", "" + mUnit);
        }
        if (mVisitCount >= 0) {
            str = str.replace("<span id=\"visit\"></span>", "" + mVisitCount);
        }
        if (mPurchasePrice >= 0) {
            str = str.replace("<span id=\"price\"></span>", "" + mPurchasePrice);
        }
        // about:blank is the base against which relative links in the card HTML resolve.
        mWebView.loadDataWithBaseURL("about:blank", str, "text/html", "UTF-8", null);
    }

    /**
     * ポイントの取得をリクエストし、レスポンスに対する処理を行う。
     * 通信に失敗した時、ポップアップでメッセージを表示する
     * A70
     */
    private void getUnit() {
        RequestParams params = new RequestParams();
        params.put("c", getCode());
        params.put("ver", "1.7");
        Log.d(TAG, "getpoint params=" + params.toString());
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // Without network, neither A70 nor the A63 that depends on it runs, so the screen stays
        // empty without an error.
        if (!api._networkStatus) {
            return;
        }
        api.getNew("A70",
                   params,
                   createApiResponseHandler(
                           new ApiResponseHandler.OnJsonObjectListener() {
                               @Override
                               public void onJsonObject(JSONObject json) {
                                   try {
                                       Log.d(TAG, "getpoint onApiRequestSuccess=" + json.toString());
                                       // All three numbers are stored before A63 is requested, so
                                       // a card shown from the A63 handler already has them for
                                       // substitution.
                                       mUnit = json.getInt("Unit");
                                       mVisitCount = json.getInt("VisitCount");
                                       mPurchasePrice = json.getInt("PurchasePrice");

                                       initMemberCard();
                                   } catch (JSONException je) {
                                       showGetPointErrors();
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                   }
                               }
                               },
                           new ApiResponseHandler.OnFailureListener() {
                               @Override
                               public void onFailure() {
                                   showGetPointErrors();
                               }
                           }));
    }

    private void requestMemberCardHtml() {
        try {
            // Each "ver=" and "width=" in the A63 URL gets its value appended; for example,
            // "?ver=&width=" becomes "?ver=1.7&width=1080" on a screen 1080 wide.
            String url = mMemberCardUrl;
            String verStr = "ver=" + URLEncoder.encode("1.7", "UTF-8");
            String widthStr = "width=" + getScreenWidth();
            url = url.replace("ver=", verStr);
            url = url.replace("width=", widthStr);
            // Each request uses a new loader, which calls back onHtmlTextLoad. The thread pool
            // executor lets the loader run alongside other AsyncTasks instead of waiting in the
            // serial queue.
            mHtmlTextLoader = new HtmlTextLoader(this);
            mHtmlTextLoader.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new String[] {url});
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void pointExchangeCheck() {
        RequestParams params = new RequestParams();
        params.put("c", getCode());
        params.put("ver", "1.7");
        // Sends the unit flag from the settings as "tp".
        params.put("tp", getMMApplication().setting.getUnitFlag());
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (!api._networkStatus) {
            return;
        }
        api.getNew("A66",
                params,
                createApiResponseHandler(
                        new ApiResponseHandler.OnJsonObjectListener() {
                            @Override
                            public void onJsonObject(JSONObject json) {
                                try {
                                    Log.d(TAG, "A66 onApiRequestSuccess json=" + json.toString());
                                    // The flags are checked in the order NeedMail, NotRegist,
                                    // ErrorMail, and the first true one picks the message; for
                                    // example, NeedMail false, NotRegist true and ErrorMail true
                                    // give the provisional-registration message.
                                    boolean needMail = json.getBoolean("NeedMail");
                                    boolean errorMail = json.getBoolean("ErrorMail");
                                    boolean temRegist = json.getBoolean("NotRegist");

                                    String message = null;
                                    if (needMail) {
                                        message = "メールアドレスが未登録です。会員情報を登録してください。";
                                    } else if (temRegist) {
                                        message = "メールアドレスが仮登録です。メールアドレスの本登録をしてください。" +
                                                "メールアドレスを確認後、登録ボタンを押してください。";
                                    } else if (errorMail) {
                                        message = "登録されているメールアドレスでメールが受けられないようです。" +
                                                "会員情報を更新してください。";
                                    }

                                    // When none of the flags is set, the member may exchange.
                                    if (message != null) {
                                        showPointExchangeErrors(message);
                                    } else {
                                        // 交換へ
                                        gotoExchangeView();
                                    }
                                } catch (JSONException je) {
                                    // A66 errors reuse the point error dialog.
                                    showGetPointErrors();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new ApiResponseHandler.OnFailureListener() {
                            @Override
                            public void onFailure() {
                                showGetPointErrors();
                            }
                        }));
    }

    private void showGetPointErrors() {
        // The title uses the configured unit name so that it matches the exchange button.
        showAlert("エラーが発生しました", getMMApplication().
                setting.getUnitName() + "情報を取得できませんでした。"
                +"申し訳ございませんが再度お試しください。", "確認");
    }

    private void showMemberErrors() {
        showAlert("エラーが発生しました", "会員情報を取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    private void showPointExchangeErrors(String message) {

        // 交換不可。会員情報変更画面へ
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            // Pressing OK on the refusal takes the member to the edit screen to fix the mail
            // address.
            public void onClick(DialogInterface dialog, int which) {
                openMemberEdit();
            }
        };
        new AlertDialog.Builder(getActivity())
                .setTitle("交換不可")
                .setMessage(message)
                .setPositiveButton("確認", listener)
                .show();
    }

    private void gotoExchangeView() {
        Bundle bundle = new Bundle();
        // Opens the exchange list through MainActivity, passing this screen's branch ID.
        bundle.putInt("ScreenID", Screen.PointStampExchangeList);
        bundle.putInt("MenuType", 2);
        bundle.putString("Title", "");
        bundle.putInt("MenuBranchID", getBranchID());
        ((MainActivity)getActivity()).changeScreen(bundle);
    }

    @Override
    public void onHtmlTextLoad(String text) {
        // The downloaded HTML is cached, so later views show it without a download until
        // mOnMemberUpdate clears it.
        SharedPreferences settings =
                getActivity().getApplicationContext().getSharedPreferences(
                        "MemberCard",
                        MainActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("MemberCardKey", text);
        editor.apply();
        showMemberCard(text);
        // Clearing the reference marks the download as finished, so onResume will not start it
        // again.
        mHtmlTextLoader = null;
    }

    private void openMemberEdit() {
        Bundle bundle = new Bundle();
        bundle.putInt("ScreenID", Screen.AccountMemberEdit);
        bundle.putInt("MenuType", 16);
        bundle.putString("InputStartUrl", mInputStartUrl);
        bundle.putString("InputFinishUrl", mInputFinishUrl);
        // Member edit receives the A63 input URLs, which are null if A63 has not answered yet.
        changeScreen(Screen.AccountMemberEdit, bundle);
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    } }
