/*
 * Loads a start URL from the arguments in a WebView and watches navigation until a page with the
 * finish URL loads. Its inner client keeps http and https links inside the WebView, adding the URL
 * of the previous overridden link as a Referer header, and hands other schemes to an external app.
 * When the finish page loads, it marks the member as edited in settings and switches to the
 * account screen, at most once per client.
 */
package com.ralvotro.es.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralvotro.es.common.Constants;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.fragments.common.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class MemberEditWebView extends BaseFragment {
    private static final String TAG = "MemberEditWebView";

    private ProgressDialog mProgressDialog;
    private WebView mWebView;
    private String mStartUrl;
    private String mFinishUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Both URLs are read without a null check, so this fragment needs arguments carrying them.
        mStartUrl = args.getString("InputStartUrl");
        mFinishUrl = args.getString("InputFinishUrl");
    }

    @Override
    public void onDetach() {
        super.hideOpenWith();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.setTitle(Constants.HEADER_LEFT_BTN, "", null);
        mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true, null);

        mWebView = new WebView(getActivity());
        // This inner MMWebViewClient is a different class from the one in fragments.common that
        // MMWebView uses.
        mWebView.setWebViewClient(new MMWebViewClient(mProgressDialog));
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);        //Zoomout
        mWebView.getSettings().setUseWideViewPort(true);             //Wide viewport
        mWebView.getSettings().setDomStorageEnabled(true);                  //DOM Storage enabled
        mWebView.getSettings().setBuiltInZoomControls(true);                 //Zoom Control on web
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // キャシュなし
        mWebView.getSettings().setDatabaseEnabled(true);

        CookieSyncManager.createInstance(getActivity());
        CookieManager.getInstance().setAcceptCookie(true);

        mWebView.loadUrl(mStartUrl);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        selectTab(16);
        return mWebView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment keeps its own dialog reference even after the client has dismissed and
        // cleared its copy, so dismiss may run on an already closed dialog.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        mWebView.destroy();
        mWebView = null;
        mProgressDialog = null;

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }

    class MMWebViewClient extends WebViewClient {
        private ProgressDialog mProgressDialog;
        private String prevUrl;
        /**
         * Guards the finish handling so Account is opened at most once, even if the finish page
         * loads again.
         */
        private boolean finished;

        public MMWebViewClient(ProgressDialog dialog) {
            super();
            mProgressDialog = dialog;
            finished = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "UrlLoading:" + url);
            // Non-web schemes open in an external app; when none can handle the link a toast asks
            // the user to install one, and the WebView never loads it.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "アプリをインストールしてください", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            // prevUrl holds only URLs loaded by this method, not the start URL, so the first
            // overridden link goes without a Referer and each later one carries its predecessor.
            if (prevUrl != null) {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", prevUrl);
                view.loadUrl(url, extraHeaders);
            } else {
                view.loadUrl(url);
            }
            prevUrl = url;
            // Returning true after loadUrl stops the WebView from also loading the URL itself.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Progress Dialogは消す。
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                // Only the first finished page dismisses the dialog; after that the client's copy
                // is null.
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // An exact string match is required, so a finish URL that differs by a trailing slash
            // or a query does not trigger.
            if (url.equals(mFinishUrl) && !finished) {
                finished = true;
                getMMApplication().setting.setMemberEdited(true);
                changeScreen(Screen.Account);
            }
        }
    }
}
