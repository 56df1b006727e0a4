package com.brivovan.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivovan.android.util.Extras;
import com.brivovan.android.util.zLog;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Full-screen camera scanner started by ActionScanBarcodeFragment (request REQUEST_SCAN_BARCODE).
 * The first code read is returned as I_EXTRA_SCANNED_CODE with RESULT_OK; back returns
 * RESULT_CANCELED.
 */
public class ScanBarcodeActivity extends Activity implements ZXingScannerView.ResultHandler {

    public static final String TAG = "SCAN_BARCODE_ACTIVITY";

    private ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is held only while the screen is in the foreground.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        zLog.d(TAG, "scanned: " + result.getText());
        Intent i = new Intent();
        i.putExtra(Extras.I_EXTRA_SCANNED_CODE, result.getText());
        setResult(RESULT_OK, i);
        finish();
    }
}
