/*
 * Robolectric tests that drive the in-app web screen and WebActivity against a stub server,
 * calling the WebView's client callbacks by hand and checking what the shadows record. The page
 * helper stands in for a real load by wrapping a history push in the WebViewClient's start and
 * finish hooks. cameraGranted feeds a fake camera request to the chrome client, and
 * installHttpsHandler registers a device app for intent: links. Each test starts from a server
 * that setUp has started and reset. It then walks links, back presses, chooser results and outside
 * hand-offs in a fixed order, because later asserts read the latest loaded URL, toast or started
 * activity.
 */
package com.ralvotro.es.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.PhotoActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Job 18: web screens (MMWebView/MMWebViewClient); job 21: WebActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTest {
    private static final String STORE = "https://play.google.com/store/apps/details?id=jp.example.app";
    private static final String INTENT = "intent://example.jp/map#Intent;scheme=https;end";
    /**
     * Set anew for each test by setUp.
     */
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = StubServer.start();
        // Reset runs before each test, ahead of any edit a test makes to the server data, as
        // webScreen does to the side menu.
        mServer.reset();
    }

    /** What the WebView does on a page load: the client hears of it and the history grows. */
    private static void page(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        // The history entry is pushed between the start and finish callbacks, as in a real load,
        // so the back-press asserts see the URLs passed to page.
        shadowOf(web).pushEntryToHistory(url);
        client.onPageFinished(web, url);
    }

    /** An app on the device that opens https links (for intent: links). */
    private static void installHttpsHandler(Activity activity) {
        ComponentName handler = new ComponentName("jp.example.maps", "jp.example.maps.Main");
        // The shadow package manager must know the activity before a filter can be attached to it,
        // so this call comes first.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit starts need DEFAULT to resolve. BROWSABLE lets the filter match intents built
        // from intent: links that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /** A page asks for the camera; true when the screen granted it. */
    private static boolean cameraGranted(WebView web) {
        // A one-element array lets the anonymous request write its result back. Only a grant made
        // before onPermissionRequest returns is seen; deny leaves it false.
        boolean[] granted = {false};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.jp/"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = true; }
            public void deny() { }
        });
        return granted[0];
    }

    @Test
    public void webScreen() throws Exception {
        // the side menu's ご予約 entry points at a PDF
        mServer.data().getAsJsonObject("design").getAsJsonArray("SideMenuList").get(5).getAsJsonObject()
                .addProperty("MenuUrl", "{root}customer/menu.pdf");
        MainActivity main = ShopTest.launchHome(mServer);
        ShopTest.tapMenu(main, "ご予約");
        assertEquals("MMWebView", AppDriver.screenName(main));
        WebView web = (WebView) AppDriver.screen(main).getView();
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        String start = mServer.url("app/AppReservationMenu.php?c=M0012345&bid=0");
        assertEquals(start, shadow.getLastLoadedUrl());

        // no camera for the page, no http parts in an https page
        assertFalse(cameraGranted(web));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // a link loads in the page (once, by the client); back walks the page history
        page(web, start);
        String list = mServer.url("app/AppReservationList.php?c=M0012345");
        // The client returns true and loads the link itself, so getLastLoadedUrl shows it and the
        // page loads once.
        assertTrue(client.shouldOverrideUrlLoading(web, list));
        assertEquals(list, shadow.getLastLoadedUrl());
        page(web, list);
        // With two history entries, back calls goBack once and stays on the web screen.
        main.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals("MMWebView", AppDriver.screenName(main));

        // the file chooser's result (or its cancel) reaches the page through the activity
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebChromeClient chrome = shadow.getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // First pass returns RESULT_OK with a picked Uri, second RESULT_CANCELED with the same
        // data. chosen collects the callback values in that order, so index 0 holds the Uri and
        // index 1 holds null.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(chrome.onShowFileChooser(web, chosen::add, null));
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
            // receiveResult goes through the activity, which must pass the result on to the page's
            // callback.
            shadowOf(main).receiveResult(request.intent, result, new Intent().setData(picked));
        }
        assertArrayEquals(new Uri[]{picked}, chosen.get(0));
        assertNull(chosen.get(1));
        // Clears the chooser intents so the later getNextStartedActivity calls see only link
        // hand-offs.
        shadowOf(main).clearNextStartedActivities();

        // store, market and intent links leave the app; a PDF goes through the viewer
        assertTrue(client.shouldOverrideUrlLoading(web, STORE));
        assertEquals("market://details?id=jp.example.app", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=jp.example.app"));
        assertEquals("market://details?id=jp.example.app", shadowOf(main).getNextStartedActivity().getDataString());
        // No app handles https yet: nothing starts and the notice shows.
        assertTrue(client.shouldOverrideUrlLoading(web, INTENT));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("アプリをインストールしてください", ShadowToast.getTextOfLatestToast());
        installHttpsHandler(main);
        assertTrue(client.shouldOverrideUrlLoading(web, INTENT));
        assertEquals("https://example.jp/map", shadowOf(main).getNextStartedActivity().getDataString());
        String pdf = mServer.url("customer/guide.pdf");
        // A PDF link is not loaded directly. The viewer URL is loaded with the PDF URL appended as
        // is, not encoded.
        assertTrue(client.shouldOverrideUrlLoading(web, pdf));
        assertEquals("http://docs.google.com/viewer?url=" + pdf, shadow.getLastLoadedUrl());
        // a mail link with no mail app: the notice, no crash
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.jp"));
        assertEquals("アプリをインストールしてください", ShadowToast.getTextOfLatestToast());
        shadowOf(main.getApplication()).checkActivities(false);

        // a page with wvbk=0: back starts over at the menu URL, then leaves the screen
        String done = mServer.url("app/AppReservationDone.php?c=M0012345&wvbk=0");
        client.shouldOverrideUrlLoading(web, done);
        page(web, done);
        // On a wvbk=0 page, back reloads the start URL by loadUrl; the goBack count stays at 1.
        main.onBackPressed();
        assertEquals(start, shadow.getLastLoadedUrl());
        assertEquals(1, shadow.getGoBackInvocations());
        page(web, start);
        // From the start page reached that way, back leaves the web screen for home.
        main.onBackPressed();
        assertEquals("HomeView", AppDriver.screenName(main));

        // a PDF menu opens in the viewer; an app link changes the screen
        assertTrue(AppDriver.tap(main.getWindow().getDecorView(), "≡"));
        // Now the side menu entry holds the PDF URL set at the top, and the screen opens straight
        // in the viewer.
        assertTrue(AppDriver.tap(main.findViewById(R.id.side_menu_list), "ご予約"));
        web = (WebView) AppDriver.screen(main).getView();
        assertEquals("http://docs.google.com/viewer?url=" + mServer.url("customer/menu.pdf"),
                shadowOf(web).getLastLoadedUrl());
        // The app's own scheme switches screens instead of loading a page; settle runs the pending
        // work before the screen name is read.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jp.ajg.es://home/coupon"));
        AppDriver.settle();
        assertEquals("CouponView", AppDriver.screenName(main));
    }

    @Test
    public void webActivityFromPhotoLink() throws Exception {
        MainActivity main = ShopTest.launchHome(mServer);
        ShopTest.tapMenu(main, "フォト");
        // Waits for the first A54 call, which fills the grid, before tapping item 1.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A54") > 0, 5000));
        AppDriver.settle();
        GridView grid = AppDriver.screen(main).getView().findViewById(R.id.photoGrid);
        assertTrue(grid.performItemClick(grid.getChildAt(1), 1, 1));
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // PhotoActivity is expected to make a second A54 call of its own before its comment is
        // ready.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A54") == 2, 5000));
        AppDriver.settle();
        // the web link in the comment opens WebActivity
        PhotoTest.tapText(photo.findViewById(R.id.commentView), "https://");
        // The comment link finishes the photo screen and starts WebActivity with the link.
        assertTrue(photo.isFinishing());
        Intent intent = shadowOf(photo).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        WebView web = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        String start = "https://example.jp/bread";
        assertEquals(start, shadow.getLastLoadedUrl());
        page(web, start);
        assertFalse(cameraGranted(web));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        String next = "https://example.jp/bread/2";
        assertTrue(client.shouldOverrideUrlLoading(web, next));
        page(web, next);

        // back and next walk the history
        root.findViewById(R.id.webBack).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        root.findViewById(R.id.webNext).performClick();
        assertEquals(1, shadow.getGoForwardInvocations());

        // the browser button asks, then opens the page outside
        root.findViewById(R.id.browserView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ブラウザで開きますか？", shadowOf(dialog).getMessage().toString());
        // The page opens outside only after the positive button and one step of pending work; the
        // URL is next, the last page passed to page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.step();
        assertEquals(next, shadowOf(activity).getNextStartedActivity().getDataString());

        // store, market and intent links leave the app
        assertTrue(client.shouldOverrideUrlLoading(web, STORE));
        assertEquals("market://details?id=jp.example.app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=jp.example.app"));
        assertEquals("market://details?id=jp.example.app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, INTENT));
        assertEquals("アプリをインストールしてください", ShadowToast.getTextOfLatestToast());
        installHttpsHandler(activity);
        assertTrue(client.shouldOverrideUrlLoading(web, INTENT));
        assertEquals("https://example.jp/map", shadowOf(activity).getNextStartedActivity().getDataString());
        // a mail link with no mail app: the notice; the screen stays
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.jp"));
        assertEquals("アプリをインストールしてください", ShadowToast.getTextOfLatestToast());
        // As on the web screen, the notice shows, and the activity does not finish.
        assertFalse(activity.isFinishing());

        // Only the close button finishes WebActivity.
        root.findViewById(R.id.closeView).performClick();
        assertTrue(activity.isFinishing());
    }
}
