/*
 * Covers app start against the stub server. The splash asks for location and notification
 * permissions before loading settings, a link start opens its screen over home, and an offline
 * start stops at an alert. A scratch notification's tap is routed through the splash, and home
 * images are saved to files. Static helpers reset the stub and the NetworkAPI singleton, launch to
 * a loaded home, read the current screen and its WebView URL, press back and tap tabs; other job
 * tests call them. SplashActivity and MainActivity are built separately, the second from the
 * intent the first started, and native graphics mode makes decoded PNGs keep real pixel values.
 */
package com.ralvotro.es.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.SplashActivity;
import com.ralvotro.es.common.MMApplication;
import com.ralvotro.es.common.ScratchNotificationReceiver;
import com.ralvotro.es.fragments.MMWebView;
import com.ralvotro.es.network.NetworkAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Jobs 1 (start), 3 (home images) and 23 (scratch notification); shared helpers of the job tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * The Robolectric application; it is cast to MMApplication where its setting fields are read.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = server();
    }

    // ---- helpers of the job tests ----

    /** Seed data again; NetworkAPI's singleton (kept between tests) back to online. */
    static StubServer server() {
        StubServer server = StubServer.start();
        server.reset();
        // The returned instance is not used; the call is made for its effect on the singleton.
        NetworkAPI.sharedInstance(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Launcher start without popup coupon and login units; returns once home has its images. */
    static MainActivity home(StubServer server) throws InterruptedException {
        server.data().getAsJsonObject("member").addProperty("PopupCouponId", 0);
        server.data().getAsJsonObject("member").addProperty("AccessUnit", 0);
        return launchHome(server, new Intent(Intent.ACTION_MAIN));
    }

    static MainActivity launchHome(StubServer server, Intent intent) throws InterruptedException {
        MainActivity main = AppDriver.launch(intent);
        // Home is loaded once A62 and A60 have each been called and imageReadFlag is 1, within 20
        // s.
        assertTrue(AppDriver.waitFor(() -> server.calls("A62") > 0 && server.calls("A60") > 0
                && main.getMMApplication().setting.imageReadFlag == 1, 20000));
        AppDriver.settle();
        return main;
    }

    static Fragment screen(MainActivity main, String name) {
        // Asserting the name before returning lets callers rely on the fragment's type.
        assertEquals(name, AppDriver.screenName(main));
        return AppDriver.screen(main);
    }

    static String url(MainActivity main) {
        // The root view is cast to WebView, which works on MMWebView screens; screen() asserts
        // that name first.
        return shadowOf((WebView) screen(main, "MMWebView").getView()).getLastLoadedUrl();
    }

    /** Device back; a web screen first gets its page start (as a WebView reports it). */
    static void back(MainActivity main) {
        // Robolectric's WebView never reports page starts to its client, so a web screen first
        // gets onPageStarted with its last loaded URL.
        if (AppDriver.screen(main) instanceof MMWebView) {
            WebView web = (WebView) AppDriver.screen(main).getView();
            shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        }
        main.onBackPressed();
    }

    static void tapTab(MainActivity main, String label) {
        assertTrue(label, AppDriver.tap(main.getTabFragment().getView(), label));
    }

    /** The MainActivity start of the splash (a permission request is skipped). */
    static Intent started(SplashActivity splash) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Each poll removes the next started intent, so intents with no component are dropped
        // until one with a component appears, for up to 15 s.
        assertTrue(AppDriver.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null
                && next[0].getComponent() != null, 15000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static Bitmap decode(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // decodeByteArray returns null for bytes that are not an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    static int pixel(Bitmap bitmap) {
        // Samples the centre pixel; for the 720-wide start image that is x 360.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    // ---- job 1 ----

    @Test
    public void launcherStartAsksPermissionsLoadsSettingsAndOpensHome() throws Exception {
        mServer.data().getAsJsonObject("member").addProperty("PopupCouponId", 0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The splash requests permissions during setup, and the request must list fine location
        // and then post notifications.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
        AppDriver.settle();
        // No A45 call happens before the permission answer arrives.
        assertEquals(0, mServer.calls("A45"));

        // the user allows: settings (A45) load, the splash shows its time, then MainActivity
        shadowOf(mApp).grantPermissions(request.requestedPermissions);
        // Result 0 is PERMISSION_GRANTED for both entries; the shadow application is granted them
        // too, so later permission checks agree.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        Intent next = started(splash);
        MMApplication app = (MMApplication) mApp;
        assertTrue(app.mLocationGranted);
        assertEquals("M0012345", app.setting.getCode());
        // Code and unit name are the values the stub's A45 settings carry.
        assertEquals("ポイント", app.setting.getUnitName());

        // Robolectric does not launch the next activity, so MainActivity is built from the intent
        // the splash started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        screen(main, "HomeView");
        assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains("新作パン登場のお知らせ\nクーポン\n"));
    }

    @Test
    public void linkStartOpensTheLinksScreenOnceOverHome() throws Exception {
        mServer.data().getAsJsonObject("member").addProperty("PopupCouponId", 0);
        // A link start goes straight to MainActivity, and the link's path selects the coupon
        // screen with MenuType 1.
        MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.ajg.es://home/coupon")));
        assertEquals(1, screen(main, "CouponView").getArguments().getInt("MenuType"));
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(main.getWindow().getDecorView()).contains("ご来店10%OFF"), 10000));
        // opened over home (kept on the home tab's stack) and read once
        assertEquals(15, main.getBackStack().pop(0).getInt("ScreenID"));
        assertTrue(mApp.getSharedPreferences("SchemeParams", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void offlineStartShowsTheNetworkAlertAndStops() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The finally block restores a connected Wi-Fi
        // network and the NetworkAPI singleton, so later tests start online.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            // Permissions are granted up front, so no permission request stands between setup and
            // the alert.
            shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals("ネットエラー", shadowOf(alert).getTitle().toString());
            assertEquals("ネットワーク接続が出来ません。", shadowOf(alert).getMessage().toString());
            // Two settle() calls give delayed start-up work a chance to run, yet no MainActivity
            // start and no A45 call may follow.
            AppDriver.settle();
            AppDriver.settle();
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertEquals(0, mServer.calls("A45"));
        } finally {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            NetworkAPI.sharedInstance(mApp);
        }
    }

    // ---- job 23 and the scratch start of job 1 ----

    @Test
    public void scratchNotificationTapStartsTheAppWithItsBranch() throws Exception {
        mServer.data().getAsJsonObject("member").addProperty("PopupCouponId", 0);
        // The broadcast goes straight to the receiver class; step() lets it run on the main
        // looper.
        mApp.sendBroadcast(new Intent(mApp, ScratchNotificationReceiver.class)
                .putExtra("message", "スクラッチが届きました").putExtra("MenuBranchID", 7));
        AppDriver.step();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(mApp.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("スクラッチが届きました", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent; the branch
        // id travels as the scratch extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(7, tap.getIntExtra("scratch", -1));

        // the tap: the splash passes screen 209 (scratch) of branch 7 on; this commit has no such
        // screen, so the main screen stays home and the stored screen is used up
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // A scratch start leaves the splash image INVISIBLE.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.imageView).getVisibility());
        Intent next = started(splash);
        SharedPreferences prefs = mApp.getSharedPreferences("SchemeParams", Context.MODE_PRIVATE);
        // The splash stores ScreenID 209, MenuType 6 and MenuBranchID 7 in SchemeParams; each read
        // defaults to 0, so a missing key fails its assert.
        assertEquals(209, prefs.getInt("ScreenID", 0));
        assertEquals(6, prefs.getInt("MenuType", 0));
        assertEquals(7, prefs.getInt("MenuBranchID", 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        screen(main, "HomeView");
        // Starting MainActivity clears every stored value, even though home stays on screen.
        assertTrue(prefs.getAll().isEmpty());
    }

    // ---- job 3 ----

    @Test
    public void homeImagesAreSavedAndTheNextStartShowsTheStartImage() throws Exception {
        MainActivity main = home(mServer);
        File dir = mApp.getFilesDir();
        // Each file's centre pixel is compared with a fixed ARGB value expected for the matching
        // seeded image.
        Bitmap start = decode(new File(dir, "start.png"));
        assertEquals(720, start.getWidth());
        assertEquals(0xff8d4e2a, pixel(start));
        assertEquals(0xfff5e6d3, pixel(decode(new File(dir, "bg.png"))));
        assertEquals(0xffc0703a, pixel(decode(new File(dir, "news_icon.png"))));
        assertEquals(0xffe57373, pixel(decode(new File(dir, "menu0.png"))));
        assertEquals(0xffa1887f, pixel(decode(new File(dir, "menu9.png"))));

        // home rebuilt its menu buttons from the files
        View coupon = (View) AppDriver.find(screen(main, "HomeView").getView(), "クーポン").getParent();
        ImageView button = coupon.findViewById(R.id.home_button);
        assertEquals(0xffe57373, pixel(((BitmapDrawable) button.getDrawable()).getBitmap()));

        // A fresh splash now shows the saved start image: VISIBLE, with the same centre pixel as
        // start.png.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ImageView image = splash.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(0xff8d4e2a, pixel(((BitmapDrawable) image.getDrawable()).getBitmap()));
    }
}
