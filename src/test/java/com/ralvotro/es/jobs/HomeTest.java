/*
 * Robolectric tests for the home screen, using StartTest's launch helpers and stub server. The
 * first test follows start-up order. The popup coupon from the settings check opens first and is
 * reported with U21. Only after going back home does the access unit call (U14) run and show its
 * dialog. The test then checks menu labels, news, badges, and that the dialog and a menu button
 * open their screens. The second test drives the slideshow by advancing the main looper clock and
 * taps slides with synthetic touch events.
 */
package com.ralvotro.es.jobs;

import static com.ralvotro.es.jobs.StartTest.launchHome;
import static com.ralvotro.es.jobs.StartTest.screen;
import static com.ralvotro.es.jobs.StartTest.tapTab;
import static com.ralvotro.es.jobs.StartTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Job 2: the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = StartTest.server();
    }

    /** The cell (button, label, badge) of a main menu entry. */
    static View cell(MainActivity main, String label) {
        // The label is looked up by its text, and its parent is the cell that holds the button,
        // label and badge.
        return (View) AppDriver.find(screen(main, "HomeView").getView(), label).getParent();
    }

    @Test
    public void popupCouponFirstThenHomeWithDesignMenusBadgesAndAccessUnit() throws Exception {
        // the settings check (A62) names popup coupon 3: it opens before anything else
        MainActivity main = launchHome(mServer, new Intent(Intent.ACTION_MAIN));
        // The coupon screen was opened with MenuItemID 3, the popup coupon's id.
        assertEquals(3, screen(main, "CouponView").getArguments().getInt("MenuItemID"));
        assertTrue(AppDriver.waitFor(() -> mServer.calls("U21") == 1, 10000));
        assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains("お誕生日ケーキプレゼント"));
        // U14 is not called while the popup coupon is open.
        assertEquals(0, mServer.calls("U14"));

        // back home: no popup now, so the access unit (U14) dialog
        tapTab(main, "ホーム");
        assertTrue(AppDriver.waitFor(() -> mServer.calls("U14") == 1, 10000));
        AppDriver.settle();
        View home = screen(main, "HomeView").getView();
        StringBuilder labels = new StringBuilder();
        ViewGroup grid = home.findViewById(R.id.menuGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only the first text line of each cell is kept, so badge digits after the label are
            // left out.
            labels.append(AppDriver.texts(grid.getChildAt(i)).split("\n")[0]).append(' ');
        }
        assertEquals("クーポン ポイントカード 会員証 店舗一覧 お知らせ トーク フォト ホームページ インフォメーション ご予約 ",
                labels.toString());
        assertEquals("新作パン登場のお知らせ", ((TextView) home.findViewById(R.id.textView_newsTitle)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.imageView_newbadge).getVisibility());
        View talkBadge = cell(main, "トーク").findViewById(R.id.home_budge);
        assertTrue(talkBadge.isShown());
        // The talk badge shows an unread count of 2. The photo badge is hidden.
        assertEquals("2", ((TextView) talkBadge).getText().toString());
        assertFalse(cell(main, "フォト").findViewById(R.id.home_budge).isShown());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String texts = AppDriver.texts(dialog.getWindow().getDecorView());
        // The access dialog shows points gained (1) before points held (121).
        assertTrue(texts, texts.contains("ポイントゲット\n1\n所持ポイント\n121\n"));
        assertTrue(AppDriver.tap(dialog.getWindow().getDecorView(), "カードを見る"));
        // The button both closes the dialog and opens the point card screen.
        assertFalse(dialog.isShowing());
        screen(main, "PointStampView");

        // a menu button opens its screen
        tapTab(main, "ホーム");
        // The cell's home_button is clicked, not the label.
        assertTrue(cell(main, "会員証").findViewById(R.id.home_button).performClick());
        screen(main, "AccountView");
    }

    @Test
    public void slideshowFlipsWithDotsAndOpensTheTappedSlidesPage() throws Exception {
        MainActivity main = StartTest.home(mServer);
        View home = screen(main, "HomeView").getView();
        ViewFlipper flipper = home.findViewById(R.id.flipper);
        ViewGroup dots = home.findViewById(R.id.indexViewGroup);
        assertEquals(View.VISIBLE, flipper.getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.sigle_slide).getVisibility());
        assertEquals(3, flipper.getChildCount());
        assertEquals(3, dots.getChildCount());
        // every SlideSpeed (3 s) the next slide and its dot
        int shown = flipper.getDisplayedChild();
        // Advancing the main looper clock by 3 s fires the flip timer once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // For example, shown 2 gives next 0.
        int next = (shown + 1) % 3;
        assertEquals(next, flipper.getDisplayedChild());
        for (int i = 0; i < 3; i++) {
            int dot = i == next ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused;
            assertEquals(dot, shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
        }
        // a tap opens the shown slide's page; the third slide has none
        while (flipper.getDisplayedChild() != 2) {
            // Steps 3 s at a time until slide index 2 is shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // The third slide has no page, so the screen stays on home.
        tapSlide(flipper);
        screen(main, "HomeView");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // One more step wraps from slide 2 back to slide 0.
        assertEquals(0, flipper.getDisplayedChild());
        tapSlide(flipper);
        assertEquals(mServer.url("customer/sv/CustomerCampaign.php?c=M0012345&id=1"), url(main));

        // one slide: a single image without dots, its tap opens its page
        JsonArray slides = mServer.data().getAsJsonObject("slides").getAsJsonArray("MainImage");
        // Removing index 2 first keeps index 0 pointing at the first slide, so only the middle
        // slide is left.
        slides.remove(2);
        slides.remove(0);
        // Reopening home reloads the slides from the edited server data.
        tapTab(main, "ホーム");
        View home2 = screen(main, "HomeView").getView();
        assertTrue(AppDriver.waitFor(() -> home2.findViewById(R.id.flipper).getVisibility() == View.GONE, 10000));
        assertTrue(home2.findViewById(R.id.sigle_slide).isShown());
        assertEquals(0, ((ViewGroup) home2.findViewById(R.id.indexViewGroup)).getChildCount());
        assertTrue(home2.findViewById(R.id.sigle_slide).performClick());
        assertEquals(mServer.url("customer/sv/CustomerCampaign.php?c=M0012345&id=2"), url(main));
    }

    private static void tapSlide(View flipper) {
        long t = SystemClock.uptimeMillis();
        // A down event followed by an up event 50 ms later at the same point is handled as a tap
        // on the shown slide.
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }
}
