/*
 * Feeds an expandable list of purchase orders: each group row shows one order's number and year,
 * supplier name and delivery date, and each child row shows one product line with its code,
 * description, quantity and unit. Groups come from ordini by position. Children are looked up in
 * ordiniDettaglio under that same group position, so the map needs an entry for every index from
 * zero to ordini.size() minus one. Both row kinds reuse recycled views through a holder stored as
 * the view tag.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.outlink.gol.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableAdapterOrdiniAcquisto extends BaseExpandableListAdapter {

    private Context ctx = null;
    private ArrayList<ContentValues> ordini = null;
    /**
     * Child lines are keyed by group position, not by an order id. A position with no entry makes
     * getChildrenCount and getChild throw a NullPointerException.
     */
    private HashMap<Integer, ArrayList<ContentValues>> ordiniDettaglio;

    public ExpandableAdapterOrdiniAcquisto(Context appctx, ArrayList<ContentValues> ordini,
                                           HashMap<Integer, ArrayList<ContentValues>> ordiniDettaglio) {
        ctx = appctx;
        this.ordini = ordini;
        this.ordiniDettaglio = ordiniDettaglio;
    }

    @Override
    public int getGroupCount() {
        return ordini.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Looks up the line list by the same integer position that the list view passes for the
        // group.
        return ordiniDettaglio.get(i).size();
    }

    @Override
    public Object getGroup(int i) {
        return ordini.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return ordiniDettaglio.get(i).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are the positions themselves, so they shift whenever the lists are reordered;
        // hasStableIds returning false matches that.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View convertView, ViewGroup viewGroup) {
        GroupViewHolder holder = null;

        // A null convertView means no recycled row is available. The header layout is inflated and
        // its three text views are cached in a holder set as the tag, so later binds of a recycled
        // view skip the findViewById lookups.
        if (convertView == null) {
            holder = new GroupViewHolder();
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.header_explistview_ordini_acquisto, null);
            convertView.setTag(holder);
            holder.dataConsegna = (TextView) convertView.findViewById(R.id.dataConsegna);
            holder.numeroOrdine = (TextView) convertView.findViewById(R.id.numeroOrdine);
            holder.fornitore = (TextView) convertView.findViewById(R.id.fornitore);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        ContentValues valor = (ContentValues) getGroup(i);
        if (valor != null) {
            //Numero Ordine
            if (valor.getAsInteger("numero") != null && valor.getAsInteger("anno") != null) {
                // The label needs both number and year. For numero 12 and anno 24 it reads as the
                // localized order string followed by " 12 - 24". If either value is missing, the
                // field is cleared so it does not show a recycled row's text.
                String numeroAnno = ctx.getString(R.string.ordine) + " " + valor.getAsInteger("numero") + " - " + valor.getAsInteger("anno");
                holder.numeroOrdine.setText(numeroAnno);
            } else {
                holder.numeroOrdine.setText("");
            }
            //Fornitore
            if (valor.getAsString("RagioneSociale") != null) {
                holder.fornitore.setText(valor.getAsString("RagioneSociale").toUpperCase());
            } else {
                holder.fornitore.setText("");
            }
            //Data consegna
            if (valor.getAsString("dataConsegna") != null && !valor.getAsString("dataConsegna").equals("0")) {
                // Reached only when dataConsegna is present and not the string "0"; both a missing
                // date and "0" show the fixed placeholder instead.
                holder.dataConsegna.setText(valor.getAsString("dataConsegna"));
            } else {
                holder.dataConsegna.setText("Non disponibile");
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View convertView, ViewGroup viewGroup) {
        ChildViewHolder holder = null;

        if (convertView == null) {
            holder = new ChildViewHolder();
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.child_explistview_ordini_acquisto, null);
            convertView.setTag(holder);
            holder.prodotto = (TextView) convertView.findViewById(R.id.prodotto);
            holder.descProdotto = (TextView) convertView.findViewById(R.id.descProdotto);
            holder.qta = (TextView) convertView.findViewById(R.id.quantita);
            holder.udm = (TextView) convertView.findViewById(R.id.txtUdm);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        ContentValues valor = (ContentValues) getChild(i, i1);
        if (valor != null) {
            //Codice prodotto
            if (valor.getAsString("CodiceProdotto") != null) {
                // With a product code, the code goes in the code field and Prodotto becomes the
                // description. Without one, both fields are cleared and the free-text Descrizione,
                // if present, becomes the description.
                holder.prodotto.setText(valor.getAsString("CodiceProdotto"));
                //Descrizione prodotto
                if (valor.getAsString("Prodotto") != null) {
                    holder.descProdotto.setText(valor.getAsString("Prodotto"));
                }
            } else {
                holder.prodotto.setText("");
                holder.descProdotto.setText("");
                if (valor.getAsString("Descrizione") != null) {
                    holder.descProdotto.setText(valor.getAsString("Descrizione"));
                }
            }

            //Quantita
            if (valor.getAsString("quantita") != null) {
                // Quantity and unit are shown together or cleared together, depending only on
                // whether quantita is present.
                holder.qta.setText(valor.getAsString("quantita"));
                holder.udm.setText(valor.getAsString("CodiceUDM"));
            } else {
                holder.qta.setText("");
                holder.udm.setText("");
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Product lines are display-only and do not react to selection.
        return false;
    }

    /**
     * Holds the header's text views for one inflated group view; they are found once and reused
     * when the view is recycled.
     */
    private class GroupViewHolder {
        TextView numeroOrdine = null;
        TextView dataConsegna = null;
        TextView fornitore = null;
    }

    /**
     * Holds the child row's four text views for one inflated child view, recovered through the tag
     * on reuse.
     */
    private class ChildViewHolder {
        TextView prodotto;
        TextView descProdotto;
        TextView qta;
        TextView udm = null;
    }
}
