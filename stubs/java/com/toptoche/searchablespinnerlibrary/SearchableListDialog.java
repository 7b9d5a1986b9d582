// Stand-in for the SearchableSpinner library's com.toptoche.searchablespinnerlibrary.SearchableListDialog
// (served by no registry): a dialog with a search box over a list; typing keeps the items whose text
// contains what was typed (ignoring case), and a tap hands the item and its position in the whole list on.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchableListDialog {

    public interface OnVoceScelta {
        void onVoceScelta(Object voce, int posizione);
    }

    public SearchableListDialog() {
    }

    void mostra(Context context, String titolo, String testoBottone, final List<Object> voci, final OnVoceScelta ascoltatore) {
        final ArrayList<Integer> posizioni = new ArrayList<>();
        final ArrayAdapter<Object> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        filtra("", voci, posizioni, adapter);

        EditText ricerca = new EditText(context);
        ricerca.setSingleLine(true);
        ricerca.setInputType(InputType.TYPE_CLASS_TEXT);
        ListView lista = new ListView(context);
        lista.setAdapter(adapter);

        LinearLayout contenuto = new LinearLayout(context);
        contenuto.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (16 * context.getResources().getDisplayMetrics().density);
        contenuto.setPadding(p, p / 2, p, 0);
        contenuto.addView(ricerca, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contenuto.addView(lista, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titolo)
                .setView(contenuto)
                .setPositiveButton(testoBottone != null ? testoBottone : context.getString(android.R.string.cancel), null)
                .create();

        ricerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filtra(s.toString(), voci, posizioni, adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int originale = posizioni.get(position);
                dialog.dismiss();
                ascoltatore.onVoceScelta(voci.get(originale), originale);
            }
        });
        dialog.show();
    }

    /** Shows the items containing testo; posizioni maps each shown row to its place in voci. */
    private static void filtra(String testo, List<Object> voci, ArrayList<Integer> posizioni, ArrayAdapter<Object> adapter) {
        String cercato = testo.trim().toLowerCase(Locale.getDefault());
        posizioni.clear();
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (int i = 0; i < voci.size(); i++) {
            Object voce = voci.get(i);
            // Keeps an item whose text contains the trimmed typed text anywhere in it. The
            // library's dialog filters through the list's ArrayAdapter filter instead, which keeps
            // only items whose text, or one of its space-separated words, starts with the typed
            // text.
            if (cercato.isEmpty() || String.valueOf(voce).toLowerCase(Locale.getDefault()).contains(cercato)) {
                posizioni.add(i);
                adapter.add(voce);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
