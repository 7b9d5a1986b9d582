/*
 * Collects a barcode typed into one field, returns it to the caller as SCAN_RESULT, and then
 * closes. The text is sent either when Enter is pressed or one second after the last non-empty
 * change. The delayed send runs on a background timer thread that posts the result back to the UI
 * thread. The timer is interrupted on every new change and in onResume, onPause and onDestroy.
 */
package app.outlink.gol;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

public class BarcodeScannerActivity extends GOLActivity implements View.OnKeyListener {

    private EditText editTextBarcode = null;
    /**
     * The pending timer thread; null when none has been started since the last resume, pause or
     * destroy.
     */
    private Thread t1 = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        controlloLogin = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scanner_activity);
        // Keeps the on-screen keyboard hidden while the field holds focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        editTextBarcode = (EditText) findViewById(R.id.editTextBarcode);

        editTextBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Clearing the field, as onResume does, starts no timer.
                if(s.toString().length()<=0) {
                    return;

                }

                // Each non-empty change stops any running timer and starts a new one-second timer
                // that returns the text.
                if(t1 != null) {
                    t1.interrupt();
                }
                    t1 = new Thread() {

                        @Override
                        public void run() {
                            try {
                                // The text is read when the timer fires, not when it started,
                                // since s is the live Editable; the handler ends the activity, and
                                // onPause then interrupts this loop.
                                while (!isInterrupted()) {
                                    Thread.sleep(1000);  //1000ms = 1 sec
                                    BarcodeScannerActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String ma = s.toString().trim();
                                            gestisciLetturaCodiceABarre(ma);
                                        }
                                    });
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    };

                    t1.start();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any earlier timer is stopped and the field cleared, so returning to the screen starts a
        // fresh read.
        if(t1 != null) {
            t1.interrupt();
            t1 = null;
        }
        editTextBarcode.setText("");
        editTextBarcode.requestFocus();
        editTextBarcode.setOnKeyListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        if(t1 != null) {
            t1.interrupt();
            t1 = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(t1 != null) {
            t1.interrupt();
            t1 = null;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Non-down events are consumed so each Enter sends the text once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER) {

            if (v.getId() == editTextBarcode.getId()) {
                String barcodeScan = editTextBarcode.getText().toString().trim();
                gestisciLetturaCodiceABarre(barcodeScan);
            }
        }
        // Back closes the screen without calling setResult, so the caller gets the default result.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return false;
    }

    private void gestisciLetturaCodiceABarre(String barcodeScan)
    {
        // The toast echoing the code is skipped only when the extra daLogin equals 1.
        if (getIntent().getIntExtra("daLogin", 0) != 1)
            Toast.makeText(this, barcodeScan, Toast.LENGTH_LONG).show();

        Intent intent = new Intent();

        // Ritorniamo il barcode
        intent.putExtra("SCAN_RESULT", barcodeScan);

        // Ritorniamo l'eventuale identificativo dell'azione
        intent.putExtra("azione", getIntent().getIntExtra("azione", 1));

        // Ritorniamo l'eventuale identificativo del gruppo
        int groupPosition = getIntent().getIntExtra("groupPosition", -1);
        // azione defaults to 1, and groupPosition is passed back only when the caller supplied
        // one; a missing extra reads as -1 and is left out.
        if(groupPosition != -1) {
            intent.putExtra("groupPosition", groupPosition);
        }

        setResult(RESULT_OK, intent);

        finish();
    }

}
