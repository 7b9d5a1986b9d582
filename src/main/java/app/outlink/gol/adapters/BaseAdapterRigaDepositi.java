/*
 * Edits a caller-owned list of deposit rows, each a ContentValues holding idDeposito and qta. Each
 * bind queries the Depositi table, filtered by the session's idDitta, for the label of the row's
 * deposit. It then shows the quantity, wires a delete button and an autocomplete deposit field,
 * and starts an AsyncTask that loads the eligible deposits into that field's dropdown. Choosing a
 * dropdown entry stores the id taken from the tag that the dropdown's row view carries. Quantity
 * edits go back into the list through a TextWatcher that reads the holder's current position.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.outlink.gol.FilterWithSpaceAdapter;
import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class BaseAdapterRigaDepositi extends BaseAdapter {
    private LayoutInflater myLayoutInflater;

    private Context ctx = null;

    private ArrayList<ContentValues> dati = null;

    public BaseAdapterRigaDepositi(Context ctx, ArrayList<ContentValues> dati) {
        this.ctx = ctx;
        this.dati = dati;

        myLayoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return dati.size();
    }

    /**
     * Both getItem and getItemId return the position itself rather than row data.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            convertView = myLayoutInflater.inflate(R.layout.base_adapter_riga_depositi, null);
            holder = new ViewHolder();

            holder.editQta = (EditText) convertView.findViewById(R.id.editQta);
            holder.buttonEliminaRiga = (ImageButton) convertView.findViewById(R.id.buttonEliminaRiga);

            holder.spinnerDeposito = (AutoCompleteTextView) convertView.findViewById(R.id.spinnerDeposito);
            holder.spinnerDeposito.setMaxLines(1);
            holder.spinnerDeposito.setSingleLine(true);
            holder.spinnerDeposito.setEllipsize(TextUtils.TruncateAt.END);

            // Added once per inflated view; holder.position is refreshed on each bind, so edits
            // land in the row currently shown.
            holder.editQta.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    dati.get(holder.position).put("qta", s.toString());
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Must come before editQta.setText below, because that setText fires the watcher, which
        // would otherwise write this row's qta into the previous row.
        holder.position = position;

        // The deposit label and quantity are filled in every time the row view is bound.
        DatabaseHandler db = new DatabaseHandler(ctx);

        // If no deposit with this id belongs to the current company, the field is cleared.
        ContentValues deposito = db.getRecord("SELECT * FROM Depositi WHERE idDeposito = " + dati.get(position).getAsString("idDeposito") + " AND idDitta = " + Sessione.getIdDitta());

        if (deposito != null) {
            String depositoString = deposito.getAsString("idDeposito") + " - " + deposito.getAsString("descrizione");
            holder.spinnerDeposito.setText(depositoString);
        } else {
            holder.spinnerDeposito.setText("");
        }

        holder.editQta.setText(dati.get(position).getAsString("qta"));

        db.close();

        holder.buttonEliminaRiga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time; notifyDataSetChanged rebinds the rows,
                // so the remaining rows get their new positions.
                dati.remove(position);
                notifyDataSetChanged();
            }
        });

        holder.spinnerDeposito.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tag is the numeric id that the dropdown adapter's getView parsed from the
                // "id - descrizione" label.
                dati.get(position).put("idDeposito", Integer.parseInt(view.getTag().toString()));
            }
        });

        // Each bind runs a new background load for this row's field.
        caricaDepositi(holder);

        return convertView;
    }

    /**
     * The field is disabled with a "Loading..." hint until onPostExecute installs the adapter. The
     * query and label building run in doInBackground, and the widget changes run in onPreExecute
     * and onPostExecute.
     */
    private void caricaDepositi(final ViewHolder myHolder) {
        final ArrayList<String> listaDepositi = new ArrayList<>();

        AsyncTask<Void, Void, Void> asyncCaricaDepositi = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                myHolder.spinnerDeposito.setEnabled(false);
                myHolder.spinnerDeposito.setHint("Loading...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                DatabaseHandler dbDepositi = new DatabaseHandler(ctx);
                // Leaves out obsolete and cespite deposits. Order: deposits without
                // idOrdinePreventivo first, then by the mobile and produzione flags, then
                // order-linked ones by the number after "n°" in descrizione, then by descrizione.
                // For example "Cantiere n°12 nord" yields "12 " and sorts as 12.
                ArrayList<ContentValues> dati = dbDepositi.eseguiQuery("SELECT idDeposito, Descrizione FROM Depositi where idDitta = " + Sessione.getIdDitta() + " AND (obsoleto <> 1 or obsoleto is null)" +
                        " AND (cespite <> 1 or cespite is null) " +
                        " order by case when idOrdinePreventivo is null then 0 else 1 end, coalesce(mobile, 0), coalesce(produzione, 0), " +
                        "CASE WHEN idOrdinePreventivo IS NULL THEN 0 ELSE CAST (SUBSTR(descrizione, INSTR(LOWER(descrizione), 'n°') + 2, INSTR(SUBSTR(descrizione, INSTR(LOWER(descrizione), 'n°') + 2) || ' ', ' ')) AS INTEGER) END, descrizione");
                dbDepositi.close();

                for (int i = 0; i < dati.size(); i++) {
                    ContentValues deposito = dati.get(i);

                    // Labels use the "id - descrizione" form that the dropdown's getView splits
                    // apart.
                    listaDepositi.add(deposito.getAsString("idDeposito") + " - " + deposito.getAsString("descrizione"));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                FilterWithSpaceAdapter<String> adapterDepositi = new FilterWithSpaceAdapter<String>(ctx, android.R.layout.simple_list_item_1, listaDepositi) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = li.inflate(R.layout.list_row, null);
                        }

                        String value = getItem(position);
                        if (value != null) {
                            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);

                            if (tv != null) {
                                // For example "7 - Magazzino" gives tag 7 and text "Magazzino";
                                // the +2 skips the hyphen and the space after it.
                                String id = value.substring(0, value.indexOf("-")).trim();
                                int idInt = Integer.parseInt(id);

                                convertView.setTag(idInt);
                                tv.setText(value.substring(value.indexOf("-") + 2));
                            }
                        }

                        return convertView;
                    }
                };

                myHolder.spinnerDeposito.setEnabled(true);
                myHolder.spinnerDeposito.setHint(R.string.deposito);
                myHolder.spinnerDeposito.setAdapter(adapterDepositi);
                // A threshold of 0 lets the dropdown open even when the field is empty.
                myHolder.spinnerDeposito.setThreshold(0);
                myHolder.spinnerDeposito.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(ctx, android.R.drawable.arrow_down_float), null);

                myHolder.spinnerDeposito.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Only a release over the right sixth, where the arrow drawable sits,
                            // opens the list; for example a width of 600 gives 600/6*5 = 500.
                            // Returning false keeps normal text editing.
                            if (event.getX() > v.getWidth() / 6 * 5)
                                myHolder.spinnerDeposito.showDropDown();
                        }

                        return false;
                    }
                });
            }
        };

        asyncCaricaDepositi.execute();
    }

    public void chiudi() {
    }

    private class ViewHolder {
        EditText editQta = null;
        AutoCompleteTextView spinnerDeposito = null;
        ImageButton buttonEliminaRiga = null;

        /**
         * Stays -1 until the first bind sets it.
         */
        int position = -1;
    }
}
