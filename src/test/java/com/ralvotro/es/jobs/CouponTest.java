/*
 * Robolectric tests for the coupon screen, run against a stub server. Each test launches the main
 * activity and waits until the popup coupon report (U21) has been sent once and the home images
 * are saved. It then works the coupon pager, its page dots and the use buttons through AppDriver.
 * The tests check that the popup coupon opens once, that the coupon tab lists every coupon,
 * confirm and passcode use including the server's error text, and that a use while offline sends
 * no U20.
 */
package com.ralvotro.es.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.MMApplication;
import com.ralvotro.es.network.NetworkAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Job 5: coupons (CouponView). */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    /**
     * setUp resets it, so every test starts from the same stub data and call counts.
     */
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = StubServer.start();
        mServer.reset();
    }

    /** Launches to the popup coupon; waits for the home images too (saved in the background). */
    private MainActivity launch() throws InterruptedException {
        MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        // Fails the test if both conditions are not true within 15 s.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("U21") == 1
                && ((MMApplication) main.getApplication()).setting.imageReadFlag == 1, 15000));
        return main;
    }

    /** The coupon page of the shown pager whose title is the given one. */
    private static View page(MainActivity main, String title) {
        // Only the pager's attached children are searched. The wanted page must be the shown one
        // or a neighbour the ViewPager keeps laid out.
        ViewPager pager = AppDriver.screen(main).getView().findViewById(R.id.couponViewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (AppDriver.find(pager.getChildAt(i), title) != null) {
                return pager.getChildAt(i);
            }
        }
        // Fails the test instead of returning null.
        throw new AssertionError("no page " + title);
    }

    /**
     * Asserts that the dot at index focused uses the focused drawable, and returns the number of
     * dots, one per coupon page.
     */
    private static int dots(MainActivity main, int focused) {
        ViewGroup dots = AppDriver.screen(main).getView().findViewById(R.id.indexViewGroup);
        assertEquals(R.drawable.page_indicator_focused,
                shadowOf(dots.getChildAt(focused).getBackground()).getCreatedFromResId());
        return dots.getChildCount();
    }

    private static AlertDialog dialog() {
        // The most recent alert dialog. Each dialog the app opens replaces the previous one here.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        // String.valueOf turns a dialog without a message into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void popupCouponOnceThenPagesWithDotsAndConfirmedUseShowsUsedStamp() throws Exception {
        // the settings check names popup coupon 3: it opens alone and is reported once (U21)
        MainActivity main = launch();
        assertEquals("CouponView", AppDriver.screenName(main));
        View root = main.getWindow().getDecorView();
        assertTrue(AppDriver.texts(root).contains("お誕生日ケーキプレゼント"));
        assertEquals(1, dots(main, 0));
        // The popup id is cleared both in the app's settings and on the server's member record,
        // which is why the popup opens only once.
        assertEquals(0, ((MMApplication) main.getApplication()).setting.getPopupCouponId());
        assertEquals(0, mServer.data().getAsJsonObject("member").get("PopupCouponId").getAsInt());

        // the coupon tab lists every coupon (A57) as pages with one dot each; no second U21
        assertTrue(AppDriver.tap(main.getTabFragment().getView(), "クーポン"));
        // The tab makes the second A57 call.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A57") == 2, 5000));
        AppDriver.settle();
        // Four coupons give four dots, with the first one focused.
        assertEquals(4, dots(main, 0));
        assertEquals(1, mServer.calls("U21"));
        ViewPager pager = AppDriver.screen(main).getView().findViewById(R.id.couponViewPager);
        // Moving to page 1 must move the focused drawable to dot 1.
        pager.setCurrentItem(1);
        AppDriver.settle();
        dots(main, 1);
        pager.setCurrentItem(0);
        AppDriver.settle();

        // confirm (U20 without a code): the button hides and the used stamp shows on that page
        View first = page(main, "ご来店10%OFF");
        assertTrue(AppDriver.tap(first, "使用する"));
        assertEquals("使用してよろしいですか？", message());
        // The negative button is the one that confirms use on this dialog, as the stamp and
        // UseTimes checks below show.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ImageView used = first.findViewById(R.id.usedImageView);
        assertTrue(AppDriver.waitFor(() -> used.getVisibility() == View.VISIBLE, 10000));
        assertTrue(used.getDrawable() != null);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.useButton).getVisibility());
        JsonObject coupon = mServer.data().getAsJsonArray("coupons").get(0).getAsJsonObject();
        // The server's record of the first coupon now counts one use.
        assertEquals(1, coupon.get("UseTimes").getAsInt());
    }

    @Test
    public void passcodeUseShowsServerErrorThenStamp() throws Exception {
        // Setting PopupCouponId to 2 on the server makes that coupon the popup at launch.
        mServer.data().getAsJsonObject("member").addProperty("PopupCouponId", 2);
        MainActivity main = launch();
        AppDriver.settle();
        View page = page(main, "ドリンク1杯無料");
        View button = page.findViewById(R.id.useButton);
        ImageView used = page.findViewById(R.id.usedImageView);

        // a wrong passcode: the server's error text in an alert, the button back, no stamp
        assertTrue(AppDriver.tap(page, "使用する"));
        ((EditText) dialog().findViewById(R.id.editText)).setText("0000");
        // The positive button submits the typed passcode. The stub rejects "0000" with its own
        // error text.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button shows again once U20 has answered with the error.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("U20") == 1 && button.getVisibility() == View.VISIBLE, 5000));
        assertEquals("承認番号が正しくありません。", message());
        assertEquals(View.GONE, used.getVisibility());

        // the right passcode: the used stamp
        assertTrue(AppDriver.tap(page, "使用する"));
        ((EditText) dialog().findViewById(R.id.editText)).setText("1234");
        // "1234" is the passcode the stub accepts.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(() -> used.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    @Test
    public void confirmedUseWhileOfflineKeepsTheUseButton() throws Exception {
        MainActivity main = launch();
        AppDriver.settle();
        View page = page(main, "お誕生日ケーキプレゼント");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            // This coupon's button reads 受け取る instead of 使用する.
            assertTrue(AppDriver.tap(page, "受け取る"));
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppDriver.settle();
            // The offline check fails before any request, so U20 is never called and the button
            // stays visible.
            assertEquals("ネットワーク接続が出来ません。", message());
            assertEquals(0, mServer.calls("U20"));
            assertEquals(View.VISIBLE, page.findViewById(R.id.useButton).getVisibility());
        } finally {
            // Restores a connected Wi-Fi network even when an assertion fails, so later tests do
            // not start offline.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            NetworkAPI.sharedInstance(main);
        }
    }
}
