/*
 * Binds a list of absence requests, each a ContentValues row from the local Assenze table, to
 * cards showing the date or time range, reason, notes and a coloured status dot with its label.
 * The list passed to the constructor is shared and changed here: long-press actions write to the
 * database through DatabaseHandler, then remove or update the matching row and notify the adapter.
 * A tap opens ModInsAssenzaActivity for the absence, and a long press deletes it or asks for its
 * deletion depending on its status. After a database change, Sincronizzatore runs when the device
 * is online.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.outlink.gol.ListaAssenzeActivity;
import app.outlink.gol.ModInsAssenzaActivity;
import app.outlink.gol.R;
import app.outlink.gol.Sincronizzatore;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.Calendar;

public class ListaAssenzeAdapter extends RecyclerView.Adapter<ListaAssenzeAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout view;
        public TextView txtMotivazioneAssenza;
        public TextView txtGiorniAssenza;
        public TextView txtNote;
        public TextView txtStato;
        public ImageView pallinoStato;

        public ViewHolder(LinearLayout view) {
            super(view);
            this.view = view;
            this.txtMotivazioneAssenza = view.findViewById(R.id.txtMotivazione);
            this.txtGiorniAssenza = view.findViewById(R.id.txtData);
            this.txtNote = view.findViewById(R.id.txtNote);
            this.txtStato = view.findViewById(R.id.txtStato);
            this.pallinoStato = view.findViewById(R.id.pallinoImageView);
        }
    }


    /**
     * Used for inflating drawables, database access and dialogs; the click listener casts it to
     * ListaAssenzeActivity, so the adapter must be created by that activity.
     */
    private Context ctx;
    /**
     * Owned by the caller and changed here by the long-press actions, so the caller's list stays
     * in step with what is shown.
     */
    private ArrayList<ContentValues> data;

    public ListaAssenzeAdapter(Context ctx, ArrayList<ContentValues> data) {
        this.ctx = ctx;
        this.data = data;
    }

    @Override
    public ListaAssenzeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.adapter_richiesta_assenze, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ContentValues val = data.get(position);
        boolean richiestaEliminazione = false;

        // A row whose richiediEliminazione is "1" gets a pink background, and the flag adds a
        // suffix to the status text at the end of binding.
        if(val.containsKey("richiediEliminazione") && val.getAsString("richiediEliminazione") != null &&
                val.getAsString("richiediEliminazione").equals("1")) {
            holder.view.setBackgroundColor(Color.parseColor("#f0b8b8"));
            richiestaEliminazione = true;
        }
        else {
            // Holders are recycled, so the theme's selectable background must be set again here,
            // or a row could keep the pink of an earlier row; below Lollipop the drawable stays
            // null and the background is cleared.
            TypedValue outValue = new TypedValue();
            ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

            Drawable d = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                d = ctx.getResources().getDrawable(outValue.resourceId, ctx.getTheme());

            holder.view.setBackground(d);
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newInsAssenza = new Intent(ctx, ModInsAssenzaActivity.class);
                // Request code 2 lets ListaAssenzeActivity tell this result apart from its other
                // launches.
                newInsAssenza.putExtra("idAssenza", val.getAsInteger("idAssenza"));
                ((ListaAssenzeActivity)ctx).startActivityForResult(newInsAssenza, 2);
            }
        });

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is only consumed when the row has a stato; binding sets a missing
                // stato to 0 before any press can happen.
                if(val.get("stato") != null) {
                    // Status 0 means still pending, so the absence may be removed directly;
                    // approved or rejected ones can only have deletion requested.
                    if (val.getAsInteger("stato") == 0) {
                        Utility.mostraConfermaCancellazioneDialog(ctx, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    DatabaseHandler db = new DatabaseHandler(ctx);

                                    // Non-positive ids are deleted from the table at once, while
                                    // positive ids are only flagged daCancellare=1, so the row
                                    // stays in the table.
                                    if (val.getAsInteger("idAssenza") <= 0)
                                        db.eseguiQuery("delete from Assenze where idAssenza = " + val.getAsInteger("idAssenza"));
                                    else
                                        db.eseguiQuery("update Assenze set daCancellare=1 where idAssenza = " + val.getAsInteger("idAssenza"));

                                    db.close();

                                    // Reads the position from the holder at click time, because
                                    // the position passed to onBindViewHolder can be stale after
                                    // earlier removals.
                                    data.remove(holder.getAdapterPosition());
                                    notifyItemRemoved(holder.getAdapterPosition());

                                    // With no connection the local change is kept and only a toast
                                    // is shown.
                                    if (Utility.isOnline(ctx))
                                        new Sincronizzatore(ctx).execute();
                                    else
                                        Toast.makeText(ctx, ctx.getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // Offered only when no request is pending yet; if one was already made,
                        // the long press does nothing but is still consumed.
                        if (val.get("richiediEliminazione") == null || val.getAsInteger("richiediEliminazione") == 0) {
                            Utility.mostraConfermaDialog(ctx, "Attenzione", "Vuoi richiedere l'eliminazione dell'assenza al responsabile?", "OK", "Annulla", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        DatabaseHandler db = new DatabaseHandler(ctx);
                                        db.eseguiQuery("update Assenze set daSincronizzare=1, richiediEliminazione=1 where idAssenza = " + val.getAsInteger("idAssenza"));
                                        db.close();

                                        // Updating the in-memory row lets the rebind show the pink
                                        // background and suffix without reloading from the
                                        // database.
                                        data.get(holder.getAdapterPosition()).put("richiediEliminazione", 1);
                                        notifyItemChanged(holder.getAdapterPosition());

                                        if (Utility.isOnline(ctx))
                                            new Sincronizzatore(ctx).execute();
                                        else
                                            Toast.makeText(ctx, ctx.getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }

                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }

                return false;
            }
        });

        // assenzaDa and assenzaA are numeric date values, converted to Calendar so the days can be
        // compared.
        Calendar dataDaCal = Utility.numberToDataOraCalendar(val.getAsLong("assenzaDa"));
        Calendar dataACal = Utility.numberToDataOraCalendar(val.getAsLong("assenzaA"));
        String oraDa = val.getAsString("oraDa");
        String oraA = val.getAsString("oraA");

        String strGiorni;

        // Same calendar day: show one date, with hours when they are set; different days show "Dal
        // <start> al <end>".
        if (dataDaCal.get(Calendar.YEAR) == dataACal.get(Calendar.YEAR) && dataDaCal.get(Calendar.MONTH) == dataACal.get(Calendar.MONTH)
                && dataDaCal.get(Calendar.DAY_OF_MONTH) == dataACal.get(Calendar.DAY_OF_MONTH))
        {
            // Hours are shown only when both are given and the span is not the full day, e.g.
            // "00:00:00" to "23:59:59" shows the date alone.
            if(oraDa != null && oraDa.length() > 0 && oraA != null && oraA.length() > 0 && (!oraDa.startsWith("00:00") || !oraA.startsWith("23:59"))) {
                // Drops the seconds: "09:00:00" and "13:30:00" become "09:00" and "13:30", giving
                // "<date>, 09:00 - 13:30".
                if(oraDa.split(":").length == 3)
                    oraDa = oraDa.substring(0, oraDa.lastIndexOf(":"));
                if(oraA.split(":").length == 3)
                    oraA = oraA.substring(0, oraA.lastIndexOf(":"));

                strGiorni = String.format("%s, %s - %s", Utility.dataToString(dataDaCal), oraDa, oraA);
            }
            else
                strGiorni = Utility.dataToString(dataDaCal);
        }
        else
            strGiorni = String.format("Dal %s al %s", Utility.dataToString(dataDaCal), Utility.dataToString(dataACal));

        holder.txtGiorniAssenza.setText(strGiorni);
        holder.txtMotivazioneAssenza.setText(val.getAsString("MotivazioneAssenza"));
        holder.txtNote.setText(val.getAsString("Note"));

        // The dot's drawable must be a GradientDrawable for setColor to recolour it.
        GradientDrawable shape = (GradientDrawable)holder.pallinoStato.getDrawable();

        // Writes 0 into the shared row itself, so the long-press handler, which reads the same row
        // later, sees a pending status.
        if(val.get("stato") == null) {
            val.remove("stato");
            val.put("stato", 0);
        }

        // 1 is approved (green), 2 is rejected (red), and 0 or any other value shows as pending
        // (orange).
        switch(val.getAsInteger("stato")) {
            case 1:
                shape.setColor(Color.GREEN);
                holder.txtStato.setText("Approvata");
                break;
            case 2:
                shape.setColor(Color.RED);
                holder.txtStato.setText("Rifiutata");
                break;
            case 0:
            default:
                shape.setColor(Color.parseColor("#e67e22"));
                holder.txtStato.setText("Da approvare");
                break;
        }

        if(richiestaEliminazione)
            holder.txtStato.setText(holder.txtStato.getText() + " (Ric. eliminazione)");
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        // The absence id, not the position, serves as the item id.
        return data.get(position).getAsInteger("idAssenza");
    }
}
