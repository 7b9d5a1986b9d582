/*
 * Binds each activity record, held as a ContentValues keyed by column name, to an attivita_singola
 * list row: its texts, badges, planning cards and enabled or disabled action buttons. It also
 * wires every button to the screen it opens or the local database change it makes. getView does
 * most of this work on each bind, reading flags from the row and, for the start/stop timer, from
 * the StartStop, StartStopViaggi and Ditte tables. The play button runs through
 * requestScriviStartStop and scriviStartStop, which close an open timer, insert a new one and
 * drive FloatingViewService; the fields viaggio, start_stop_viaggio, gestione_fuso_orario and
 * forzaRichiestaStartLavoro carry state between clicks and dialogs. Handlers change the row's
 * ContentValues in place and call notifyDataSetChanged, so the next bind shows the new state; the
 * test-report helpers and OnClickMagazzino follow the same pattern for additional data and
 * warehouse actions.
 */
package app.outlink.gol.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.outlink.gol.AllegatiAttivitaActivity;
import app.outlink.gol.AttivitaActivity;
import app.outlink.gol.AttivitaDettaglioActivity;
import app.outlink.gol.AttivitaDettaglioRappActivity;
import app.outlink.gol.ClientiActivity;
import app.outlink.gol.CompilaDatiViaggio;
import app.outlink.gol.ControlloIntegritaImpianto;
import app.outlink.gol.DatiUlterioriAttivitaActivity;
import app.outlink.gol.DocumentaleActivity;
import app.outlink.gol.FloatingViewService;
import app.outlink.gol.GOLActivity;
import app.outlink.gol.GOLTelefonoLayout;
import app.outlink.gol.InserimentoManualeStartStop;
import app.outlink.gol.ListaMaterialeActivity;
import app.outlink.gol.MappaActivity;
import app.outlink.gol.MostraMaterialiAttivita;
import app.outlink.gol.NoteActivity;
import app.outlink.gol.NoteAttivitaActivity;
import app.outlink.gol.NuovoRapportinoActivity;
import app.outlink.gol.PianificaAttivitaDaLista;
import app.outlink.gol.PrelievoMateriale;
import app.outlink.gol.R;
import app.outlink.gol.RapportiniActivity;
import app.outlink.gol.ResoCantiere;
import app.outlink.gol.RiconsegnaArticoli;
import app.outlink.gol.RigheDettaglioSoggetti;
import app.outlink.gol.Sessione;
import app.outlink.gol.SincronizzatoreAttivita;
import app.outlink.gol.SituazioneMagazzinoArticoli;
import app.outlink.gol.StatoSoggettoActivity;
import app.outlink.gol.TrasferimentoMateriale;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.AssModelliDatiUlterioriAttivita;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;
import app.outlink.gol.tables.StartStop;
import app.outlink.gol.tables.StartStopViaggi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Every handler set up in getView captures the row's ContentValues object, so a click reads the
 * values the row held when it was bound, plus any later in-place change to that same object.
 * Several paths cast myContext to AttivitaActivity, GOLActivity or Activity, and those paths throw
 * ClassCastException when the host is of another type.
 */
public class BaseAdapterAttivita extends BaseAdapter {


    /**
     * Built once from the constructor's context and used both for whole rows and for the planning
     * cards added into them.
     */
    private LayoutInflater myLayoutInflater;
    /**
     * Host context. It starts the other screens and the floating service, and some handlers cast
     * it to AttivitaActivity, GOLActivity or Activity to call host methods or
     * startActivityForResult.
     */
    Context myContext;
    /**
     * This is the caller's list itself, not a copy, so changes made by the host show up on the
     * next notifyDataSetChanged. Handlers also write UI flags such as vediPianificate,
     * vediPianificatePrecedenti, accettata and datiUlteriori straight into these ContentValues to
     * steer the next bind.
     */
    private ArrayList<ContentValues> myArrayListAttvita;
    /**
     * Today's date as a number, taken once at construction, so it does not roll over if the
     * adapter outlives midnight. It is compared with dataPianificazione and dataPrevista to choose
     * the colour of the date text.
     */
    long dataOggi = 0;
    /**
     * Plan rows per idAttivita. getView only tests that an entry is present and non-empty and
     * scans it for person rows. A null map is replaced with an empty one when an expanded planning
     * panel is first bound.
     */
    private HashMap<Integer,ArrayList<ContentValues>> mappaPianificatzioni = null;
    /**
     * Rows of a temporary planner group per idAttivita, each tagged by Tabella as C, V or A. They
     * are read when the first planned person row carries a non-zero idGruppoPlanner.
     */
    private HashMap<Integer,ArrayList<ContentValues>> mappaGruppiTemporanei = null;
    /**
     * Squad plans per idAttivita, split by Tabella letter C, A or V into lists of rows. Each
     * letter present yields one planning card.
     */
    private HashMap<Integer, HashMap<String, ArrayList<ContentValues>>> mappaPianificazioniGruppo = null;
    /**
     * When true, getView may show the new-activity and new-annotation badges. It is changed only
     * through setVediNuove.
     */
    private boolean vediNuove = false;
    /**
     * Label appended in brackets to the squad leader's name in planning cards. It is replaced with
     * the text Caposquadra when it is null or empty at first use.
     */
    private String testoCaposquadra;
    /**
     * Kind of the timer about to be started: true for travel, false for work. It is set by the
     * start-type menu and by the start-work prompts, and read by scriviStartStop when deciding
     * whether to insert a StartStopViaggi row.
     */
    boolean viaggio = false;
    /**
     * Set from the Ditte.startStopViaggi flag during getView; no code shown here sets it back to
     * false. It adds the travel entry to the start menu and turns on StartStopViaggi bookkeeping
     * when timers start and stop.
     */
    boolean start_stop_viaggio = false;
    /**
     * Set from Ditte.gestioneFusoOrario during getView. When true, stopping a travel timer that
     * was kept also opens CompilaDatiViaggio.
     */
    boolean gestione_fuso_orario = false;
    /**
     * Raised when a discarded short timer had a travel row. The next step of the same stop click
     * then asks to start a work timer instead of offering a new report, and the flag is cleared as
     * soon as it is used.
     */
    private boolean forzaRichiestaStartLavoro = false;

    /**
     * Stores references to the list and the three planning maps exactly as given; any of the maps
     * may be null. It also reads the squad leader label once through Utility.getTestoCaposquadra.
     */
    public BaseAdapterAttivita(Context c, ArrayList<ContentValues> listaAttivita, HashMap<Integer,ArrayList<ContentValues>> _mappaPianificatzioni,
                               HashMap<Integer,ArrayList<ContentValues>> _mappaGruppiTemporanei,
                               HashMap<Integer, HashMap<String, ArrayList<ContentValues>>> _mappaPianificazioniGruppo) {
        myContext = c;
        myArrayListAttvita = listaAttivita;
        myLayoutInflater = LayoutInflater.from(c);

        Date dataAttuale = new Date();
        // Only day, month and year are formatted, in the device time zone, so the time of day is
        // dropped before Utility.dataOraToNumber turns the text into dataOggi.
        @SuppressLint("SimpleDateFormat") DateFormat std = new SimpleDateFormat("dd/MM/yyyy");
        String data = std.format(dataAttuale);

        dataOggi = Utility.dataOraToNumber(data);
        testoCaposquadra = Utility.getTestoCaposquadra(myContext);
        mappaPianificatzioni = _mappaPianificatzioni;
        mappaGruppiTemporanei = _mappaGruppiTemporanei;
        mappaPianificazioniGruppo = _mappaPianificazioniGruppo;
    }


    @Override
    public int getCount() {
        return myArrayListAttvita.size();
    }


    @Override
    public Object getItem(int position) {
        return myArrayListAttvita.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The Integer is unboxed to long, so a row without idAttivita throws NullPointerException
        // here.
        return myArrayListAttvita.get(position).getAsInteger("idAttivita");
    }

    /**
     * Rebuilds the whole row for the item at position on every call. Branches mostly set both the
     * shown and the hidden state of a view, because a recycled convertView keeps whatever the
     * previous item left on it. Keys such as numeroFigli, tipoOrdinamento,
     * mostraSezioneListaMateriale, rimuoviAccettazione and datiUlteriori are unboxed directly, so
     * a row missing one of them throws. Most handlers open another screen with idAttivita. The
     * timer, acceptance and additional-data handlers also write to the local database and then
     * call notifyDataSetChanged.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row gets a fresh holder, stored as the view's tag. A recycled row reuses the
        // holder already attached to it.
        if (convertView == null) {
            convertView = myLayoutInflater.inflate(R.layout.attivita_singola, null);
            holder = new ViewHolder();

            convertView.setTag(holder);


        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ViewHolder myHolder = holder;


        // Every lookup below is repeated on each bind, for new and recycled rows alike, so the
        // holder fields point into the current convertView.
        holder.myTextViewAttivita = (TextView) convertView.findViewById(R.id.textViewAttivita);
        holder.myTextViewCliente = (TextView) convertView.findViewById(R.id.textViewCliente);
        holder.myTextViewSede = (TextView) convertView.findViewById(R.id.textViewSede);
        holder.myTextViewIndirizzo = (TextView) convertView.findViewById(R.id.textViewIndirizzo);
        holder.myTextViewTelefono = (TextView) convertView.findViewById(R.id.textViewTelefono);
        holder.myTextViewData = (TextView) convertView.findViewById(R.id.textViewData);
        holder.myTextViewAOre = (TextView) convertView.findViewById(R.id.textViewOre);
        holder.myTextViewPriorita = (TextView) convertView.findViewById(R.id.textViewPriorita);
        holder.myTextViewCoordinate = (TextView) convertView.findViewById(R.id.textViewCoordinate);
        holder.myTextViewSoggetto = (TextView) convertView.findViewById(R.id.textViewSoggetto);

        holder.myTextViewCodiceSoggetto = (TextView) convertView.findViewById(R.id.textViewCodice);


        holder.myTextViewOperatore = (TextView) convertView.findViewById(R.id.textViewOperatore);
        holder.myTextViewCompetenza = (TextView) convertView.findViewById(R.id.textViewCompetenza);
        holder.myTextViewNuova = (TextView) convertView.findViewById(R.id.textViewNuova);
        holder.myTextViewNuovaAnnotazione = (TextView) convertView.findViewById(R.id.textViewNuovaAnnotazione);

        holder.myTextViewContattoRiferimento = (TextView) convertView.findViewById(R.id.txtViewContattoRiferimento);

        holder.myButtonTelefono = (GOLTelefonoLayout) convertView.findViewById(R.id.editText_telefono);
        holder.myButtonTelefono.setTextColor(R.color.grigio_scuro);

        holder.myButtonMappa = (ImageView) convertView.findViewById(R.id.buttonMappa);
        holder.linearMappa = (LinearLayout) convertView.findViewById(R.id.linearMappa);
        holder.linearChat = (LinearLayout) convertView.findViewById(R.id.linearChat);
        holder.myButtonNuovoRapportino = (LinearLayout) convertView.findViewById(R.id.buttonNuovoRapportino);
        holder.myButtonListaRapportini = (LinearLayout) convertView.findViewById(R.id.buttonRapportini);

        holder.LinearVerticalPianificazione = (LinearLayout) convertView.findViewById(R.id.LinearVerticalPianificazione);
        holder.myLinearPianificazione = (LinearLayout) convertView.findViewById(R.id.infoPianificazione);
        holder.myButtonAccettaRifiuta = (LinearLayout) convertView.findViewById(R.id.buttonAccettaRifiuta);
        holder.myButtonPlay = (LinearLayout) convertView.findViewById(R.id.buttonPlay);
        holder.myButtonDatiUlteriori = (LinearLayout) convertView.findViewById(R.id.buttonDatiUlteriori);
        holder.myLinearSoggetto = (LinearLayout) convertView.findViewById(R.id.linearSoggetto);
        holder.linearStoricoAttivita = (LinearLayout) convertView.findViewById(R.id.linearStoricoAttivita);

        holder.imgNuovoRapp = (ImageView) convertView.findViewById(R.id.imgNuovoRapportino);
        holder.imgListaRapp = (ImageView) convertView.findViewById(R.id.imgRapportini);
        holder.imgAccettaRifiuta = (ImageView) convertView.findViewById(R.id.imgAccettaRifiuta);
        holder.imgPlay = (ImageView) convertView.findViewById(R.id.imgPlay);
        holder.imgTestReport = (ImageView) convertView.findViewById(R.id.imgTestReport);

        holder.groupOperator = (ImageView) convertView.findViewById(R.id.groupoperator);

        holder.imageViewMaterial = (ImageView) convertView.findViewById(R.id.imageViewMaterial);

        holder.imgListaMateriale = (ImageView) convertView.findViewById(R.id.imgListaMateriale);

        holder.imageViewPlan = (ImageView) convertView.findViewById(R.id.imageViewPlan);

        holder.imgPrelievoMagazzino = (ImageView) convertView.findViewById(R.id.imgPrelievoMagazzino);



        holder.txtNuovoRapp = (TextView) convertView.findViewById(R.id.textViewNuovoRapp);
        holder.txtListaRapp = (TextView) convertView.findViewById(R.id.textViewRapportini);
        holder.txtAccetta = (TextView) convertView.findViewById(R.id.textViewAccetta);
        holder.txtStart = (TextView) convertView.findViewById(R.id.textViewStart);
        holder.txtTestReport = (TextView) convertView.findViewById(R.id.textViewTestReport);

        holder.textViewListaMateriale = (TextView) convertView.findViewById(R.id.textViewListaMateriale);
        holder.textViewPrelievoMagazzino = (TextView) convertView.findViewById(R.id.textViewPrelievoMagazzino);

        holder.imageViewSincronizza = (ImageView) convertView.findViewById(R.id.imageViewSincronizza);
        holder.myImageViewAllega = (ImageView) convertView.findViewById(R.id.imageViewAllegati);

        holder.dettaglio = (LinearLayout) convertView.findViewById(R.id.linearDettaglio);
        holder.posizioneAlbero = (LinearLayout) convertView.findViewById(R.id.linearPosizioneScadenziario);
        holder.posizioneMappa = (LinearLayout) convertView.findViewById(R.id.linearPosizioneMappa);

        holder.buttonListaMateriale = (LinearLayout) convertView.findViewById(R.id.buttonListaMateriale);
        holder.imageViewFiltroIconaDistanza = (ImageView) convertView.findViewById(R.id.imageViewFiltroIconaDistanza);
        holder.textDistanza=(TextView) convertView.findViewById(R.id.textDistanza);
        holder.buttonPrelievoMagazzino = (LinearLayout) convertView.findViewById(R.id.buttonPrelievoMagazzino);
        holder.linearAnagrafica = (LinearLayout) convertView.findViewById(R.id.linearAnagrafica);

        holder.linearCheckIntegrity = (LinearLayout) convertView.findViewById(R.id.linearCheckIntegrity);
        holder.imgNote = (ImageView) convertView.findViewById(R.id.imgNote);
        holder.imgEvadibile = (ImageView) convertView.findViewById(R.id.imgEvadibile);



        // This position tag lets the planning-toggle handler find the item in myArrayListAttvita
        // when the header is clicked.
        holder.myLinearPianificazione.setTag(position);


        /*
         **  Prendiamo l'attivita' dall'array contenente le informazioni per tutte le attivita.
         **  Ognuna delle variabili seguenti controllera' se i valori a disposizione avranno valore
         **  null e nel caso li setta a "".
         */

        ContentValues attivita = myArrayListAttvita.get(position);

