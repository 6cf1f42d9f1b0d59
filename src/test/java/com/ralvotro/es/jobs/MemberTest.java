/*
 * Drives the app under Robolectric against a local stub server to check the member card screen and
 * the member edit web screen. Each test resets the stub data, reaches the card through openCard,
 * then reads what the card WebView was given and counts the stub's calls by name to prove which
 * requests ran and how often. The tests expect the card page to be fetched once and reused on
 * later visits, with only its counts refreshed, unless a finished edit's notice is confirmed.
 * Dialog checks read the latest shadow alert dialog, so each one applies to the most recently
 * shown dialog.
 */
package com.ralvotro.es.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.MMApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Jobs 8 and 9: the member card (AccountView) and member edit (MemberEditWebView). */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {
    private StubServer mServer;

    @Before
    public void setUp() {
        // reset runs before the data edit below, so the PopupCouponId change sits on top of the
        // reset data for this test.
        mServer = StubServer.start();
        mServer.reset();
        // With PopupCouponId at zero the launch is expected to land on HomeView, as openCard
        // asserts; PointStampTest keeps the stub's value and lands on the popup coupon instead.
        mServer.data().getAsJsonObject("member").addProperty("PopupCouponId", 0);
    }

    /** Launches to home and taps its member card menu. */
    private MainActivity openCard() throws Exception {
        MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        // Waits up to 15000 ms for imageReadFlag to reach 1, so the home images are in place
        // before the screen is settled and inspected.
        assertTrue(AppDriver.waitFor(() -> ((MMApplication) main.getApplication()).setting.imageReadFlag == 1, 15000));
        AppDriver.settle();
        assertEquals("HomeView", AppDriver.screenName(main));
        // a home menu button: its image under the label takes the tap
        View label = AppDriver.find(AppDriver.screen(main).getView(), "会員証");
        // The click goes to the home_button found under the label's parent view; performClick
        // returns true only when a click listener was attached.
        assertTrue(((View) label.getParent()).findViewById(R.id.home_button).performClick());
        assertEquals("AccountView", AppDriver.screenName(main));
        return main;
    }

    /** The card HTML shown, or "". */
    private static String shown(MainActivity main) {
        WebView card = AppDriver.screen(main).getView().findViewById(R.id.webMembersCard);
        // Yields an empty string when the WebView is absent or has not yet had loadDataWithBaseURL
        // called, so callers can treat isEmpty as "nothing shown yet".
        return card == null || shadowOf(card).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(card).getLastLoadDataWithBaseURL().data;
    }

    /** The card HTML shown once A63 (the n-th call) has been answered. */
    private String card(MainActivity main, int call) throws InterruptedException {
        // call is the exact A63 count to wait for: card(main, 2) after coming back to the card
        // returns only once a second A63 has been answered and the WebView holds HTML.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A63") == call && !shown(main).isEmpty(), 5000));
        return shown(main);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String loadedUrl(MainActivity main) {
        // On the member edit screen the fragment's root view is itself the WebView, hence the
        // cast.
        return shadowOf((WebView) AppDriver.screen(main).getView()).getLastLoadedUrl();
    }

    @Test
    public void cardWithCountsCachedBarcodeAndExchangeCheck() throws Exception {
        MainActivity main = openCard();
        // First visit: one A63 answer is awaited here and one A70 call is checked next.
        String html = card(main, 1);
        assertEquals(1, mServer.calls("A70"));
        // 120 units + 1 granted at home (U14)
        assertTrue(html, html.contains("ポイント 121 pt</p><p>来店回数 8 回</p><p>お買上金額 15400 円"));
        // The cached copy still holds an empty visit span while the shown HTML has the count
        // filled in, so counts are expected to be written into the cached template at display time
        // rather than stored in it.
        String cached = main.getSharedPreferences("MemberCard", Context.MODE_PRIVATE).getString("MemberCardKey", "");
        assertTrue(cached.contains("<span id=\"visit\"></span>"));
        View view = AppDriver.screen(main).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.barcode).getVisibility());
        assertTrue(AppDriver.find(view, "会員情報の登録・変更") != null);

        // exchange check (A66) passes: the exchange list; back shows the cached card with new counts
        assertTrue(AppDriver.tap(view, "ポイント交換"));
        assertTrue(AppDriver.waitFor(() -> AppDriver.screenName(main).equals("ExchangeListView"), 5000));
        // VisitCount is raised while the exchange list is up, so the card shown after back can
        // only read 9 if A63 is asked again.
        mServer.data().getAsJsonObject("member").addProperty("VisitCount", 9);
        main.onBackPressed();
        assertEquals("AccountView", AppDriver.screenName(main));
        assertTrue(card(main, 2).contains("来店回数 9 回"));
        // Still one page fetch: the second showing reused the cached card and only refreshed its
        // counts.
        assertEquals(1, mServer.calls("CustomerMemberCard.php"));

        // no mail address: a notice whose button opens member edit at the start URL
        mServer.data().getAsJsonObject("member").addProperty("Mail", "");
        assertTrue(AppDriver.tap(AppDriver.screen(main).getView(), "ポイント交換"));
        // Two A66 calls because the first exchange tap above already made one.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A66") == 2 && dialog() != null && dialog().isShowing(), 5000));
        assertEquals("メールアドレスが未登録です。会員情報を登録してください。", String.valueOf(shadowOf(dialog()).getMessage()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.step();
        assertEquals("MemberEditWebView", AppDriver.screenName(main));
        assertEquals(mServer.url("customer/sv/CustomerMemberEdit.php?c=M0012345"), loadedUrl(main));
    }

    @Test
    public void editFinishReturnsToCardWithNoticeAndReloadsIt() throws Exception {
        MainActivity main = openCard();
        card(main, 1);
        assertTrue(AppDriver.tap(AppDriver.screen(main).getView(), "会員情報の登録・変更"));
        assertEquals("MemberEditWebView", AppDriver.screenName(main));
        WebView web = (WebView) AppDriver.screen(main).getView();
        String start = mServer.url("customer/sv/CustomerMemberEdit.php?c=M0012345");
        assertEquals(start, loadedUrl(main));

        // the form page itself changes nothing; reaching the finish page returns to the card
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Finishing the start URL itself must leave the screen on MemberEditWebView; only the
        // finish page (further down) returns to the card.
        client.onPageFinished(web, start);
        // a phone link with no phone app: the notice, no crash
        shadowOf(main.getApplication()).checkActivities(true);
        // A true result means the client handled the tel URL itself instead of letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0312345678"));
        assertEquals("アプリをインストールしてください", ShadowToast.getTextOfLatestToast());
        assertEquals("MemberEditWebView", AppDriver.screenName(main));
        client.onPageFinished(web, mServer.url("customer/sv/CustomerMemberEditFinish.php?c=M0012345"));
        assertEquals("AccountView", AppDriver.screenName(main));
        assertEquals("会員情報を更新しました。", String.valueOf(shadowOf(dialog()).getMessage()));
        // The edited flag is already false while the notice is up; the third test sets it by hand
        // to reach the notice from home.
        assertFalse(((MMApplication) main.getApplication()).setting.isMemberEdited());

        // confirming the notice loads the card page again instead of the cached one
        card(main, 2);
        JsonObject cards = mServer.data().getAsJsonObject("cards");
        // The stub's card HTML is changed only after the first fetch, so the marker text can only
        // appear through a fresh fetch, not the cache.
        cards.addProperty("member", cards.get("member").getAsString().replace("会員証", "会員証（更新）"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second page fetch proves confirming the notice bypassed the cached card.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("CustomerMemberCard.php") == 2, 5000));
        assertTrue(AppDriver.waitFor(() -> shown(main).contains("会員証（更新）"), 5000));
    }

    @Test
    public void noticeConfirmedBeforeTheCardAnswersLoadsTheNewCard() throws Exception {
        MainActivity main = openCard();
        card(main, 1);
        main.onBackPressed();
        assertEquals("HomeView", AppDriver.screenName(main));
        // an edit just finished: the notice shows and is confirmed before A70 and A63 answer
        ((MMApplication) main.getApplication()).setting.setMemberEdited(true);
        JsonObject cards = mServer.data().getAsJsonObject("cards");
        cards.addProperty("member", cards.get("member").getAsString().replace("会員証", "会員証（更新）"));
        View label = AppDriver.find(AppDriver.screen(main).getView(), "会員証");
        assertTrue(((View) label.getParent()).findViewById(R.id.home_button).performClick());
        // No wait between the menu tap and the confirm: the notice is expected to be showing as
        // soon as the click returns.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(() -> shown(main).contains("会員証（更新）"), 5000));
        // Exactly two fetches: the one from openCard and the one from the confirmed notice, with
        // none added by the still pending requests.
        assertEquals(2, mServer.calls("CustomerMemberCard.php"));
    }
}
