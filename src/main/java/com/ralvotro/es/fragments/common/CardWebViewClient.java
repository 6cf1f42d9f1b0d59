/*
 * Sends links tapped in the card WebView to app screens instead of loading them in the card. Links
 * in the app's own scheme are parsed into screen arguments and open that screen. http and https
 * links open the Web screen with the URL and the menu type given at creation. Any other link is
 * left for the WebView to load.
 */
package com.ralvotro.es.fragments.common;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.common.Constants;
import com.ralvotro.es.common.SchemeParse;
import com.ralvotro.es.common.Screen;

/**
 * 会員証・ポイントカードのWebView用。リンクはカード内で開かず、
 * アプリスキームは該当画面へ、http(s)はWeb画面(800)へ遷移する
 */
public class CardWebViewClient extends WebViewClient {
    private MainActivity mMainActivity;
    private int mMenuType;

    public CardWebViewClient(MainActivity activity, int menuType) {
        mMainActivity = activity;
        mMenuType = menuType;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Checked first, so a link in the app scheme is never handled as a web link.
        if (url.startsWith(Constants.SCHEME)) {
            Bundle arg = SchemeParse.parse(Uri.parse(url), mMainActivity.getMMApplication().setting,
                    mMainActivity.getApplicationContext());
            // An app link that maps to no screen is consumed and nothing changes.
            if (arg.containsKey(Constants.ScreenID)) {
                mMainActivity.changeScreen(arg);
            }
            // Returning true stops the WebView from loading the URL itself, even when no screen
            // changes.
            return true;
        }
        if (url.startsWith("http:") || url.startsWith("https:")) {
            Bundle bundle = new Bundle();
            // The Web screen gets its id, the menu type passed to the constructor and the tapped
            // URL.
            bundle.putInt(Constants.ScreenID, Screen.Web);
            bundle.putInt(Constants.MenuType, mMenuType);
            bundle.putString(Constants.MenuUrl, url);
            mMainActivity.changeScreen(Screen.Web, bundle);
            return true;
        }
        // Returning false lets the WebView load links of any other scheme itself.
        return false;
    }
}
