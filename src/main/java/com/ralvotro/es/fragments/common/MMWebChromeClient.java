package com.ralvotro.es.fragments.common;

import android.webkit.WebChromeClient;

/**
 * アプリ共通のWebChromeClient（JavaScriptのダイアログ等は既定の動作）
 */
public class MMWebChromeClient extends WebChromeClient {
}
