/*
 * Shows a single page in a WebView, under a header with close, back, forward and optional browser
 * buttons whose colors come from the application's DesignSetting. The page comes from the MenuUrl
 * extra or from saved state. CustomWebViewClient decides where each navigation goes: store and
 * intent: links go to other apps, http and https load in place with a Referer, and any other
 * scheme is handed to another app before this screen closes. A page's file input opens a
 * gallery-or-camera chooser, and the camera writes into MediaStore entries whose URIs are kept in
 * the MyINI preferences and deleted in onDestroy. The picked URI reaches the page through
 * onActivityResult.
 */
package com.ralvotro.es;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvotro.es.common.DesignSetting;
import com.ralvotro.es.common.MMApplication;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  WebView 用画面
 */
public class WebActivity extends Activity {

    private static final String TAG = WebActivity.class.getSimpleName();
    private WebView mWebView;
    private ProgressDialog mProgressDialog;
    private ImageView mWebBack;
    private ImageView mWebNext;
    /**
     * Holds the page's pending file-input callback from onShowFileChooser until onActivityResult
     * answers it. Each callback is answered exactly once, then cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * String form of the MediaStore URI the camera was told to write to, or null when no camera
     * app was found.
     */
    private String mCameraPhotoPath;
    public final static int INPUT_FILE_REQUEST_CODE  = 1;
    /**
     * Editor for the MyINI preferences, in which the camera URIs are stored as uri0 … uriN-1 plus
     * a count.
     */
    private SharedPreferences.Editor editor;
    /**
     * Every camera target URI known to this screen: those reloaded from preferences at creation
     * plus those created here. onDestroy deletes all of them.
     */
    private ArrayList<Uri> UriList = new ArrayList<Uri>();
    private String mUrl;
    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // designSetting is read without a null check, so it must already be on the application, as
        // SplashActivity's settings listeners put it there.
        DesignSetting designSetting = ((MMApplication) getApplication()).designSetting;
        int headerColor = designSetting.getHeaderColor();
        int navTextColor = designSetting.getHeaderTextColor();
        findViewById(R.id.header).setBackgroundColor(headerColor);

        // After a re-creation the URL and title come from the saved Bundle, since the launching
        // intent's extras are read only on a fresh start.
        if (savedInstanceState != null) {
            loadFromInstanceState(savedInstanceState);
        } else {
            Intent intent = getIntent();
            mUrl = intent.getExtras().getString("MenuUrl");
            mTitle = intent.getExtras().getString("Title");
        }

        ImageView closeView = (ImageView) findViewById(R.id.closeView);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        closeView.setColorFilter(navTextColor);

