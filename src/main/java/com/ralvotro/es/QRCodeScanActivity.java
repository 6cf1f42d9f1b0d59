/*
 * Scans one barcode and returns its text to the caller. On a decode, the text is set as RESULT_OK
 * under the "code" extra before the activity finishes. The close button instead returns
 * RESULT_CANCELED with no data. onResume and onPause start and stop the scanner view along with
 * the activity.
 */
package com.ralvotro.es;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralvotro.es.common.DesignSetting;
import com.ralvotro.es.common.MMApplication;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class QRCodeScanActivity extends Activity {

    private CompoundBarcodeView mBarcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);

        MMApplication app = (MMApplication) getApplication();
        DesignSetting designSetting = app.designSetting;
        int headerColor = designSetting.getHeaderColor();
        int headerTextColor = designSetting.getHeaderTextColor();

        View header = findViewById(R.id.header);
        header.setBackgroundColor(headerColor);

        //
        // 閉じるボタン
        //
        ImageView closeView = (ImageView) findViewById(R.id.closeView);
        // The close icon is tinted with the header text colour from the design setting.
        closeView.setColorFilter(headerTextColor);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        mBarcodeView = (CompoundBarcodeView) findViewById(R.id.barcodeView);

        // decodeSingle delivers only the first decoded result, so the activity finishes after one
        // scan. Possible result points are ignored.
        mBarcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                String text = result.getText();
                Intent intent = new Intent();
                intent.putExtra("code", text);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning runs only between onResume and onPause, following the activity lifecycle.
        mBarcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }
}
