/*
 * Shows one row per material for a site return: code and name, unit, current stock, a "reso
 * totale" checkbox and an editable returned quantity. Ticking the checkbox sets qtaResoApp to the
 * stock (or 0 when unticked), writes it to the MagazzinoArticoli table, mirrors it into the row's
 * ContentValues and refreshes the list. Typing a quantity goes through QtaTextWatcher, which caps
 * the value at the stock, clears negatives and writes to the same column. The abilitaListener and
 * abilitaListenerQta flags are switched off while getView sets widget values in code, so that
 * binding does not trigger database writes.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.R;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class BaseAdapterResoCantiere extends BaseAdapter {
    private Context ctx = null;
    private ArrayList<ContentValues> listaMateriali = null;
    private LayoutInflater myLayoutInflater = null;
    /**
     * False only while getView calls setChecked, so the checkbox listener can tell binding apart
     * from a user tap.
     */
    private boolean abilitaListener = false;
    /**
     * Same role as abilitaListener, but for the quantity watcher while getView or the watcher
     * itself calls setText.
     */
    private boolean abilitaListenerQta = false;

    public BaseAdapterResoCantiere(Context ctx, ArrayList<ContentValues> listaMateriali) {
        this.ctx = ctx;
        this.listaMateriali = listaMateriali;
        myLayoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return listaMateriali.size();
    }

    /**
     * Neither getItem nor getItemId exposes row data; callers must use their own list.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            convertView = myLayoutInflater.inflate(R.layout.singola_riga_reso_cantiere, null);
            holder = new ViewHolder();

            holder.textMateriale = (TextView) convertView.findViewById(R.id.textMateriale);
            holder.textUDM = (TextView) convertView.findViewById(R.id.textUDM);
            holder.textQta = (TextView) convertView.findViewById(R.id.textQta);
            holder.editQta = (EditText) convertView.findViewById(R.id.editQta);
            holder.checkResoTotale = (CheckBox) convertView.findViewById(R.id.checkResoTotale);
            // Attached once per inflated view, so it reads the row index from the checkbox tag set
            // on each bind, not from the position it was created with.
            holder.checkResoTotale.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (abilitaListener == false)
                    return;

                int tag = (int) buttonView.getTag();

                int idMagazzinoArticoli = 0;
                if (listaMateriali.get(tag).get("idMagazzinoArticoli") != null)
                    idMagazzinoArticoli = listaMateriali.get(tag).getAsInteger("idMagazzinoArticoli");

                // Rows with no idMagazzinoArticoli, or an id of 0, are neither written to the
                // database nor changed in memory.
                if (idMagazzinoArticoli == 0)
                    return;

                // For example, ticking a row with giacenzaAttuale 7.5 stores 7.5, and unticking
                // stores 0.
                double qtaResoApp = 0;
                if (isChecked && listaMateriali.get(tag).get("giacenzaAttuale") != null)
                    qtaResoApp = listaMateriali.get(tag).getAsDouble("giacenzaAttuale");

                try (DatabaseHandler db = new DatabaseHandler(ctx)) {
                    db.eseguiQuery("update MagazzinoArticoli set checkResoTotale = " + (isChecked ? "1" : "0") + ", qtaResoApp = " + qtaResoApp + " where idMagazzinoArticoli = " + idMagazzinoArticoli);
                }

                // The in-memory row is updated to match the database, so the rebind from
                // notifyDataSetChanged shows the new checkbox and quantity.
                listaMateriali.get(tag).put("checkResoTotale", isChecked ? "1" : "0");
                listaMateriali.get(tag).put("qtaResoApp", qtaResoApp);

                notifyDataSetChanged();
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textMateriale.setClickable(true);
        // Tapping the material name shows its text in a short toast.
        holder.textMateriale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ctx, ((TextView) v).getText().toString(), Toast.LENGTH_SHORT).show();
            }
        });

        // Each EditText keeps one QtaTextWatcher in its tag. On reuse the watcher is pointed at
        // the current row's ContentValues, so typing updates the row now shown and not the one the
        // view was first inflated for.
        if (holder.editQta.getTag() == null) {
            QtaTextWatcher qtaTextWatcher = new QtaTextWatcher(holder.editQta, listaMateriali.get(position));
            qtaTextWatcher.setView(convertView);
            holder.editQta.addTextChangedListener(qtaTextWatcher);
            holder.editQta.setTag(qtaTextWatcher);
        } else {
            QtaTextWatcher qtaTextWatcher = (QtaTextWatcher) holder.editQta.getTag();
            qtaTextWatcher.setEditTxt(holder.editQta);
            qtaTextWatcher.setVal(listaMateriali.get(position));
            qtaTextWatcher.setView(convertView);
        }

        final ViewHolder myHolder = holder;

        // After 500 ms the field takes focus and selects its whole text, so typing replaces the
        // value. Returning false lets the normal touch handling still run.
        holder.editQta.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                myHolder.editQta.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myHolder.editQta.requestFocus();
                        myHolder.editQta.selectAll();
                    }
                }, 500);
                return false;
            }
        });

        holder.position = position;

        // Read back by the checkbox listener as the index into listaMateriali.
        holder.checkResoTotale.setTag(position);

        if (listaMateriali != null) {
            ContentValues val = listaMateriali.get(position);

            String materialeStr = null;

            if (val.get("CodiceProdotto") != null)
                materialeStr = val.getAsString("CodiceProdotto");

            if (val.get("Prodotto") != null) {
                if (materialeStr != null)
                    materialeStr += " - ";
                else
                    materialeStr = "";
                materialeStr += val.getAsString("Prodotto");
            }

            holder.textMateriale.setText(materialeStr);

            if (val.get("CodiceUDM") != null)
                holder.textUDM.setText(val.getAsString("CodiceUDM"));
            else
                holder.textUDM.setText("");

            if (val.get("giacenzaAttuale") != null)
                holder.textQta.setText(val.getAsString("giacenzaAttuale"));
            else
                holder.textQta.setText("");

            // The flag wraps setChecked so the listener skips this change, and it is left true for
            // later user taps.
            if (val.get("checkResoTotale") != null) {
                abilitaListener = false;
                holder.checkResoTotale.setChecked(val.getAsBoolean("checkResoTotale"));
                abilitaListener = true;
            } else {
                abilitaListener = false;
                holder.checkResoTotale.setChecked(false);
                abilitaListener = true;
            }

            if (val.get("qtaResoApp") != null) {
                String qta = "";
                // A zero quantity shows as an empty field. Whole values lose their trailing zeros,
                // so "3.0" shows as "3", while "2.50" is kept as is because the pattern needs only
                // zeros after the point.
                if (val.getAsDouble("qtaResoApp") != 0) {
                    qta = val.getAsString("qtaResoApp");

                    if (qta.matches("-?\\d*\\.0+"))
                        qta = qta.split("\\.")[0];
                }

                abilitaListenerQta = false;
                holder.editQta.setText(qta);
                abilitaListenerQta = true;
            } else {
                abilitaListenerQta = false;
                holder.editQta.setText("");
                abilitaListenerQta = true;
            }
        }

        return convertView;
    }

    private class ViewHolder {
        TextView textMateriale = null;
        TextView textUDM = null;
        TextView textQta = null;
        EditText editQta = null;
        CheckBox checkResoTotale = null;
        int position = -1;
    }

    /**
     * Kept per EditText and retargeted on each bind; it reads the adapter's abilitaListenerQta and
     * ctx.
     */
    private class QtaTextWatcher implements TextWatcher {
        private EditText editTxt = null;
        private ContentValues val = null;
        private View view;

        public QtaTextWatcher(EditText editTxt, ContentValues val) {
            setEditTxt(editTxt);
            setVal(val);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Programmatic setText on an unfocused field, as during binding, is ignored, as is any
            // change made while the flag is off.
            if (getEditTxt().hasFocus() == false || abilitaListenerQta == false)
                return;

            String qta = getEditTxt().getText().toString();

            // A trailing point such as "3." means a decimal is still being typed, so nothing is
            // saved yet.
            if (qta.length() > 0 && qta.charAt(qta.length() - 1) == '.')
                return;

            int idMagazzinoArticoli = 0;
            if (getVal().get("idMagazzinoArticoli") != null)
                idMagazzinoArticoli = getVal().getAsInteger("idMagazzinoArticoli");

            if (idMagazzinoArticoli == 0)
                return;

            try {
                if (!qta.equals("")) {
                    // For example, with stock 5 a typed "8" is replaced by "5" both in the field
                    // and in qta. A negative value clears the field and is then saved as 0. If
                    // parsing throws, the block is skipped and qta keeps the typed text.
                    if (Float.parseFloat(qta) > 0 && Float.parseFloat(qta) > getVal().getAsFloat("giacenzaAttuale")) {
                        qta = getVal().getAsString("giacenzaAttuale");

                        abilitaListenerQta = false;
                        getEditTxt().setText(qta);
                        abilitaListenerQta = true;
                    }

                    if (Float.parseFloat(qta) < 0) {
                        try {
                            abilitaListenerQta = false;
                            getEditTxt().setText("");
                            abilitaListenerQta = true;
                        } catch (Exception exc2) {
                        }

                        qta = "";
                    }
                }
            } catch (Exception exc) {
            }

            // An empty field is saved as a quantity of 0.
            if (qta.equals(""))
                qta = "0";

            double qtaValore;
            try {
                // Text that still doesn't parse as a number is dropped without any write.
                qtaValore = Double.parseDouble(qta);
            } catch (NumberFormatException exc) {
                return;
            }

            // "NaN" and "Infinity" parse as doubles, so they are rejected here before the update.
            if (Double.isNaN(qtaValore) || Double.isInfinite(qtaValore))
                return;

            try (DatabaseHandler db = new DatabaseHandler(ctx)) {
                db.eseguiQuery("update MagazzinoArticoli set qtaResoApp = " + qtaValore + " where idMagazzinoArticoli = " + idMagazzinoArticoli);
            }

            // The row keeps the text form (for example "5"), which getView later reads back with
            // getAsDouble.
            getVal().put("qtaResoApp", qta);
        }


        public EditText getEditTxt() {
            return editTxt;
        }

        public void setEditTxt(EditText editTxt) {
            this.editTxt = editTxt;
        }

        public ContentValues getVal() {
            return val;
        }

        public void setVal(ContentValues val) {
            this.val = val;
        }

        public void setView(View view) {
            this.view = view;
        }
    }
}
