package com.ralvotro.es.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.common.MMApplication;
import com.ralvotro.es.common.TalkReceive;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Job 19: the talk page; a talk arrival reloads it and scrolls down; long-press an image → save. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {

    /** The receiver a talk arrival is handed to (MMApplication keeps it while the talk shows). */
    private static TalkReceive receiver(MainActivity main) throws Exception {
        Field field = MMApplication.class.getDeclaredField("mTalkReceive");
        field.setAccessible(true);
        return (TalkReceive) field.get(main.getMMApplication());
    }

    private static void longPressImage(WebView web, String url) {
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        // the WebView hands its long press to the view's long-click listener
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(AppDriver.tap(popup, "画像を保存"));
    }

    @Test
    public void talk() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        MainActivity main = ShopTest.launchHome(server);
        ShopTest.tapMenu(main, "トーク");
        assertEquals("TalkView", AppDriver.screenName(main));
        WebView web = (WebView) AppDriver.screen(main).getView();
        assertEquals(server.url("app/AppTalk.php?c=M0012345&bid=0"), shadowOf(web).getLastLoadedUrl());

        // an arrival (off the UI thread) reloads the page and scrolls to its end
        TalkReceive receiver = receiver(main);
        assertSame(AppDriver.screen(main), receiver);
        Thread arrival = new Thread(receiver::onTalkReceive);
        arrival.start();
        arrival.join();
        assertTrue(AppDriver.waitFor(() -> web.getScrollY() == 999999, 2000));
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // long-press an image → save: asks for the storage permission first, then saves
        String image = server.url("img/talk1.png?c=4db6ac&w=320&h=240");
        longPressImage(web, image);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        assertEquals(0, resolver.getInsertStatements().size());
        // the user allows it: the answer reaches the talk screen, which saves the image
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("画像を保存しています...", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.waitFor(() -> resolver.getInsertStatements().size() > 0, 5000));
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.MIME_TYPE));

        // leaving the talk screen stops the arrivals
        assertTrue(AppDriver.tap(main.getTabFragment().getView(), "ホーム"));
        AppDriver.settle();
        assertNull(receiver(main));
    }
}
