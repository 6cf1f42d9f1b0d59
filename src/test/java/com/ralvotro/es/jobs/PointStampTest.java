/*
 * Checks the point and stamp card screen against the stub server: the card HTML with the count
 * from A70, the expiry dialog fed by A69, the history and code input web pages, and the exchange
 * check through A66. openCard launches without changing the popup coupon setting, so it waits on
 * the landing screen's U21 call and the home images before switching to the point tab. The second
 * test turns every display flag off and clears the mail address to see the card and buttons hidden
 * and the exchange notice leading to member edit.
 */
package com.ralvotro.es.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.MMApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Job 6: the point/stamp card (PointStampView). Its QR path is in QRCodeScanTest. */
@RunWith(RobolectricTestRunner.class)
public class PointStampTest {
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = StubServer.start();
        // Unlike MemberTest, PopupCouponId is left as reset, so the launch lands on the popup
        // coupon.
        mServer.reset();
    }

    /** Launches (landing on the popup coupon) and taps the point tab. */
    private MainActivity openCard() throws Exception {
        MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        // lands on the popup coupon; the home images (saved in the background) done too
        assertTrue(AppDriver.waitFor(() -> mServer.calls("U21") == 1
                && ((MMApplication) main.getApplication()).setting.imageReadFlag == 1, 15000));
        assertTrue(AppDriver.tap(main.getTabFragment().getView(), "ポイント"));
        assertEquals("PointStampView", AppDriver.screenName(main));
        // Opening the card makes exactly one A68 and one A69 call, awaited before the screen is
        // settled.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A68") == 1 && mServer.calls("A69") == 1, 5000));
        AppDriver.settle();
        return main;
    }

    private static View view(MainActivity main) {
        return AppDriver.screen(main).getView();
    }

    private static String loadedUrl(MainActivity main) {
        return shadowOf((WebView) view(main)).getLastLoadedUrl();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) throws InterruptedException {
        // Clicks a button of the most recent dialog, then steps the app so the resulting screen
        // change can be read.
        dialog().getButton(button).performClick();
        AppDriver.step();
    }

    /** Device back from a web page once it has started loading. */
    private static void back(MainActivity main, String screen) {
        // No real page load happens under the shadow WebView, so onPageStarted is fed by hand for
        // the last loaded URL before back is pressed and the reached screen is checked.
        WebView web = (WebView) view(main);
        shadowOf(web).getWebViewClient().onPageStarted(web, loadedUrl(main), null);
        main.onBackPressed();
        assertEquals(screen, AppDriver.screenName(main));
    }

    @Test
    public void cardWithCountsExpiryHistoryCodeInputAndExchange() throws Exception {
        MainActivity main = openCard();
        // card HTML loaded, then A70's count written into it
        WebView card = view(main).findViewById(R.id.webCard);
        assertTrue(AppDriver.waitFor(() -> shadowOf(card).getLastLoadDataWithBaseURL() != null, 5000));
        String html = shadowOf(card).getLastLoadDataWithBaseURL().data;
        // 120 is the stub member's count from A70, written into the loaded card HTML.
        assertTrue(html, html.contains("<p style=\"font-size:32px\">120 ポイント</p>"));
        assertEquals(1, mServer.calls("A70"));
        String texts = AppDriver.texts(view(main));
        for (String button : new String[]{"QRコードを読み取る", "コードを入力", "有効期限", "履歴", "ポイント交換"}) {
            assertTrue(button, texts.contains(button));
        }

        // expiry list (A69) in a dialog, a line per date
        assertTrue(AppDriver.tap(view(main), "有効期限"));
        String expiry = String.valueOf(shadowOf(dialog()).getMessage());
        // Dates vary, so only their shape is matched: two lines, 80 then 40 points, which add up
        // to the 120 on the card.
        assertTrue(expiry, expiry.matches("\\d{4}/\\d\\d/\\d\\d    80ポイント\n\\d{4}/\\d\\d/\\d\\d    40ポイント\n"));
        dialog().dismiss();

        // history page
        assertTrue(AppDriver.tap(view(main), "履歴"));
        assertEquals("MMWebView", AppDriver.screenName(main));
        assertEquals(mServer.url("customer/sv/CustomerUnitHistory.php?c=M0012345"), loadedUrl(main));
        back(main, "PointStampView");
        AppDriver.settle();

        // code input: the code URL with the code and the current location
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6585);
        fix.setLongitude(139.6982);
        fix.setTime(System.currentTimeMillis());
        // A simulated GPS fix, settled so the app has it before the code is entered.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppDriver.settle();
        assertTrue(AppDriver.tap(view(main), "コードを入力"));
        ((EditText) dialog().findViewById(R.id.editText)).setText("KOMUGI2024");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("MMWebView", AppDriver.screenName(main));
        // The code and the simulated latitude and longitude are appended to the code URL.
        assertEquals(mServer.url("customer/sv/CustomerUnitCode.php?c=M0012345&code=KOMUGI2024"
                + "&latitude=35.6585&longitude=139.6982"), loadedUrl(main));
        back(main, "PointStampView");
        AppDriver.settle();

        // exchange check (A66) passes: the exchange list
        assertTrue(AppDriver.tap(view(main), "ポイント交換"));
        assertTrue(AppDriver.waitFor(() -> AppDriver.screenName(main).equals("ExchangeListView"), 5000));
        assertEquals(1, mServer.calls("A66"));
    }

    @Test
    public void flagsHideCardAndButtonsAndExchangeNoticeLeadsToMemberEdit() throws Exception {
        JsonObject unitCard = mServer.data().getAsJsonObject("unitCard");
        // All five display flags off, which should hide the card WebView and its four buttons.
        for (String flag : new String[]{"UnitCardFlag", "QRCodeFlag", "CodeFlag", "ExpiryButtonFlag", "HistoryButtonFlag"}) {
            unitCard.addProperty(flag, false);
        }
        mServer.data().getAsJsonObject("member").addProperty("Mail", "");
        MainActivity main = openCard();
        for (int id : new int[]{R.id.webCard, R.id.qrcodeBtn, R.id.codeBtn, R.id.expiryBtn, R.id.historyBtn}) {
            assertEquals(View.GONE, view(main).findViewById(id).getVisibility());
        }
        // With the card hidden, its page is never fetched.
        assertEquals(0, mServer.calls("CustomerUnitCard.php"));

        // no mail address: a notice whose button opens member edit at the start URL
        assertTrue(AppDriver.tap(view(main), "ポイント交換"));
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A66") == 1 && dialog() != null && dialog().isShowing(), 5000));
        // The point screen's wording for the missing mail address differs from the member card's.
        assertEquals("ポイントの交換にはメールアドレスの登録が必要です。", String.valueOf(shadowOf(dialog()).getMessage()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("MemberEditWebView", AppDriver.screenName(main));
        assertEquals(mServer.url("customer/sv/CustomerMemberEdit.php?c=M0012345"), loadedUrl(main));
    }
}
