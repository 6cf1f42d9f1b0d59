/*
 * Turns a custom-scheme deep link into a Bundle of navigation extras. The URI string is split on
 * '/' and '?', so index 2 holds the host (member, shop, home, info or beacon), and later indexes
 * hold path segments or the raw query. Nested switches on these pick a screen ID from Screen, a
 * menu type and, for pages shown on the web screen, a relative path. When a screen was chosen,
 * every query parameter is copied in, the screen and menu values are added, and the path becomes
 * an absolute MenuUrl; otherwise the Bundle comes back empty.
 */
package com.ralvotro.es.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.Set;

/**
 * スキーム解析のためのクラス
 * Support URL Scheme
 */
public class SchemeParse
{
    /**
     * スキームを解析してパラメータに変換する
     * parse URL scheme
     *
     * @param uri : 入力URI
     * @param setting : 設定
     * @return Bundle : パースした結果
     */
    public static Bundle parse(Uri uri, Setting setting, Context context)
    {
        Bundle params = new Bundle();
        String[] strSeparator = uri.toString().split("[/?]");
        // -1 in screenID means no route matched, and the final block then adds nothing. menuItemID
        // stays -1 unless a coupon link carries an item id, and only then is MenuItemID written.
        int screenID = -1;
        int menuType = -1;
        int menuItemID = -1;
        int size = strSeparator.length;

        String separator;
        String path = null;
        boolean coupon = false;
        if( size == 3 ) {
            separator = strSeparator[2];
            switch (separator) {
                case "member":
                    screenID = Screen.Account;
                    menuType = 16;
                    break;
                case "shop":
                    screenID = Screen.ShopTop;
                    menuType = 17;
                    break;
                case "home":
                    screenID = Screen.Main;
                    menuType = 15;
                    break;
                case "info":
                    screenID = Screen.Info;
                    menuType = 18;
                    break;
            }
        } else if( size > 3 ) {
            separator = strSeparator[2];
            switch (separator) {
                case "member":
                    // The query of member?... is the fourth element; there is no sub-path under member.
                    if( uri.getPathSegments().isEmpty() ) {
                        screenID = Screen.Account;
                        menuType = 16;
                    }
                    break;
                case "shop":
                    screenID = Screen.ShopTop;
                    menuType = 17;
                    String code = strSeparator[3];
                    path = "app/AppShop.php?c=" + setting.getCode() + "&sid=" + code;
                    screenID = Screen.MMWeb;
                    break;
                case "info":
                    screenID = Screen.Info;
                    menuType = 18;
                    // Back navigation points at the info menu for every info sub-page, including
                    // those opened on the web screen.
                    params.putInt("BackScreenId", Screen.Info);
                    params.putInt("BackMenu", 18);
                    separator = strSeparator[3];
                    // An unknown sub-page keeps Screen.Info from above.
                    switch( separator ) {
                        case "privacy":
                            screenID = Screen.InfoPrivacyPolicy;
                            break;
                        case "regulation":
                            screenID = Screen.InfoRegulation;
                            break;
                        case "transfer":
                            screenID = Screen.InfoTransferTop;
                            if( size > 4 ) {
                                separator = strSeparator[4];
                                switch( separator ) {
                                    case "create":
                                        screenID = Screen.InfoTransferGet;
                                        break;
                                    case "input":
                                        screenID = Screen.InfoTransferInput;
                                        break;
                                }
                            }
                            break;
                        case "bcatch":
                            screenID = Screen.InfoBeaconList;
                            break;
                        case "contact":
                            screenID = Screen.MMWeb;
                            path = "customer/sv/CustomerAppContactInput.php?c=" + setting.getCode();
                            break;
                    }
                    break;
                case "beacon":
                    screenID = Screen.Beacon;
                    // Screen.Beacon is 2000, so the menu type is 2000 / 100 = 20.
                    menuType = Screen.Beacon / 100;
                    separator = strSeparator[3];
                    break;
                case "home":
                    separator = strSeparator[3];
                    // Reset so that an unknown home sub-page leaves screenID at -1 and yields an
                    // empty Bundle.
                    screenID = -1;
                    menuType = -1;
                    switch( separator ) {
                        case "news":
                            menuType = 19;
                            // Only a path segment after news is a push id; a query is not.
                            if( uri.getPathSegments().size() > 1 ) {
                                // 個別のプッシュ記事はWeb画面で表示する
                                screenID = Screen.MMWeb;
                                path = "app/AppPush2.php?c=" + setting.getCode() + "&PushId=" + strSeparator[4] + "&bid=" + uri.getQueryParameter("branch");
                            } else {
                                screenID = Screen.HomeNews;
                            }
                            break;
                        case "question":
                            screenID = Screen.MMWeb;
                            menuType = 408;
                            path = "app/AppEnqOriginalList.php?c=" + setting.getCode() + "&bid=" + uri.getQueryParameter("branch");
                            break;
                        case "coupon":
                            screenID = Screen.HomeCoupon;
                            menuType = 1;
                            if( size > 5 ) {
                                menuItemID = Integer.parseInt(strSeparator[4]);
                                String param = strSeparator[5];
                                coupon = true;
                            } else if( size > 4 ) {
                                String param = strSeparator[4];
                                if( param != null ) {
                                    int index = param.indexOf("branch=");
                                }
                            }
                            break;
                        // Point and stamp links both open the same combined screen with menu type
                        // 2.
                        case "point":
                            screenID = Screen.HomePointStamp;
                            menuType = 2;
                            break;
                        case "stamp":
                            screenID = Screen.HomePointStamp;
                            menuType = 2;
                            break;
                        case "money":
                            screenID = Screen.MMWeb;
                            menuType = 413;
                            path = "app/AppOriginalMoney.php?c=" + setting.getCode();
                            break;
                        case "event":
                            screenID = Screen.MMWeb;
                            menuType = 414;
                            path = "app/AppEvent.php?c=" + setting.getCode() + "&bid=" + uri.getQueryParameter("branch");
                            break;
                        case "voice":
                            screenID = Screen.MMWeb;
                            menuType = 409;
                            path = "app/AppVoiceList.php?c=" + setting.getCode() + "&bid=" + uri.getQueryParameter("branch");
                            break;
                        case "menu":
                            screenID = Screen.HomeMenuList;
                            menuType = 10;
                            break;
                        case "shop":
                            screenID = Screen.MMWeb;
                            menuType = 4;
                            path = "customer/sv/CustomerHP.php?c=" + setting.getCode() + "&bid=" + uri.getQueryParameter("branch") + "&seq=" + uri.getQueryParameter("seq");
                            break;
                        case "talk":
                            screenID = Screen.MMWeb;
                            menuType = 11;
                            path = "app/AppTalk.php?c=" + setting.getCode() + "&bid=" + uri.getQueryParameter("branch");
                            break;
                        case "ranking":
                            screenID = Screen.MMWeb;
                            menuType = 412;
                            path = "app/AppRanking.php?c=" + setting.getCode();
                            break;
                        case "photo":
                            screenID = Screen.HomePhoto;
                            menuType = 7;
                            break;
                        case "scratch":
                            screenID = Screen.HomeScratch;
                            menuType = 6;
                            break;
                        case "reserve":
                            screenID = Screen.MMWeb;
                            menuType = 405;
                            path = "app/AppReservationMenu.php?c=" + setting.getCode() + "&bid=" + uri.getQueryParameter("branch");
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

        // Extras are added only when a route matched; otherwise params is returned as created,
        // empty.
        if( screenID != -1 ) {
            Set<String> queryNames = uri.getQueryParameterNames();
            if( queryNames != null ) {
                for (String p : queryNames) {
                    String value = uri.getQueryParameter(p);
                    if (p.equals("branch")) {
                        // The branch value is stored as the int MenuBranchID, and a non-numeric
                        // value makes Integer.parseInt throw. Every other query parameter, such as
                        // seq, is kept under its own name as a String extra.
                        params.putInt("MenuBranchID", Integer.parseInt(value));
                    } else {
                        params.putString(p, value);
                    }
                }
            }

            params.putInt("ScreenID", screenID);
            params.putInt("MenuType", menuType);
            if( menuItemID != -1 ) {
                params.putInt("MenuItemID", menuItemID);
            }
            if( path != null ) {
                // Moves a wvbk=0 flag out of a second query start: "p.php?c=1?wvbk=0" becomes
                // "p.php?c=1&wvbk=0". If removing it leaves no '?', path is kept unchanged.
                if( path.contains("?wvbk=0") ) {
                    String removed = path.replace("?wvbk=0", "");
                    if (removed.contains("?")) {
                        path = removed + "&wvbk=0";
                    }
                }
                // Every web path built above is relative, so the fixed host prefix turns it into
                // an absolute https URL.
                params.putString("MenuUrl", "https://www.ajg.jp/" + path);
            }
            if( coupon ) {
                params.putBoolean("CouponPush", true);
            }
        }
        return params;
    }

}
