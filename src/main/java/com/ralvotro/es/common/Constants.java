/*
 * Gathers the app's shared constants: server base URLs and relative page paths, key names,
 * SharedPreferences file and key names, default values, and header layout flags. Nothing here
 * runs; other classes read these values, for example BackStack using ScreenID and MenuType and
 * DesignSetting writing colors under the preference keys.
 */
package com.ralvotro.es.common;

public class Constants {

    public final static String DEF_STORE_URL = "https://play.google.com/store";
    public final static String BASE_URL_ROOT   = "https://www.app-server.example/";
    /**
     * BASE_URL_CUSTOMER and BASE_URL_APP each add one path segment to the root, and BASE_URL_WEB
     * adds a second segment to the customer base, so changing BASE_URL_ROOT moves all four.
     */
    public final static String BASE_URL_CUSTOMER   = BASE_URL_ROOT + "customer/";
    public final static String BASE_URL_WEB   = BASE_URL_CUSTOMER + "sv/";
    public final static String BASE_URL_APP    = BASE_URL_ROOT + "app/";

    //通常URL
    public final static String AppUrlRanking           = "app/AppRanking.php";
    /**
     * These relative paths already begin with their app/ or customer/sv/ segment, so joining them
     * to BASE_URL_ROOT gives one copy of it, while joining them to BASE_URL_APP or BASE_URL_WEB
     * would repeat it.
     */
    public final static String AppUrlQuestion          = "app/AppEnqOriginalList.php";
    public final static String AppPushEnq              = "app/AppEnqOriginalInput.php";
    public final static String AppUrlPushLink          = "app/AppPush2.php";
    public final static String AppUrlVoice             = "app/AppVoiceList.php";
    public final static String AppPushVoice            = "app/AppVoiceInput.php";
    public final static String AppUrlTalk              = "app/AppTalk.php";
    public final static String AppUrlReserve           = "app/AppReservationMenu.php";
    /**
     * Absolute counterpart of AppUrlReserve, built from BASE_URL_APP and the same file name, so
     * both reach one page.
     */
    public static final String APP_BK_PAGE = BASE_URL_APP + "AppReservationMenu.php";
    public final static String AppUrlContact           = "customer/sv/CustomerAppContactInput.php";
    public final static String AppUrlShop              = "app/AppShop.php";
    public final static String AppUrlEvent             = "app/AppEvent.php";
    public final static String AppUrlMoney             = "app/AppOriginalMoney.php";
    public final static String AppUrlShopInfo          = "customer/sv/CustomerHP.php";

    public static final String APP_OFFICIAL_PAGE_TITLE = "";
    public static final String APP_OFFICIAL_PAGE = "http://www.official-site.example/";

    public static final String SHOPNAME = "shopName";
    public static final String SHOPADDRESS = "shopAddress";
    public static final String MENUINFO = "menuInfo";
    /**
     * SCRATCHINFO and SCRATCH hold the same string, so any store keyed by one is also read and
     * overwritten through the other.
     */
    public static final String SCRATCHINFO = "scratch";
    public static final String SCRATCH = "scratch";
    public static final String TITLE = "Title";

    public static final String MESSAGE = "message";
    public static final String BEACONID = "beaconID";
    public static final String CATEGORYID = "CategoryID";

    public static final String PHOTOCATEGORY = "photoCategory";
    public static final String PHOTOSTART = "photoStart";

    //scheme
    public static final String SCHEME = "jp.ajg.es://";

    //SharedPreferences関連定数
    public static final String PREF_CUSTOM_COLOR = "CustomColor";
    /**
     * Keys inside the PREF_CUSTOM_COLOR preferences file; DesignSetting.setup writes the header,
     * button and text colors under these three as opaque ARGB ints.
     */
    public static final String PREF_HEADER_COLOR_KEY = "HeaderColorKey";
    public static final String PREF_BUTTON_COLOR_KEY = "ButtonColorKey";
    public static final String PREF_TEXT_COLOR_KEY = "TextColorKey";
    public static final String PREF_WEBLIST = "WebList";
    public static final String PREF_WEBLIST_KEY = "WebListKey";

    public static final String PREF_INSTALLED_NAME = "InstalledName";
    public static final String PREF_INSTALLED_KEY = "InstalledKey";

    public static final String PREF_HOME_IMAGE_NAME = "HomeImageName";
    public static final String PREF_HOME_IMAGE_KEY = "HomeImageKey";

    public static final String PREF_MEMBER_CARD = "MemberCard";
    public static final String PREF_MEMBER_CARD_KEY = "MemberCardKey";
    public static final String PREF_SCRATCH_LIST = "ScratchList";
    public static final String PREF_SCRATCH_LIST_KEY = "ScratchListKey";

    public static final String ISBACK = "isback";

    //Default Data
    public final static String DEF_OS = "Android";
    public final static String DEF_SHOPID = "14800";

    //ローケーション情報
    public final static String LAT_INIT = "0.0";
    /**
     * The location defaults are strings and must be parsed before numeric use; Latitude and
     * Longitude below hold the same text.
     */
    public final static String LONG_INIT = "0.0";

    public static final String IMAGE_SAVE_DIR = "/MyPhoto/";

    /**
     * BackStack reads MenuType here and ScreenID further down as Bundle keys: the ScreenID value
     * decides whether a push is skipped as a repeat of the top entry, while MenuType is only
     * logged.
     */
    public static final String MenuType = "MenuType";
    public static final String MenuFlag = "MenuFlag";
    public static final String MenuBranchID = "MenuBranchID";
    public static final String BackMenu = "BackMenu";
    public static final String RightBackMenu = "RightBackMenu";
    public static final String MenuUrl = "MenuUrl";
    public static final String MenuItemID = "MenuItemID";
    public static final String MenuList = "MenuList";
    public static final String MenuBranchList = "MenuBranchList";
    public static final String BackScreenId = "BackScreenId";
    public static final String RightBackScreenId = "RightBackScreenId";
    public static final String InputFinishUrl = "InputFinishUrl";
    public static final String InputStartUrl = "InputStartUrl";
    public static final String BranchToScreen = "BranchToScreen";
    public static final String HideBack = "HideBack";
    public static final String ShopDesc = "ShopDesc";
    public static final String COUPONPUSH = "CouponPush";

    public static final String SHOP_LATITUDE = "shopLatitude";
    public static final String SHOP_LONGITUDE = "shopLongitude";
    public static final String Latitude = "0.0";
    public static final String Longitude = "0.0";
    public static final String ScreenID = "ScreenID";
    public static final String StartParams = "StartParams";
    public static final String StartType = "StartType";
    public static final String StartTypeNotification = "Notification";
    public static final String StartTypeScheme = "Scheme";
    public final static String VERSION = "1.7";
    /**
     * The header values are distinct powers of two, so each uses its own bit and several can be
     * combined in one int with OR and tested with AND.
     */
    public static final int HEADER_TITLE_IMAGE  = 1;
    public static final int HEADER_TITLE  = 2;
    public static final int HEADER_LEFT_BTN  = 4;
    public static final int ButtonBorderColor   = 0xffc0c0c0;
    public static final String SINGLESHOP   = "SingleShop";
    public static final int SCRATCH_TEXT_SIZE  = 64;


    /**
     * A compile-time constant, so code that tests it is fixed at build time; changing it needs a
     * rebuild.
     */
    public static final boolean AutoBrightness = false;

    public static final String BrowserBackBanFlag = "wvbk=0";

    public static final String BG_SCAN_SERVICE = "com.ralvotro.es.BgScanService";

}
