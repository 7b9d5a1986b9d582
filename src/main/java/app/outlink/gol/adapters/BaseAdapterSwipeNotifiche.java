/*
 * Lists the contact's notifications as swipe rows, each with a delete and an answer action
 * revealed by dragging from the right edge. Deleting asks for confirmation, then marks the
 * notification hidden and pending sync in NotificheContatti, and asks the ControllaNotificheSwipe
 * set through setCaricatore to reload. A tap toggles the row between a fixed height and full
 * height, and a long press on an activity notification opens AttivitaActivity filtered to that
 * activity. The notification list is a static field, so every new instance replaces the list that
 * all instances read.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.AttivitaActivity;
import app.outlink.gol.ControllaNotificheSwipe;
import app.outlink.gol.R;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;

public class BaseAdapterSwipeNotifiche extends BaseSwipeAdapter {

    /**
     * Static, so it is shared across instances; getCount, getItem and getItemId read whichever
     * list was passed to the latest constructor.
     */
    private static ArrayList<ContentValues> myArraListiNotifiche;
    private LayoutInflater myLayoutInflater;
    Context ctx;
    private ControllaNotificheSwipe caricatore = null;

    public BaseAdapterSwipeNotifiche(Context cx, ArrayList<ContentValues> myArrayList) {
        myArraListiNotifiche = myArrayList;
        myLayoutInflater = LayoutInflater.from(cx);
        ctx = cx;
    }

    /**
     * Must be called before a delete is confirmed, because the confirm handler calls
     * caricatore.trovaNotifiche.
     */
    public void setCaricatore(ControllaNotificheSwipe cricatore) {
        this.caricatore = cricatore;
    }

    @Override
    public int getSwipeLayoutResourceId(int arg0) {
        return R.id.swipe;
    }

    @Override
    public View generateView(final int position, ViewGroup group) {
        return myLayoutInflater.inflate(R.layout.singola_notifica_swipe, null);
    }

    /**
     * Binds one notification to its row. The text is rendered from HTML, the date is formatted
     * only when "Data" is present, and a red "new" label appears while DataVisualizzata is 0.
     */
    @Override
    public void fillValues(final int position, View v) {
        SwipeLayout sw = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
        sw.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Dragging from the right edge pulls out bottom_wrapper_2, which holds the delete and
        // answer actions.
        sw.addDrag(SwipeLayout.DragEdge.Right, sw.findViewById(R.id.bottom_wrapper_2));

        final ContentValues notifica = myArraListiNotifiche.get(position);

        TextView testo = (TextView) v.findViewById(R.id.testoNotifica);
        TextView titolo = (TextView) v.findViewById(R.id.titoloNotifica);
        TextView data = (TextView) v.findViewById(R.id.dataNotifica);

        testo.setText(Html.fromHtml(notifica.getAsString("Notifica")));

        ImageView cancellaNotifica = (ImageView) v.findViewById(R.id.cancellaNotifica);

        final int idNot = notifica.getAsInteger("idNotifica"), idContatto = notifica.getAsInteger("idContatto");

        final LinearLayout linearNotifiche = (LinearLayout) v.findViewById(R.id.linearNotifiche);

        ImageView sendAnswer = (ImageView) v.findViewById(R.id.sendAnswer);

        sw.addSwipeListener(new SimpleSwipeListener() {

            @Override
            public void onOpen(SwipeLayout layout) {
                ViewGroup.LayoutParams params = linearNotifiche.getLayoutParams();
                // Opening the swipe collapses the row back to the fixed notification height.
                // getDimension returns a float in pixels, and the cast truncates it, whereas the
                // tap handler uses getDimensionPixelSize.
                params.height = (int) ctx.getResources().getDimension(R.dimen.altezza_righe_notifiche);
                linearNotifiche.setLayoutParams(params);
            }
        });

        if (notifica.get("Data") != null) {
            data.setText(Utility.numberToData(notifica.getAsLong("Data")));
        }

        if (notifica.getAsInteger("DataVisualizzata") != 0) {
            titolo.setVisibility(View.GONE);
        } else {
            titolo.setVisibility(View.VISIBLE);
            titolo.setText(ctx.getString(R.string.nuova_notifica));
            titolo.setTextColor(Color.RED);
        }

        cancellaNotifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //SI
                                DatabaseHandler db = new DatabaseHandler(ctx);

                                // The notification is not deleted: it is flagged Nascondi = 1 so
                                // it is hidden, and daSincronizzare = 1 so the change is sent on
                                // the next sync. Only the row for this notification and this
                                // contact is affected.
                                db.getReadableDatabase().execSQL("UPDATE NotificheContatti set Nascondi = 1,daSincronizzare=1 where idNotifica = " + idNot + " and idContatto = " + idContatto);

                                db.close();

                                // Reloads through the loader, passing the position of the hidden
                                // row.
                                caricatore.trovaNotifiche(position);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //NO
                                break;
                        }
                    }
                };
                Utility.mostraConfermaDialog(ctx, ctx.getString(R.string.attenzione), ctx.getString(R.string.avviso_elimina_notifica), ctx.getString(R.string.si), ctx.getString(R.string.no), dialogClickListener);
            }
        });

        sendAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The answer action only shows a toast and sends nothing.
                Toast.makeText(ctx, ctx.getString(R.string.sviluppo_in_corso), Toast.LENGTH_LONG).show();
            }
        });

        sw.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup.LayoutParams params = linearNotifiche.getLayoutParams();
                // The tap toggles the height: a row at fixed height expands to WRAP_CONTENT, and
                // an expanded row goes back to altezza_righe_notifiche.
                if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    params.height = view.getResources().getDimensionPixelSize(
                            R.dimen.altezza_righe_notifiche);
                }
                linearNotifiche.setLayoutParams(params);
            }
        });

        linearNotifiche.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                String campo = notifica.getAsString("Campo");

                // Only notifications whose Campo is "idAttivita" open a screen; idCampo is passed
                // as the activity filter. Any other Campo does nothing.
                if (campo.equals("idAttivita")) {
                    int idAttivita = notifica.getAsInteger("idCampo");

                    Intent intentCambia = new Intent(ctx, AttivitaActivity.class);
                    intentCambia.putExtra("filtroIdDaPlanner", idAttivita);
                    ctx.startActivity(intentCambia);
                }

                // Returns false, so the long click is reported as not consumed.
                return false;
            }
        });
    }

    @Override
    public int getCount() {
        return myArraListiNotifiche.size();
    }

    @Override
    public Object getItem(int arg0) {
        return myArraListiNotifiche.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The row id is the notification's idNotifica.
        return myArraListiNotifiche.get(arg0).getAsInteger("idNotifica");
    }
}
