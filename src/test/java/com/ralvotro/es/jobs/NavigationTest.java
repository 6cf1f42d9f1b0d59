/*
 * Checks the tab bar, the per-tab back stacks, the title's back button, device back and the side
 * menu. All tests share StartTest's server and its helpers (home, screen, tapTab, back) and assert
 * the current screen name after each step. Stack behaviour is shown by switching tabs while one is
 * deep and then coming back, and by pressing back until the activity finishes.
 */
package com.ralvotro.es.jobs;

import static com.ralvotro.es.jobs.StartTest.back;
import static com.ralvotro.es.jobs.StartTest.screen;
import static com.ralvotro.es.jobs.StartTest.tapTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Job 4: tab bar, per-tab back stacks, device and title back, side menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class NavigationTest {
    private StubServer mServer;

    @Before
    public void setUp() {
        // StartTest.server supplies the stub set up the way these navigation tests need; its setup
        // lives in StartTest.
        mServer = StartTest.server();
    }

    /** Home → お知らせ (menu) → the type 2 news page. */
    static void openNewsPage(MainActivity main) throws InterruptedException {
        assertTrue(HomeTest.cell(main, "お知らせ").findViewById(R.id.home_button).performClick());
        screen(main, "NewsView");
        View root = main.getWindow().getDecorView();
        assertTrue(AppDriver.waitFor(() -> AppDriver.find(root, "詳しく見る") != null, 10000));
        assertTrue(AppDriver.tap(root, "詳しく見る"));
        screen(main, "MMWebView");
    }

    @Test
    public void tabsOpenTheirMenusKeepTheirOwnStacksAndRetapGoesToTheTop() throws Exception {
        MainActivity main = StartTest.home(mServer);
        // texts gives one line per text in view order, so this fixes the tab order as well as the
        // labels.
        assertEquals("ホーム\nクーポン\nポイント\n店舗\nインフォ\n", AppDriver.texts(main.getTabFragment().getView()));
        tapTab(main, "クーポン");
        screen(main, "CouponView");
        tapTab(main, "ポイント");
        screen(main, "PointStampView");
        tapTab(main, "店舗");
        screen(main, "ShopTopView");
        tapTab(main, "インフォ");
        screen(main, "InfoView");

        // the home tab goes two screens deep, the info tab meanwhile keeps it
        tapTab(main, "ホーム");
        screen(main, "HomeView");
        openNewsPage(main);
        tapTab(main, "インフォ");
        screen(main, "InfoView");
        tapTab(main, "ホーム");
        // NewsView rather than HomeView shows the home tab kept its own stack while the info tab
        // was current.
        screen(main, "NewsView");
        // tapping the current tab again: its top, its stack emptied
        tapTab(main, "ホーム");
        screen(main, "HomeView");
        // Stack index 0 is the home tab, the same index getCurrentTabIndex reports for home in the
        // last test.
        assertEquals(0, main.getBackStack().size(0));
    }

    @Test
    public void sideMenuTitleBackAndDeviceBackWalkTheTabStack() throws Exception {
        MainActivity main = StartTest.home(mServer);
        View menuButton = main.findViewById(R.id.main_title_menuBtn);
        View side = main.findViewById(R.id.side_menu);
        assertFalse(side.isShown());
        assertTrue(menuButton.performClick());
        assertEquals("ホーム\n会員証\nお知らせ\nトーク (2)\nフォト\nご予約\n", AppDriver.texts(side));
        assertTrue(AppDriver.tap(side, "お知らせ"));
        screen(main, "NewsView");
        assertFalse(side.isShown());
        // Off the first screen the menu button is hidden and the title's back button (checked
        // next) is shown instead.
        assertFalse(menuButton.isShown());

        // the title's back button
        View titleBack = main.findViewById(R.id.main_title_leftBtn);
        assertTrue(titleBack.isShown());
        titleBack.performClick();
        screen(main, "HomeView");

        // device back: news page → news → home → the app leaves
        openNewsPage(main);
        back(main);
        screen(main, "NewsView");
        back(main);
        screen(main, "HomeView");
        // Back from NewsView and back to HomeView must not finish the activity; only the next back
        // on home does.
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnATabsFirstScreenGoesToTheMainTabAndOnlyThereLeaves() throws Exception {
        // start on the popup coupon (its own tab): the title's 戻る goes home
        mServer.data().getAsJsonObject("member").addProperty("AccessUnit", 0);
        MainActivity main = StartTest.launchHome(mServer, new Intent(Intent.ACTION_MAIN));
        screen(main, "CouponView");
        main.findViewById(R.id.main_title_leftBtn).performClick();
        screen(main, "HomeView");
        // Title back switches the current tab to home, not just the screen.
        assertEquals(0, main.getTabFragment().getCurrentTabIndex());

        // home → クーポン menu → device back → home
        assertTrue(HomeTest.cell(main, "クーポン").findViewById(R.id.home_button).performClick());
        screen(main, "CouponView");
        back(main);
        screen(main, "HomeView");

        // ポイント tab → device back → home; back on home leaves
        tapTab(main, "ポイント");
        screen(main, "PointStampView");
        back(main);
        screen(main, "HomeView");
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }
}
