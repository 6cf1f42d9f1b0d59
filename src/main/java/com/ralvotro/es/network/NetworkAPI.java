/*
 * Central entry point for server calls. A lazily created single instance maps short request codes
 * to server script names and sends requests through one shared AsyncHttpURLConnectionClient.
 * Callers get the instance from sharedInstance, which re-checks connectivity on every call and
 * stores the result in _networkStatus. They then call getNew or postNew with a code such as A47.
 * The static helpers build URLs for the same codes under other base paths, with no connectivity
 * check.
 */
package com.ralvotro.es.network;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Hashtable;

public class NetworkAPI {

    /**
     * BaseURL and AppWebBaseURL hold the same value; getNew and postNew always use BaseURL.
     */
    // サーバーのルートURL (システムプロパティ es.server.root で変更可能)
    private final static String ServerRoot      = System.getProperty("es.server.root", "https://www.shop-app.example/");
    private final static String BaseURL         = ServerRoot + "app/";
    private final static String WebBaseURL      = ServerRoot + "customer/sv/";
    private final static String CustomerBaseURL = ServerRoot + "customer/";
    private final static String RootBaseURL     = ServerRoot;
    private final static String AppWebBaseURL   = ServerRoot + "app/";

    /**
     * Shared by every request; each call runs on its own task, so the client holds no per-request
     * state.
     */
    private static AsyncHttpURLConnectionClient  client = new AsyncHttpURLConnectionClient();
    /**
     * Built once when the class loads; codes map to script names that are appended to a base URL,
     * e.g. A47 becomes ServerRoot + app/APIShopList3.php via getAbsoluteUrl.
     */
    private static Hashtable<String, String> urlTable = initURLTable();
    private static NetworkAPI _sharedInstance = null;

    /**
     * Starts true so the first offline check shows the alert; it turns false while offline and
     * back to true on reconnect.
     */
    public boolean _networkStatus = true;

    private static Hashtable<String, String> initURLTable(){
        Hashtable<String, String> urlTable = new Hashtable<>();
        urlTable.put( "A45", "APISetting2.php");
        urlTable.put( "A46", "APIShopCategory3.php");
        urlTable.put( "A47", "APIShopList3.php");
        urlTable.put( "A48", "APIMenuCategory3.php");
        urlTable.put( "A49", "APIMenuList3.php");
        urlTable.put( "A50", "APIRegulation2.php");
        urlTable.put( "A51", "APIGetTransferCode2.php");
        urlTable.put( "A52", "APIHP2.php");
        urlTable.put( "A53", "APIPhotoCategory2.php");
        urlTable.put( "A54", "APIPhotoList2.php");
        urlTable.put( "A55", "APIScratch2.php");
        urlTable.put( "A56", "APIScratchHistory2.php");
        urlTable.put( "A57", "APIVarietyCoupon2.php");
        urlTable.put( "A58", "APIInformation2.php");
        urlTable.put( "A59", "APIPrivacyPolicy2.php");
        urlTable.put( "A60", "APIMainImage3.php");
        urlTable.put( "A61", "APIShopLatLonList2.php");
        urlTable.put( "A62", "APITopUpdate2.php");
        urlTable.put( "A63", "APIMemberCard3.php");
        urlTable.put( "A64", "APIInfoTabMenu3.php");
        urlTable.put( "A66", "APIExchangeCheck2.php");
        urlTable.put( "A67", "APIExchangeItemList2.php");
        urlTable.put( "A68", "APIUnitCard.php");
        urlTable.put( "A69", "APIExpiryList2.php");
        urlTable.put( "A70", "APICustomerInfo2.php");
        urlTable.put( "A71", "APITerminalList2.php");

        urlTable.put( "U13", "APINewsReadUpdate2.php");
        urlTable.put( "U14", "APIAccessUnitUpdate2.php");
        urlTable.put( "U15", "APITransferUpdate2.php");
        urlTable.put( "U16", "APIFavoriteShopUpdate2.php");
        urlTable.put( "U17", "APIScratchUpdate2.php");
        urlTable.put( "U18", "APIScratchUse2.php");
        urlTable.put( "U19", "APITopImageReadUpdate2.php");
        urlTable.put( "U20", "APIVarietyCouponUse2.php");
        urlTable.put( "U21", "APIVarietyCouponPopupUpdate2.php");
        urlTable.put( "U22", "APIShopAccess2.php");

        urlTable.put( "B02", "APIBeaconTitle2.php");

        urlTable.put( "pushInfo", "AppPush2.php");
        urlTable.put( "BW01", "Beacon2.php");

        return  urlTable;
    }

    private NetworkAPI() {

    }

    /**
     * The caller gets the instance even when _networkStatus reports offline; requests are not
     * blocked here.
     */
    public static NetworkAPI sharedInstance(Context owner) {
        if(_sharedInstance == null) {
            _sharedInstance = new NetworkAPI();
        }

        _sharedInstance.checkNetworkStatus(owner);

        return _sharedInstance;
    }

    public void getNew(String relativeUrl, RequestParams params, ApiResponseHandler handler) {
        // Codes are looked up in urlTable, so relativeUrl must be a key such as A47, not a path.
        client.get(getAbsoluteUrl(relativeUrl), params, handler);
    }

    public void postNew(String relativeUrl, RequestParams params, ApiResponseHandler handler) {
        client.post(getAbsoluteUrl(relativeUrl), params, handler);
    }


    private boolean checkNetworkStatus(Context owner){
        // If getSystemService returns null, the check falls through and the device counts as
        // offline.
        ConnectivityManager connectivityManager = (ConnectivityManager)owner.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager!=null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if((networkInfo!=null) &&
                    (networkInfo.isConnected()) &&
                    (networkInfo.getState()== NetworkInfo.State.CONNECTED)) {
                _networkStatus = true;
                return true;
            }
        }
        // The alert only appears on the change from online to offline, so repeated calls while
        // offline show no further dialogs.
        if(_networkStatus) {
            showAlert(owner,"ネットエラー","ネットワーク接続が出来ません。","確認");
        }
        _networkStatus = false;
        return false;
    }

    private String getAbsoluteUrl(String relativeUrl) {
        // An unknown code makes get return null, which string concatenation writes as the text
        // null at the end of the URL.
        String url = BaseURL + urlTable.get(relativeUrl);
        Log.d("NetWorkAPI", url);

        return url;
    }

    private void showAlert(Context owner, String title, String message, String buttonOk) {
        // show needs a Context that can host a window, such as an Activity; the null button
        // listener just dismisses the dialog.
        new AlertDialog.Builder(owner)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonOk, null)
                .show();
    }

    /**
     * Static, so it works without sharedInstance and without a connectivity check; same lookup as
     * getAbsoluteUrl, but under the customer/sv path.
     */
    public static String getWebUrl(String relativeUrl){
        String url = WebBaseURL + urlTable.get(relativeUrl);
        Log.d("NetWorkAPI", url);

        return url;
    }

    /**
     * Same lookup under the bare server root, e.g. B02 gives ServerRoot + APIBeaconTitle2.php.
     */
    public static String getRootUrl(String relativeUrl){
        String url = RootBaseURL + urlTable.get(relativeUrl);
        Log.d("NetWorkAPI", url);

        return url;
    }

    public static String getCustomerUrl(String relativeUrl){
        String url = CustomerBaseURL + urlTable.get(relativeUrl);
        Log.d("NetWorkAPI", url);

        return url;
    }

    public static String getAppWebUrl(String relativeUrl){
        String url = AppWebBaseURL + urlTable.get(relativeUrl);
        Log.d("NetWorkAPI", url);

        return url;
    }
}
