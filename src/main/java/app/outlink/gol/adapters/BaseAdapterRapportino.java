/*
 * Binds a caller-owned list of ContentValues to rapportino_singolo rows. Each row takes one of two
 * shapes. A row with a TOTALE_DATA key shows only a total-hours line for that date. Any other row
 * shows number and year, operator, customer, date, hours and a sync icon. Views are recycled
 * through a ViewHolder kept in each row view's tag. The isManutenzione flag set at construction
 * hides the customer text on every row.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.Utility;

import java.util.ArrayList;

public class BaseAdapterRapportino extends BaseAdapter {

    /**
     * The constructor stores the caller's list reference without copying it, so changes the caller
     * makes appear once notifyDataSetChanged is called.
     */
    private ArrayList<ContentValues> myArrayListRapportiniDettaglio;
    private LayoutInflater myLayoutInflater;
    Context myContext;
    /**
     * Fixed at construction, so every row gets the same customer-field state.
     */
    private boolean isManutenzione = false;

    public BaseAdapterRapportino(Context context,
                                 ArrayList<ContentValues> arrayListRapportini, boolean isManutenzione) {
        myContext = context;
        myArrayListRapportiniDettaglio = arrayListRapportini;
        myLayoutInflater = LayoutInflater.from(context);
        this.isManutenzione = isManutenzione;
    }

    @Override
    public int getCount() {
        return myArrayListRapportiniDettaglio.size();
    }

    @Override
    public Object getItem(int position) {
        return myArrayListRapportiniDettaglio.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Rows without an idRapportino key return 0, so several rows can share id 0.
        if (myArrayListRapportiniDettaglio.get(position).containsKey("idRapportino"))
            return myArrayListRapportiniDettaglio.get(position).getAsInteger("idRapportino");
        return 0;
    }

    //in questo metodo vengono eseguite le istruzioni standard più importanti  per l'array
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // Only a newly inflated view does the findViewById lookups; a recycled view gets its
        // cached holder back from the tag.
        if (convertView == null) {
            convertView = myLayoutInflater.inflate(R.layout.rapportino_singolo, null);
            holder = new ViewHolder();

            holder.myTextViewNumEOp = (TextView) convertView.findViewById(R.id.textViewNumeroOperatore);
            holder.myTextViewCliente = (TextView) convertView.findViewById(R.id.textViewCliente);
            holder.myTextViewData = (TextView) convertView.findViewById(R.id.textViewData);
            holder.imageViewSincronizza = (ImageView) convertView.findViewById(R.id.imageViewSincronizza);
            holder.myTextViewOre = (TextView) convertView.findViewById(R.id.textViewOre);

            holder.linearDett1 = (LinearLayout) convertView.findViewById(R.id.linearDett1);
            holder.linearDett2 = (LinearLayout) convertView.findViewById(R.id.linearDett2);
            holder.spaceTot = convertView.findViewById(R.id.spaceTot);
            holder.txtTot = (TextView) convertView.findViewById(R.id.txtTot);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContentValues val = myArrayListRapportiniDettaglio.get(position);

        // Both branches set all four visibilities because a recycled view may last have shown the
        // other row shape.
        if (val.containsKey("TOTALE_DATA")) {
            holder.linearDett1.setVisibility(View.GONE);
            holder.linearDett2.setVisibility(View.GONE);
            holder.spaceTot.setVisibility(View.VISIBLE);
            holder.txtTot.setVisibility(View.VISIBLE);

            // TOTALE_ORE must contain a colon; for example "05:30" becomes "05h 30m" and then "5h
            // 30m" once one leading zero is stripped, while "00:45" becomes "0h 45m".
            String totOreTempo = val.getAsString("TOTALE_ORE").split(":")[0] + "h " + val.getAsString("TOTALE_ORE").split(":")[1] + "m";;
            if (totOreTempo.startsWith("0"))
                totOreTempo = totOreTempo.substring(1);
            holder.txtTot.setText(myContext.getString(R.string.totale_ore) + " " + val.getAsString("TOTALE_DATA") + ": " + totOreTempo);
        } else {
            holder.linearDett1.setVisibility(View.VISIBLE);
            holder.linearDett2.setVisibility(View.VISIBLE);
            holder.spaceTot.setVisibility(View.GONE);
            holder.txtTot.setVisibility(View.GONE);

            String nome = val.getAsString("Nome");
            String cognome = val.getAsString("Cognome");
            String numero = val.getAsString("numero");
            String anno = val.getAsString("anno");
            String titolo = val.getAsString("Titolo");
            String divisore = "";

            // Missing fields become empty strings so the concatenated label never shows "null".
            if (nome == null)
                nome = "";
            if (cognome == null)
                cognome = "";
            if (numero == null)
                numero = "";
            if (anno == null)
                anno = "";

            // A dash goes between number and year only when both are non-empty; for example numero
            // "12" and anno "24" give "12-24".
            if (!numero.matches("") && !anno.matches(""))
                divisore = "-";

            // The dash is decided before this replacement, so number "0" with a year shows the
            // da_sincronizzare text, then a dash, then the year.
            if (numero.matches("0"))
                numero = myContext.getString(R.string.da_sincronizzare);

            holder.myTextViewNumEOp.setText(numero + divisore + anno + " " + nome + " " + cognome);

            holder.myTextViewCliente.setText(val.getAsString("RagioneSociale"));
            holder.myTextViewData.setText(
                    Utility.numberToData(val.getAsLong("DataRapportino")));
            // Reset to VISIBLE on every bind for recycled views; the icon stays only when
            // idRapportino is 0 or less and daSincronizzare is nonzero.
            holder.imageViewSincronizza.setVisibility(View.VISIBLE);
            if (val.getAsInteger("idRapportino") > 0 || val.getAsInteger("daSincronizzare") == 0) {
                holder.imageViewSincronizza.setVisibility(View.GONE);
            }

            // A missing total shows "- " in place of hours and minutes.
            if (val.get("totaleOre") != null) {
                String ore = Utility.trasformaInOreMinuti(val.getAsDouble("totaleOre"));

                holder.myTextViewOre.setText(myContext.getString(R.string.totale_ore) + ": " + ore);
            } else
                holder.myTextViewOre.setText(myContext.getString(R.string.totale_ore) + ": " + "- ");
        }

        if (isManutenzione)
            holder.myTextViewCliente.setVisibility(View.INVISIBLE);

        return convertView;
    }

    private class ViewHolder {
        TextView myTextViewNumEOp = null;
        TextView myTextViewCliente = null;
        TextView myTextViewOre = null;
        TextView myTextViewData = null;
        ImageView imageViewSincronizza = null;

        View spaceTot = null;
        LinearLayout linearDett1 = null;
        LinearLayout linearDett2 = null;
        TextView txtTot;
    }
}
