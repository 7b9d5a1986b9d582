/*
 * Opens a FishBun album picker for choosing several images and returns the chosen image Uris to
 * the calling activity. onCreate reads the count limits from the launching intent, sizes the grid
 * and starts the album. The picker's answer comes back through onActivityResult, which orders the
 * Uris, returns them under "imageData" and closes the activity.
 */
package app.outlink.gol;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.MimeType;
import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public class MultipleImagesPicker extends GOLActivity {
    private ArrayList<Uri> path = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the caller omits the extras, the limits default to at most 100 and at least 1
        // image.
        int maxImmagini = getIntent().getIntExtra("maxImages", 100);
        int minImmagini = getIntent().getIntExtra("minImages", 1);

        // The picker uses three columns by default. A device reporting no phone type gets four.
        // Any failure while asking keeps three, including a null TelephonyManager, which
        // requireNonNull turns into a caught exception.
        int grid = 3;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
            // dispositivi senza telefonia (tablet): griglia più ampia
            if (Objects.requireNonNull(telephonyManager).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                grid = 4;
            }
        } catch (Exception ignore) {}

        // GIFs are excluded from selection. The picker stays open when the maximum is reached, so
        // the user confirms with the done menu.
        FishBun.with(MultipleImagesPicker.this)
                .setImageAdapter(new GlideAdapter()) // inserisci la libreria che vuoi usare se differente dall'impostazione di default
                .setMaxCount(maxImmagini)
                .setMinCount(minImmagini)
                .setPickerSpanCount(grid)
                .setActionBarColor(Color.parseColor("#222222"), Color.parseColor("#111111"))
                .setActionBarTitleColor(Color.parseColor("#ffffff"))
                .setAlbumSpanCount(1, 2)
                .setButtonInAlbumActivity(true)
                .setReachLimitAutomaticClose(false)
                .setAllViewTitle(getResources().getString(R.string.tutte))
                .setMenuDoneText(getResources().getString(R.string.fatto))
                .setMenuAllDoneText(getResources().getString(R.string.tutto_fatto))
                .setActionBarTitle(getResources().getString(R.string.seleziona_immagini))
                .textOnImagesSelectionLimitReached(getResources().getString(R.string.errore_max_selezione_immagini))
                .textOnNothingSelected(getResources().getString(R.string.errore_min_selezione_immagini))
                .exceptMimeType(Arrays.asList(MimeType.GIF))
                .setIsShowCount(true)
                .startAlbum();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 27 is handled. For any other code the activity neither sets a result
        // nor finishes.
        switch (requestCode) {
            case 27: {
                switch (resultCode) {
                    // Without RESULT_OK no result is set, so after finish the caller receives the
                    // default cancelled result.
                    case RESULT_OK: {
                        path = data.getParcelableArrayListExtra("intent_path");

                        // List.sort needs API 24; on older versions the Uris keep the picker's
                        // order. Reversing after the sort gives the opposite of
                        // PickerUriComparator's order.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (path != null) {
                                path.sort(new PickerUriComparator(this));
                                Collections.reverse(path);
                            }
                        }

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("imageData", path);
                        setResult(RESULT_OK, returnIntent);
                    }
                }

                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity without setting a result, so the caller sees a cancellation.
        finish();
    }
}
