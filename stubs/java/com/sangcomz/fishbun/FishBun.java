// Stand-in for the FishBun library's com.sangcomz.fishbun.FishBun (served by no registry): a multi-image
// picker. startAlbum opens PickerActivity, which hands the choice to the system picker and answers the
// calling activity with request code 27 and the chosen Uris in the "intent_path" extra (an ArrayList).
// The system picker has its own look, so the grid and album spans, the colours, the album button, the
// count, the "all" title, the menu texts and the automatic close are accepted and not used.
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;

import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

import java.util.ArrayList;
import java.util.List;

public class FishBun {
    /** Request code of the answer to the calling activity. */
    static final int CODICE_RICHIESTA = 27;

    private final Activity activity;
    private int maxCount = 10;
    private int minCount = 1;
    private String titolo;
    private String testoLimite;
    private String testoNessuna;
    private final ArrayList<MimeType> esclusi = new ArrayList<>();

    private FishBun(Activity activity) {
        this.activity = activity;
    }

    public static FishBun with(Activity activity) {
        return new FishBun(activity);
    }

    public FishBun setImageAdapter(GlideAdapter adapter) {
        return this;
    }

    public FishBun setMaxCount(int count) {
        maxCount = count;
        return this;
    }

    public FishBun setMinCount(int count) {
        minCount = count;
        return this;
    }

    public FishBun setPickerSpanCount(int spanCount) {
        return this;
    }

    public FishBun setActionBarColor(int actionbarColor, int statusbarColor) {
        return this;
    }

    public FishBun setActionBarTitleColor(int actionbarTitleColor) {
        return this;
    }

    public FishBun setAlbumSpanCount(int portraitSpanCount, int landscapeSpanCount) {
        return this;
    }

    public FishBun setButtonInAlbumActivity(boolean isButton) {
        return this;
    }

    public FishBun setReachLimitAutomaticClose(boolean isAutomaticClose) {
        return this;
    }

    public FishBun setAllViewTitle(String allViewTitle) {
        return this;
    }

    public FishBun setMenuDoneText(String text) {
        return this;
    }

    public FishBun setMenuAllDoneText(String text) {
        return this;
    }

    /** Title of the system chooser. */
    public FishBun setActionBarTitle(String title) {
        titolo = title;
        return this;
    }

    /** Shown when more than maxCount images are chosen. */
    public FishBun textOnImagesSelectionLimitReached(String text) {
        testoLimite = text;
        return this;
    }

    /** Shown when fewer than minCount images are chosen. */
    public FishBun textOnNothingSelected(String text) {
        testoNessuna = text;
        return this;
    }

    public FishBun exceptMimeType(List<MimeType> mimeTypes) {
        esclusi.addAll(mimeTypes);
        return this;
    }

    public FishBun setIsShowCount(boolean isShow) {
        return this;
    }

    public void startAlbum() {
        ArrayList<String> tipi = new ArrayList<>();
        for (MimeType t : MimeType.values())
            if (!esclusi.contains(t))
                tipi.add(t.tipo);
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putExtra(PickerActivity.MAX, maxCount);
        intent.putExtra(PickerActivity.MIN, minCount);
        intent.putExtra(PickerActivity.TITOLO, titolo);
        intent.putExtra(PickerActivity.TESTO_LIMITE, testoLimite);
        intent.putExtra(PickerActivity.TESTO_NESSUNA, testoNessuna);
        intent.putExtra(PickerActivity.TIPI, tipi.toArray(new String[0]));
        activity.startActivityForResult(intent, CODICE_RICHIESTA);
    }
}
