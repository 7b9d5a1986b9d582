// Stand-in for the SearchableSpinner library's com.toptoche.searchablespinnerlibrary.SearchableSpinner
// (served by no registry): a Spinner that, when touched, opens a SearchableListDialog with its adapter's
// items; typing filters them, and the item picked becomes the spinner's selection.
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class SearchableSpinner extends Spinner {
    private String titolo;
    private String testoBottone;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Title of the list dialog. */
    public void setTitle(String title) {
        titolo = title;
    }

    /** Text of the dialog's button that closes it without a choice. */
    public void setPositiveButton(String text) {
        testoBottone = text;
    }

    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null)
            return false;
        ArrayList<Object> voci = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            voci.add(adapter.getItem(i));
        new SearchableListDialog().mostra(getContext(), titolo, testoBottone, voci,
                new SearchableListDialog.OnVoceScelta() {
                    @Override
                    public void onVoceScelta(Object voce, int posizione) {
                        setSelection(posizione);
                    }
                });
        return true;
    }
}
