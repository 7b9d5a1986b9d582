/*
 * Scans a code with the camera and returns its text to the caller as SCAN_RESULT, echoing the
 * caller's azione extra (1 when absent). The camera runs between onResume and onPause, and the
 * first decoded result ends the activity with RESULT_OK.
 */
package app.outlink.gol;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeScanner extends GOLActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle state) {
        controlloLogin = false;
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        try {
            // A failure while installing the scanner view is shown as a toast with the exception
            // text instead of ending onCreate.
            setContentView(mScannerView);                // Set the scanner view as the content view
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("SCAN_RESULT", rawResult.getText());
        resultIntent.putExtra("azione", this.getIntent().getIntExtra("azione", 1));
        // -1 stands for an absent extra, so the reply carries groupPosition only when the caller
        // sent one.
        int groupPosition = this.getIntent().getIntExtra("groupPosition", -1);
        if (groupPosition != -1)
            resultIntent.putExtra("groupPosition", groupPosition);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