        // Set WebBack ImageView
        mWebBack = (ImageView) findViewById(R.id.webBack);
        mWebBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });
        mWebBack.setColorFilter(navTextColor);

        // Set WebNext ImageView
        mWebNext = (ImageView) findViewById(R.id.webNext);
        mWebNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView != null && mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });
        mWebNext.setColorFilter(navTextColor);

        // Set Browser ImageView
        ImageView browserView = (ImageView) findViewById(R.id.browserView);
        if (((MMApplication) getApplication()).designSetting.isBrowserButtonFlag()) {
            browserView.setVisibility(View.VISIBLE);
            browserView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBrowser();
                }
            });
            browserView.setColorFilter(navTextColor);
        } else {
            browserView.setVisibility(View.INVISIBLE);
        }

        // The dialog is indeterminate and cancelable with no cancel listener. CustomWebViewClient
        // dismisses it when the first page finishes.
        mProgressDialog = ProgressDialog.show(WebActivity.this, "", "Loading...", true, true, null);

        int designColor = ((MMApplication) getApplication()).designSetting.getHeaderTextColor();
        SharedPreferences prefs = getSharedPreferences("MyINI", Context.MODE_PRIVATE);
        editor = prefs.edit();
        //保存されたUriを抽出
        int count = prefs.getInt("count",0);
        // Rebuilds UriList from keys uri0 to uri(count-1); a count of 2, for example, reads uri0
        // and uri1. A missing key yields an empty string, which is still parsed and added.
        for (int i = 0; i < count; i++) {
            try {
                final String uriStr = prefs.getString("uri" + i, "");
                Uri uri = Uri.parse(uriStr);
                UriList.add(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Set Webview
        mWebView = (WebView) findViewById(R.id.webView);
        // The header text color is handed to the client as the "enabled" tint for the back and
        // forward buttons.
        mWebView.setWebViewClient(new CustomWebViewClient(mProgressDialog, designColor, this));

        mWebView.setWebChromeClient(new WebChromeClient(){
            public void onPermissionRequest(final PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest");
                // Every web permission request (camera, microphone and so on) from the page is
                // refused.
                request.deny();
            }
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,WebChromeClient.FileChooserParams fileChooserParams) {
                Log.d(TAG, "onShowFileChooser");
                // ストレージ書きこみの権限確認
                int permissionCheck = ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                //CAMERAの権限確認
                int permissionCameraCheck = ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.CAMERA);
                // Both storage-write and camera permissions must already be held. Otherwise they
                // are requested and false is returned, so this file pick ends and the user must
                // try again after granting.
                if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCameraCheck == PackageManager.PERMISSION_GRANTED) {
                    if (mFilePathCallback != null) {
                        // A callback still pending from an earlier pick is answered with null
                        // first, so it is not left open when it is replaced.
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePathCallback;

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Create the File where the photo should go
                    mCameraPhotoPath = null;
                    // A MediaStore image entry is created only when some app can take a picture.
                    // The camera then writes its photo into that entry through EXTRA_OUTPUT.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        String fileName = "dummy.jpg";
                        File storageDir = Environment.getExternalStorageDirectory();
                        String dir = storageDir + "/" + fileName;
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, dir);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        ContentResolver contentResolver = getContentResolver();
                        Uri newUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        UriList.add(newUri);
                        // The whole list is rewritten each time, with indices matching UriList
                        // order, so entries survive a process death and are deleted by a later
                        // onDestroy.
                        for (int i = 0; i < UriList.size(); i++) {
                            editor.putString("uri" + i, UriList.get(i).toString());
                        }
                        // 配列の個数保存
                        editor.putInt("count",UriList.size());
                        editor.apply();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);
                        mCameraPhotoPath = newUri.toString();
                    }

                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("image/*");

                    // The gallery picker is the chooser's main intent, and the camera is offered
                    // as an extra initial choice.
                    Intent intentArray[] = {takePictureIntent};

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "選択");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                    return true;
                }
                else
                {
                  //権限がない場合、許可を促す
                  ActivityCompat.requestPermissions(WebActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, 10046);
                  return false;
                }

            }

        });

        // WebViewの設定
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // プラグインを設定
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // zoom機能の提供
        webSettings.setBuiltInZoomControls(true);

        // ファイルベースのアクセス
        webSettings.setAllowFileAccess(true);

        // 캐시를 사용하지 않음
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //DB関係の設定
        webSettings.setDatabaseEnabled(true);

        webSettings.setAllowFileAccessFromFileURLs( true );//ファイルをURLフォルダから開スキームを許可する。
        webSettings.setAllowUniversalAccessFromFileURLs( true );//ファイルをURL同士でアクセスするか許可
        // With mixed content never allowed, an https page will not load http sub-resources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        if(mUrl.endsWith(".pdf")) {
            mUrl = "http://docs.google.com/viewer?url=" + mUrl;
        }
        mWebView.loadUrl(mUrl);
        Log.d(TAG, "Loading......MenuUrl=" + mUrl);

        // Keyboard Event
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroy() {

        // Deletes every tracked MediaStore entry and ignores any failure. The preference keys are
        // not rewritten here, so the same URIs are loaded again by the next onCreate.
        Iterator it = UriList.iterator();
        while (it.hasNext()) {
            Uri uri = (Uri) it.next();
            try {

               this.getContentResolver().delete(uri, null, null);
            } catch (Exception ignore) {
            }
        }
        mWebView = null;
        mWebBack = null;
        mWebNext = null;
        // Also covers a dialog still showing if the activity is destroyed before any page
        // finishes.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        mProgressDialog =null;
        super.onDestroy();
    }


    @Override
    public void onPause() {
        // Passes pause and resume to the WebView so its page activity follows the activity
        // lifecycle.
        if (mWebView != null) mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) mWebView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the URL and title are saved, not the WebView's history, so a re-created screen
        // starts again from mUrl.
        outState.putString("MenuUrl", mUrl);
        outState.putString("Title", mTitle);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate has already loaded mUrl, so it only re-sets the same two
        // fields.
        loadFromInstanceState(savedInstanceState);
    }

    private void loadFromInstanceState(Bundle savedInstanceState){
        mUrl = savedInstanceState.getString("MenuUrl");
        mTitle = savedInstanceState.getString("Title");
    }

    // Getter
    protected WebView getWebView() { return mWebView; }

    @Override
    public void onBackPressed() {

        // Back steps through the WebView's history first and closes the screen only when no
        // earlier page is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Routes navigations and keeps the header's progress dialog and button tints in step with page
     * loads.
     */
    class CustomWebViewClient extends WebViewClient {
        private ProgressDialog mProgressDialog;
        private int mColor;
        /**
         * The last http or https URL this client loaded itself, sent as the Referer on the next
         * one. The first link after the initial page has no Referer, because the initial load does
         * not set it.
         */
        private String prevUrl;
        private Activity mActivity;

        public CustomWebViewClient(ProgressDialog progressDialog, int color, Activity activity) {
            super();
            this.mProgressDialog = progressDialog;
            mColor = color;
            mActivity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The prefix is 46 characters long, so substring(46) leaves just the app id. For
            // example, "…details?id=abc" gives "abc", which is reopened as a market: URI.
            if (url.startsWith("https://play.google.com/store/apps/details?id=")) {
                // "id=" 以降のアプリIDを取り出す
                String appUri = url.substring(46);
                if(appUri.length() <= 0) {
                    return true;
                }
                Uri uri = Uri.parse("market://details?id=" + appUri);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(WebActivity.this, "アプリをインストールしてください", Toast.LENGTH_SHORT).show();
                }
                return true;

            }else if ( url.startsWith("market:") ) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(WebActivity.this, "アプリをインストールしてください", Toast.LENGTH_SHORT).show();
                }
                return true;



            }else if ( url.startsWith("intent:") ) {
                Intent intent = null;
                try {
                    // An unparsable intent: URL yields null and is swallowed, so the navigation is
                    // simply dropped.
                    intent = Intent.parseUri(url , Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                }
                if( intent == null ) {
                    return true;
                }
                // The parsed intent is narrowed before launch. It is limited to browsable
                // activities, its explicit component and selector are removed, and all URI-grant
                // flags are cleared, so the page cannot aim at a particular component or grant URI
                // access.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                // Launches only when some activity matches; otherwise a toast asks the user to
                // install an app.
                if( getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null ) {
                    startActivity( intent );
                } else {
                    Toast.makeText(WebActivity.this, "アプリをインストールしてください", Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if ( url.startsWith("http:") || url.startsWith("https:") ) {

                // リファラー追記
                if(prevUrl != null){
                    Map<String, String> map = new HashMap<>();
                    map.put("Referer", prevUrl);
                    // Loading the URL inside the WebView and returning true keeps the navigation
                    // in this screen.
                    view.loadUrl(url, map);
                }else{
                    view.loadUrl(url);
                }
                prevUrl = url;
                return true;
            } else {
                // Any other scheme, such as tel: or mailto:, is handed to another app, and this
                // screen closes only when the launch succeeds.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                    mActivity.finish(); // 閉じる
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(WebActivity.this, "アプリをインストールしてください", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // ボタンを有効化
            setNaviButtonColor();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The dialog is dismissed only once. Nulling the client's reference keeps later page
            // loads from touching it.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            setNaviButtonColor();
        }

        /**
         * Back and forward are tinted with the header text color when history allows that
         * direction, and with gray otherwise. The null checks cover views cleared in onDestroy.
         */
        private void setNaviButtonColor() {
            // ボタンを有効化
            int disabledColor = getResources().getColor(R.color.text_gray);
            if (mWebNext != null) {
                if (mWebView.canGoForward()) {
                    mWebNext.setColorFilter(mColor);
                } else {
                    mWebNext.setColorFilter(disabledColor);
                }
            }
            if (mWebBack != null) {
                if (mWebView.canGoBack()) {
                    mWebBack.setColorFilter(mColor);
                } else {
                    mWebBack.setColorFilter(disabledColor);
                }
            }
        }

    }

    private void openBrowser() {
        if (mWebView != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
            builder.setMessage("ブラウザで開きますか？")
                    .setPositiveButton("ブラウザで開く", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the WebView's current URL, read when the user confirms, not
                            // when the dialog was created.
                            Uri uri = Uri.parse(mWebView.getUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("キャンセル", null);
                    builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult");
        // Only the file-chooser result with a callback waiting is handled here; anything else goes
        // to the superclass.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            // With RESULT_OK, the picked content's URI wins. The camera target is used when no
            // data or no data string comes back. Any other result code delivers null, which the
            // page treats as no file chosen.
            if (data == null) {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else {
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                }
            }
        }

        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }
}
