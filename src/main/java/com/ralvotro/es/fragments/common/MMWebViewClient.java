package com.ralvotro.es.fragments.common;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.common.SchemeParse;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class MMWebViewClient extends WebViewClient {
    /**
     * The full PDF URL is appended to this prefix so the viewer fetches and renders the file.
     */
    private final String PDFViewUrl = "http://docs.google.com/viewer?url=";
    /**
     * Cleared after the first dismissal, so later page finishes leave it alone.
     */
    private ProgressDialog mProgressDialog;
    /**
     * URL this client last loaded itself, sent as Referer on the next HTTP(S) load; null until the
     * first such load.
     */
    private String prevUrl;
    private MainActivity mMainActivity;
    private String mLastUrl;
    /**
     * Incremented on each page start; the owner can overwrite it through setHistoryCount.
     */
    private int mHistoryCount;

    public MMWebViewClient(ProgressDialog progressDialog, MainActivity activity) {
        mProgressDialog = progressDialog;
        mMainActivity = activity;
    }

    /**
     * Every branch returns true, so the WebView never loads a URL on its own; each URL is either
     * handed off or loaded explicitly with view.loadUrl.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri;
        if (url.startsWith("https://play.google.com/store/apps/details?id=")) {
            String params = url.substring("https://play.google.com/store/apps/details?id=".length());
            // An empty id opens nothing but still consumes the navigation.
            if (params.length() > 0) {
                uri = Uri.parse("market://details?id=" + params);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                try {
                    mMainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no activity to handle the store URI, a short toast asks the user to
                    // install the app.
                    Toast.makeText(mMainActivity,"アプリをインストールしてください", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        else if (url.startsWith("market:")) {
            uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                mMainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mMainActivity,"アプリをインストールしてください", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        else if (url.startsWith("intent:")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
            }

            // A malformed intent: URI leaves intent null, and the navigation is dropped silently.
            if (intent == null) {
                return true;
            }

            // Adding the browsable category and clearing component and selector leaves only
            // action, data and categories to decide which activity opens.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);

            PackageManager manager = mMainActivity.getPackageManager();
            // The target is resolved before starting, so no ActivityNotFoundException handling is
            // needed here.
            ResolveInfo info = manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                mMainActivity.startActivity(intent);
            }
            else {
                Toast.makeText(mMainActivity,"アプリをインストールしてください", Toast.LENGTH_SHORT).show();
            }

            return true;
        }
        else if (url.endsWith(".pdf") && url.startsWith("https://docs.") == false) {
            //PDFはGoogle Docs Viewerで開く
            String newUrl = PDFViewUrl + url;
            view.loadUrl(newUrl);
            prevUrl = newUrl;
            return true;
        }
        // Every scheme other than http and https ends here, including the app's own scheme.
        if (url.startsWith("http:") == false && url.startsWith("https:") == false) {
            if (url.startsWith("jp.ajg.es://")) {
                Uri parseUri = Uri.parse(url);
                Context context = mMainActivity.getApplicationContext();
                // Only a result holding ScreenID switches screens; otherwise the URI falls through
                // to the generic ACTION_VIEW intent below.
                Bundle arg = SchemeParse.parse(parseUri, mMainActivity.getMMApplication().setting, context);
                if (arg.containsKey("ScreenID")) {
                    int ScreenID = arg.getInt("ScreenID");
                    mMainActivity.changeScreen(ScreenID, arg);
                    return true;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                mMainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mMainActivity,"アプリをインストールしてください", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (prevUrl != null) {
            // 直前のURLがある場合は、そのURLをRefererにして読み込む
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", prevUrl);
            view.loadUrl(url, extraHeaders);
        }
        else {
            view.loadUrl(url);
        }
        // Saved after loading so the next navigation sends this URL as Referer.
        prevUrl = url;
        return true;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        // The field is nulled after dismissal, so only the first finished page closes the dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mLastUrl = url;
        mHistoryCount++;
    }

    public String getLastUrl() {
        return mLastUrl;
    }
    public int getHistoryCount() {
        return mHistoryCount;
    }
    /**
     * Later page starts count up from the value set here.
     */
    public void setHistoryCount(int count) {
        mHistoryCount = count;
    }
}
