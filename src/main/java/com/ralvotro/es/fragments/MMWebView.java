/*
 * Shows one web page in a WebView that this fragment builds itself, with the URL and an optional
 * header title read from the fragment arguments. onCreate reads the arguments, and onCreateView
 * configures the WebView, its client and a chrome client, then loads the page. Subclasses can take
 * that WebView from onCreateView or getWebView. The chrome client refuses page permission requests
 * and answers file inputs with a chooser offering a gallery pick or a camera capture; the result
 * returns through the public onCamera or onCameraCancel. Back navigation either walks the WebView
 * history or reloads the start URL, depending on the browser-back flag and the client's history
 * count.
 */
package com.ralvotro.es.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.common.Constants;
import com.ralvotro.es.common.Utils;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.fragments.common.MMWebViewClient;

import java.util.ArrayList;

/**
 * HTML表示用のFragment
 */
@SuppressWarnings("deprecation")
public class MMWebView extends BaseFragment {
    private static final String TAG = "MMWebView";

    private ProgressDialog mProgressDialog;
    private WebView mWebView;
    private String mUrl;
    /**
     * Null selects the header with the default left button and an empty title; a Title argument
     * switches to the titled header style in onCreateView.
     */
    public String mTitle = null;
    /**
     * False unless arguments exist; canGoBack clears it for the rest of this fragment's life once
     * the last URL contains wvbk=0.
     */
    private boolean mBrowserBackEnabled;
    private MMWebViewClient mWebViewClient;

    // for file upload
    protected static final int REQUEST_CAMERA_CAPTURE = 20000;
    /**
     * Pending reply for the page's file input; each one is answered once, with URIs or null, and
     * then cleared.
     */
    protected ValueCallback<Uri[]> mFilePathCallback;
    /**
     * String form of the MediaStore URI reserved for the camera shot; it is used as the result
     * when the returned intent carries no data.
     */
    protected String mCameraPhotoPath;

