/*
 * Robolectric tests for the point exchange lists, run against a stub server. openExchange launches
 * the app, waits for the popup report and the home images, opens the point card tab (A68) and taps
 * ポイント交換. list then waits for the n-th A67 call that fills the shown list. Rows are found by their
 * text and clicked through the ListView. Tapping an item must leave the Web screen showing that
 * item's page.
 */
package com.ralvotro.es.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.MMApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Job 7: the exchange lists (ExchangeListView, ExchangeSubListView), reached from the point card. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = StubServer.start();
        mServer.reset();
    }

    /**
     * Each step waits for a server call or a screen name before the next tap, because loading is
     * asynchronous.
     */
    private MainActivity openExchange() throws Exception {
        MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppDriver.waitFor(() -> mServer.calls("U21") == 1
                && ((MMApplication) main.getApplication()).setting.imageReadFlag == 1, 15000));
        assertTrue(AppDriver.tap(main.getTabFragment().getView(), "ポイント"));
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A68") == 1, 5000));
        AppDriver.settle();
        assertTrue(AppDriver.tap(AppDriver.screen(main).getView(), "ポイント交換"));
        assertTrue(AppDriver.waitFor(() -> AppDriver.screenName(main).equals("ExchangeListView"), 5000));
        return main;
    }

    /** The shown list once A67 (the n-th call) has filled it. */
    private ListView list(MainActivity main, int call) throws InterruptedException {
        // The first list makes A67 call 1, and opening a branch makes call 2.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A67") == call, 5000));
        AppDriver.settle();
        return AppDriver.screen(main).getView().findViewById(R.id.exchangeListView);
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        // The message includes the list's texts to show what was on screen.
        throw new AssertionError("no row " + text + " in\n" + AppDriver.texts(list));
    }

    private static void tapRow(ListView list, String text) {
        View row = row(list, text);
        // ListView children are only the rows attached now, so the adapter position is the child
        // index plus the first visible position. For example, child 2 with first visible position
        // 4 is position 6.
        int position = list.indexOfChild(row) + list.getFirstVisiblePosition();
        assertTrue(list.performItemClick(row, position, position));
    }

    private static String loadedUrl(MainActivity main) {
        // Asserts the Web screen is showing before reading its WebView's last loaded URL from the
        // shadow.
        assertEquals("MMWebView", AppDriver.screenName(main));
        return shadowOf((WebView) AppDriver.screen(main).getView()).getLastLoadedUrl();
    }

    @Test
    public void itemRowsOpenTheItemPage() throws Exception {
        // 80 units: the 100 unit item is shown without the right to exchange
        mServer.data().getAsJsonObject("member").getAsJsonArray("Expiry").get(1).getAsJsonObject().addProperty("Unit", 0);
        MainActivity main = openExchange();
        ListView list = list(main, 1);
        assertEquals(3, list.getAdapter().getCount());
        String[][] rows = {{"オリジナルトートバッグ", "100:"}, {"焼き菓子セット", "50:"}, {"食パン1斤", "30:"}};
        for (String[] item : rows) {
            View row = row(list, item[0]);
            assertEquals(item[1], String.valueOf(((TextView) row.findViewById(R.id.unit)).getText()));
            // Only the 100-unit item, which costs more than the balance, hides rightImage.
            assertEquals(item[1].equals("100:") ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.rightImage).getVisibility());
            // exchangeCount stays hidden here. The second test shows it with unit flag 2.
            assertEquals(View.INVISIBLE, row.findViewById(R.id.exchangeCount).getVisibility());
        }
        tapRow(list, "焼き菓子セット");
        // The page URL carries the stub's member code and the id of the tapped item.
        assertEquals(mServer.url("customer/sv/CustomerExchangeItem.php?c=M0012345&item=2"), loadedUrl(main));
    }

    @Test
    public void branchRowsOpenThatBranchsItemsThenTheItemPage() throws Exception {
        // TransitType 2 makes the first list show branches instead of items.
        mServer.data().getAsJsonObject("exchange").addProperty("TransitType", 2);
        // a stamp card (unit flag 2) also shows how many times an item can be had
        mServer.data().getAsJsonObject("setting").addProperty("UnitFlag", 2);
        MainActivity main = openExchange();
        ListView list = list(main, 1);
        String texts = AppDriver.texts(list);
        // Each branch row shows its name and then its address, in the server's order.
        assertTrue(texts, texts.contains("こむぎ堂 渋谷店\n東京都渋谷区道玄坂2-10-7\nこむぎカフェ 銀座店\n東京都中央区銀座4-6-16"));

        // the second branch: its own items (A67 again)
        tapRow(list, "こむぎカフェ 銀座店");
        assertEquals("ExchangeSubListView", AppDriver.screenName(main));
        // The sub-list is filled by a second A67 call for the tapped branch's items.
        list = list(main, 2);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, "ドリップコーヒーセット");
        // The row shows how many times the item can be had, here ×1.
        assertEquals("×1", String.valueOf(((TextView) row.findViewById(R.id.exchangeCount)).getText()));
        assertEquals(View.VISIBLE, row.findViewById(R.id.exchangeCount).getVisibility());
        tapRow(list, "ドリップコーヒーセット");
        assertEquals(mServer.url("customer/sv/CustomerExchangeItem.php?c=M0012345&item=5"), loadedUrl(main));
    }
}
