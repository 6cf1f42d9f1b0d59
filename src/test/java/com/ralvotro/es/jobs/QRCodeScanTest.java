/*
 * Drives the point card's QR button end to end against the stub server. The app launches and the
 * point tab opens; the scanner is started for a result and then built by Robolectric from that
 * same intent. The test scans twice. First it closes the scanner and checks that a cancelled
 * result leaves the card screen in place. Then it posts a decode result into the barcode view's
 * handler, so the scanner finishes with the text as "code", and that result, fed back to the main
 * activity, must open the web screen at the stub's QR URL.
 */
package com.ralvotro.es.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.ralvotro.es.MainActivity;
import com.ralvotro.es.QRCodeScanActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.MMApplication;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Job 22 (QRCodeScanActivity) and the point card's QR path (job 6). */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScanTest {

    /** The scanner the point card's QR button started. */
    private static QRCodeScanActivity startScan(MainActivity main, ShadowActivity.IntentForResult[] started) {
        // The tap must succeed and must start an activity for result. Its recorded intent is kept
        // in started[0] so the caller can later route the scanner's result back with
        // receiveResult.
        assertTrue(AppDriver.tap(AppDriver.screen(main).getView(), "QRコードを読み取る"));
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRCodeScanActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the barcode view and its handler exist before
        // the test reaches into them.
        return Robolectric.buildActivity(QRCodeScanActivity.class, started[0].intent).setup().get();
    }

    @Test
    public void scanReturnsCodeToPointCardAndCloseCancels() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        // Waits up to 15 s until the stub has answered U21 exactly once and imageReadFlag has
        // reached 1, so the tab tap below does not race start-up loading.
        assertTrue(AppDriver.waitFor(() -> server.calls("U21") == 1
                && ((MMApplication) main.getApplication()).setting.imageReadFlag == 1, 15000));
        assertTrue(AppDriver.tap(main.getTabFragment().getView(), "ポイント"));
        assertTrue(AppDriver.waitFor(() -> server.calls("A68") == 1, 5000));
        AppDriver.settle();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];

        // close: cancelled without data; the card stays
        QRCodeScanActivity scan = startScan(main, started);
        assertTrue(scan.findViewById(R.id.closeView).performClick());
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        // Robolectric does not hand a finished activity's result to its caller, so the result code
        // and intent are passed to the main activity by hand.
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_CANCELED, shadowOf(scan).getResultIntent());
        assertEquals("PointStampView", AppDriver.screenName(main));

        // a scan, delivered as the decoder thread does, returns its text as "code"
        scan = startScan(main, started);
        CompoundBarcodeView barcode = scan.findViewById(R.id.barcodeView);
        // Reflection reaches the private resultHandler of the inner barcode view; a message posted
        // there arrives the way a decoder-thread scan would, with no camera.
        Field field = barcode.getBarcodeView().getClass().getDeclaredField("resultHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(barcode.getBarcodeView());
        Result result = new Result("QR-SHIBUYA", null, null, BarcodeFormat.QR_CODE);
        handler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(result, null)).sendToTarget();
        // step() lets the looper deliver the posted message; only after that is the scanner
        // expected to be finishing.
        AppDriver.step();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent data = shadowOf(scan).getResultIntent();
        assertEquals("QR-SHIBUYA", data.getStringExtra("code"));

        // the point card opens the QR URL with the code and the location
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, data);
        assertEquals("MMWebView", AppDriver.screenName(main));
        // No location fix is simulated in this test, and the expected URL carries 0.0 for both
        // latitude and longitude.
        assertEquals(server.url("customer/sv/CustomerUnitCode.php?c=M0012345&qrparam=QR-SHIBUYA&latitude=0.0&longitude=0.0"),
                shadowOf((WebView) AppDriver.screen(main).getView()).getLastLoadedUrl());
    }
}