    /**
     * Every URI reserved for a camera shot by this fragment instance; the whole list is written to
     * preferences each time a chooser opens.
     */
    private ArrayList<Uri> UriList = new ArrayList<>();

    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Browser-style back is enabled whenever arguments exist, even without a MenuUrl key.
            mBrowserBackEnabled = true;
            if (args.containsKey("MenuUrl")) {
                mUrl = args.getString("MenuUrl");
                Log.d(TAG, "MMWebView onCreate url=" + mUrl);
            }
            if (args.containsKey("Title")) {
                mTitle = args.getString("Title");
            }
        }
    }

    @Override
    public void onDetach() {
        super.hideOpenWith();
        super.onDetach();
    }

    public void reload() {
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.reload();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mTitle == null) super.setTitle(Constants.HEADER_LEFT_BTN, "", null);
        else super.setTitle(6, mTitle, null);
        // The cancelable dialog is handed to MMWebViewClient together with the activity.
        mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true, null);

        mWebView = new WebView(getActivity());
        mWebViewClient = new MMWebViewClient(mProgressDialog, (MainActivity) getActivity());
        // Reset to zero so that canGoBack and goBack count history from this first load.
        mWebViewClient.setHistoryCount(0);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest");
                // Every permission request from the page, such as for camera or microphone, is
                // refused.
                request.deny();
            }

            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                Log.d(TAG, "onShowFileChooser");
                final Activity activity = getActivity();

                // Without camera permission the request is made and false is returned without
                // using the callback, so the page's file input opens no chooser this time and must
                // be tapped again after permission is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 10050);
                    return false;
                }
                // A callback left over from an earlier chooser is answered with null before it is
                // replaced, so it never stays unanswered.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                mCameraPhotoPath = null;

                // 撮影画像のURIを保存する
                SharedPreferences shared = activity.getSharedPreferences("MyINI", MainActivity.MODE_PRIVATE);
                editor = shared.edit();

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The generated name is only stored as the media title; the image itself goes to
                // the URI that the insert below returns.
                String filename = getActivity().getFilesDir() + Utils.makeImageFileName("jpeg");
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, filename);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

                final ContentResolver contentResolver = activity.getContentResolver();
                Uri takenPicture = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                //画像取得用のURIスタック
                UriList.add(takenPicture);

                // Keys are uri0, uri1 and so on, plus count; with two reserved URIs this writes
                // uri0, uri1 and count 2, replacing earlier values under the same keys.
                for (int i = 0; i < UriList.size(); i++) {
                    editor.putString("uri" + i, UriList.get(i).toString());
                }
                editor.putInt("count", UriList.size());
                editor.apply();

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, takenPicture);
                mCameraPhotoPath = takenPicture.toString();

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                // The chooser's main intent picks an existing image, and camera capture is offered
                // as an extra choice; the result comes back under REQUEST_CAMERA_CAPTURE.
                Intent[] intentArray = {takePictureIntent};
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "選択");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, REQUEST_CAMERA_CAPTURE);
                return true;
            }
        });
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);//Zoomout
        mWebView.getSettings().setUseWideViewPort(true);//Wide viewport
        mWebView.getSettings().setDomStorageEnabled(true);//DOM Storage enabled
        mWebView.getSettings().setBuiltInZoomControls(true);//Zoom Control on web
        mWebView.getSettings().setAllowFileAccess(true);//File access permission
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // キャシュなし
        mWebView.getSettings().setDatabaseEnabled(true);

        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setSavePassword(true);
        // 重要：
        // 混合HTTP/HTTPSコンテンツは読み込まない
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Cookies are accepted for pages loaded in this view.
        CookieSyncManager.createInstance(getActivity());
        CookieManager.getInstance().setAcceptCookie(true);

        // PDFはGoogle Doc Viewerを使う
        if (mUrl.endsWith(".pdf")) {
            // A URL ending in .pdf is rewritten to load through an online document viewer, with
            // the original URL appended unencoded; mUrl itself is replaced, so goBack later
            // reloads the viewer address too.
            mUrl = "http://docs.google.com/viewer?url=" + mUrl;
        }
        mWebView.loadUrl(mUrl);

        Log.d(TAG, "Loading......MenuUrl=" + mUrl);

        // Resize mode shrinks the page above the soft keyboard; onDestroyView sets pan mode back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return mWebView;
    }

    protected WebView getWebView() {
        return mWebView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroyView() {
        // The fragment's dialog reference is dropped here without a dismiss call.
        mProgressDialog = null;

        if (mWebView != null) {
            mWebView.stopLoading();
            // Loading is stopped and both clients are detached before destroy, and the fields are
            // nulled so later calls such as reload see no view.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }

        mWebViewClient = null;

        // Restores pan mode for the screens that follow.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onDestroyView();
    }

    @Override
    public boolean canGoBack() {
        if (mWebViewClient != null && mBrowserBackEnabled) {
            // Once the last URL contains wvbk=0 the flag is cleared and never set again here, so
            // back handling switches to the history counter.
            mBrowserBackEnabled = !mWebViewClient.getLastUrl().contains("wvbk=0");
        }
        if (mWebView != null && mBrowserBackEnabled) {
            return mWebView.canGoBack();
        } else {
            // Without browser back, back is reported only while the client has counted more than
            // one page; a count of 2 gives true, a count of 1 gives false.
            return mWebViewClient.getHistoryCount() > 1;
        }
    }

    @Override
    public void goBack() {
        if (mWebView != null && mBrowserBackEnabled) {
            mWebView.goBack();
        } else {
            // Resets the counter and reloads the start URL instead of stepping through the WebView
            // history.
            mWebViewClient.setHistoryCount(0);
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    public boolean isPushBackStack() {
        // Defaults to true when the isback argument is absent.
        return getArguments().getBoolean("isback", true);
    }

    /*
    撮影・選択した画像のURIをファイル選択のコールバックへ渡す
     */
    public void onCamera(Intent intent) {
        Uri[] result = null;
        // A null intent, or one without a data string, falls back to the reserved camera URI;
        // otherwise the picked item's data string becomes the single result.
        if (intent == null) {
            if (mCameraPhotoPath != null) {
                result = new Uri[]{Uri.parse(mCameraPhotoPath)};
            }
        } else {
            String dataString = intent.getDataString();
            if (dataString != null) {
                result = new Uri[]{Uri.parse(dataString)};
            } else {
                if (mCameraPhotoPath != null) {
                    result = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            }
        }
        // The callback is cleared after it is answered, so the next chooser does not answer it a
        // second time.
        mFilePathCallback.onReceiveValue(result);
        mFilePathCallback = null;
    }

    public void onCameraCancel() {
        // Cancelling answers the page with null, so its file input receives no file.
        mFilePathCallback.onReceiveValue(null);
        mFilePathCallback = null;
    }
}
