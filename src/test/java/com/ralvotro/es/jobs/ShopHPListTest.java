/*
 * Opens the shop homepage list from the home menu and checks the three titles served by A52. It
 * taps the second title and expects the web screen at that page's URL, with the chosen index
 * stored in the application. Going back must rebuild the list with a second A52 call.
 */
package com.ralvotro.es.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Job 17: the shop pages list (A52) opens the tapped title's page. */
@RunWith(RobolectricTestRunner.class)
public class ShopHPListTest {

    @Test
    public void titleOpensItsPage() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        MainActivity main = ShopTest.launchHome(server);
        ShopTest.tapMenu(main, "ホームページ");
        assertTrue(AppDriver.waitFor(() -> server.calls("A52") > 0, 5000));
        AppDriver.settle();
        assertEquals("ShopHPListView", AppDriver.screenName(main));
        ListView list = AppDriver.screen(main).getView().findViewById(R.id.shopHPListView);
        // Each title is followed by a newline, so the expected string pins all three rows and
        // their order.
        assertEquals("こむぎ堂について\nパンのこだわり\n採用情報\n", AppDriver.texts(list));

        // Position 1 and id 1 select the second row; that index is what shopHPListSelectedIndex
        // must hold below.
        assertTrue(list.performItemClick(list.getChildAt(1), 1, 1));
        AppDriver.settle();
        assertEquals("MMWebView", AppDriver.screenName(main));
        assertEquals(1, main.getMMApplication().shopHPListSelectedIndex);
        WebView web = (WebView) AppDriver.screen(main).getView();
        assertEquals(server.url("customer/sv/CustomerHP.php?c=M0012345&page=bread"),
                shadowOf(web).getLastLoadedUrl());

        // back returns to the list, which asks A52 again
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        main.onBackPressed();
        // A count of exactly 2 shows the list asked A52 once more on return rather than reusing
        // its first answer.
        assertTrue(AppDriver.waitFor(() -> server.calls("A52") == 2, 5000));
        assertEquals("ShopHPListView", AppDriver.screenName(main));
    }
}