        // Both badges start hidden, so a recycled row cannot keep them from the item it showed
        // before.
        holder.myTextViewNuova.setVisibility(View.GONE);
        holder.myTextViewNuovaAnnotazione.setVisibility(View.GONE);
        // A missing key makes the unboxing throw. The empty catch then leaves the badge hidden.
        if(isVediNuove()) {
            try{

                int ixIdOp = attivita.getAsInteger("idOperatore");
                String stringaIdOp = attivita.getAsString("idOperatoreAttivita");
                boolean conclusa = attivita.getAsBoolean("Conclusa");
                // The badge shows when the creator idOperatore is someone else,
                // idOperatoreAttivita equals the session contact id, and the activity is not
                // concluded. For example, idOperatore 5, session id 12, idOperatoreAttivita "12"
                // and Conclusa false show it. matches treats the id text as a regular expression;
                // for digit-only text this is the same as equality.
                if(ixIdOp!=Sessione.getidContatto() && stringaIdOp.matches(Sessione.getidContatto()+"") && !conclusa){
                    holder.myTextViewNuova.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e){}
            try{
                int nuovaAnnotazione =attivita.getAsInteger("nuovaAnnotazione");
                if(nuovaAnnotazione==1){
                    holder.myTextViewNuovaAnnotazione.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e){}
        }


        // A parent activity (one with children) opens the child detail screen instead of offering
        // the map and history links.
        int numeroFigli = attivita.getAsInteger("numeroFigli");

        // Parents hide the map-position and history links. dettaglio is VISIBLE here and INVISIBLE
        // in the other branch, so the layout keeps its space either way.
        if (numeroFigli > 0) {
            holder.linearStoricoAttivita.setVisibility(View.GONE);
            holder.posizioneMappa.setVisibility(View.GONE);
            holder.dettaglio.setVisibility(View.VISIBLE);
            holder.dettaglio.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent dettaglio = new Intent(myContext,
                            AttivitaDettaglioActivity.class);
                    dettaglio.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                    // When the list came from a QR search, the search flag and the search text are
                    // forwarded to the detail screen.
                    if (attivita.getAsString("ricercaQr").equals("true")) {
                        dettaglio.putExtra("ricercaQr", 1);
                        dettaglio.putExtra("ricercaTestuale", attivita.getAsString("ricercaTestuale"));
                    }
                    myContext.startActivity(dettaglio);

                }
            });
        } else {
            // Leaf activities show the additional-data button. When a map name is set, they also
            // show a link that opens MappaActivity on the parent subject, with this subject as the
            // starting point.
            holder.myButtonDatiUlteriori.setVisibility(View.VISIBLE);
            holder.dettaglio.setVisibility(View.INVISIBLE);
            if (attivita.get("nomeMappa") != null && !attivita.getAsString("nomeMappa").equals("")) {
                holder.posizioneMappa.setVisibility(View.VISIBLE);
                holder.posizioneMappa.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mappa = new Intent(myContext, MappaActivity.class);
                        mappa.putExtra("idSoggetto", attivita.getAsInteger("idSoggettoPadre"));
                        mappa.putExtra("idSoggettoPartenza", attivita.getAsInteger("idSoggetto"));
                        myContext.startActivity(mappa);
                    }
                });
            } else
                holder.posizioneMappa.setVisibility(View.GONE);
        }

        holder.imageViewMaterial.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ilMate = new Intent(myContext, MostraMaterialiAttivita.class);
                ilMate.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                myContext.startActivity(ilMate);
            }
        });

        String Nome = attivita.getAsString("Nome"), Cognome = attivita.getAsString("Cognome"), Competenza = attivita.getAsString("competenza");
        String indirzzoCliente = attivita.getAsString("indirizzoCliente"),
                indirizzoSede = attivita.getAsString("indirizzoSede"),
                localitaCliente = attivita.getAsString("localitaCliente"),
                localitaSede = attivita.getAsString("localitaSede"),
                provinciaCliente = attivita.getAsString("provinciaCliente"),
                provinciaSede = attivita.getAsString("provinciaSede"),
                telefonoCliente = attivita.getAsString("telefonoCliente"),
                telefonoSede = attivita.getAsString("telefonoSede");
        String pianificabile = attivita.getAsString("pianificabile");

        if (pianificabile == null)
            pianificabile = "";
        if (Nome == null)
            Nome = "";
        if (Cognome == null)
            Cognome = "";
        if (Competenza == null)
            Competenza = "";
        if (telefonoCliente == null)
            telefonoCliente = "";
        if (telefonoSede == null)
            telefonoSede = "";
        // The distance icon is active only when iconaFiltroDistanza is 1 and at least one of the
        // activity, client or site coordinates is non-empty text. Tapping it asks the host to
        // reorder the list by distance from this activity.
        if ((attivita.get("iconaFiltroDistanza") != null) && ((attivita.getAsInteger("iconaFiltroDistanza")==1)
                && ((attivita.get("coordinateGPS") != null && !attivita.getAsString("coordinateGPS").equals(""))
                || (attivita.get("anagCoordinateGPS") != null && !attivita.getAsString("anagCoordinateGPS").equals(""))
                || (attivita.get("sediCoordinateGPS") != null && !attivita.getAsString("sediCoordinateGPS").equals(""))))) {

            holder.imageViewFiltroIconaDistanza.setImageResource(R.drawable.geolocalization);
            holder.imageViewFiltroIconaDistanza.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    riordinaAttivita(attivita);
                }
            });

            if((attivita.get("distanzaDaMster") !=
                                                        null && !attivita.getAsString("distanzaDaMster").equals(""))) {
                // distanzaDaMster is divided by 1000 and shown with two decimals, so 2350 becomes
                // 2.35 km; the decimal separator follows the default locale. A value of zero or
                // less shows the fixed label Sede selezionata instead.
                double distanza=attivita.getAsDouble("distanzaDaMster")/1000;
                holder.textDistanza.setVisibility(View.VISIBLE);

                if(distanza>0) {

                    holder.textDistanza.setText(String.format("%.2f", distanza)+" km");
                }else{
                    holder.textDistanza.setText("Sede selezionata");

                }
            }
            else{
                holder.textDistanza.setVisibility(View.GONE);
            }

        }else{
            // The flag is on but no coordinates exist, so the greyed icon is shown and no listener
            // is attached here.
            if(attivita.get("iconaFiltroDistanza")!=null && (attivita.getAsInteger("iconaFiltroDistanza")==1) ){
                holder.imageViewFiltroIconaDistanza.setImageResource(R.drawable.geolocalization_d);
                holder.textDistanza.setVisibility(View.GONE);
            }else{
                holder.imageViewFiltroIconaDistanza.setVisibility(View.GONE);
                holder.textDistanza.setVisibility(View.GONE);
            }

        }
        // Default icon for the planning header. The expanded branch below replaces it with the
        // left arrow.
        holder.groupOperator.setImageResource(R.drawable.groupoperator);
        // pianificabile is "1" for activities that can be planned. Any other value, including the
        // empty text a null became above, hides the three planning views.
        if(!pianificabile.matches("1")){
			holder.myLinearPianificazione.setVisibility(View.GONE);
			holder.LinearVerticalPianificazione.setVisibility(View.GONE);
			holder.imageViewPlan.setVisibility(View.GONE);
		}else{
			// With existing plans, the plan icon is drawn in colour and its listener opens the
			// planner with alreadyPlanned 1. Without plans, the else branch greys the icon and
			// opens the planner with alreadyPlanned 0.
			int righeRpianificazioni = attivita.getAsInteger("pianificazioni");
			if(righeRpianificazioni >0){
				holder.imageViewPlan.setImageResource(R.drawable.plan_acitivity);
				holder.imageViewPlan.setEnabled(false);
				holder.imageViewPlan.clearColorFilter();
				holder.imageViewPlan.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent pianificatore = new Intent(myContext, PianificaAttivitaDaLista.class);
						pianificatore.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
						pianificatore.putExtra("alreadyPlanned", 1);
						myContext.startActivity(pianificatore);
					}
				});
				holder.myLinearPianificazione.setVisibility(View.VISIBLE);
				// The panel is filled from scratch on each bind. Without clearing it, a recycled
				// row would keep the cards of its previous item and then add new ones.
				holder.LinearVerticalPianificazione.removeAllViews();

                if(mappaPianificatzioni==null)
                    mappaPianificatzioni = new HashMap<>();
                if(mappaGruppiTemporanei==null)
                    mappaGruppiTemporanei = new HashMap<>();

				ArrayList<ContentValues> listaPianificate = null;
				if(mappaPianificatzioni.containsKey(attivita.getAsInteger("idAttivita"))) {
					listaPianificate = mappaPianificatzioni.get(attivita.getAsInteger("idAttivita"));
				}

				// vediPianificate is flipped by the myLinearPianificazione click handler near the
				// end of getView. When true, the cards and the left-arrow icon are shown.
				if(attivita.containsKey("vediPianificate") && (attivita.getAsBoolean("vediPianificate")==true)){
					holder.LinearVerticalPianificazione.setVisibility(View.VISIBLE);
					holder.groupOperator.setImageResource(R.drawable.leftarrow);
					// idAttivitaConPianificate can only ever hold this activity's own id. So the
					// first row that is a person (Tabella C) with a non-empty surname decides
					// which branch renders the cards; later qualifying rows find the id already
					// present and add nothing.
					if(listaPianificate!=null && listaPianificate.size()>0){
						ArrayList<Integer> idAttivitaConPianificate = new ArrayList<>();
						int i=0;
						Integer idAttivita = attivita.getAsInteger("idAttivita");
						idAttivita = idAttivita.intValue();
						for(i=0; i<listaPianificate.size(); i++){
							ContentValues elemento = listaPianificate.get(i);
							if(elemento.getAsString("cognome")!=null && !elemento.getAsString("cognome").equals("")
                                    && elemento.getAsString("Tabella").equals("C")) {
                                // A non-zero idGruppoPlanner means the plan belongs to a temporary
                                // group. A single card then lists every member found for the
                                // activity in mappaGruppiTemporanei.
                                if(elemento.get("idGruppoPlanner")!=null && !elemento.getAsString("idGruppoPlanner").equals("0")){
                                    if(!idAttivitaConPianificate.contains(idAttivita)) {
                                        idAttivitaConPianificate.add(idAttivita);
                                        String testoOperatori = "";
                                        String testoDataInizioFine = "";
                                        String testoOreInizioFine = "";
                                        ArrayList<ContentValues> listaGruppi = mappaGruppiTemporanei.get(idAttivita);
                                        String currentDate = null, currentOra = null;
                                        // Builds three columns with one line per member: names,
                                        // dates and hours. A date is written only when it differs
                                        // from the one on the line before; otherwise a blank line
                                        // keeps the columns aligned. An hour range is written only
                                        // when it differs from the previous one within the same
                                        // date, because currentOra is reset whenever the date
                                        // changes. Members dated D1, D1, D2 with the same range H
                                        // give the date column D1, blank, D2 and the hour column
                                        // H, blank, H.
                                        for (int indGruppo = 0; indGruppo < listaGruppi.size(); indGruppo++) {
                                            // Person lines take the surname plus the first letter
                                            // of the name, so an empty name throws
                                            // StringIndexOutOfBoundsException. Vehicles and
                                            // equipment use their own name fields.
                                            if (listaGruppi.get(indGruppo).getAsString("Tabella").equals("C"))
                                                testoOperatori = testoOperatori + listaGruppi.get(indGruppo).getAsString("cognome") + " " + listaGruppi.get(indGruppo).getAsString("nome").substring(0, 1) + ".\n";
                                            else if (listaGruppi.get(indGruppo).getAsString("Tabella").equals("V"))
                                                testoOperatori = testoOperatori + listaGruppi.get(indGruppo).getAsString("nomeVeicolo") + ".\n";
                                            else if (listaGruppi.get(indGruppo).getAsString("Tabella").equals("A"))
                                                testoOperatori = testoOperatori + listaGruppi.get(indGruppo).getAsString("nomeAttrezzatura") + "\n";

                                            String dataCorrente = Utility.numberToDataSenzaAnno(listaGruppi.get(indGruppo).getAsLong("DataInizio"));
                                            if (currentDate != null && currentDate.equals(dataCorrente)) {
                                                testoDataInizioFine = testoDataInizioFine + "\n";
                                            } else {
                                                testoDataInizioFine = testoDataInizioFine + dataCorrente + "\n";
                                                currentOra = null;
                                            }
                                            String oraCorrente = Utility.numberToOra(listaGruppi.get(indGruppo).getAsLong("DataInizio")) + " - " + Utility.numberToOra(listaGruppi.get(indGruppo).getAsLong("DataFine"));
                                            if (currentOra != null && currentOra.equals(oraCorrente)) {
                                                testoOreInizioFine = testoOreInizioFine + "\n";
                                            } else {
                                                testoOreInizioFine = testoOreInizioFine + oraCorrente + "\n";

                                            }
                                            currentOra = oraCorrente;
                                            currentDate = dataCorrente;
                                        }
                                        // One card per group. Its three text views receive the
                                        // three columns built above.
                                        View pianificazione = myLayoutInflater.inflate(R.layout.pianificazione_attivita_singola, null);
                                        holder.LinearVerticalPianificazione.addView(pianificazione);

                                        TextView textOperatore = (TextView) pianificazione.findViewById(R.id.textOperatori);
                                        TextView previstaData = (TextView) pianificazione.findViewById(R.id.previstaData);
                                        TextView previstaOra = (TextView) pianificazione.findViewById(R.id.previstaOra);
                                        previstaData.setText(testoDataInizioFine);
                                        previstaOra.setText(testoOreInizioFine);
                                        textOperatore.setText(testoOperatori);
                                    }
                                }else{
                                    //controllare se è di un gruppo di caposquadra che ha già vistualizzato una pianificazione
                                    if(!idAttivitaConPianificate.contains(idAttivita)){
                                        idAttivitaConPianificate.add(idAttivita);
                                        if(testoCaposquadra==null || testoCaposquadra.length()<=0)
                                            testoCaposquadra="Caposquadra";

                                        // Squad plan: up to three cards are added, in the order
                                        // people, equipment, vehicles, one for each Tabella letter
                                        // found in this activity's entry. An activity without an
                                        // entry gets an empty map and therefore no cards.
                                        HashMap<String, ArrayList<ContentValues>> mappa= new HashMap<String, ArrayList<ContentValues>>();
                                        if(mappaPianificazioniGruppo.containsKey(idAttivita)){
                                            mappa=mappaPianificazioniGruppo.get(idAttivita);
                                        }
                                        if(mappa.containsKey("C")){
                                            ArrayList<ContentValues> listaGruppo= mappa.get("C");

                                            View pianificazione = myLayoutInflater.inflate(R.layout.pianificazione_attivita_singola, null);
                                            holder.LinearVerticalPianificazione.addView(pianificazione);

                                            TextView textOperatore = (TextView) pianificazione.findViewById(R.id.textOperatori);
                                            TextView previstaData = (TextView) pianificazione.findViewById(R.id.previstaData);
                                            TextView previstaOra = (TextView) pianificazione.findViewById(R.id.previstaOra);


                                            String strOperatori = "";
                                            String testoDataInizioFine = "";
                                            String testoOreInizioFine = "";
                                            String currentDate = null, currentOra = null;
                                            for (int indiceGruppo = 0; indiceGruppo < listaGruppo.size(); indiceGruppo++) {
                                                ContentValues elementoRiga=listaGruppo.get(indiceGruppo);
                                                // A member with Caposquadra 1 gets the squad leader
                                                // label in brackets after the name, as in Surname N.
                                                // (Caposquadra).
                                                if(elementoRiga.get("Caposquadra")!=null && elementoRiga.getAsInteger("Caposquadra")==1)
                                                    strOperatori = strOperatori + elementoRiga.getAsString("Cognome") + " "
                                                            + elementoRiga.getAsString("Nome").substring(0, 1) + ". ("
                                                            + testoCaposquadra + ")\n";
                                                else
                                                    strOperatori = strOperatori + elementoRiga.getAsString("Cognome") + " "
                                                            + elementoRiga.getAsString("Nome").substring(0, 1) + ".\n";
                                                String dataCorrente = Utility.numberToDataSenzaAnno(elementoRiga.getAsLong("DataInizio"));
                                                if (currentDate != null && currentDate.equals(dataCorrente)) {
                                                    testoDataInizioFine = testoDataInizioFine + "\n";
                                                } else {
                                                    testoDataInizioFine = testoDataInizioFine + dataCorrente + "\n";
                                                    currentOra = null;
                                                }
                                                String oraCorrente = Utility.numberToOra(elementoRiga.getAsLong("DataInizio")) + " - " + Utility.numberToOra(elementoRiga.getAsLong("DataFine"));
                                                if (currentOra != null && currentOra.equals(oraCorrente)) {
                                                    testoOreInizioFine = testoOreInizioFine + "\n";
                                                } else {
                                                    testoOreInizioFine = testoOreInizioFine + oraCorrente + "\n";

                                                }
                                                currentOra = oraCorrente;
                                                currentDate = dataCorrente;

                                            }
                                            textOperatore.setText(strOperatori);
                                            previstaData.setText(testoDataInizioFine);
                                            previstaOra.setText(testoOreInizioFine);
                                        }
                                        if(mappa.containsKey("A")){
                                            //visualizza attrezzature
                                            ArrayList<ContentValues> listaGruppo= mappa.get("A");

                                            View pianificazione = myLayoutInflater.inflate(R.layout.pianificazione_attivita_singola, null);
                                            holder.LinearVerticalPianificazione.addView(pianificazione);

                                            TextView textOperatore = (TextView) pianificazione.findViewById(R.id.textOperatori);
                                            TextView previstaData = (TextView) pianificazione.findViewById(R.id.previstaData);
                                            TextView previstaOra = (TextView) pianificazione.findViewById(R.id.previstaOra);


                                            String strOperatori = "";
                                            String testoDataInizioFine = "";
                                            String testoOreInizioFine = "";
                                            String currentDate = null, currentOra = null;
                                            for (int indiceGruppo = 0; indiceGruppo < listaGruppo.size(); indiceGruppo++) {
                                                ContentValues elementoRiga=listaGruppo.get(indiceGruppo);

                                                    // Equipment and vehicle cards list only the nome
                                                    // field of each row. Their dates and hours follow
                                                    // the same collapsing rule as the people card.
                                                    strOperatori = strOperatori + elementoRiga.getAsString("nome") + "\n";
                                                String dataCorrente = Utility.numberToDataSenzaAnno(elementoRiga.getAsLong("DataInizio"));
                                                if (currentDate != null && currentDate.equals(dataCorrente)) {
                                                    testoDataInizioFine = testoDataInizioFine + "\n";
                                                } else {
                                                    testoDataInizioFine = testoDataInizioFine + dataCorrente + "\n";
                                                    currentOra = null;
                                                }
                                                String oraCorrente = Utility.numberToOra(elementoRiga.getAsLong("DataInizio")) + " - " + Utility.numberToOra(elementoRiga.getAsLong("DataFine"));
                                                if (currentOra != null && currentOra.equals(oraCorrente)) {
                                                    testoOreInizioFine = testoOreInizioFine + "\n";
                                                } else {
                                                    testoOreInizioFine = testoOreInizioFine + oraCorrente + "\n";

                                                }
                                                currentOra = oraCorrente;
                                                currentDate = dataCorrente;

                                            }
                                            textOperatore.setText(strOperatori);
                                            previstaData.setText(testoDataInizioFine);
                                            previstaOra.setText(testoOreInizioFine);
                                        }
                                        if(mappa.containsKey("V")){
                                            //visualizza veicoli
                                            ArrayList<ContentValues> listaGruppo= mappa.get("V");

                                            View pianificazione = myLayoutInflater.inflate(R.layout.pianificazione_attivita_singola, null);
                                            holder.LinearVerticalPianificazione.addView(pianificazione);

                                            TextView textOperatore = (TextView) pianificazione.findViewById(R.id.textOperatori);
                                            TextView previstaData = (TextView) pianificazione.findViewById(R.id.previstaData);
                                            TextView previstaOra = (TextView) pianificazione.findViewById(R.id.previstaOra);


                                            String strOperatori = "";
                                            String testoDataInizioFine = "";
                                            String testoOreInizioFine = "";
                                            String currentDate = null, currentOra = null;
                                            for (int indiceGruppo = 0; indiceGruppo < listaGruppo.size(); indiceGruppo++) {
                                                ContentValues elementoRiga=listaGruppo.get(indiceGruppo);

                                                strOperatori = strOperatori + elementoRiga.getAsString("nome") + "\n";
                                                String dataCorrente = Utility.numberToDataSenzaAnno(elementoRiga.getAsLong("DataInizio"));
                                                if (currentDate != null && currentDate.equals(dataCorrente)) {
                                                    testoDataInizioFine = testoDataInizioFine + "\n";
                                                } else {
                                                    testoDataInizioFine = testoDataInizioFine + dataCorrente + "\n";
                                                    currentOra = null;
                                                }
                                                String oraCorrente = Utility.numberToOra(elementoRiga.getAsLong("DataInizio")) + " - " + Utility.numberToOra(elementoRiga.getAsLong("DataFine"));
                                                if (currentOra != null && currentOra.equals(oraCorrente)) {
                                                    testoOreInizioFine = testoOreInizioFine + "\n";
                                                } else {
                                                    testoOreInizioFine = testoOreInizioFine + oraCorrente + "\n";

                                                }
                                                currentOra = oraCorrente;
                                                currentDate = dataCorrente;

                                            }
                                            textOperatore.setText(strOperatori);
                                            previstaData.setText(testoDataInizioFine);
                                            previstaOra.setText(testoOreInizioFine);
                                        }

                                    }
                                }
							}
                        }
					}
					//Aggiunta tasto "vedi tutte le pianificazioni"
					if(!(attivita.containsKey("vediPianificatePrecedenti") && attivita.getAsBoolean("vediPianificatePrecedenti"))
                            && attivita.containsKey("pianificazioniDaOggi") && (attivita.getAsInteger("pianificazioniDaOggi")==1) && attivita.containsKey("pianificazioniPrecedenti") && (attivita.getAsInteger("pianificazioniPrecedenti")==1)){


                        // The extra button is added when both pianificazioniDaOggi and
                        // pianificazioniPrecedenti equal 1 and the earlier plans are not already
                        // shown.
                        ContextThemeWrapper newContext = new ContextThemeWrapper(myContext, R.style.TestoIntestazione);
                        Button vediPianificazioniPrecedenti = new Button(newContext );
                        vediPianificazioniPrecedenti.setText(myContext.getString(R.string.vedi_tutte).toLowerCase());
                        vediPianificazioniPrecedenti.setBackgroundResource(R.drawable.button_trasparente);
                        vediPianificazioniPrecedenti.setTextColor(myContext.getResources().getColor(android.R.color.holo_blue_dark));
                        vediPianificazioniPrecedenti.setTag(position);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.END | Gravity.BOTTOM;
                        vediPianificazioniPrecedenti.setLayoutParams(params);
                        vediPianificazioniPrecedenti.setOnClickListener(v -> {
                            // The item is found through the button's position tag, set just above.
                            ContentValues datiAttivita = myArrayListAttvita.get(Integer.parseInt(v.getTag().toString()));
                            datiAttivita.put("vediPianificatePrecedenti", true);
                            Calendar clnd = Calendar.getInstance();
                            // customDate is the first eight characters of the current date number.
                            // It is passed to the host as the starting date for reloading this
                            // activity's plans.
                            String customDate = Utility.dataToNumber(clnd).toString().substring(0, 8);
                            // The database handler is closed by try-with-resources once
                            // caricaPianificazioni returns. notifyDataSetChanged then redraws the
                            // list with vediPianificatePrecedenti set on the row.
                            try (DatabaseHandler db = new DatabaseHandler(myContext)) {
                                ((AttivitaActivity) myContext).caricaPianificazioni(customDate, datiAttivita.getAsInteger("idAttivita"), db, false, true);
                            }
                            notifyDataSetChanged();

						});
                        holder.LinearVerticalPianificazione.addView(vediPianificazioniPrecedenti);
					}
				}else{
						holder.LinearVerticalPianificazione.setVisibility(View.GONE);
				}

			}
			else{
				// No plans yet: the planning panel stays hidden, and the plan icon, greyed by the
				// colour filter, opens the planner for a first plan.
				holder.myLinearPianificazione.setVisibility(View.GONE);
                holder.LinearVerticalPianificazione.setVisibility(View.GONE);
                holder.imageViewPlan.setImageResource(R.drawable.plan_acitivity);
                holder.imageViewPlan.setEnabled(true);
                holder.imageViewPlan.setColorFilter(Color.GRAY);
                holder.imageViewPlan.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent pianificatore = new Intent(myContext, PianificaAttivitaDaLista.class);
                        pianificatore.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                        pianificatore.putExtra("alreadyPlanned", 0);
                        myContext.startActivity(pianificatore);
                    }
                });
			}
		}


        // Zero stands for no assigned operator in the material-list extras below.
        int idOperatoreAssegnato = 0;
        if(attivita.getAsInteger("idOperatoreAttivita")!=null)
            idOperatoreAssegnato = attivita.getAsInteger("idOperatoreAttivita");


        // The warehouse button needs both vediIconaMagazzino and mostraSezioneListaMateriale equal
        // to 1.
        if(attivita.getAsInteger("vediIconaMagazzino")==1 && attivita.getAsInteger("mostraSezioneListaMateriale")==1){
            holder.buttonPrelievoMagazzino.setVisibility(View.VISIBLE);
            holder.buttonPrelievoMagazzino.setEnabled(true);
            holder.imgPrelievoMagazzino.setImageResource(R.drawable.warehouse);
            holder.textViewPrelievoMagazzino.setTextColor(Color.parseColor("#ff33b5e5"));


            // One OnClickMagazzino is created per row view and kept as a tag under
            // R.id.btnMagazzino. On recycling only its idAttivita is replaced, so the listener
            // acts on the item currently bound.
            if(holder.buttonPrelievoMagazzino.getTag(R.id.btnMagazzino) == null) {
                OnClickMagazzino onClickMagazzino = new OnClickMagazzino(myArrayListAttvita.get(position).getAsInteger("idAttivita"));
                holder.buttonPrelievoMagazzino.setOnClickListener(onClickMagazzino);
                holder.buttonPrelievoMagazzino.setTag(R.id.btnMagazzino,onClickMagazzino);
            }
            else
                ((OnClickMagazzino)holder.buttonPrelievoMagazzino.getTag(R.id.btnMagazzino)).idAttivita = myArrayListAttvita.get(position).getAsInteger("idAttivita");

        } else {
            holder.buttonPrelievoMagazzino.setVisibility(View.GONE);
        }

        if(!(attivita.getAsInteger("mostraSezioneListaMateriale")==1)){
            holder.buttonListaMateriale.setVisibility(View.GONE);
        } else {
            // The material list is disabled unless the activity has a positive
            // idOrdinePreventivoDettaglio and idTipologiaProdottoDettaglioOrdine equals 1. The
            // text "null" is tested before getAsInteger, so such a value counts as absent.
            if(( (attivita.get("idOrdinePreventivoDettaglio")==null || attivita.get("idOrdinePreventivoDettaglio").equals("null") || attivita.getAsInteger("idOrdinePreventivoDettaglio")<=0) || (attivita.get("idTipologiaProdottoDettaglioOrdine")==null || attivita.getAsInteger("idTipologiaProdottoDettaglioOrdine")!=1))){
                holder.buttonListaMateriale.setEnabled(false);
                holder.imgListaMateriale.setImageResource(R.drawable.letter_l_dis);
                holder.textViewListaMateriale.setTextColor(Color.parseColor("#dddddd"));

            } else {
                holder.buttonListaMateriale.setEnabled(true);
                // The filled icon means at least one of the order, activity or subject spare-part
                // material counts is positive. Otherwise the outline icon is used.
                if(attivita.getAsInteger("rigaListaMateriale")>0 || attivita.getAsInteger("rigaListaMaterialeAttivita")>0 || attivita.getAsInteger("rigaRicambiSoggetto")>0)
                    holder.imgListaMateriale.setImageResource(R.drawable.letter_l);
                else
                    holder.imgListaMateriale.setImageResource(R.drawable.letter_l_bordo);
                holder.textViewListaMateriale.setTextColor(Color.parseColor("#ff33b5e5"));
                int finalIdOperatoreAssegnato = idOperatoreAssegnato;
                holder.buttonListaMateriale.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A negative idAttivita is treated as an activity not yet synchronised, so
                        // the host's synchronisation starts instead of the material screen. The
                        // same test guards the additional-data and warehouse buttons.
                        if(attivita.getAsInteger("idAttivita")<0){
                            ((AttivitaActivity)myContext).lanciaSincronizzazione();
                        }
                        else{
                            Intent dettaglio = new Intent(myContext,
                                    ListaMaterialeActivity.class);
                            dettaglio.putExtra("idOrdinePreventivoDettaglio", attivita.getAsInteger("idOrdinePreventivoDettaglio"));
                            dettaglio.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                            dettaglio.putExtra("idAnagrafica", attivita.getAsInteger("idAnagrafica"));
                            dettaglio.putExtra("idOperatoreAssegnato",finalIdOperatoreAssegnato);
                            dettaglio.putExtra("rigaListaMateriale", attivita.getAsInteger("rigaListaMateriale"));
                            dettaglio.putExtra("rigaListaMaterialeAttivita", attivita.getAsInteger("rigaListaMaterialeAttivita"));
                            dettaglio.putExtra("listaMaterialeGestitaDaDettaglioOrdine", attivita.getAsInteger("listaMaterialeGestitaDaDettaglioOrdine"));
                            myContext.startActivity(dettaglio);

                        }
                    }
                });
            }
        }

        // Chat ANNOTAZIONI
        if (attivita.get("idNoteAttivita")!=null){
            // The chat link appears when the row has an idNoteAttivita value. It opens the
            // activity's annotation thread.
            holder.linearChat.setVisibility(View.VISIBLE);
            holder.linearChat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent chat = new Intent(myContext, NoteAttivitaActivity.class);
                    chat.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                    myContext.startActivity(chat);
                }
            });
        } else{
            holder.linearChat.setVisibility(View.GONE);
        }

        // The subject block and the document tree link show only when the row names a subject. The
        // history link also needs a leaf activity with a rigaStorico. The code line shows the
        // idTestuale, or nothing after the label when it is empty.
        if(attivita.getAsString("nomeSoggetto")!=null){
            holder.myLinearSoggetto.setVisibility(View.VISIBLE);

            holder.posizioneAlbero.setVisibility(View.VISIBLE);
            if(numeroFigli<=0 && attivita.get("rigaStorico")!=null){
                holder.linearStoricoAttivita.setVisibility(View.VISIBLE);
            }
            String tmpIdTestuale="";
            if(attivita.getAsString("idTestuale")!=null && !attivita.getAsString("idTestuale").equals(""))
                tmpIdTestuale=attivita.getAsString("idTestuale");
            holder.myTextViewCodiceSoggetto.setText(myContext.getString(R.string.soggetto) + ": " + tmpIdTestuale + " ");
            holder.myTextViewSoggetto.setText(attivita.getAsString("nomeSoggettoFormattato"));

            holder.posizioneAlbero.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent soggetti=new Intent(myContext, DocumentaleActivity.class);
                    soggetti.putExtra("idCliente", attivita.getAsInteger("idAnagrafica"));
                    soggetti.putExtra("idSoggetto", attivita.getAsInteger("idSoggetto"));
                    myContext.startActivity(soggetti);
                }
            });
        }
        else{
            holder.myLinearSoggetto.setVisibility(View.GONE);
            holder.posizioneAlbero.setVisibility(View.INVISIBLE);
            holder.linearStoricoAttivita.setVisibility(View.GONE);
        }
        // These two listeners are set whether or not their views are visible.
        holder.linearStoricoAttivita.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent storicoAttivita=new Intent(myContext, RigheDettaglioSoggetti.class);
                storicoAttivita.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                storicoAttivita.putExtra("idSoggetto", attivita.getAsInteger("idSoggetto"));
                myContext.startActivity(storicoAttivita);
            }
        });
        holder.myLinearSoggetto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent statoSoggetto = new Intent(myContext, StatoSoggettoActivity.class);
                statoSoggetto.putExtra("idSoggetto", attivita.getAsInteger("idSoggetto"));
                myContext.startActivity(statoSoggetto);
            }
        });


        // The operator shows as initial plus surname when the name has at least two characters and
        // a surname exists; for example Nome "Ab" and Cognome "Cd" give "A. Cd". Otherwise the
        // name and surname are printed as they are.
        if(attivita.getAsInteger("idOperatoreAttivita")!=null){
            holder.myTextViewOperatore.setVisibility(View.VISIBLE);
            String tempNome = "";
            if(Nome.length()>1 && Cognome.length()>0){
                tempNome = Nome.substring(0, 1) + ".";
            } else {
                tempNome = Nome;
            }

            holder.myTextViewOperatore.setText(tempNome + " " + Cognome);
        } else {
            holder.myTextViewOperatore.setVisibility(View.GONE);
        }

        // The competence text is hidden for every row, so the Competenza value read above is not
        // displayed.
        holder.myTextViewCompetenza.setVisibility(View.GONE);
        // Questa parte aggiunge il codTicket
        String codTicket = attivita.getAsString("codTicket");
        String stringaTicket = "";
        // null, empty text and the literal text "null" all count as no ticket, so no leading
        // separator is shown.
        if(codTicket!=null && !codTicket.equals("") && !codTicket.equals("null"))
            stringaTicket = codTicket + " - ";

        holder.myTextViewAttivita.setText(stringaTicket + attivita.getAsString("Descrizione"));

        holder.myTextViewCliente.setText(attivita.getAsString("RagioneSociale"));

        holder.myTextViewCoordinate.setVisibility(View.GONE);
        holder.myButtonTelefono.setVisibility(View.VISIBLE);
        holder.imageViewSincronizza.setVisibility(View.VISIBLE);
        // The operative site is used when idSedeOperativa is present, is not the text "null", is
        // non-zero, and altraSede is not 1. Otherwise the address comes from the client, or from
        // the destination fields when altraSede is 1.
        if (attivita.getAsString("idSedeOperativa") != null && !attivita.getAsString("idSedeOperativa").matches("null") && attivita.getAsInteger("idSedeOperativa")!=0
                && (attivita.get("altraSede")==null || attivita.getAsInteger("altraSede")!=1)) {
            holder.myTextViewSede.setVisibility(View.VISIBLE);
            holder.myTextViewSede.setText(myContext.getString(R.string.presso) + " " + attivita.getAsString("SedeOperativa"));

            if (indirizzoSede == null) {
                indirizzoSede = "";
            }
            if (provinciaSede == null) {
                provinciaSede = "";
            }
            String tempApriParentesiP, tempChiudiParentesiP;
            if (!provinciaSede.matches("")) {
                tempApriParentesiP = "(";
                tempChiudiParentesiP = ")";
            } else {
                tempApriParentesiP = "";
                tempChiudiParentesiP = "";
            }

            if (localitaSede == null) {
                localitaSede = "";
            }
            String tempVirgola;
            // The comma goes between street and locality only when both are non-empty, and
            // brackets only surround a non-empty province. Street X, locality Y and province Z
            // give "X, Y (Z)"; with only Y set, the text is " Y ".
            if (indirizzoSede.matches("") || localitaSede.matches("")) {
                tempVirgola = "";
            } else {
                tempVirgola = ",";
            }


            holder.myTextViewIndirizzo.setText(indirizzoSede + tempVirgola + " " + localitaSede + " " + tempApriParentesiP + provinciaSede + tempChiudiParentesiP);

            // An address that trims to empty hides and disables the map link.
            if(holder.myTextViewIndirizzo.getText().toString().trim().matches("")) {
                holder.linearMappa.setVisibility(View.GONE);
                holder.linearMappa.setEnabled(false);
            }
            else {
                holder.linearMappa.setVisibility(View.VISIBLE);
                holder.linearMappa.setEnabled(true);
            }

            // The phone prefix label is added only for a non-empty number. An empty number leaves
            // the text empty, which hides the phone button further down.
            String tempTel;
            if (!telefonoSede.matches("")) {
                tempTel = myContext.getString(R.string.tel) + ": ";
            } else {
                tempTel = "";
            }
            holder.myTextViewTelefono.setText(tempTel + telefonoSede);
        }
        else{

            holder.myTextViewSede.setVisibility(View.VISIBLE);
            // altraSede equal to 1, or missing, shows the destination name. Any other value hides
            // the site line.
            if(attivita.get("altraSede")!=null) {
                if (attivita.getAsInteger("altraSede") != 1)
                    holder.myTextViewSede.setVisibility(View.GONE);
                else
                    holder.myTextViewSede.setText(myContext.getString(R.string.presso) + " " + attivita.getAsString("denominazioneDest"));
            }
            else
                holder.myTextViewSede.setText(myContext.getString(R.string.presso) + " " + attivita.getAsString("denominazioneDest"));

            if (indirzzoCliente == null) {
                indirzzoCliente = "";
            }
            if (provinciaCliente == null) {
                provinciaCliente = "";
            }
            String tempApriParentesiP, tempChiudiParentesiP;
            if (!provinciaCliente.matches("")) {
                tempApriParentesiP = "(";
                tempChiudiParentesiP = ")";
            } else {
                tempApriParentesiP = "";
                tempChiudiParentesiP = "";
            }

            if (localitaCliente == null) {
                localitaCliente = "";
            }
            String tempVirgola;
            if (indirzzoCliente.matches("") || localitaCliente.matches("")) {
                tempVirgola = "";
            } else {
                tempVirgola = ",";
            }



            // With altraSede 1 the destination address fields are printed, using the separators
            // worked out above.
            if(attivita.get("altraSede")!=null && attivita.getAsInteger("altraSede")==1){
                holder.myTextViewIndirizzo.setText(attivita.getAsString("indirizzoDest") + tempVirgola + " " + attivita.getAsString("localitaDest") + " " + tempApriParentesiP + attivita.getAsString("provinciaDest") + tempChiudiParentesiP);

            } else {
                holder.myTextViewIndirizzo.setText(indirzzoCliente + tempVirgola + " " + localitaCliente + " " + tempApriParentesiP + provinciaCliente + tempChiudiParentesiP);
            }

            if(holder.myTextViewIndirizzo.getText().toString().trim().matches("")) {
                holder.linearMappa.setVisibility(View.GONE);
                holder.linearMappa.setEnabled(false);
            }
            else {
                holder.linearMappa.setVisibility(View.VISIBLE);
                holder.linearMappa.setEnabled(true);
            }

            String tempTel;
            if (!telefonoCliente.matches("")) {
                tempTel = myContext.getString(R.string.tel) + ": ";
            } else {
                tempTel = "";
            }
            holder.myTextViewTelefono.setText(tempTel + telefonoCliente);

        }

        //APRO BUTTON NUOVA SCHEDA TELEFONICA
        if (holder.myTextViewTelefono.getText().toString().matches("")) {
            // The phone text built above decides the call button. Empty text hides it; otherwise
            // the whole text, including its prefix label, is passed to the phone layout.
            holder.myButtonTelefono.setVisibility(View.GONE);
        } else {
            holder.myButtonTelefono.setValue(holder.myTextViewTelefono.getText().toString());
        }


        // tipoOrdinamento 0 or 2 shows the full expected date. Any other value shows the planned
        // date and time without the year when dataPianificazione exists, and falls back to the
        // expected date when it does not.
        int tipoOrdinamento = attivita.getAsInteger("tipoOrdinamento");

        if (tipoOrdinamento != 0 && tipoOrdinamento != 2){
            if(attivita.get("dataPianificazione")!=null){
                holder.myTextViewData.setText(Utility.numberToDataSenzaAnno(attivita.getAsLong("dataPianificazione")) + " - " + Utility.numberToOra(attivita.getAsLong("dataPianificazione")));
            }
            else
                holder.myTextViewData.setText(Utility.numberToData(attivita.getAsLong("dataPrevista")));
        } else
            holder.myTextViewData.setText(Utility.numberToData(attivita.getAsLong("dataPrevista")));


        // The colour compares dataOggi with the date the ordering uses. That is the planned date
        // when it exists and tipoOrdinamento is 1, and the expected date in every other case.
        // dataOggi greater than that date selects the first colour; anything else selects the
        // second.
        if(attivita.get("tipoOrdinamento")!=null && attivita.getAsInteger("tipoOrdinamento")==1){
            if(attivita.get("dataPianificazione")!=null){
                if(dataOggi> attivita.getAsLong("dataPianificazione")){
                    holder.myTextViewData.setTextColor(Color.parseColor("#FF0000"));
                }else{
                    holder.myTextViewData.setTextColor( Color.parseColor("#32CD32"));
                }
            }
            else{
                if(dataOggi> attivita.getAsLong("dataPrevista")){
                    holder.myTextViewData.setTextColor(Color.parseColor("#FF0000"));
                }else{
                    holder.myTextViewData.setTextColor( Color.parseColor("#32CD32"));
                }
            }

        }else{
            if(dataOggi> attivita.getAsLong("dataPrevista")){
                holder.myTextViewData.setTextColor(Color.parseColor("#FF0000"));
            }else{
                holder.myTextViewData.setTextColor( Color.parseColor("#32CD32"));
            }
        }
        // Activities without a deadline hide the date entirely.
        if (attivita.get("senzaScadenza") != null && attivita.getAsBoolean("senzaScadenza")) {
            holder.myTextViewData.setVisibility(View.GONE);
        } else
            holder.myTextViewData.setVisibility(View.VISIBLE);

        String ore = attivita.getAsString("Ore");

        // Ore with a decimal point is split by Utility into hours and minutes, and a single-digit
        // minute is zero-padded, so a minutes part of 5 prints as 05. A value without a point is
        // printed with :00 appended.
        if (ore != null && ore.contains(".")) {
            String minuti = Utility.getMinuti(ore);
            String minutiReal;
            if (minuti.length() == 1) {
                minutiReal = "0" + minuti;
            } else {
                minutiReal = minuti;
            }
            holder.myTextViewAOre.setText(
                    myContext.getString(R.string.ore_previste)
                            + " "
                            + Utility.getOra(ore)
                            + ":"
                            + minutiReal
            );
        } else {
            holder.myTextViewAOre.setText(myContext.getString(R.string.ore_previste) + " "
                    + ore + ":00");
        }


        holder.myTextViewPriorita.setText(myContext.getString(R.string.priorita) + " " + attivita.getAsString("descrizionePriorita"));

        // Zero when the activity has no order detail. A zero here keeps the report and play
        // buttons disabled.
        int idOrdPreventivoDettaglio = 0;
        if(attivita.getAsInteger("idOrdinePreventivoDettaglio")!=null)
            idOrdPreventivoDettaglio = attivita.getAsInteger("idOrdinePreventivoDettaglio");



        //logica nuovo rapportino
        if(attivita.getAsInteger("Conclusa")==0 && idOrdPreventivoDettaglio!=0 &&
                (attivita.get("Rifiutato")==null || attivita.getAsInteger("Rifiutato")!=1) &&
                (!attivita.getAsString("semaforo").equals("ROSSO") || (attivita.getAsString("semaforo").equals("ROSSO") && attivita.getAsInteger("possInsRapp")==1)) &&
                attivita.getAsInteger("ordineChiuso")==0){

            // Report and play buttons are enabled together. That requires an activity that is not
            // concluded, has an order detail, is not refused, whose order is not closed, and whose
            // semaforo is not ROSSO unless possInsRapp is 1. Otherwise the final else greys out
            // both.
            holder.myButtonNuovoRapportino.setEnabled(true);
            holder.txtNuovoRapp.setTextColor(ActivityCompat.getColor(myContext, android.R.color.holo_blue_light));
            holder.imgNuovoRapp.setImageResource(R.drawable.rapportino_add);
            holder.myButtonNuovoRapportino.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A parent activity opens the child selection screen for the report instead.
                    if(attivita.getAsInteger("numeroFigli")>0){
                        Intent attDettaglio = new Intent(myContext, AttivitaDettaglioRappActivity.class);
                        attDettaglio.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                        myContext.startActivity(attDettaglio);
                    }
                    else{
                        DatabaseHandler db = new DatabaseHandler(myContext);

                        ContentValues condizione=new ContentValues();
                        condizione.put("idAttivita", attivita.getAsInteger("idAttivita"));

                        // Reads the activity's stored record. When the record is missing, no
                        // report screen opens.
                        ArrayList<ContentValues> dati = db.eseguiSelect(new Attivita(),condizione,null);

                        if(dati.size()>0){
                            ContentValues values=dati.get(0);

                            ContentValues extra= new ContentValues();
                            extra.put("idAnagrafica",values.getAsInteger("idAnagrafica"));

                            Integer idOrdinePreventivo=values.getAsInteger("idOrdinePreventivo");
                            if(idOrdinePreventivo==null)
                                idOrdinePreventivo=0;


                            ArrayList<ContentValues> datiOrdine = db.eseguiQuery("select * from OrdiniPreventivi where idOrdinePreventivo="+idOrdinePreventivo,null);

                            if(datiOrdine.size()>0 && datiOrdine.get(0).get("idPartitario")!=null){
                                Integer idPartitario=datiOrdine.get(0).getAsInteger("idPartitario");
                                if(idPartitario==null)
                                    idPartitario=0;
                                extra.put("idPartitario", idPartitario);
                            }


                            DatabaseHandler dbFinestreStartStop= new DatabaseHandler(myContext);
                            ArrayList<ContentValues> dati3 = dbFinestreStartStop.eseguiQuery("select idStartStop,oraStart,oraStop from StartStop where idAttivita = "+attivita.getAsInteger("idAttivita"),null);
                            dbFinestreStartStop.close();
                            // The report opens only if no timer of this activity is running. The
                            // loop stops with a toast at the first open row (start set, stop
                            // missing), and launches the report when it reaches the last index
                            // without such a row. Rows closed, open give the toast; rows closed,
                            // closed open the report on the second row.
                            if(dati3.size()>0){
                                int i = 0;
                                for(i = 0; i < dati3.size(); i++){
                                    if(dati3.get(i).get("oraStop")==null && dati3.get(i).get("oraStart")!=null){
                                        Toast.makeText(myContext, R.string.avviso_start_in_corso, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                    if(i == dati3.size()-1){
                                        Intent attDettaglio = new Intent(myContext, NuovoRapportinoActivity.class);
                                        attDettaglio.putExtra("idAttivita", values.getAsInteger("idAttivita"));
                                        myContext.startActivity(attDettaglio);

                                    }

                                }
                            }
                            else{
                                // With no timer rows at all, the report opens directly.
                                Intent attDettaglio = new Intent(myContext, NuovoRapportinoActivity.class);
                                attDettaglio.putExtra("idAttivita", values.getAsInteger("idAttivita"));
                                myContext.startActivity(attDettaglio);

                            }


                        }

                        db.close();
                    }
                }
            });

            holder.myButtonPlay.setEnabled(true);
            holder.txtStart.setTextColor(ActivityCompat.getColor(myContext, android.R.color.holo_blue_light));
            holder.imgPlay.setImageResource(R.drawable.play);

            holder.myButtonPlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Coordinates stay empty when GPS has no fix or the permission is missing. The
                    // toast warns the user, but the timer action still goes ahead.
                    String latitude = "", longitude = "";
                    LocationManager locationManager;
                    locationManager = (LocationManager) myContext.getSystemService(
                            Context.LOCATION_SERVICE);
                    try {
                        Location loc = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (loc != null) {
                            latitude = loc.getLatitude() + "";
                            longitude = loc.getLongitude() + "";
                        } else {
                            Toast.makeText(myContext, myContext.getResources().
                                    getString(R.string.gps_mancante), Toast.LENGTH_LONG).show();
                        }
                    } catch (SecurityException se) {
                        Toast.makeText(myContext, myContext.getResources().
                                getString(R.string.gps_mancante), Toast.LENGTH_LONG).show();
                    }

                    Calendar cal = Calendar.getInstance();

                    DatabaseHandler db = new DatabaseHandler(myContext);
                    // The image tag holds the timer state set during binding or by
                    // scriviStartStop: 1 means a timer is running for this activity, 0 means none.
                    int stato = (int) myHolder.imgPlay.getTag();

                    String valorePerStampaStop;
                    ContentValues arrotondaOra = db.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = " + Sessione.getIdDitta());
                    // 15 is the rounding value unless the company's Ditta_ParametriOrario row has
                    // a non-zero arrotondaOrarioAttivita. The value goes to
                    // Utility.arrotondaValoriString and to the travel and manual-entry screens.
                    int arrotondaStartAt = 15;
                    if (arrotondaOra != null && arrotondaOra.get("arrotondaOrarioAttivita") != null && arrotondaOra.getAsInteger("arrotondaOrarioAttivita") != 0)
                        arrotondaStartAt = arrotondaOra.getAsInteger("arrotondaOrarioAttivita");
                    // Final copies for use inside the dialog callbacks below.
                    final String latitudeFinal = latitude;
                    final String longitudeFinal = longitude;
                    final int arrotondaFinal = arrotondaStartAt;
                    if (stato == 1) {
                        // Stop path: looks up this activity's open timer. If none exists,
                        // diffSeconds stays 0 and the short-timer branch runs.
                        ContentValues startStopGiaAvviato = db.getRecord("select * from StartStop where idAttivita = " + attivita.get("idAttivita") + " and oraStart is not null and oraStop is null");
                        long diffSeconds = 0;
                        int idStartStop = 0;
                        ContentValues startStopViaggi = new ContentValues();
                        if (startStopGiaAvviato != null) {
                            long tempoPrimoStart = Utility.numberToDataOraCalendar(startStopGiaAvviato.getAsLong("oraStart")).getTimeInMillis();
                            long tempoStop = cal.getTimeInMillis();
                            // Elapsed seconds come from the stored start number, turned back into
                            // a Calendar, and the click time.
                            diffSeconds = (tempoStop - tempoPrimoStart) / 1000;
                            idStartStop = startStopGiaAvviato.getAsInteger("idStartStop");
                            startStopViaggi = db.getRecord("select * from StartStopViaggi where idStartStop = " + idStartStop);
                        }
                        // Timers of 60 seconds or more are closed; shorter ones are deleted. A
                        // start at 10:00:00 stopped at 10:00:45 gives 45 and the row is removed.
                        // Stopped at 10:01:00 it gives 60, and the row is kept with its stop time,
                        // stop GPS and rounded stop value.
                        if (diffSeconds > 59) {
                            valorePerStampaStop = Utility.arrotondaValoriString(arrotondaStartAt, 0, 0, false, cal);
                            db.getReadableDatabase().execSQL("Update StartStop set oraStop='" + Utility.dataOraToNumber(cal) +
                                    "',gpsStop = '" + latitude + "," + longitude + "',valorePerStampaStop='" + valorePerStampaStop + "' where idAttivita = " + attivita.get("idAttivita") + " and oraStop is null");
                            // For a travel timer, StartStopViaggi receives the stop zone, its
                            // offset and the stop time expressed relative to the start zone.
                            if (start_stop_viaggio && startStopViaggi != null) {

                                // getRawOffset leaves out daylight saving, so the stored offsets
                                // differ only when the base offsets of the two zones differ.
                                TimeZone tz = TimeZone.getDefault();
                                String citta = tz.getID();
                                int fuso = tz.getRawOffset();

                                // This is the stop hour relative to the start zone. With equal
                                // offsets it is a copy of the stop time. Otherwise the current
                                // time is moved by the offset difference: back when the current
                                // offset is lower, forward when it is higher. For example,
                                // fusoStart 3600000 with a current offset of 0 gives the current
                                // time minus one hour.
                                Calendar oraFuso = Calendar.getInstance();
                                int fusoStart = startStopViaggi.getAsInteger("fusoStart");
                                if (fuso != fusoStart) {
                                    oraFuso.add(Calendar.MILLISECOND, fuso - fusoStart);
                                } else {
                                    oraFuso = (Calendar) cal.clone();
                                }

                                ContentValues condizioni = new ContentValues();
                                ContentValues values = new ContentValues();

                                values.put("fusoStop", fuso);
                                values.put("oraStopFuso", Utility.dataOraToNumber(oraFuso));
                                values.put("cittaStop", citta);

                                condizioni.put("idStartStop", idStartStop);

                                db.update(new StartStopViaggi(), values, condizioni);

                            }
                            // The duration in minutes is computed after oraStop is written, then
                            // stored. checkAndRemoveDuplicatesStartStop runs last, on the same id.
                            int durataInMinuti = Utility.calcolaDurataStartStop(attivita.getAsInteger("idAttivita"), myContext, idStartStop, 0);
                            db.getReadableDatabase().execSQL("Update StartStop set durataMinuti = " + durataInMinuti + " where idStartStop = " + idStartStop);
                            Utility.checkAndRemoveDuplicatesStartStop(myContext, idStartStop);
                        } else {
                            db.getReadableDatabase().execSQL("Delete from StartStop where idAttivita = " + attivita.get("idAttivita") + " and oraStop is null");

                            // A discarded timer also loses its StartStopViaggi row. When that row
                            // was found, forzaRichiestaStartLavoro is raised so the prompt below
                            // offers a work timer.
                            if (start_stop_viaggio) {
                                if (startStopViaggi != null) forzaRichiestaStartLavoro = true;
                                db.getReadableDatabase().execSQL("Delete from StartStopViaggi where idStartStop = " + idStartStop);
                            }
                        }

                        // Back to the Start state: the session recording flag goes to 0, the
                        // floating service is stopped, the menu is reloaded and the list redrawn.
                        myHolder.imgPlay.setImageResource(R.drawable.start);
                        myHolder.imgPlay.setTag(0);
                        myHolder.txtStart.setText("Start");
                        Sessione.setRegistrazione(0);
                        Intent intent = new Intent(myContext, FloatingViewService.class);
                        myContext.stopService(intent);
                        ((GOLActivity) myContext).ricaricaMenu();

                        notifyDataSetChanged();
                        // The travel row is read again. It is still there only when the timer was
                        // closed above, and then the travel follow-up prompts run.
                        startStopViaggi = db.getRecord("select * from StartStopViaggi where idStartStop = " + idStartStop);
                        if (start_stop_viaggio && startStopViaggi != null) {
                            ContentValues startStop = db.getRecord("select * from StartStop where idStartStop = " + idStartStop);
                            if (startStop != null) {
                                // With time-zone handling on, CompilaDatiViaggio opens with both
                                // times, both offsets, both cities and the rounding value. The
                                // start-work question is shown in either case.
                                if (gestione_fuso_orario) {
                                    int fusoStart = startStopViaggi.getAsInteger("fusoStart");
                                    int fusoStop = startStopViaggi.getAsInteger("fusoStop");
                                    Intent intentStartStopViaggi = new Intent(myContext, CompilaDatiViaggio.class);
                                    intentStartStopViaggi.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                                    intentStartStopViaggi.putExtra("idStartStop", idStartStop);
                                    intentStartStopViaggi.putExtra("idStartStopViaggi", startStopViaggi.getAsInteger("idStartStopViaggi"));
                                    intentStartStopViaggi.putExtra("oraStart", startStop.getAsLong("oraStart"));
                                    intentStartStopViaggi.putExtra("oraStop", startStop.getAsLong("oraStop"));
                                    intentStartStopViaggi.putExtra("fusoStart", fusoStart);
                                    intentStartStopViaggi.putExtra("fusoStop", fusoStop);
                                    intentStartStopViaggi.putExtra("cittaStart", startStopViaggi.getAsString("cittaStart"));
                                    intentStartStopViaggi.putExtra("cittaStop", startStopViaggi.getAsString("cittaStop"));
                                    intentStartStopViaggi.putExtra("arrotondamento", arrotondaStartAt);
                                    myContext.startActivity(intentStartStopViaggi);

                                }
                                Utility.mostraConfermaDialog(myContext, myContext.getResources().getString(R.string.attenzione), myContext.getResources().getString(R.string.domanda_avvio_start_lavoro),
                                        myContext.getResources().getString(R.string.si), myContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    viaggio = false;
                                                    // viaggio false makes scriviStartStop start a work
                                                    // timer without a StartStopViaggi row. The travel
                                                    // timer was already closed above.
                                                    scriviStartStop(attivita, latitudeFinal, longitudeFinal, cal, arrotondaFinal, myHolder, myContext);
                                                }
                                            }
                                        });
                            }
                        } else {
                            // The flag is consumed here, so only one prompt follows the discarded
                            // travel timer.
                            if (forzaRichiestaStartLavoro) {
                                forzaRichiestaStartLavoro = false;
                                Utility.mostraConfermaDialog(myContext, myContext.getResources().getString(R.string.attenzione), myContext.getResources().getString(R.string.domanda_avvio_start_lavoro),
                                        myContext.getResources().getString(R.string.si), myContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    viaggio = false;
                                                    scriviStartStop(attivita, latitudeFinal, longitudeFinal, cal, arrotondaFinal, myHolder, myContext);
                                                }
                                            }
                                        });
                            } else {

                                // Stopping a work timer ends with an offer to create a report for
                                // the activity.
                                Utility.mostraConfermaDialog(myContext, myContext.getResources().getString(R.string.attenzione), myContext.getResources().getString(R.string.creazione_rapportino),
                                        myContext.getResources().getString(R.string.si), myContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    creaNuovoRapportino(attivita);

                                                }
                                            }
                                        });
                            }
                        }
                    } else {
                        // Start path: a timer open on any activity triggers a confirmation first.
                        // After yes, scriviStartStop closes that timer before it starts the new
                        // one.
                        ContentValues startStopGiaAvviato = db.getRecord("select * from StartStop where oraStart is not null and oraStop is null");
                        if (startStopGiaAvviato != null && startStopGiaAvviato.size() > 0) {
                            Utility.mostraConfermaDialog(myContext, myContext.getResources().getString(R.string.attenzione), myContext.getResources().getString(R.string.messaggio_nuova_attivita),
                                    myContext.getResources().getString(R.string.si), myContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                requestScriviStartStop(attivita, latitudeFinal, longitudeFinal, cal, arrotondaFinal, myHolder, myContext);
                                            }
                                        }
                                    });
                        } else {
                            requestScriviStartStop(attivita, latitude, longitude, cal, arrotondaStartAt, myHolder, myContext);

                        }
                    }
                    // Dialog callbacks open their own handlers, so this one is closed as soon as
                    // the click returns.
                    db.close();

                }
            });

        } else{
            holder.myButtonNuovoRapportino.setEnabled(false);
            holder.imgNuovoRapp.setImageResource(R.drawable.rapportino_add_dis);
            holder.txtNuovoRapp.setTextColor(Color.parseColor("#dddddd"));
            holder.myButtonPlay.setEnabled(false);
            holder.imgPlay.setImageResource(R.drawable.play_grigio);
            holder.txtStart.setTextColor(Color.parseColor("#dddddd"));

        }


        // rimuoviAccettazione 1 hides the accept/refuse button.
        if(attivita.getAsInteger("rimuoviAccettazione")==1){
            holder.myButtonAccettaRifiuta.setVisibility(View.GONE);
        }else{
            int accettata;
            if(attivita.get("accettata")!=null && attivita.getAsInteger("accettata")!=0){
                accettata=1;
            }else
                accettata=0;

            // Every alternative requires accettata 0. The button is therefore enabled only for
            // activities not yet accepted that are also not concluded, unassigned, or assigned to
            // the current contact.
            if(((attivita.get("Conclusa")==null || attivita.getAsInteger("Conclusa")==0) && accettata==0) || accettata==0 && attivita.get("idOperatoreAttivita")==null || (attivita.get("idOperatoreAttivita")!=null && attivita.getAsInteger("idOperatoreAttivita")==Sessione.getidContatto() && accettata==0) ){

                holder.myButtonAccettaRifiuta.setEnabled(true);
                holder.txtAccetta.setTextColor(ActivityCompat.getColor(myContext, android.R.color.holo_blue_light));
                holder.imgAccettaRifiuta.setImageResource(R.drawable.pollice_su_giu);
                holder.myButtonAccettaRifiuta.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen index maps to these fixed entries: 0 accepts, 1 asks for
                        // confirmation of the refusal.
                        String[] voci = new String[2];
                        voci[0] = "Accetta";
                        voci[1] = "Rifiuta";

                        Utility.mostraSelezioneDialog(myContext.getResources()
                                .getString(R.string.accetta_rifiuta), voci, myContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting writes the acceptance and the current contact as
                                // operator, with daSincronizzare 1. It then synchronises at once
                                // when the device is online, or shows a toast when it is not.
                                if(which == 0){
                                    ContentValues valori = new ContentValues();
                                    valori.put("accettata", 1);
                                    valori.put("idOperatoreAttivita", Sessione.getidContatto());
                                    valori.put("rifiutata", 0);
                                    valori.put("datAccettazione", Utility.dataOraToNumber(Calendar.getInstance()));
                                    valori.put("dataRifiuto", "null");
                                    valori.put("daSincronizzare", 1);
                                    ContentValues condizioni = new ContentValues();
                                    condizioni.put("idAttivita", attivita.getAsInteger("idAttivita"));
                                    DatabaseHandler db = new DatabaseHandler(myContext);
                                    db.update(new Attivita(), valori, condizioni);
                                    db.close();

                                    // The button is disabled at once, before the redraw that
                                    // notifyDataSetChanged triggers.
                                    myHolder.myButtonAccettaRifiuta.setEnabled(false);
                                    if (Utility.isOnline(myContext)) {
                                        new SincronizzatoreAttivita(myContext, false).execute();
                                    } else{
                                        Toast.makeText(myContext, myContext.getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
                                    }

                                    // The same values are mirrored into the row, including the
                                    // session contact's name, so the redraw shows the new operator
                                    // without reloading from the database.
                                    attivita.put("accettata", 1);
                                    attivita.put("rifiutata", 0);
                                    attivita.put("idOperatoreAttivita", Sessione.getidContatto());
                                    attivita.put("datAccettazione", Utility.dataOraToNumber(Calendar.getInstance()));
                                    attivita.put("dataRifiuto", "null");
                                    attivita.put("Nome", Sessione.getNomeContatto());
                                    notifyDataSetChanged();
                                }
                                if(which == 1){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(myContext);

                                    builder.setMessage(myContext.getString(R.string.conferma_rifiuto));
                                    builder.setTitle(myContext.getString(R.string.attenzione));
                                    builder.setIcon(android.R.drawable.ic_dialog_alert);

                                    // Refusal happens only after this confirmation; the negative
                                    // button just cancels the dialog.
                                    builder.setPositiveButton(myContext.getString(R.string.conferma), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            ContentValues valori = new ContentValues();
                                            valori.put("rifiutata", 1);
                                            valori.put("accettata", 0);
                                            // Refusal stores a date-only number, while acceptance
                                            // stores date and time. The operator is
                                            // cleared with the text "null", which getAsInteger
                                            // reads as absent.
                                            valori.put("dataRifiuto", Utility.dataToNumber(Calendar.getInstance()));
                                            valori.put("datAccettazione", "null");
                                            valori.put("idOperatoreAttivita", "null");
                                            valori.put("daSincronizzare", 1);
                                            ContentValues condizioni = new ContentValues();
                                            condizioni.put("idAttivita", attivita.getAsInteger("idAttivita"));
                                            DatabaseHandler db = new DatabaseHandler(myContext);
                                            db.update(new Attivita(), valori, condizioni);
                                            db.close();

                                            // When hosted by AttivitaActivity, the list is
                                            // reloaded from the database before the row is updated
                                            // in place.
                                            if (myContext instanceof AttivitaActivity) {
                                                ((AttivitaActivity) myContext).popolaListView();
                                            }

                                            if (Utility.isOnline(myContext)) {
                                                new SincronizzatoreAttivita(myContext, false).execute();
                                            } else{
                                                Toast.makeText(myContext, myContext.getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
                                            }

                                            attivita.put("accettata", 0);
                                            attivita.put("rifiutata", 1);
                                            attivita.put("dataRifiuto", Utility.dataToNumber(Calendar.getInstance()));
                                            attivita.put("datAccettazione", "null");
                                            attivita.put("idOperatoreAttivita", "null");
                                            notifyDataSetChanged();

                                        }
                                    });
                                    builder.setNegativeButton(myContext.getString(R.string.annulla), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();


                                        }
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            }
                        });

                    }
                });
            }else{
                holder.myButtonAccettaRifiuta.setEnabled(false);
                holder.txtAccetta.setTextColor(Color.parseColor("#dddddd"));
                holder.imgAccettaRifiuta.setImageResource(R.drawable.pollice_su_dis);
            }
        }


        /* Parametrizzazione Start Stop */

        DatabaseHandler database = new DatabaseHandler(myContext);

        try{

            database = new DatabaseHandler(myContext);
            // The company flags are read on every bind. They can only switch start_stop_viaggio
            // and gestione_fuso_orario on, and the play handler then uses them.
            ContentValues dittaParametro = database.getRecord("select startStopViaggi, gestioneFusoOrario from Ditte where idDitta = " + Sessione.getIdDitta());
            if (dittaParametro != null) {
                if (dittaParametro.get("startStopViaggi") != null
                        && dittaParametro.getAsInteger("startStopViaggi") == 1) {
                    start_stop_viaggio = true;

                }
                if (dittaParametro.get("gestioneFusoOrario") != null
                        && dittaParametro.getAsInteger("gestioneFusoOrario") == 1) {
                    gestione_fuso_orario = true;

                }
            }

            // For an enabled play button, the state comes from this activity's timers. Any row
            // with a start and no stop sets Stop and tag 1, and assigning dati3.size() to i ends
            // the loop. If no row is open, Start and tag 0 remain. Rows closed, open therefore
            // give Stop, as do rows open, closed.
            if(holder.myButtonPlay.isEnabled()){
                ArrayList<ContentValues> dati3 = database.eseguiQuery("select idStartStop,oraStart,oraStop from StartStop where idAttivita = "+attivita.getAsInteger("idAttivita"),null);
                if(dati3.size()>0){
                    int i = 0;
                    for(i = 0; i < dati3.size(); i++){
                        if(dati3.get(i).get("oraStop")==null && dati3.get(i).get("oraStart")!=null){
                            holder.imgPlay.setImageResource(R.drawable.stop);
                            holder.txtStart.setText("Stop");
                            holder.imgPlay.setTag(1);
                            i = dati3.size();
                        }else{
                            holder.imgPlay.setImageResource(R.drawable.start);
                            holder.txtStart.setText("Start");
                            holder.imgPlay.setTag(0);
                        }
                    }
                }else{
                    holder.imgPlay.setImageResource(R.drawable.start);
                    holder.txtStart.setText("Start");
                    holder.imgPlay.setTag(0);
                }
            }
        } catch(Exception e){

        } finally{
            // The empty catch above leaves the button as it was, and this finally closes the
            // handler in every case.
            database.close();
        }


        // With additional data present, the button offers compile/modify or delete. A
        // datiUlterioriIns above zero switches to the icon with a plus.
        if (attivita.getAsInteger("datiUlteriori") > 0 ) {
            if(attivita.getAsInteger("datiUlterioriIns")>0)
                holder.imgTestReport.setImageResource(R.drawable.test_report_plus2);
            else
                holder.imgTestReport.setImageResource(R.drawable.test_report);


            holder.txtTestReport.setTextColor(ActivityCompat.getColor(myContext, android.R.color.holo_blue_light));
            holder.myButtonDatiUlteriori.setEnabled(true);
            holder.myButtonDatiUlteriori.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] voci = new String[2];

                    voci[0] = myContext.getString(R.string.compila) + " / " + myContext.getString(R.string.modifica);
                    voci[1] = myContext.getString(R.string.elimina);

                    Utility.mostraSelezioneDialog(myContext.getString(R.string.attenzione), voci, myContext, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int indiceCliccato) {
                            // Index 0 opens the compile screen; index 1 lists the reports that can
                            // be deleted.
                            if (indiceCliccato == 0) {
                                Utility.apriFinestraDatiUletriori(
                                        myContext,
                                        attivita.getAsInteger("idAttivita"));
                            }
                            if (indiceCliccato == 1) {
                                apriFinestraDatiUlterioriElimina(
                                        myContext,
                                        attivita.getAsInteger("idAttivita"),
                                        position);
                            }
                        }
                    });
                }
            });

        } else {
            // Without additional data the button stays enabled. For an activity with a
            // non-negative id it starts a new report from a model; for a negative id it asks the
            // user to synchronise first.
            holder.imgTestReport.setImageResource(R.drawable.test_report_dis_plus2);
            holder.txtTestReport.setTextColor(Color.parseColor("#dddddd"));
            holder.myButtonDatiUlteriori.setEnabled(true);
            holder.myButtonDatiUlteriori.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(attivita.getAsInteger("idAttivita")<0){
                        Utility.mostraDialog(myContext.getString(R.string.attenzione), myContext.getString(R.string.sincronizzazione_necessaria), myContext,"OK");
                    }
                    else{
                        _selezionaModelloDatoUlteriore(attivita,myContext);
                    }
                }
            });
        }


        // The report list, map and attachment links are wired for every row.
        holder.myButtonListaRapportini.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rapportini = new Intent(myContext, RapportiniActivity.class);
                rapportini.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                myContext.startActivity(rapportini);
            }
        });


        holder.myButtonMappa.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                apriMappa(attivita, myHolder);
            }
        });

        holder.linearMappa.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                apriMappa(attivita, myHolder);
            }
        });

        // The sync icon, made visible earlier, stays only for a non-positive id whose
        // daSincronizzare is true.
        if(attivita.getAsInteger("idAttivita")>0 || attivita.getAsBoolean("daSincronizzare")==false)
            holder.imageViewSincronizza.setVisibility(View.GONE);


        // A missing or unreadable numeroAllegati falls back to the plain camera icon.
        try {
            if (attivita.getAsInteger("numeroAllegati") > 0)
                holder.myImageViewAllega.setImageResource(R.drawable.fotocamera_sel);
            else
                holder.myImageViewAllega.setImageResource(R.drawable.fotocamera);

        } catch (Exception e) {
            holder.myImageViewAllega.setImageResource(R.drawable.fotocamera);
        }
        holder.myImageViewAllega.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent allegati = new Intent(myContext, AllegatiAttivitaActivity.class);
                allegati.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                myContext.startActivity(allegati);
            }
        });

        // Tapping the planning header flips vediPianificate for the tagged item, with an absent
        // value counting as false. The redraw then expands or collapses the cards in the branch
        // above.
        holder.myLinearPianificazione.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContentValues datiAttivita = myArrayListAttvita.get(Integer.parseInt(v.getTag().toString()));
                if (!datiAttivita.containsKey("vediPianificate"))
                    datiAttivita.put("vediPianificate", true);
                else
                    datiAttivita.put("vediPianificate", !datiAttivita.getAsBoolean("vediPianificate"));

                notifyDataSetChanged();

            }
        });
        // Maintenance rows hide the client name and enlarge the subject texts. Other rows make the
        // client area open ClientiActivity filtered on the client.
        if(attivita.get("isManutenzione")!=null && attivita.getAsBoolean("isManutenzione")){
            holder.myTextViewCliente.setVisibility(View.GONE);
            holder.myTextViewCodiceSoggetto.setTextSize(TypedValue.COMPLEX_UNIT_PX, myContext.getResources().getDimensionPixelSize(R.dimen.testo_immagine_grande));
            holder.myTextViewSoggetto.setTextSize(TypedValue.COMPLEX_UNIT_PX, myContext.getResources().getDimensionPixelSize(R.dimen.testo_immagine_grande));
        } else {
            holder.linearAnagrafica.setOnClickListener(v -> {
                Intent clienti = new Intent(myContext, ClientiActivity.class);
                clienti.putExtra("idAnagraficaFiltro", attivita.getAsInteger("idAnagrafica"));
                myContext.startActivity(clienti);
            });
        }

        // The integrity-check link is hidden by default. It is shown only for one company setting
        // value, and only when the row has matricolaImpianto; matricolaParanco may be null and is
        // forwarded as it is.
        holder.linearCheckIntegrity.setVisibility(View.GONE);
        if(Sessione.getAppSettingsDitta().equals("cit_service")){
            String matricolaImpianto = null;
            String matricolaParanco = null;
            if(attivita.get("matricolaImpianto")!=null){
                matricolaImpianto = attivita.getAsString("matricolaImpianto");
            }
            if(attivita.get("matricolaParanco")!=null){
                matricolaParanco = attivita.getAsString("matricolaParanco");
            }

            if(matricolaImpianto != null){
                holder.linearCheckIntegrity.setVisibility(View.VISIBLE);
                String finalMatricolaImpianto = matricolaImpianto;
                String finalMatricolaParanco = matricolaParanco;
                holder.linearCheckIntegrity.setOnClickListener(v -> {
                    Intent controlloIntegrita = new Intent(myContext, ControlloIntegritaImpianto.class);
                    controlloIntegrita.putExtra("idSoggettoPadre", attivita.getAsInteger("idSoggettoPadre"));
                    controlloIntegrita.putExtra("idSoggetto", attivita.getAsInteger("idSoggetto"));
                    controlloIntegrita.putExtra("matricolaImpianto", finalMatricolaImpianto);
                    controlloIntegrita.putExtra("matricolaParanco", finalMatricolaParanco);
                    myContext.startActivity(controlloIntegrita);
                });
            }
        }
        holder.imgNote.setOnClickListener(v -> {
            Intent note = new Intent(myContext, NoteActivity.class);
            note.putExtra("idCliente", attivita.getAsInteger("idAnagrafica"));
            note.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
            myContext.startActivity(note);
        });

        // On the first bind of a view, the layout's own drawable is saved in the tag. It can then
        // be restored when a recycled row has no notes.
        if (holder.imgNote.getTag() == null)
            holder.imgNote.setTag(holder.imgNote.getDrawable());
        // Notes or annotations flagged 1 each highlight the icon.
        if ((attivita.get("presentiNote") != null && attivita.getAsInteger("presentiNote") == 1) ||
                (attivita.get("presentiAnnotazioni") != null && attivita.getAsInteger("presentiAnnotazioni") == 1)) {
            holder.imgNote.setImageResource(R.drawable.note_attivita_azzurro);
        } else {
            holder.imgNote.setImageDrawable((Drawable) holder.imgNote.getTag());
        }

        if (attivita.get("nonEvadibile") != null && attivita.getAsBoolean("nonEvadibile")) {
            holder.imgEvadibile.setVisibility(View.VISIBLE);
            String msgMotivoF;
            // statoPadre equal to H, or missing, selects the material reason for the toast. Any
            // other value selects the chained-activity reason.
            if ((attivita.get("statoPadre") != null && attivita.getAsString("statoPadre").equals("H")) ||
                    (attivita.get("statoPadre") == null)) {
                msgMotivoF = myContext.getString(R.string.non_evadibile_attivita_materiale);
            } else {
                msgMotivoF = myContext.getString(R.string.non_evadibile_attivita_concatenata);
            }
            holder.imgEvadibile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(myContext, msgMotivoF,Toast.LENGTH_LONG).show();
                }
            });
        } else {
            holder.imgEvadibile.setVisibility(View.GONE);
        }

        // For one company setting value the expected hours are made invisible, keeping their
        // space.
        if(Sessione.getAppSettingsDitta().equals("Mion")){
            holder.myTextViewAOre.setVisibility(View.INVISIBLE);
        }

        // The reference-contact line shows only for a non-empty nomeContattoRiferimento.
        if(myArrayListAttvita.get(position).get("nomeContattoRiferimento")!=null && !myArrayListAttvita.get(position).getAsString("nomeContattoRiferimento").equals("")){
            holder.myTextViewContattoRiferimento.setVisibility(View.VISIBLE);
            String stringaContatto = myContext.getString(R.string.contatto_di_riferimento) + ": " + myArrayListAttvita.get(position).getAsString("nomeContattoRiferimento");
            holder.myTextViewContattoRiferimento.setText(stringaContatto);
        }else{
            holder.myTextViewContattoRiferimento.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds the views of one attivita_singola row. getView fills every field anew on each bind,
     * and the play and acceptance handlers capture the instance to change button state.
     */
    public class ViewHolder {
        TextView myTextViewAttivita;
        TextView myTextViewData;
        TextView myTextViewAOre;
        TextView myTextViewPriorita;
        TextView myTextViewCliente;
        TextView myTextViewSede;
        TextView myTextViewIndirizzo;
        TextView myTextViewTelefono;
        GOLTelefonoLayout myButtonTelefono;
        ImageView imageViewSincronizza;
        ImageView myButtonMappa;
        LinearLayout linearMappa;
        LinearLayout linearChat;
        LinearLayout myButtonNuovoRapportino;
        LinearLayout myButtonListaRapportini;
        LinearLayout LinearVerticalPianificazione;
        LinearLayout myLinearPianificazione;
        LinearLayout myButtonAccettaRifiuta;
        LinearLayout myButtonPlay;
        LinearLayout myButtonDatiUlteriori;
        LinearLayout linearStoricoAttivita;
        ImageView myImageViewAllega;
        TextView myTextViewCoordinate;
        TextView myTextViewSoggetto;
        TextView myTextViewCodiceSoggetto;
        TextView myTextViewOperatore;
        TextView myTextViewCompetenza;
        TextView myTextViewNuova;
        TextView myTextViewNuovaAnnotazione;
        LinearLayout myLinearSoggetto;
        ImageView imgNuovoRapp;
        ImageView imgListaRapp;
        ImageView imgAccettaRifiuta;
        ImageView imgPlay;
        ImageView imgTestReport;
        ImageView groupOperator;
        ImageView imageViewMaterial;
        ImageView imgListaMateriale;
        ImageView imageViewPlan;
        ImageView imgPrelievoMagazzino;
        TextView txtNuovoRapp;
        TextView txtListaRapp;
        TextView txtAccetta;
        TextView txtStart;
        TextView txtTestReport;
        TextView textViewListaMateriale;
        TextView textViewPrelievoMagazzino;
        LinearLayout dettaglio;
        LinearLayout posizioneAlbero;
        LinearLayout posizioneMappa;
        LinearLayout buttonListaMateriale;
        ImageView imageViewFiltroIconaDistanza;
        TextView textDistanza;
        LinearLayout buttonPrelievoMagazzino;
        TextView myTextViewContattoRiferimento;
        LinearLayout linearAnagrafica;

        LinearLayout linearCheckIntegrity;
        ImageView imgNote;
        ImageView imgEvadibile;

    }

    public boolean isVediNuove() {
        return vediNuove;
    }

    /**
     * Rows already on screen change only at their next getView, for example after
     * notifyDataSetChanged.
     */
    public void setVediNuove(boolean vediNuove) {
        this.vediNuove = vediNuove;
    }

    /**
     * Shows the start-type menu. With travel enabled the entries are travel, work, manual at
     * indices 0, 1, 2; without it they are work, manual at 0, 1. Both timer choices run
     * controllaPermessi, which only shows a dialog and does not wait, then set viaggio and call
     * scriviStartStop. The manual choice opens InserimentoManualeStartStop with the rounding
     * value.
     */
    private void requestScriviStartStop(ContentValues attivita, String latitude, String longitude, Calendar cal, int arrotondaStartAt, ViewHolder myHolder, Context context){
        String[] voci = null;
        if(start_stop_viaggio) {
            voci = new String[3];
            voci[0] = context.getString(R.string.travel);
            voci[1] = context.getString(R.string.work);
            voci[2] = context.getString(R.string.manual);


        }else {
            voci = new String[2];
            voci[0] = context.getString(R.string.work);
            voci[1] = context.getString(R.string.manual);

        }
        Utility.mostraSelezioneDialog(context.getString(R.string.seleziona_tipo_start_stop), voci, context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if((which == 0 && start_stop_viaggio) ){
                    controllaPermessi();
                    viaggio = true;
                    scriviStartStop(attivita, latitude, longitude, cal, arrotondaStartAt,myHolder, context);
                }
                if((which == 0 && !start_stop_viaggio) || (which == 1 && start_stop_viaggio)){
                    controllaPermessi();
                    viaggio = false;
                    scriviStartStop(attivita, latitude, longitude, cal, arrotondaStartAt,myHolder, context);
                }
                if((which == 2) || (which == 1 && !start_stop_viaggio)){
                    Intent inserimentoManualeStartStop = new Intent(context, InserimentoManualeStartStop.class);
                    inserimentoManualeStartStop.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                    inserimentoManualeStartStop.putExtra("arrotondamento", arrotondaStartAt);
                    context.startActivity(inserimentoManualeStartStop);
                }
            }
        });
    }
    /**
     * Starts a timer for attivita. First it closes or discards the timer open on any activity,
     * using the same 60-second rule as the stop path, keyed by idStartStop and using that timer's
     * own idAttivita for the duration. It then inserts a new StartStop row with the next id, start
     * time, start GPS, rounded start value and current operator. A StartStopViaggi row with the
     * start zone is added too when travel tracking is on and viaggio is true. Finally the button
     * switches to Stop and FloatingViewService restarts for this activity.
     */
    private void scriviStartStop(ContentValues attivita, String latitude, String longitude, Calendar cal, int arrotondaStartAt,ViewHolder myHolder, Context context){
        DatabaseHandler db = new DatabaseHandler(context);

        ContentValues startStopGiaAvviato = db.getRecord("select * from StartStop where oraStart is not null and oraStop is null");
        if(startStopGiaAvviato!=null){
            int idStartStop = startStopGiaAvviato.getAsInteger("idStartStop");
            long tempoPrimoStart = Utility.numberToDataOraCalendar(startStopGiaAvviato.getAsLong("oraStart")).getTimeInMillis();
            long tempoStop = cal.getTimeInMillis();
            long diffSeconds = (tempoStop - tempoPrimoStart) / 1000;

            // Under 60 seconds the open timer and, with travel tracking on, its travel row are
            // deleted instead of closed.
            if (diffSeconds > 59) {
                String valorePerStampaStop = Utility.arrotondaValoriString(arrotondaStartAt, 0, 0, false, cal);
                db.getReadableDatabase().execSQL("Update StartStop set oraStop='" + Utility.dataOraToNumber(cal) +
                        "',gpsStop = '" + latitude + "," + longitude + "',valorePerStampaStop = '" + valorePerStampaStop + "' where idStartStop = " + idStartStop);

                if (start_stop_viaggio) {
                    ContentValues startStopViaggi = db.getRecord("select * from StartStopViaggi where idStartStop = " + idStartStop);
                    if(startStopViaggi!=null) {
                        TimeZone tz = TimeZone.getDefault();
                        String citta = tz.getID();
                        int fuso = tz.getRawOffset();

                        Calendar oraFuso = Calendar.getInstance();
                        int fusoStart = startStopViaggi.getAsInteger("fusoStart");
                        if (fuso != fusoStart) {
                            oraFuso.add(Calendar.MILLISECOND, fuso - fusoStart);
                        } else {
                            oraFuso = (Calendar) cal.clone();
                        }

                        ContentValues condizioni = new ContentValues();
                        ContentValues values = new ContentValues();

                        values.put("fusoStop", fuso);
                        values.put("oraStopFuso", Utility.dataOraToNumber(oraFuso));
                        values.put("cittaStop", citta);

                        condizioni.put("idStartStop", idStartStop);

                        db.update(new StartStopViaggi(), values, condizioni);
                    }
                }
                int durataInMinuti = Utility.calcolaDurataStartStop(startStopGiaAvviato.getAsInteger("idAttivita"), context, idStartStop, 0);
                db.getReadableDatabase().execSQL("Update StartStop set durataMinuti = " + durataInMinuti + " where idStartStop = " + idStartStop);
                Utility.checkAndRemoveDuplicatesStartStop(context, idStartStop);
            }else{
                db.getReadableDatabase().execSQL("Delete from StartStop where idStartStop = " + idStartStop);
                if(start_stop_viaggio){
                    db.getReadableDatabase().execSQL("Delete from StartStopViaggi where idStartStop = " + idStartStop);
                }
            }

        }

        String valorePerStampaStart = Utility.arrotondaValoriString(arrotondaStartAt, 0, 0, true, cal);
        ContentValues startStop = new ContentValues();
        // The new id is taken before the insert and reused as the link for the travel row.
        int idStartStop = db.getProssimoId(new StartStop()) ;
        startStop.put("idStartStop",idStartStop);
        startStop.put("oraStart",Utility.dataOraToNumber(cal));
        // GPS is stored as latitude,longitude. With no fix, the text is just the comma.
        startStop.put("gpsStart",latitude+","+longitude);
        startStop.put("idAttivita",attivita.getAsInteger("idAttivita"));
        startStop.put("valorePerStampaStart", valorePerStampaStart);
        startStop.put("idOperatore", Sessione.getidContatto());
        db.insert(new StartStop(),startStop);
        // The travel row records only the start zone id and its raw offset. The stop values are
        // written when the timer is closed.
        if(start_stop_viaggio && viaggio){
            TimeZone tz= TimeZone.getDefault();
            String citta = tz.getID();
            int fuso = tz.getRawOffset();
            ContentValues startStopViaggio = new ContentValues();
            startStopViaggio.put("idStartStopViaggi",db.getProssimoId(new StartStopViaggi()));
            startStopViaggio.put("idStartStop",idStartStop);
            startStopViaggio.put("fusoStart",fuso);
            startStopViaggio.put("cittaStart",citta);
            db.insert(new StartStopViaggi(),startStopViaggio);
        }
        myHolder.imgPlay.setImageResource(R.drawable.stop);
        myHolder.imgPlay.setTag(1);
        myHolder.txtStart.setText("Stop");
        // The session recording flag marks a running timer; the stop path resets it to 0.
        Sessione.setRegistrazione(1);
        // A running service is stopped first so the new idAttivita and viaggio extras take effect.
        // On API 26 and later the service must be started as a foreground service.
        Intent intent = new Intent(context, FloatingViewService.class);

        if(Utility.isMyServiceRunning(FloatingViewService.class,context))
            context.stopService(intent);
        intent.putExtra("idAttivita",attivita.getAsInteger("idAttivita"));
        intent.putExtra("viaggio",viaggio);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        ((GOLActivity)context).ricaricaMenu();
        notifyDataSetChanged();
        db.close();
    }
    /**
     * Opens the new-report screen after a timer stops. A parent opens the child selection screen.
     * A leaf reads its record and opens NuovoRapportinoActivity with arrivoDaStartStop true, and
     * nothing opens when the record is missing. There is no open-timer check here, because the
     * timer has just been closed.
     */
    private void creaNuovoRapportino(ContentValues attivita){
        if(attivita.getAsInteger("numeroFigli")>0){
            Intent attDettaglio = new Intent(myContext, AttivitaDettaglioRappActivity.class);
            attDettaglio.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
            myContext.startActivity(attDettaglio);
        }
        else{
            DatabaseHandler db = new DatabaseHandler(myContext);

            ContentValues condizione=new ContentValues();
            condizione.put("idAttivita", attivita.getAsInteger("idAttivita"));

            ArrayList<ContentValues> dati = db.eseguiSelect(new Attivita(),condizione,null);

            if(dati.size()>0){
                ContentValues values=dati.get(0);

                ContentValues extra= new ContentValues();
                extra.put("idAnagrafica",values.getAsInteger("idAnagrafica"));

                Integer idOrdinePreventivo=values.getAsInteger("idOrdinePreventivo");
                if(idOrdinePreventivo==null)
                    idOrdinePreventivo=0;


                ArrayList<ContentValues> datiOrdine = db.eseguiQuery("select * from OrdiniPreventivi where idOrdinePreventivo="+idOrdinePreventivo,null);

                if(datiOrdine.size()>0 && datiOrdine.get(0).get("idPartitario")!=null){
                    Integer idPartitario=datiOrdine.get(0).getAsInteger("idPartitario");
                    if(idPartitario==null)
                        idPartitario=0;
                    extra.put("idPartitario", idPartitario);
                }
                Intent attDettaglio = new Intent(myContext, NuovoRapportinoActivity.class);
                attDettaglio.putExtra("idAttivita", values.getAsInteger("idAttivita"));
                attDettaglio.putExtra("arrivoDaStartStop", true);
                myContext.startActivity(attDettaglio);


            }

            db.close();
        }
    }

    /**
     * Lists the activity's test reports with model name and insertion date, and deletes the one
     * picked. A report with a stored customer signature asks for confirmation first. Nothing is
     * shown when no report has an idTestReport. soloUnModello is true when exactly one report
     * exists, which lets eliminaTestReport clear the activity's report flag.
     */
    public void apriFinestraDatiUlterioriElimina(final Context ctx, final int idAttivita, final int position) {
        final ArrayList<ContentValues> modelli = new ArrayList<ContentValues>();

        final DatabaseHandler db = new DatabaseHandler(ctx);



        modelli.addAll(db.eseguiQuery("select distinct DatiUlterioriAttivita.idTestReport,DatiUlterioriAttivita.daSincronizzare, ModelliDatiUlteriori.nomeModello,DatiUlterioriAttivita.idAttivita from DatiUlterioriAttivita " +
                " inner join ModelliDatiUlterioriDettaglio ON ModelliDatiUlterioriDettaglio.idDatoUlteriore = DatiUlterioriAttivita.idDatoUlteriore" +
                " inner join ModelliDatiUlteriori ON ModelliDatiUlteriori.idModelloDatiUlteriori = ModelliDatiUlterioriDettaglio.idModelloDatiUlteriori " +
                " where DatiUlterioriAttivita. idAttivita = " + idAttivita + " group by DatiUlterioriAttivita.idTestReport,nomeModello,DatiUlterioriAttivita.idAttivita", null));

        if (modelli.size() > 0) {
            String[] voci = new String[modelli.size()];

            final int[] idTestReports = new int[modelli.size()];
            // Computed from all rows returned, before rows without an id are skipped below.
            boolean soloUnModello = modelli.size() == 1;
            boolean esiste = false;
            for (int i = 0; i < modelli.size(); i++) {
                if(modelli.get(i).containsKey("idTestReport") && modelli.get(i).getAsString("idTestReport")!=null){
                    idTestReports[i] = modelli.get(i).getAsInteger("idTestReport");
                    ContentValues dati = db.getRecord("select DataInserimento from DatiUlterioriAttivita where idAttivita = " + idAttivita +" and idTestReport = "+modelli.get(i).getAsInteger("idTestReport")+" limit 1");
                    String data = " - ";
                    if(dati != null && dati.get("DataInserimento")!=null){
                        data = Utility.numberToDataOra(dati.getAsLong("DataInserimento"));

                    }
                    // The entry text is id, model name and insertion date, with a dash in place of
                    // a missing date.
                    voci[i] = modelli.get(i).getAsString("idTestReport") + " - " + modelli.get(i).getAsString("nomeModello") + " - " + data;
                    esiste = true;
                }
            }
            if(!esiste){
                return;
            }
            final boolean soloUnModelloFinal = soloUnModello;

            Utility.mostraSelezioneDialog(ctx.getString(R.string.scegli_test_report_da_eliminare),voci,ctx, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int indiceCliccato) {
                    int tRep = modelli.get(indiceCliccato).getAsInteger("idTestReport");
                    ContentValues firma = db.getRecord("select nomeFirmaCliente from AssModelliDatiUlterioriAttivita where idTestReport = "+tRep+" and idAttivita = "+idAttivita);
                    // A non-empty stored nomeFirmaCliente makes the deletion wait for
                    // confirmation.
                    if(firma!=null && firma.get("nomeFirmaCliente")!=null && !firma.getAsString("nomeFirmaCliente").equals("")) {
                        Utility.mostraConfermaDialog(myContext, myContext.getString(R.string.attenzione), myContext.getString(R.string.firme_test_report), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    eliminaTestReport(idAttivita,tRep,db,position,soloUnModelloFinal);
                                }
                            }
                        });
                    }else{
                        eliminaTestReport(idAttivita,tRep,db,position,soloUnModelloFinal);
                    }
                    notifyDataSetChanged();
                }
            });

            notifyDataSetChanged();

        }
        db.close();
    }

    /**
     * Deletes one test report of an activity, unless its association row has a positive id; in
     * that case it shows the already-synchronised message instead. Both the data rows and the
     * association rows for the pair are removed. The row's datiUlteriori is then replaced with the
     * count of data rows still present. When this was the only report, the activity is also
     * flagged with esistonoTestReportMod 0 and daSincronizzare 1. The handler passed in is closed
     * at the end.
     */
    private void eliminaTestReport(int idAttivita,int tRep,DatabaseHandler db,int position,boolean soloUnModello){
        ContentValues abbinamento =db.getRecord("select idAssModelliDatiUlterioriAttivita from AssModelliDatiUlterioriAttivita where idTestReport = " + tRep +
                " and idAttivita = " + idAttivita);
        if(abbinamento!=null && abbinamento.getAsInteger("idAssModelliDatiUlterioriAttivita")>0){
            Toast.makeText(myContext, myContext.getString(R.string.test_report_gia_sincronizzato), Toast.LENGTH_LONG).show();
        } else {
            ContentValues condizioni = new ContentValues();
            condizioni.put("idAttivita", idAttivita);
            condizioni.put("idTestReport", tRep);
            db.delete(new DatiUlterioriAttivita().getNomeTabella(), condizioni);

            condizioni = new ContentValues();
            condizioni.put("idAttivita", idAttivita);
            condizioni.put("idTestReport", tRep);
            db.delete(new AssModelliDatiUlterioriAttivita().getNomeTabella(), condizioni);

            // After this, datiUlteriori equals the number of data rows left for the activity, not
            // the number of reports.
            ContentValues dati = db.getRecord("select count(*) as c from DatiUlterioriAttivita where idAttivita = " + idAttivita);
            int conteggio = 0;
            if (dati != null) {
                conteggio = dati.getAsInteger("c");
            }

            myArrayListAttvita.get(position).remove("datiUlteriori");
            myArrayListAttvita.get(position).put("datiUlteriori", conteggio);
            if(soloUnModello){
                db.eseguiQuery("update Attivita set esistonoTestReportMod = 0, daSincronizzare = 1 where idAttivita = " + idAttivita);
            }
            db.close();
        }
    }


    /**
     * Only AttivitaActivity can reorder; with another host the tap does nothing.
     */
    public void riordinaAttivita(ContentValues attivita) {
        if (myContext instanceof AttivitaActivity) {
            ((AttivitaActivity)myContext).riordinaInBaseDistanzaMaster(attivita.getAsInteger("idAttivita"));

        }
    }

    /**
     * Creates an additional-data report. If the activity already has data with a non-zero
     * idTestReport, a new report numbered one above the highest is copied from the model of that
     * data, with no dialog and no navigation. Otherwise the company's models are offered by name.
     * The chosen one replaces all existing data of the activity as report 1, and its compile
     * screen opens.
     */
    public void _selezionaModelloDatoUlteriore(final ContentValues attivita, final Context ctx) {
        DatabaseHandler db = new DatabaseHandler(ctx);
        ContentValues dati = db.getRecord("select idTestReport from datiUlterioriAttivita where idAttivita = " + attivita.getAsInteger("idAttivita") + " order by idTestReport desc limit 1");

        if (dati != null && dati.get("idTestReport") != null && dati.getAsInteger("idTestReport") != 0) {
            // The highest existing number plus one: with reports 1 to 3 present, the new rows get
            // 4.
            final int tRep = dati.getAsInteger("idTestReport") + 1;
            // The model taken is the one of the first data row found for the activity.
            ContentValues modello = db.getRecord("select ModelliDatiUlterioriDettaglio.idModelloDatiUlteriori from DatiUlterioriAttivita " +
                    " INNER JOIN ModelliDatiUlterioriDettaglio ON DatiUlterioriAttivita.idDatoUlteriore = ModelliDatiUlterioriDettaglio.idDatoUlteriore" +
                    " where idAttivita = " + attivita.getAsInteger("idAttivita")+" limit 1");

            ArrayList<ContentValues> datiDaSalvare = db.eseguiQuery("select * from ModelliDatiUlterioriDettaglio where idModelloDatiUlteriori=" + modello.getAsInteger("idModelloDatiUlteriori"), null);

            for (int i = 0; i < datiDaSalvare.size(); i++) {
                ContentValues valori = datiDaSalvare.get(i);

                ContentValues dato = new ContentValues();
                dato.put("idDatoUlterioreAttivita", db.getProssimoId(new DatiUlterioriAttivita()));
                dato.put("idAttivita", attivita.getAsInteger("idAttivita"));
                dato.put("idDatoUlteriore", valori.getAsInteger("idDatoUlteriore"));
                dato.put("etichetta", valori.getAsString("etichetta"));
                // Each field of the model becomes one data row with a starting value from
                // Utility.getValorePerFGAS and daSincronizzare 1.
                dato.put("valore", Utility.getValorePerFGAS(db,attivita.getAsInteger("idAttivita"),valori));
                dato.put("tipoDato", valori.getAsString("tipoDato"));
                dato.put("valoriSelect", valori.getAsString("valoriSelect"));
                dato.put("range", valori.getAsString("range"));
                dato.put("idUDM", valori.getAsString("idUDM"));
                dato.put("obbligatorio", valori.getAsInteger("obbligatorio"));
                dato.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                dato.put("idOperatore", Sessione.getidContatto());
                dato.put("daSincronizzare", 1);
                dato.put("idTestReport", tRep);
                db.insert(new DatiUlterioriAttivita(), dato);
            }
            // The association row links the new report number to the model.
            ContentValues assModello = new ContentValues();
            assModello.put("idAssModelliDatiUlterioriAttivita", db.getProssimoId(new AssModelliDatiUlterioriAttivita()));
            assModello.put("idAttivita", attivita.getAsInteger("idAttivita"));
            assModello.put("idModelloDatiUlteriori", modello.getAsInteger("idModelloDatiUlteriori"));
            assModello.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            assModello.put("idOperatore", Sessione.getidContatto());
            assModello.put("idTestReport", tRep);
            db.insert(new AssModelliDatiUlterioriAttivita(), assModello);

            db.close();

        } else {

            // Models are read and the handler closed before the dialog opens; the selection
            // callback opens a new handler.
            final ArrayList<ContentValues> tRep = db.eseguiQuery("Select * from ModelliDatiUlteriori where idDitta = " + Sessione.getIdDitta() + " order by nomeModello", null);

            db.close();

            if (tRep.size() > 0) {
                final String[] voci = new String[tRep.size()];
                for (int i = 0; i < tRep.size(); i++) {
                    voci[i] = tRep.get(i).getAsString("nomeModello");
                }

                Utility.mostraSelezioneDialog(ctx.getResources().getString(R.string.seleziona_modello), voci, ctx, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int indiceCliccato) {
                        ContentValues tipoReport = tRep.get(indiceCliccato);

                        DatabaseHandler db = new DatabaseHandler(ctx);

                        ContentValues condiz = new ContentValues();
                        condiz.put("idAttivita", attivita.getAsInteger("idAttivita"));
                        // Existing data and associations of the activity are deleted before the
                        // new model's rows are inserted.
                        db.delete(new DatiUlterioriAttivita().getNomeTabella(), condiz);

                        condiz = new ContentValues();
                        condiz.put("idAttivita", attivita.getAsInteger("idAttivita"));
                        db.delete(new AssModelliDatiUlterioriAttivita().getNomeTabella(), condiz);

                        ArrayList<ContentValues> datiDaSalvare = db.eseguiQuery("select * from ModelliDatiUlterioriDettaglio where idModelloDatiUlteriori=" + tipoReport.getAsInteger("idModelloDatiUlteriori"), null);

                        for (int i = 0; i < datiDaSalvare.size(); i++) {
                            ContentValues valori = datiDaSalvare.get(i);

                            ContentValues dato = new ContentValues();
                            dato.put("idDatoUlterioreAttivita", db.getProssimoId(new DatiUlterioriAttivita()));
                            dato.put("idAttivita", attivita.getAsInteger("idAttivita"));
                            dato.put("idDatoUlteriore", valori.getAsInteger("idDatoUlteriore"));
                            dato.put("etichetta", valori.getAsString("etichetta"));
                            dato.put("valore", Utility.getValorePerFGAS(db,attivita.getAsInteger("idAttivita"),valori));
                            dato.put("tipoDato", valori.getAsString("tipoDato"));
                            dato.put("valoriSelect", valori.getAsString("valoriSelect"));
                            dato.put("range", valori.getAsString("range"));
                            dato.put("idUDM", valori.getAsString("idUDM"));
                            dato.put("obbligatorio", valori.getAsInteger("obbligatorio"));
                            dato.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                            dato.put("idOperatore", Sessione.getidContatto());
                            dato.put("daSincronizzare", 1);
                            dato.put("idTestReport", 1);
                            // After the deletion above, the first lookup finds no row and keeps 1.
                            // Each later lookup finds rows already numbered 1, so every inserted
                            // row gets 1.
                            ContentValues dati = db.getRecord("select idTestReport from DatiUlterioriAttivita where idAttivita = " + attivita.getAsInteger("idAttivita") + " order by idTestReport desc limit 1");
                            if(dati!=null){
                                dato.put("idTestReport", dati.getAsInteger("idTestReport"));
                            }
                            db.insert(new DatiUlterioriAttivita(), dato);
                        }

                        // The row's counts become the number of model fields, so the next bind
                        // shows the filled icon and the compile/delete menu.
                        attivita.remove("datiUlterioriIns");
                        attivita.put("datiUlterioriIns", datiDaSalvare.size());

                        attivita.remove("datiUlteriori");
                        attivita.put("datiUlteriori", datiDaSalvare.size());

                        ContentValues assModello = new ContentValues();
                        assModello.put("idAssModelliDatiUlterioriAttivita", db.getProssimoId(new AssModelliDatiUlterioriAttivita()));
                        assModello.put("idAttivita", attivita.getAsInteger("idAttivita"));
                        assModello.put("idModelloDatiUlteriori", tipoReport.getAsInteger("idModelloDatiUlteriori"));
                        assModello.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                        assModello.put("idOperatore", Sessione.getidContatto());
                        assModello.put("idTestReport", 1);
                        db.insert(new AssModelliDatiUlterioriAttivita(), assModello);
                        db.close();

                        notifyDataSetChanged();

                        // The compile screen opens on report 1, the number just assigned.
                        Intent attDettaglio = new Intent(ctx, DatiUlterioriAttivitaActivity.class);
                        attDettaglio.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
                        attDettaglio.putExtra("idTestReport", 1);
                        ctx.startActivity(attDettaglio);
                    }
                });

            }
        }
    }

    /**
     * Click handler for the warehouse button. It is kept per row view and reused on recycling
     * through its mutable idAttivita.
     */
    private class OnClickMagazzino implements View.OnClickListener {

        private int idAttivita;

        public OnClickMagazzino(int id) {
            this.idAttivita = id;
        }

        @Override
        public void onClick(View v) {
            // A negative id triggers synchronisation instead of the menu.
            if(idAttivita < 0){
                ((AttivitaActivity)myContext).lanciaSincronizzazione();
            } else {
                String[] voci;
                // Maintenance mode offers pick-up for a report, transfer and stock situation, plus
                // return of articles when righeDaRiconsegnare finds lines. Other modes offer five
                // entries. Because index meaning depends on the mode, the branches below test
                // Utility.isManutenzione again.
                if(Utility.isManutenzione(myContext)){
                    if(righeDaRiconsegnare(idAttivita)) {
                        voci = new String[4];
                        voci[3] = myContext.getString(R.string.riconsegna_articoli_da_rapportino);
                    } else
                        voci = new String[3];
                    voci[0] = myContext.getString(R.string.prelievo_per_rapportino);
                    voci[1] = myContext.getString(R.string.trasferimento);
                    voci[2] = myContext.getString(R.string.situazione_magazzino_articoli);
                } else {
                    voci = new String[5];

                    voci[0] = myContext.getString(R.string.prelievo_materiale_per_cantiere);
                    voci[1] = myContext.getString(R.string.trasferimento);
                    voci[2] = myContext.getString(R.string.prelievo_materiale_per_lavorazione);
                    voci[3] = myContext.getString(R.string.reso_da_cantiere);
                    voci[4] = myContext.getString(R.string.situazione_magazzino_articoli);
                }
                Utility.mostraSelezioneDialog(myContext.getString(R.string.gestione_magazzino),voci,myContext, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int indiceCliccato) {
                        int idOrdinePreventivo = 0, idOrdinePreventivoDettaglio = 0;

                        // Entries 0 to 2 need the order and order-detail ids. Coalesce turns nulls
                        // into 0, and a missing activity leaves both ids at 0.
                        if (indiceCliccato == 0 || indiceCliccato == 1 || indiceCliccato == 2) {
                            DatabaseHandler db = new DatabaseHandler(myContext);

                            ContentValues cond = db.getRecord("select Coalesce(idOrdinePreventivo,0) as idOrdinePreventivo,Coalesce(idOrdinePreventivoDettaglio,0) as idOrdinePreventivoDettaglio from Attivita where idAttivita = " + idAttivita);
                            if (cond != null) {
                                idOrdinePreventivo = cond.getAsInteger("idOrdinePreventivo");
                                idOrdinePreventivoDettaglio = cond.getAsInteger("idOrdinePreventivoDettaglio");
                            }

                            db.close();
                        }

                        if (indiceCliccato == 0) {
                            Intent intento = new Intent(myContext, PrelievoMateriale.class);
                            intento.putExtra("tipoPrelievo", "per cantiere");
                            // Pick-up for a site needs both ids; without them only a toast is
                            // shown. Transfer and pick-up for processing open anyway, and add the
                            // activity extras only when both ids are set.
                            if (idOrdinePreventivo == 0 || idOrdinePreventivoDettaglio == 0) {
                                Toast.makeText(myContext, R.string.attivita_non_associata, Toast.LENGTH_LONG).show();
                            } else {
                                intento.putExtra("arrivoDaAttivita", 1);
                                intento.putExtra("idAttivita", idAttivita);
                                myContext.startActivity(intento);
                            }
                        }

                        if (indiceCliccato == 1) {
                            Intent intento = new Intent(myContext, TrasferimentoMateriale.class);

                            if (idOrdinePreventivo != 0 && idOrdinePreventivoDettaglio != 0) {
                                intento.putExtra("arrivoDaAttivita", 1);
                                intento.putExtra("idAttivita", idAttivita);

                            }
                            myContext.startActivity(intento);
                        }

                        if (indiceCliccato == 2) {
                            Intent intento;
                            if(Utility.isManutenzione(myContext)){
                                intento =  new Intent(myContext, SituazioneMagazzinoArticoli.class);
                            } else {
                                intento = new Intent(myContext, PrelievoMateriale.class);
                                intento.putExtra("tipoPrelievo", "per lavorazione");
                                if (idOrdinePreventivo != 0 && idOrdinePreventivoDettaglio != 0) {
                                    intento.putExtra("arrivoDaAttivita", 1);
                                    intento.putExtra("idAttivita", idAttivita);
                                }
                            }
                            myContext.startActivity(intento);
                        }
                        // Index 3 is return of articles in maintenance mode and return from site
                        // otherwise.
                        if(indiceCliccato == 3){
                            if(Utility.isManutenzione(myContext)){

                                Intent riconsegna = new Intent(myContext, RiconsegnaArticoli.class);

                                riconsegna.putExtra("idAttivita", idAttivita);
                                myContext.startActivity(riconsegna);
                            } else {

                                // REQUEST_CODE_RESO_CANTIERE lets the host receive the return result, so the
                                // host must be an Activity.
                                Intent reso = new Intent(myContext, ResoCantiere.class);
                                reso.putExtra("idAttivita", idAttivita);
                                reso.putExtra("idOrdinePreventivoDettaglio",idOrdinePreventivoDettaglio);

                                ((Activity) myContext).startActivityForResult(reso, AttivitaActivity.REQUEST_CODE_RESO_CANTIERE);
                            }
                        }
                        // Index 4 exists only in the five-entry menu.
                        if(indiceCliccato == 4){
                            Intent intento = new Intent(myContext, SituazioneMagazzinoArticoli.class);

                            myContext.startActivity(intento);

                        }
                    }
                });
            }
        }
    }

    /**
     * Scratch state filled by getCoordinate and read by apriMappa and its dialog callback. A later
     * apriMappa call overwrites it, so the callback reads the values of the last call.
     */
    private String coordinate = null;
    private String coordinateSoggetto = null;

    /**
     * Site coordinates take priority over client coordinates, and subject coordinates are kept
     * separately. Each value is normalised to lat,long: "Lat:45,1|Long:9,2" becomes
     * "Lat:45.1|Long:9.2", then "45.1|Long:9.2", then "45.1,9.2". Commas must become dots first;
     * otherwise the comma inserted as the separator would also be turned into a dot.
     */
    private void getCoordinate(ContentValues attivita){
        coordinate = null;
        coordinateSoggetto = null;
        if (attivita.get("sediCoordinateGPS") != null && !attivita.getAsString("sediCoordinateGPS").equals("")) {
            coordinate = attivita.getAsString("sediCoordinateGPS");
        }
        if ((coordinate == null || coordinate.equals(""))&& attivita.get("anagCoordinateGPS") != null && !attivita.getAsString("anagCoordinateGPS").equals("")) {
            coordinate = attivita.getAsString("anagCoordinateGPS");
        }
        if (coordinate != null && !coordinate.equals("")) {
            coordinate = coordinate.replace(",", ".").replace("Lat:", "").replace("|Long:", ",");
        }
        if(attivita.get("coordinateSoggetto")!=null && !attivita.getAsString("coordinateSoggetto").equals("")){
            coordinateSoggetto = attivita.getAsString("coordinateSoggetto");
            coordinateSoggetto = coordinateSoggetto.replace(",", ".").replace("Lat:", "").replace("|Long:", ",");
        }
    }

    /**
     * Opens a map for the row. With subject coordinates, the user chooses between the intervention
     * address and the subject. The intervention target is the displayed address when altraSede is
     * true; otherwise it is the site or client coordinates, or the displayed address when there
     * are none.
     */
    private void apriMappa(final ContentValues attivita, final ViewHolder myHolder){
        getCoordinate(attivita);
        if(coordinateSoggetto!=null && !coordinateSoggetto.equals("")){
            Utility.mostraSelezioneDialog("", new String[]{myContext.getResources().getString(R.string.vai_a_indirizzo_intervento), myContext.getString(R.string.vai_a_coordinate_soggetto)}, myContext, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // getAsBoolean accepts a numeric altraSede and reads any non-zero value as
                        // true.
                        if (attivita.get("altraSede")!=null && attivita.getAsBoolean("altraSede") == true) {
                            Utility.mostraMappa(myContext, myHolder.myTextViewIndirizzo.getText().toString());
                        } else {
                            if (coordinate != null && !coordinate.equals("")) {
                                Utility.mostraMappa(myContext, coordinate);
                            } else {
                                Utility.mostraMappa(myContext, myHolder.myTextViewIndirizzo.getText().toString());
                            }
                        }
                    } else {
                        Utility.mostraMappa(myContext, coordinateSoggetto);
                    }
                }
            },true);
        } else {
            if (attivita.get("altraSede")!=null && attivita.getAsBoolean("altraSede") == true) {
                Utility.mostraMappa(myContext, myHolder.myTextViewIndirizzo.getText().toString());
            } else {
                if (coordinate != null && !coordinate.equals("")) {
                    Utility.mostraMappa(myContext, coordinate);
                } else {
                    Utility.mostraMappa(myContext, myHolder.myTextViewIndirizzo.getText().toString());
                }
            }
        }
    }

    /**
     * Request code for the overlay-permission settings screen; the result reaches the host
     * activity's onActivityResult.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    /**
     * Before API 23, or with the overlay permission already granted, it does nothing. Otherwise it
     * shows a three-button dialog: accept opens the system overlay settings for this package, info
     * shows an explanation with a Continua button that leads to the same settings, and refuse does
     * nothing. It returns at once, so the caller starts the timer whatever the user chooses.
     */
    private void controllaPermessi(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //If the draw over permission is not available open the settings screen
            //to grant the permission.
            if (!Settings.canDrawOverlays(myContext)) {
                String messaggioPermesso = myContext.getResources().getString(R.string.avviso_permesso) +"\n"+myContext.getResources().getString(R.string.avviso_permesso2)+"\n\n" + myContext.getResources().getString(R.string.avviso_permesso3)+ "\n\n" + myContext.getResources().getString(R.string.avviso_permesso4);
                Utility.mostraConfermaDialogTreVoci(myContext.getString(R.string.attenzione), messaggioPermesso, myContext, myContext.getString(R.string.accetta), myContext.getString(R.string.rifiuta), myContext.getString(R.string.info), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + myContext.getPackageName()));
                            ((Activity) myContext).startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                        }
                        if (which == DialogInterface.BUTTON_NEUTRAL) {

                            AlertDialog.Builder dialog2 = new AlertDialog.Builder(myContext);

                            LayoutInflater inflater = LayoutInflater.from(myContext);
                            View dialogView = inflater.inflate(R.layout.alert_permessi_info, null);
                            dialog2.setView(dialogView);

                            dialog2.setPositiveButton("Continua",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                    Uri.parse("package:" + myContext.getPackageName()));
                                            ((Activity) myContext).startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                                        }
                                    });
                            dialog2.setNegativeButton(R.string.annulla,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            AlertDialog alertDialog2 = dialog2.create();
                            alertDialog2.show();

                            Display display = ((Activity) myContext).getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int width = size.x;
                            int height = size.y;

                        }
                    }
                });
            }
        }
    }
    /**
     * True when the activity has report detail lines with a product, a positive quantity and no
     * idRiga, either linked to a deposit through AssRigaRappDeposito or counted directly on
     * RapportiniDettaglio. The UNION merges both queries, and any single row is enough.
     */
    private boolean righeDaRiconsegnare(int idAttivita){
        boolean esiste = false;
        // try-with-resources closes the handler even when the query throws.
        try (DatabaseHandler daRiconsegnare = new DatabaseHandler(myContext)) {
            ArrayList<ContentValues> dati = daRiconsegnare.eseguiQuery("SELECT AssRigaRappDeposito.idRapportinoDettaglio FROM AssRigaRappDeposito " +
                    " left join RapportiniDettaglio on RapportiniDettaglio.idRapportinoDettaglio = AssRigaRappDeposito.idRapportinoDettaglio " +
                    " where RapportiniDettaglio.idAttivita = " + idAttivita + " AND idProdotto is not null " +
                    " AND COALESCE(qta, 0) > 0 " +
                    " AND RapportiniDettaglio.idRiga is null " +
                    " UNION " +
                    " SELECT idRapportinoDettaglio from RapportiniDettaglio " +
                    " WHERE idAttivita = " + idAttivita + " AND idProdotto is not null " +
                    " AND COALESCE(Quantita, 0) > 0 " +
                    " AND RapportiniDettaglio.idRiga is null ");
            if(dati!=null && dati.size()>0)
                esiste = true;
        }
        return esiste;
    }
}
