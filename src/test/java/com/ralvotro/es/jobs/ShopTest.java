/*
 * Exercises the shop screens reached from the home menu against the stub server: the list and
 * grid, the category filter, the nearby map fed by a simulated location, a shop's web page with
 * its favorite button, the shop map with navigation, and the single-shop page. setUp gives every
 * test reset seed data. Many tests change one seed setting before launching, then go through
 * launchHome and open, which wait on the stub's call count for an API key before settling.
 * launchHome and tapMenu are static so other job tests in the package can reuse them.
 */
package com.ralvotro.es.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.google.gson.JsonObject;
import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.fragments.ShopDescView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Jobs 13-16: shop list/grid with filter and nearby map, shop page, shop map, single-shop page. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Stub server for the current test; replaced in setUp before each test.
     */
    private StubServer mServer;

    @Before
    public void setUp() {
        // reset() puts the seed data back, so a test's edits through data() do not carry into the
        // next test.
        mServer = StubServer.start();
        mServer.reset();
    }

    // ---- shared by the job tests of this package ----

    /** Launches from the splash without the popup coupon and waits until home is complete. */
    static MainActivity launchHome(StubServer server) throws Exception {
        // The seed is edited before AppDriver.launch so that the start-up calls already see the
        // change.
        server.data().getAsJsonObject("member").addProperty("PopupCouponId", 0);
        MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        // Home counts as complete once U14 has been answered and imageReadFlag is 1, within 15 s;
        // settle() then lets pending UI work run.
        assertTrue(AppDriver.waitFor(() -> server.calls("U14") > 0
                && main.getMMApplication().setting.imageReadFlag == 1, 15000));
        AppDriver.settle();
        return main;
    }

    /** Taps the home menu button labelled with the title (its image; the label is not tappable). */
    static void tapMenu(MainActivity main, String title) throws Exception {
        // The label is found by its text; its parent holds the menu button, and that button's
        // home_button view takes the click.
        View label = AppDriver.find(main.getWindow().getDecorView(), title);
        assertTrue(((View) label.getParent()).findViewById(R.id.home_button).performClick());
        AppDriver.settle();
    }

    // ----

    private MainActivity launchHome() throws Exception {
        return launchHome(mServer);
    }

    /** Opens the home menu and waits for the API key's answer. */
    private View open(MainActivity main, String title, String key) throws Exception {
        tapMenu(main, title);
        // Only the first call is awaited (count above 0). Tests that expect a reload check exact
        // counts themselves, as when A47 must reach 2.
        assertTrue(AppDriver.waitFor(() -> mServer.calls(key) > 0, 5000));
        AppDriver.settle();
        return AppDriver.screen(main).getView();
    }

    /**
     * Searches just the rows currently laid out (getChildCount), not the whole adapter, so the
     * wanted text must be on screen; returns false when no row holds it.
     */
    private static boolean tapItem(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.find(list.getChildAt(i), text) != null) {
                // Child index i maps to adapter position firstVisible + i; with first visible
                // position 3, child 1 is position 4, and that position's item id is passed along
                // with the click.
                int position = list.getFirstVisiblePosition() + i;
                return list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /**
     * Depth-first search for the first WebView, returning the view itself when it already is one
     * and null when the tree has none, so it works whether a screen's root is the WebView or
     * merely contains it.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof test comes before each cast in the loop condition, so a leaf view ends
        // the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String loadedUrl(MainActivity main) {
        // Reads the URL last passed to loadUrl on the current screen's WebView, as recorded by
        // Robolectric's shadow.
        return shadowOf(webView(AppDriver.screen(main).getView())).getLastLoadedUrl();
    }

    /** Opens the sticky list and taps the shop's row. */
    private View openShop(MainActivity main, String shop) throws Exception {
        // The list is built from the A47 answer, so the row tap waits for that call.
        View view = open(main, "店舗一覧", "A47");
        StickyListHeadersListView list = view.findViewById(R.id.shopListView);
        // getWrappedList gives the plain list underneath the sticky headers, which is the
        // AdapterView that tapItem clicks.
        assertTrue(tapItem(list.getWrappedList(), shop));
        AppDriver.settle();
        assertEquals("ShopDescView", AppDriver.screenName(main));
        return AppDriver.screen(main).getView();
    }

    /**
     * The tapped text is the failure message. Waiting for a count of at least calls lets callers
     * pass 1, 2 and so on for repeated taps of the same button.
     */
    private void tapAndWait(View root, String text, String key, int calls) throws Exception {
        assertTrue(text, AppDriver.tap(root, text));
        assertTrue(AppDriver.waitFor(() -> mServer.calls(key) >= calls, 5000));
        AppDriver.settle();
    }

    private static String alertMessage() {
        // Reads the most recent alert shown anywhere, so it must run right after the action that
        // raised the alert.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void shopTopListFilterAndNearbyMap() throws Exception {
        MainActivity main = launchHome();
        View view = open(main, "店舗一覧", "A47");
        assertEquals("ShopTopView", AppDriver.screenName(main));
        String texts = AppDriver.texts(view);
        // The whole screen text is the failure message, so a failing check prints what was
        // actually shown.
        assertTrue(texts, texts.contains("ベーカリー\n") && texts.contains("こむぎ堂 渋谷店\n"));
        assertEquals(View.GONE, view.findViewById(R.id.shopGridView).getVisibility());
        View map = view.findViewById(R.id.mapView);
        assertEquals(View.INVISIBLE, map.getVisibility());

        // category filter: the dialog lists すべて + A46; choosing カフェ asks A47 again
        View title = main.getMainTitleFrameLayout();
        // The dialog lists 4 entries: the all entry plus the A46 categories, which makes three
        // seeded categories.
        assertTrue(AppDriver.tap(title, "すべて▼"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, dialog.getListView().getCount());
        // Item 2 is the カフェ entry; A47 reaching 2 calls shows the list was fetched again for that
        // category.
        shadowOf(dialog).clickOnItem(2);
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A47") == 2, 5000));
        AppDriver.settle();
        texts = AppDriver.texts(view);
        assertNotNull(AppDriver.find(title, "カフェ▼"));
        assertTrue(texts, texts.contains("こむぎカフェ 銀座店") && !texts.contains("こむぎ堂 渋谷店"));

        // a location fix shows the map with the shops near it (A61), not the far ones
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // These coordinates equal the ll of the first shop's navigation URI in
        // shopMapMarkerAndNavigation. The fix is stamped with the current time before
        // simulateLocation delivers it.
        fix.setLatitude(35.6585);
        fix.setLongitude(139.6982);
        fix.setTime(System.currentTimeMillis());
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The map is INVISIBLE before the fix and must be VISIBLE once A61 has answered.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A61") > 0, 5000));
        AppDriver.settle();
        assertEquals(View.VISIBLE, map.getVisibility());
        String markers = AppDriver.texts(map);
        // Markers are matched as title and address joined by a space here, and joined by a newline
        // in the taps below.
        assertTrue(markers, markers.contains("こむぎ堂 渋谷店 東京都渋谷区道玄坂2-10-7")
                && markers.contains("こむぎカフェ 銀座店") && !markers.contains("横浜店"));

        // a marker of a shop outside the filter does nothing; one in it opens its page
        assertTrue(AppDriver.tap(map, "こむぎ堂 渋谷店\n東京都渋谷区道玄坂2-10-7"));
        AppDriver.settle();
        assertEquals("ShopTopView", AppDriver.screenName(main));
        assertTrue(AppDriver.tap(map, "こむぎカフェ 銀座店\n東京都中央区銀座4-6-16"));
        AppDriver.settle();
        assertEquals("ShopDescView", AppDriver.screenName(main));
        // The café shop's page loads with bid=4, the same id shopPageFavoriteAndShopById later
        // passes to screen 502.
        assertEquals(mServer.url("customer/sv/CustomerHP.php?c=M0012345&bid=4"), loadedUrl(main));
    }

    @Test
    public void shopGridCountsTheVisit() throws Exception {
        // ShopListDisplayMethod 1 switches to the grid: the list view is GONE and the grid holds
        // all 7 seeded shops.
        mServer.data().getAsJsonObject("setting").addProperty("ShopListDisplayMethod", 1);
        MainActivity main = launchHome();
        View view = open(main, "店舗一覧", "A47");
        assertEquals(View.GONE, view.findViewById(R.id.shopListView).getVisibility());
        AdapterView<?> grid = view.findViewById(R.id.shopGridView);
        assertEquals(7, grid.getCount());
        // tapItem sees just laid-out cells, so this shop must be among the grid's visible
        // children.
        assertTrue(tapItem(grid, "こむぎ堂 新宿店"));
        // display method 1: the shop page reports the visit (U22)
        assertTrue(AppDriver.waitFor(() -> mServer.calls("U22") > 0, 5000));
        assertEquals("ShopDescView", AppDriver.screenName(main));
        assertTrue(loadedUrl(main).endsWith("bid=2"));
        // Index 1 of the seed shops array is the shop that loaded with bid=2; after the U22 call
        // its AccessCount is 1.
        JsonObject shop = mServer.data().getAsJsonArray("shops").get(1).getAsJsonObject();
        assertEquals(1, shop.get("AccessCount").getAsInt());
    }

    @Test
    public void shopPageFavoriteAndShopById() throws Exception {
        MainActivity main = launchHome();
        View page = openShop(main, "こむぎ堂 渋谷店");
        assertTrue(loadedUrl(main).endsWith("bid=1"));
        // shop 1 is a favorite: the button removes it, with the server's message
        tapAndWait(page, "お気に入り解除", "U16", 1);
        assertEquals("お気に入りを解除しました。", alertMessage());
        assertNotNull(AppDriver.find(page, "お気に入り登録"));
        assertEquals(0, mServer.data().getAsJsonObject("member").getAsJsonArray("Favorites").size());
        tapAndWait(page, "お気に入り登録", "U16", 2);
        assertEquals("お気に入りに登録しました。", alertMessage());
        assertNotNull(AppDriver.find(page, "お気に入り解除"));
        // Opening the page from the list sends no U22, unlike the grid under display method 1 in
        // shopGridCountsTheVisit.
        assertEquals(0, mServer.calls("U22"));

        // a shop given only by its id is looked up in A47
        Bundle args = new Bundle();
        args.putInt("id", 4);
        // Given only an id, screen 502 looks the shop up in A47, which is the second A47 call
        // after the list's first.
        main.changeScreen(502, args);
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A47") == 2, 5000));
        AppDriver.settle();
        assertTrue(loadedUrl(main).endsWith("bid=4"));
        assertNotNull(AppDriver.find(AppDriver.screen(main).getView(), "お気に入り登録"));
        // one loading dialog: the one of the shop found in A47
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog && d.isShowing()).count());

        // a shop page without arguments shows the bare layout
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new ShopDescView()).commitNow();
        assertEquals("ShopDescView", AppDriver.screenName(main));
    }

    @Test
    public void shopMapMarkerAndNavigation() throws Exception {
        MainActivity main = launchHome();
        View page = openShop(main, "こむぎ堂 渋谷店");
        assertTrue(AppDriver.tap(page, "地図"));
        // The shop map asks A61 for nearby shops; the map screen is checked only after that
        // answer.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A61") > 0, 5000));
        AppDriver.settle();
        assertEquals("ShopMapView", AppDriver.screenName(main));
        // the shop's marker has an info window; the nearby ones (A61) carry no title
        assertEquals("こむぎ堂 渋谷店 東京都渋谷区道玄坂2-10-7\n", AppDriver.texts(AppDriver.screen(main).getView()));

        // no Maps app: the install dialog leads to the store
        View title = main.getMainTitleFrameLayout();
        assertTrue(AppDriver.tap(title, "ナビ"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Robolectric has no Maps package installed unless a test adds one, so the first ナビ tap
        // shows the install prompt.
        assertEquals("Google Mapインストールされていません。\nインストールしますか。", alertMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // step() lets the positive button's handler run before the started activity is read.
        AppDriver.step();
        assertEquals(Uri.parse("market://details?id=com.google.android.apps.maps"),
                shadowOf(main).getNextStartedActivity().getData());

        // with Maps installed the navigation starts at the shop
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // installPackage on the shadow PackageManager makes the Maps package count as installed
        // for the next ナビ tap.
        shadowOf(main.getPackageManager()).installPackage(maps);
        assertTrue(AppDriver.tap(title, "ナビ"));
        Intent navi = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", navi.getPackage());
        // ll carries the shop's latitude,longitude and q the URL-encoded name; getQueryParameter
        // decodes q back to the plain name.
        assertEquals("google.navigation:///?ll=35.6585,139.6982&q=" + Uri.encode("こむぎ堂 渋谷店"), navi.getData().toString());
        assertEquals("こむぎ堂 渋谷店", navi.getData().getQueryParameter("q"));
    }

    @Test
    public void shopMapWithTextForALatitudeShowsNoMarker() throws Exception {
        MainActivity main = launchHome();
        Bundle args = new Bundle();
        // MenuUrl is a comma list of name, address, latitude and longitude. Its latitude field is
        // text, and the expected results are no marker and, even with Maps installed, the address
        // alert instead of navigation.
        args.putString("MenuUrl", "こむぎ堂 渋谷店,東京都渋谷区道玄坂2-10-7,未設定,139.6982");
        main.changeScreen(501, args);
        AppDriver.settle();
        assertEquals("ShopMapView", AppDriver.screenName(main));
        // An empty text means no marker info window was drawn.
        assertEquals("", AppDriver.texts(AppDriver.screen(main).getView()));
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(main.getPackageManager()).installPackage(maps);
        assertTrue(AppDriver.tap(main.getMainTitleFrameLayout(), "ナビ"));
        assertEquals("住所は確定できません。", alertMessage());
    }

    @Test
    public void singleShopPage() throws Exception {
        // With ShopListDisplayFlag false, 店舗一覧 opens MMWebShopView at the first A47 shop (bid=1)
        // instead of the list.
        mServer.data().getAsJsonObject("setting").addProperty("ShopListDisplayFlag", false);
        MainActivity main = launchHome();
        View view = open(main, "店舗一覧", "A47");
        assertEquals("MMWebShopView", AppDriver.screenName(main));
        assertEquals(mServer.url("customer/sv/CustomerHP.php?c=M0012345&bid=1"), loadedUrl(main));
        // the first shop of A47 gives the buttons
        assertEquals(View.VISIBLE, view.findViewById(R.id.bottom_button).getVisibility());
        // The first shop is a favorite in the seed, so its button reads お気に入り解除 and one U16 call
        // removes it.
        tapAndWait(view, "お気に入り解除", "U16", 1);
        assertEquals("お気に入りを解除しました。", alertMessage());
        assertNotNull(AppDriver.find(view, "お気に入り登録"));
        assertTrue(AppDriver.tap(view, "地図"));
        AppDriver.settle();
        assertEquals("ShopMapView", AppDriver.screenName(main));
        assertTrue(AppDriver.texts(AppDriver.screen(main).getView()).contains("こむぎ堂 渋谷店"));
    }
}
