/*
 * Binds production activity rows, each a ContentValues map, to a RecyclerView list showing
 * product, lot, phase, operator and three stopwatches for setup, maintenance and processing time.
 * Only one stopwatch is tracked across the whole list, because its activity id, type and
 * wall-clock start are kept as a single entry in the "GOL" shared preferences. startStopTimer and
 * resumeTimer both read that entry, so a rebind of the running row picks the ticking display up
 * again. Stopping a session adds its elapsed seconds to the matching column of AttivitaProduzione
 * through DatabaseHandler. Row buttons hand off to ProduzioneActivity and to popup activities for
 * lot search, menu, traceability, warehouse, notes and piece counts.
 */
package app.outlink.gol.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.outlink.gol.CompilaPezziProduzione;
import app.outlink.gol.MagazzinoProdActivity;
import app.outlink.gol.ProduzioneActivity;
import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.SingolaNotaPopUp;
import app.outlink.gol.TracciabilitaActivityPopUp;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.Objects;

/**
 * RecyclerView adapter over a list of activity maps that it reads and also writes: the
 * show-details toggle stores its flag back into the same map. It keeps one shared display runnable
 * and the icon references of whichever stopwatch last ticked.
 */
public class BaseAdapterProduzione extends RecyclerView.Adapter<BaseAdapterProduzione.MyViewHolder>{
    /**
     * Built once from the constructor's context and reused for every row inflation.
     */
    private LayoutInflater myLayoutInflater;
    /**
     * Each entry is expected to carry at least idAttivitaProduzione, mostraDettagli,
     * presenteCritico, possibilitaGestioneTracciabilitaAPP and statoAttivita, because bind unboxes
     * or dereferences those without a null check.
     */
    private ArrayList<ContentValues> myArrayListProduzione;
    /**
     * Also used as a ProduzioneActivity and as an Activity through casts, so the adapter must be
     * created with that activity as its context.
     */
    Context myContext;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter;
     * every stopwatch runnable is scheduled here.
     */
    private Handler timerHandler;
    /**
     * Holds only the most recently started runnable. Each start or resume removes the previous one
     * first, so at most one self-reposting loop keeps updating a row.
     */
    private Runnable timerRunnable;
    /**
     * When true, each row's background shows whether the activity is assigned to the contact
     * logged into the session.
     */
    private boolean cicloProduzione;
    /**
     * Play icon and blinking dot of the stopwatch that last ticked, reassigned on every tick, so a
     * click on another row can reset them to the idle look before a new timer starts.
     */
    private ImageView playTimerImg, playPallinoImg;

    /**
     * Stores the list by reference, so changes made to its maps by the toggle are seen by the next
     * bind.
     */
    public BaseAdapterProduzione(Context context, ArrayList<ContentValues> arrayList, boolean cicloProduzione) {
        myContext = context;
        myArrayListProduzione = arrayList;
        myLayoutInflater = LayoutInflater.from(context);
        this.timerHandler = new Handler();
        this.cicloProduzione = cicloProduzione;
    }

    /**
     * Inflates one produzione_singola row; the parent is passed only for layout parameters and the
     * row is not attached to it yet.
     */
    @NonNull
    @Override
    public BaseAdapterProduzione.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = myLayoutInflater.inflate(R.layout.produzione_singola, parent, false);
        // Each row gets its own instance of ProduzioneActivity's nested click listener for taps
        // outside the inner buttons.
        view.setOnClickListener(new ProduzioneActivity.MyOnListItemClickListener());

        return new MyViewHolder(view);
    }

    /**
     * Fills one row from its map and wires every button. Nearly every field falls back to "" or
     * "0" when the key is missing or null. Later steps overwrite earlier ones, such as the
     * background colour, so the order of the blocks matters.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull BaseAdapterProduzione.MyViewHolder myHolder, int position) {
        // The same map object is captured by every listener below, so clicks read the values as
        // they are when clicked.
        ContentValues attivita = myArrayListProduzione.get(position);
        final boolean mostraDettagli;
        String lotto, codProdotto, descProdotto, nomeAttivita, descAttivita, numPezzi, numPezziProdotti, operatore, numeroOperatori, reparto,
                competenza, sottoCompetenza, centroProduttivo, qta;
        int orePrevisteCalc, minutiPrevistiCalc, idAttivita;
        // Only touches the background and label when faseEsterna is present; otherwise they keep
        // whatever the recycled view had.
        if (attivita.containsKey("faseEsterna") && attivita.getAsString("faseEsterna")!=null) {
            if (attivita.getAsInteger("faseEsterna")==1) {
                // External phases get the azure background, but in cycle mode the operator block
                // further down sets the background again and wins.
                myHolder.sfondo.setBackgroundColor(myContext.getResources().getColor(R.color.azzurro));
                myHolder.txtFaseEsterna.setVisibility(View.VISIBLE);
            } else {
                myHolder.sfondo.setBackgroundColor(Color.TRANSPARENT);
                myHolder.txtFaseEsterna.setVisibility(View.GONE);
            }
        }
        //Abilito se tablet
        try {
            // Devices without a telephony radio (PHONE_TYPE_NONE) are treated as tablets and show
            // the produced piece count; phones hide it.
            TelephonyManager manager = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (Objects.requireNonNull(manager).getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
                myHolder.qtaProdotta.setVisibility(View.VISIBLE);
            } else {
                myHolder.qtaProdotta.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        //COD PRODOTTO
        codProdotto = (attivita.containsKey("CodiceProdotto") && attivita.getAsString("CodiceProdotto")!=null)?attivita.getAsString("CodiceProdotto"): "";
        myHolder.codProdotto.setText(codProdotto);

        //DESC PRODOTTO
        descProdotto = (attivita.containsKey("Prodotto") && attivita.getAsString("Prodotto")!=null)?attivita.getAsString("Prodotto"): "";
        // QtaTot is kept as text and later parsed as a double to multiply with the piece count, so
        // it defaults to "0" rather than "".
        qta = (attivita.containsKey("QtaTot") && attivita.getAsString("QtaTot")!=null)?attivita.getAsString("QtaTot"): "0";
        // For example, Prodotto "Vite" with QtaTot "3" shows "Vite - pz 3".
        myHolder.descProdotto.setText(String.format("%s - pz %s", descProdotto, qta));

        lotto = (attivita.containsKey("codiceLottoProduzione") && attivita.getAsString("codiceLottoProduzione")!=null)?attivita.getAsString("codiceLottoProduzione"): "";
        myHolder.lotto.setText(lotto);

        // Tapping the lot search button asks ProduzioneActivity to filter the list by this row's
        // lot code, read again from the map at click time.
        myHolder.btnCercaPerLotto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lotto = (attivita.containsKey("codiceLottoProduzione") && attivita.getAsString("codiceLottoProduzione")!=null)?attivita.getAsString("codiceLottoProduzione"): "";
                ((ProduzioneActivity)myContext).impostaRicercaLotto(lotto);
            }
        });
        //NUM OPERATORI

        numeroOperatori = (attivita.containsKey("numeroOperatori") && attivita.getAsString("numeroOperatori")!=null)?attivita.getAsString("numeroOperatori"): "";
        myHolder.numOperatori.setText(numeroOperatori);

        String minutiPrevTot, numPreTot, nomeLav, minutiPrevistiCalcString;
        nomeLav = (attivita.containsKey("lavorazioni_descrizione") && attivita.getAsString("lavorazioni_descrizione")!=null)?attivita.getAsString("lavorazioni_descrizione"): "";
        descAttivita = (attivita.containsKey("attivita_descrizione") && attivita.getAsString("attivita_descrizione")!=null)?attivita.getAsString("attivita_descrizione"): "";
        // The activity description is shown only when it is non-empty and different from the
        // processing name, to avoid showing the same text twice; INVISIBLE keeps its space in the
        // layout.
        if (descAttivita.length()>0 && descAttivita.compareTo(nomeLav)!=0) {
            myHolder.descAttivita.setVisibility(View.VISIBLE);
            myHolder.descAttivita.setText(descAttivita);
        } else {
            myHolder.descAttivita.setVisibility(View.INVISIBLE);
        }

        // The null check uses getAsString first, so a stored value of any type is tested before
        // being read as an integer.
        orePrevisteCalc = (attivita.containsKey("orePrevisteCalc") && attivita.getAsString("orePrevisteCalc")!=null)?attivita.getAsInteger("orePrevisteCalc"): 0;
        minutiPrevistiCalc = (attivita.containsKey("minutiPrevistiCalc") && attivita.getAsString("minutiPrevistiCalc")!=null)?attivita.getAsInteger("minutiPrevistiCalc"): 0;

        // A planned time is appended only when hours or minutes are positive, such as "Taglio ("
        // plus Utility's formatting of 1 h 30 min plus ")"; otherwise only the name is used.
        if (orePrevisteCalc>0 || minutiPrevistiCalc>0) {
            minutiPrevistiCalcString = nomeLav + " (" + Utility.oreMinutiIntToString(orePrevisteCalc, minutiPrevistiCalc) + ")";
            minutiPrevTot = minutiPrevistiCalcString;
        } else {
            minutiPrevTot = nomeLav;
        }

        //FASE
        numPezzi = (attivita.containsKey("NumPezzi") && attivita.getAsString("NumPezzi")!=null)?attivita.getAsString("NumPezzi"): "0";

        // With a positive per-unit piece count, the total shown is QtaTot times NumPezzi as a
        // double, so QtaTot "3" and NumPezzi "4" give "pz 12.0"; otherwise QtaTot is shown as
        // text.
        if (numPezzi.length()>0 && Integer.parseInt(numPezzi)>0) {
            myHolder.numPezzi.setText(numPezzi);
            numPreTot = minutiPrevTot + " - pz " + Double.parseDouble(qta) * Integer.parseInt(numPezzi);
            nomeAttivita = numPreTot;
        } else {
            myHolder.numPezzi.setText("");
            nomeAttivita = minutiPrevTot + " - pz " + qta;
        }
        numPezziProdotti = (attivita.containsKey("numPezziProdotti") && attivita.getAsString("numPezziProdotti")!=null)?attivita.getAsString("numPezziProdotti"): "0";
        // Shown only where the tablet check above left this view visible.
        myHolder.qtaProdotta.setText("pz " + numPezziProdotti);

        myHolder.nomeAttivita.setText(nomeAttivita);

        //REPARTO
        reparto = (attivita.containsKey("reparti_nome") && attivita.getAsString("reparti_nome")!=null)?attivita.getAsString("reparti_nome"): "";
        myHolder.reparto.setText(reparto);

        //CENTRO PRODUTTIVO
        centroProduttivo = (attivita.containsKey("macchine_nome") && attivita.getAsString("macchine_nome")!=null)?attivita.getAsString("macchine_nome"): "";
        myHolder.centroProduttivo.setText(centroProduttivo);

        //COMPETENZA/SOTTOCOMPETENZA
        competenza = (attivita.containsKey("competenza") && attivita.getAsString("competenza")!=null)?attivita.getAsString("competenza"): "";
        sottoCompetenza = (attivita.containsKey("sottoCompetenza") && attivita.getAsString("sottoCompetenza")!=null)?attivita.getAsString("sottoCompetenza"): "";
        // With a sub-competence the text reads "competenza/sottoCompetenza", otherwise just the
        // competence.
        if (sottoCompetenza.length()>0) {
            myHolder.competenza.setText(String.format("%s/%s", competenza, sottoCompetenza));
        } else {
            myHolder.competenza.setText(competenza);
        }

        //OPERATORE
        if (attivita.containsKey("nomeOperatore") && attivita.containsKey("cognomeOperatore") && attivita.getAsString("nomeOperatore")!=null && attivita.getAsString("cognomeOperatore")!=null) {
            operatore = attivita.getAsString("nomeOperatore") + " " + attivita.getAsString("cognomeOperatore");
        } else {
            operatore= "";
        }
        myHolder.operatore.setText(operatore);

        // In cycle mode this background overrides the azure set for external phases, so an
        // external phase assigned to the current contact ends up transparent.
        if (cicloProduzione) {
            //OPERATORE ATTIVO, GRIGIO SE NON OPERATORE ASSEGNATO
            int idOperatoreAttivita;
            // A missing, null or empty operator id becomes 0, which differs from the session
            // contact id unless that id is 0 too, so the row is greyed.
            idOperatoreAttivita = (attivita.containsKey("idOperatoreAttivita") && attivita.getAsString("idOperatoreAttivita")!=null && attivita.getAsString("idOperatoreAttivita").length()>0)? attivita.getAsInteger("idOperatoreAttivita"): 0;

            if (idOperatoreAttivita != Sessione.getidContatto()) {
                myHolder.sfondo.setBackgroundColor(myContext.getResources().getColor(R.color.grigio_chiaro));
            } else {
                myHolder.sfondo.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Each saved duration defaults to 0 seconds and is formatted by Utility before the running
        // timer, if any, takes over its text.
        int secondiAttrezzaggio=0, secondiMantenimento=0, secondiLavorazione=0;
        if (attivita.containsKey("tempoAttrezzaggioSecondi") && attivita.getAsString("tempoAttrezzaggioSecondi")!=null) {
            secondiAttrezzaggio = attivita.getAsInteger("tempoAttrezzaggioSecondi");
        }
        myHolder.timerAttrezzaggio.setText(Utility.secondiToOreMinuti(secondiAttrezzaggio));

        if (attivita.containsKey("tempoMantenimentoSecondi") && attivita.getAsString("tempoMantenimentoSecondi")!=null) {
            secondiMantenimento = attivita.getAsInteger("tempoMantenimentoSecondi");
        }
        myHolder.timerMantenimento.setText(Utility.secondiToOreMinuti(secondiMantenimento));

        if (attivita.containsKey("tempoLavorazioneSecondi") && attivita.getAsString("tempoLavorazioneSecondi")!=null) {
            secondiLavorazione = attivita.getAsInteger("tempoLavorazioneSecondi");
        }
        myHolder.timerLavorazione.setText(Utility.secondiToOreMinuti(secondiLavorazione));
        // The database id of the activity; it keys the shared-preference timer, the menu and every
        // popup started from this row.
        idAttivita = attivita.getAsInteger("idAttivitaProduzione");
        // Must run after the three texts are set so that, for the running row, the ticking display
        // replaces the static saved value.
        resumeTimer(idAttivita, secondiAttrezzaggio, secondiMantenimento, secondiLavorazione, myHolder);
        myHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu receives the id read at click time from the row's map.
                ProduzioneActivity.openMenu(attivita.getAsInteger("idAttivitaProduzione"));
            }
        });
        // Captured as final so the toggle listener knows the state at bind time; value 1 expands
        // the row.
        mostraDettagli = attivita.getAsInteger("mostraDettagli")==1;
        if (mostraDettagli) {
            myHolder.linearDettaglio.setVisibility(View.VISIBLE);
            myHolder.showAll.setText(myContext.getResources().getString(R.string.nascondi));
            myHolder.frecciaMostraNascondi.setImageResource(R.drawable.leftarrow_transparent);
            // Expanded rows let the description wrap freely, collapsed rows cut it to one line.
            myHolder.descAttivita.setSingleLine(false);
            myHolder.descAttivita.setMaxLines(Integer.MAX_VALUE);
        } else {
            myHolder.linearDettaglio.setVisibility(View.GONE);
            myHolder.showAll.setText(myContext.getResources().getString(R.string.mostra_tutto));
            myHolder.frecciaMostraNascondi.setImageResource(R.drawable.groupoperator_transparent);
            myHolder.descAttivita.setSingleLine(true);
            myHolder.descAttivita.setMaxLines(1);
        }

        // The toggle flips the flag inside the list's own map, then redraws every row, which also
        // re-runs resumeTimer on the running row.
        myHolder.linearBtnMostraTutto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mostraDettagli)
                    attivita.put("mostraDettagli", 0);
                else attivita.put("mostraDettagli", 1);
                notifyDataSetChanged();
            }
        });

        // The traceability button appears when either the critical flag or the app-side
        // traceability flag equals 1; INVISIBLE keeps the layout from shifting.
        if (attivita.getAsInteger("presenteCritico")==1 || attivita.getAsInteger("possibilitaGestioneTracciabilitaAPP")==1) {
            myHolder.btnTracciabilita.setVisibility(View.VISIBLE);
        } else  {
            myHolder.btnTracciabilita.setVisibility(View.INVISIBLE);
        }
        myHolder.btnTracciabilita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the traceability popup with the activity, product, order and critical
                // flag; request code 98 routes the result back to ProduzioneActivity.
                Intent intent = new Intent(myContext, TracciabilitaActivityPopUp.class);
                intent.putExtra("idAttivitaProduzione", attivita.getAsInteger("idAttivitaProduzione"));
                intent.putExtra("idProdotto", attivita.getAsInteger("idProdotto"));
                intent.putExtra("idOrdiniProduzione", attivita.getAsInteger("idOrdiniProduzione"));
                intent.putExtra("presenteCritico", attivita.getAsInteger("presenteCritico"));

                ((ProduzioneActivity)myContext).startActivityForResult(intent, 98);
            }
        });

        // The note icon shows only for a non-empty note and opens it in SingolaNotaPopUp with a
        // plain startActivity, so no result comes back.
        if (attivita.getAsString("note")!=null && attivita.getAsString("note").length()>0) {
            myHolder.notaOrdineProd.setVisibility(View.VISIBLE);
        } else {
            myHolder.notaOrdineProd.setVisibility(View.INVISIBLE);
        }
        myHolder.notaOrdineProd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(myContext, SingolaNotaPopUp.class);
                intent.putExtra("nota", attivita.getAsString("note"));
                myContext.startActivity(intent);
            }
        });
        // Status "H", in any letter case, marks a closed phase: the warehouse and all three timer
        // buttons are disabled, icons switch to grey and the closed label shows.
        if (attivita.getAsString("statoAttivita").compareToIgnoreCase("H")!=0) {
            myHolder.btnMagazzino.setEnabled(true);
            myHolder.btnAttrezzaggio.setEnabled(true);
            myHolder.btnMantenimento.setEnabled(true);
            myHolder.btnLavorazione.setEnabled(true);

            myHolder.imgPlayAttrezzaggio.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.play));
            myHolder.imgPlayMantenimento.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.play));
            myHolder.imgPlayLavorazione.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.play));

            myHolder.imgMagazzino.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.warehouse));

            myHolder.txtFaseChiusa.setVisibility(View.GONE);
        } else {
            myHolder.btnMagazzino.setEnabled(false);
            myHolder.btnAttrezzaggio.setEnabled(false);
            myHolder.btnMantenimento.setEnabled(false);
            myHolder.btnLavorazione.setEnabled(false);

            myHolder.imgPlayAttrezzaggio.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.play_grigio));
            myHolder.imgPlayMantenimento.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.play_grigio));
            myHolder.imgPlayLavorazione.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.play_grigio));

            myHolder.imgMagazzino.setImageDrawable(ContextCompat.getDrawable(myContext, R.drawable.warehouse_dis));

            myHolder.txtFaseChiusa.setVisibility(View.VISIBLE);
        }

        // Opens the warehouse screen for this activity and its product; request code 99 routes the
        // result back to ProduzioneActivity.
        myHolder.btnMagazzino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(myContext, MagazzinoProdActivity.class);

                intent.putExtra("idAttivitaProduzione", attivita.getAsInteger("idAttivitaProduzione"));
                intent.putExtra("idProdottoDaProdurre", attivita.getAsInteger("idProdotto"));

                ((ProduzioneActivity) myContext).startActivityForResult(intent, 99);
            }
        });

        // The three timer buttons call startStopTimer with their type string and this row's text,
        // play icon and dot for that timer.
        myHolder.btnAttrezzaggio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStopTimer("attrezzaggio", attivita, myHolder.timerAttrezzaggio, myHolder.imgPlayAttrezzaggio, myHolder.pallinoAttrezzaggio);
            }
        });

        myHolder.btnMantenimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStopTimer("mantenimento", attivita, myHolder.timerMantenimento, myHolder.imgPlayMantenimento, myHolder.pallinoMantenimento);;
            }
        });

        myHolder.btnLavorazione.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStopTimer("lavorazione", attivita, myHolder.timerLavorazione, myHolder.imgPlayLavorazione, myHolder.pallinoLavorazione);
            }
        });
    }

    /**
     * Closes any running session stored in preferences, then either stops (same activity and same
     * type clicked again) or starts the clicked timer. On close it adds whole elapsed seconds to
     * the saved column of the activity that was running. For processing time with a positive order
     * quantity the column is treated as seconds per piece: saved 30, quantity 4 and 50 s elapsed
     * give 30×4+50 = 170, and 170/4 = 42 is written back.
     */
    private void startStopTimer(String timerType, ContentValues attivita, TextView txtTimer, ImageView imgPlayTimer, ImageView pallinoTimer) {
        // Private preferences file "GOL" holds idAttTimer, timerType and startTime, the one
        // running session for the whole app.
        SharedPreferences preferences = myContext.getSharedPreferences("GOL", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // The running activity id is read before anything is cleared, because the update and the
        // pieces popup use it after the entries are removed.
        int idAttivitaProduzione = 0, idAttTimerAttuale = preferences.getInt("idAttTimer", 0);
        // Vero se il timer appena fermato era di lavorazione
        boolean isLavorazione = false;
        // A session counts as running only when both a non-zero id and a non-empty type are
        // stored.
        if (preferences.getInt("idAttTimer", 0) != 0 &&  preferences.getString("timerType", "").length()>0) {
            //Questa attivita' è stata stoppata

            timerHandler.removeCallbacks(timerRunnable);

            // The stored start is the real wall-clock time of the click, so the difference is only
            // this session's time; 90,500 ms becomes 90 s through integer division.
            long startTime = preferences.getLong("startTime", 0);
            // Calculate the elapsed time
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Convert the elapsed time to seconds
            int secondiDaAggiungere = (int) (elapsedTime / 1000);
            // Maps the stored type to its column; an unknown type leaves an empty column name.
            String campoDaAggiornare;
            if (preferences.getString("timerType", "").compareToIgnoreCase("mantenimento")==0) {
                campoDaAggiornare = "tempoMantenimentoSecondi";
            } else if (preferences.getString("timerType", "").compareToIgnoreCase("lavorazione")==0) {
                campoDaAggiornare = "tempoLavorazioneSecondi";
                isLavorazione=true;
            } else if (preferences.getString("timerType", "").compareToIgnoreCase("attrezzaggio")==0) {
                campoDaAggiornare = "tempoAttrezzaggioSecondi";
            } else campoDaAggiornare = "";

            // The LEFT JOIN returns the activity even without an order detail row, in which case
            // qta is null and no per-piece division happens.
            DatabaseHandler db = new DatabaseHandler(myContext);
            ContentValues obOrdineProd = db.getRecord("SELECT " + campoDaAggiornare + ", OrdiniProduzioneDettaglio.qta, AttivitaProduzione.numeroOperatori  FROM AttivitaProduzione LEFT JOIN OrdiniProduzioneDettaglio" +
                            " ON OrdiniProduzioneDettaglio.idOrdiniProduzione = AttivitaProduzione.idOrdiniProduzione " +
                            " WHERE idAttivitaProduzione = " + idAttTimerAttuale);
            // With exactly two operators on the running activity the elapsed time is counted twice. For example, 90,500 ms
            // gives 90 s, which becomes 180 s.
            if (obOrdineProd.getAsString("numeroOperatori")!=null && obOrdineProd.getAsInteger("numeroOperatori")==2 )
                secondiDaAggiungere *=2;
            // The order quantity is only used for processing time and only when it is positive,
            // which also keeps the division below from dividing by zero.
            Integer qtaOrdine = obOrdineProd.getAsInteger("qta");
            boolean dividiPerQta = isLavorazione && qtaOrdine != null && qtaOrdine > 0;
            // A missing or null saved value counts as 0 seconds.
            int tempoSalvato = (obOrdineProd.containsKey(campoDaAggiornare) && obOrdineProd.getAsString(campoDaAggiornare)!=null)?obOrdineProd.getAsInteger(campoDaAggiornare):0;
            int tempoTot = (dividiPerQta ? tempoSalvato * qtaOrdine : tempoSalvato) + secondiDaAggiungere;

            // Il tempo di lavorazione viene diviso per la quantità dell'ordine
            int secondiDaScrivere = dividiPerQta ? tempoTot / qtaOrdine : tempoTot;

            // The clicked row's id, compared below with the running id to decide between a plain
            // stop and a switch.
            idAttivitaProduzione = attivita.getAsInteger("idAttivitaProduzione");

            // The update always targets the activity that was running, which may be a different
            // row from the one clicked.
            db.eseguiQuery("UPDATE AttivitaProduzione SET " + campoDaAggiornare +  " = " + secondiDaScrivere +
                    " WHERE idAttivitaProduzione = " + idAttTimerAttuale);
            db.close();

            // Same activity and same type means the user pressed the running timer's own button,
            // so the session ends with no new start.
            if (idAttTimerAttuale == idAttivitaProduzione && preferences.getString("timerType", "").compareToIgnoreCase(timerType)==0) {
                /*
                ho stoppato e stoppo la stessa attivita. Devo fare gli update del db con il tempo trascorso e spegere il timer con
                le animazioni opportune
                 */
                editor.remove("idAttTimer");
                editor.remove("timerType");
                editor.remove("startTime");
                editor.apply();

                // Resets the clicked timer's icon to play; the padding matches the play icon,
                // while running timers use 6,1,6,1 for the stop icon.
                imgPlayTimer.setImageResource(R.drawable.play);
                imgPlayTimer.setPadding(1, 1, 1, 1);
                pallinoTimer.setVisibility(View.INVISIBLE);
                // The dot may have no animation attached, so a failure to cancel it is ignored.
                try {
                    pallinoTimer.getAnimation().cancel();
                } catch(Exception ignore) {
                }

                // When processing time stops and this row requires piece entry,
                // CompilaPezziProduzione opens for the stopped activity, with its result going to
                // ProduzioneActivity under POPUP_STATO_QTA.
                if (isLavorazione && attivita.getAsInteger("insNumPezziStopLav")==1) {
                    //Se configurazione ProduzioneActivity obbliga ad inserire i pezzi dopo lo stop della lavorazione
                    Intent intent = new Intent(myContext, CompilaPezziProduzione.class);
                    intent.putExtra("idAttivitaProduzione", idAttTimerAttuale);
                    ((Activity)myContext).startActivityForResult(intent, ProduzioneActivity.POPUP_STATO_QTA);
                }

                // Returning here keeps the stopped timer from being started again below.
                return;
            } else {
                //sto stoppando un'altra attività rispetto a quella che ho avviato.
                //spengo quella avviata e parto con l'altra

                if (playTimerImg != null) {
                    // Resets the icons of whichever timer last ticked, which can be in another
                    // row, before the clicked timer starts.
                    playTimerImg.setImageResource(R.drawable.play);
                    playTimerImg.setPadding(1, 1, 1, 1);
                }
                // The dot is hidden only when one has been recorded; a null reference, or a
                // missing animation, ends up in the ignored exception below.
                if (playPallinoImg != null) playPallinoImg.setVisibility(View.INVISIBLE);
                try {
                    playPallinoImg.getAnimation().cancel();
                } catch(Exception ignore) {
                }

                // The old session is cleared before the new one is written, so the preferences
                // never hold both.
                editor.remove("idAttTimer");
                editor.remove("timerType");
                editor.remove("startTime");
                editor.apply();

            }

        }

        // Column of the timer being started, chosen from the clicked button's type.
        String campoIn = "";
        if (timerType.compareToIgnoreCase("mantenimento")==0) {
            campoIn = "tempoMantenimentoSecondi";
        } else if (timerType.compareToIgnoreCase("lavorazione")==0) {
            campoIn = "tempoLavorazioneSecondi";
        }  else if (timerType.compareToIgnoreCase("attrezzaggio")==0) {
            campoIn = "tempoAttrezzaggioSecondi";
        }

        DatabaseHandler db = new DatabaseHandler(myContext);
        // Reads the saved seconds from the database rather than from the row's map, because the
        // UPDATE above changes only the table and leaves the map as it was at bind time.
        ContentValues obOrdineProd = db.getRecord("SELECT " + campoIn + " FROM AttivitaProduzione WHERE idAttivitaProduzione = " + attivita.getAsInteger("idAttivitaProduzione"));
        int secondiStart = (obOrdineProd.containsKey(campoIn) && obOrdineProd.getAsString(campoIn)!=null)?obOrdineProd.getAsInteger(campoIn):0;
        db.close();

        // Store the start time in shared preferences
        //Parto con l'attività attivata, se prima ce n'era un'altra in play è stata fermata
        editor.putInt("idAttTimer", attivita.getAsInteger("idAttivitaProduzione"));
        editor.putString("timerType", timerType);
        long currentTime = System.currentTimeMillis();
        editor.putLong("startTime", currentTime);
        // The display start is moved back by the saved seconds so the clock continues from the
        // total; saved 600 s shows 00:10 straight away.
        final long startTime = currentTime - (secondiStart*1000);
        editor.apply();

        // Start the timer
        // Update the timer text every half second
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Calculate the elapsed time
                long elapsedTime = System.currentTimeMillis() - startTime;

                // Convert the elapsed time to hours, minutes, and seconds
                int seconds = (int) (elapsedTime / 1000) % 60;
                // Minutes and hours are taken from the shifted start; hours wrap at 24, so 25 h
                // shows as 01:00.
                int minutes = (int) ((elapsedTime / (1000 * 60)) % 60);
                int hours = (int) ((elapsedTime / (1000 * 60 * 60)) % 24);

                // Format the elapsed time as a string
                String elapsedTimeString = String.format("%02d:%02d", hours, minutes);
                txtTimer.setText(elapsedTimeString);

                // Every tick sets the stop icon and restarts the blink on the dot, so a recycled
                // row keeps the running look.
                imgPlayTimer.setImageResource(R.drawable.stop);
                imgPlayTimer.setPadding(6, 1, 6, 1);
                pallinoTimer.setVisibility(View.VISIBLE);
                pallinoTimer.startAnimation(Utility.getBlinkAnimation());

                // Recorded on every tick so a later switch can reset the icons of whichever timer
                // ticked last.
                playTimerImg = imgPlayTimer;
                playPallinoImg = pallinoTimer;

                // The runnable posts itself again every 500 ms. It stops only when a later stop,
                // start or resume, or the screen's destroy or new adapter, calls removeCallbacks on it.
                timerHandler.postDelayed(this, 500);
            }
        };
        // The first run happens immediately, so the text and icon change on the click; later runs
        // follow every 500 ms.
        timerRunnable.run();

        // After a switch away from a running processing timer, the pieces popup opens for the
        // activity whose processing just stopped (idAttTimerAttuale), gated on the clicked row's
        // insNumPezziStopLav flag.
        if (isLavorazione && attivita.getAsInteger("insNumPezziStopLav")==1) {
            //Se configurazione ProduzioneActivity obbliga ad inserire i pezzi dopo lo stop della lavorazione
            Intent intent = new Intent(myContext, CompilaPezziProduzione.class);
            intent.putExtra("idAttivitaProduzione", idAttTimerAttuale);
            ((Activity)myContext).startActivityForResult(intent, ProduzioneActivity.POPUP_STATO_QTA);
        }
    }

    /**
     * Called on every bind; when this row's id matches the stored running id, it replaces the
     * shared runnable with one that ticks this holder's views. The saved seconds come from the
     * row's map, not from the database, and the elapsed time since the stored start is added.
     */
    private void resumeTimer(int idAttivitaProduzione, int secondiAttrezzaggio, int secondiMantenimento, int secondiLavorazione, MyViewHolder myHolder) {
        SharedPreferences preferences = myContext.getSharedPreferences("GOL", Context.MODE_PRIVATE);
        // Rows that are not the running activity leave the current runnable untouched.
        if (preferences.getInt("idAttTimer", 0) != 0 &&  preferences.getString("timerType", "").length()>0
                && idAttivitaProduzione==preferences.getInt("idAttTimer", 0)) {
            //l'attività attuale è quella su cui è stato premuto lo start precedentemente
            timerHandler.removeCallbacks(timerRunnable);

            String tipologia = preferences.getString("timerType", "");

            // Only the saved value matching the stored type is used; an unknown type starts from
            // 0.
            int tempo = 0;
            if (tipologia.compareToIgnoreCase("mantenimento")==0) {
                tempo += secondiMantenimento;
            } else if (tipologia.compareToIgnoreCase("lavorazione")==0) {
                tempo += secondiLavorazione;
            } else if (tipologia.compareToIgnoreCase("attrezzaggio")==0) {
                tempo += secondiAttrezzaggio;
            }

            // Time since the click that started the session; with 600 s saved and a start 120 s
            // ago, tempo is 720 and the display reads 00:12.
            long inizioPrecedente = preferences.getLong("startTime", 0);
            // Calculate the elapsed time
            long elapsedTime = System.currentTimeMillis() - inizioPrecedente;
            // Convert the elapsed time to seconds
            int secondiDaAggiungere = (int) (elapsedTime / 1000);
            tempo += secondiDaAggiungere;

            // Shifted back by the total so the ticking text continues from it, as in
            // startStopTimer.
            final long startTime = System.currentTimeMillis() - (tempo*1000);
            // Start the timer
            // Update the timer text every half second
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    // Calculate the elapsed time
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    int seconds = (int) (elapsedTime / 1000) % 60;
                    int minutes = (int) ((elapsedTime / (1000 * 60)) % 60);
                    int hours = (int) ((elapsedTime / (1000 * 60 * 60)) % 24);

                    // Format the elapsed time as a string
                    String elapsedTimeString = String.format("%02d:%02d", hours, minutes);
                    // The stored type picks which of the three timer views, icons and dots on this
                    // holder are updated.
                    if (tipologia.compareToIgnoreCase("attrezzaggio")==0) {
                        myHolder.timerAttrezzaggio.setText(elapsedTimeString);

                        myHolder.imgPlayAttrezzaggio.setImageResource(R.drawable.stop);
                        myHolder.imgPlayAttrezzaggio.setPadding(6, 1, 6, 1);
                        myHolder.pallinoAttrezzaggio.setVisibility(View.VISIBLE);
                        myHolder.pallinoAttrezzaggio.startAnimation(Utility.getBlinkAnimation());

                        playTimerImg = myHolder.imgPlayAttrezzaggio;
                        playPallinoImg = myHolder.pallinoAttrezzaggio;
                    } else if (tipologia.compareToIgnoreCase("mantenimento")==0) {
                        myHolder.timerMantenimento.setText(elapsedTimeString);

                        myHolder.imgPlayMantenimento.setImageResource(R.drawable.stop);
                        myHolder.imgPlayMantenimento.setPadding(6, 1, 6, 1);
                        myHolder.pallinoMantenimento.setVisibility(View.VISIBLE);
                        myHolder.pallinoMantenimento.startAnimation(Utility.getBlinkAnimation());

                        playTimerImg = myHolder.imgPlayMantenimento;
                        playPallinoImg = myHolder.pallinoMantenimento;
                    }  else if (tipologia.compareToIgnoreCase("lavorazione")==0) {
                        myHolder.timerLavorazione.setText(elapsedTimeString);

                        myHolder.imgPlayLavorazione.setImageResource(R.drawable.stop);
                        myHolder.imgPlayLavorazione.setPadding(6, 1, 6, 1);
                        myHolder.pallinoLavorazione.setVisibility(View.VISIBLE);
                        myHolder.pallinoLavorazione.startAnimation(Utility.getBlinkAnimation());

                        playTimerImg = myHolder.imgPlayLavorazione;
                        playPallinoImg = myHolder.pallinoLavorazione;
                    }
                    // Reposts every 500 ms until a later start, stop, resume or
                    // fermaAggiornamentoTimer removes it.
                    timerHandler.postDelayed(this, 500);
                }
            };
            timerRunnable.run();
        }
    }


    /**
     * Stops the ticking display runnable when the screen is destroyed or replaces this adapter. The
     * running timer stays saved in preferences, so the next bind of its row (resumeTimer) shows it again.
     */
    public void fermaAggiornamentoTimer() {
        // Removes only the runnable currently held in the field.
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Each row's id is the activity's database id.
     */
    @Override
    public long getItemId(int i) {
        // Return the database id
        return myArrayListProduzione.get(i).getAsInteger("idAttivitaProduzione");
    }


    @Override
    public int getItemCount() {
        // Row count is the size of the shared list at the time of the call.
        return myArrayListProduzione.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a row view only for the same
        // position.
        return position;
    }

    /**
     * Caches every view of one row once, so bind and the timer runnables work on the same
     * references.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView lotto, codProdotto, descProdotto, nomeAttivita, descAttivita, numPezzi, numOperatori, operatore, competenza, timerAttrezzaggio, timerMantenimento, timerLavorazione,
                reparto, centroProduttivo, showAll, qtaProdotta, txtFaseEsterna, txtFaseChiusa;
        LinearLayout linearDettaglio, linearBtnMostraTutto, btnMagazzino, btnAttrezzaggio, btnMantenimento, btnLavorazione, mainLayout, sfondo;
        ImageView menu, frecciaMostraNascondi, imgPlayAttrezzaggio, imgPlayMantenimento, imgPlayLavorazione, pallinoAttrezzaggio, pallinoMantenimento,
                pallinoLavorazione, notaOrdineProd, btnTracciabilita, imgMagazzino, btnCercaPerLotto;

        /**
         * Every id is looked up in the inflated produzione_singola row; holder fields stay null
         * where the layout lacks an id.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            lotto = itemView.findViewById(R.id.txtLotto);
            codProdotto = itemView.findViewById(R.id.txtCodProdotto);
            descProdotto = itemView.findViewById(R.id.txtDescProdotto);
            nomeAttivita = itemView.findViewById(R.id.txtFase);
            descAttivita = itemView.findViewById(R.id.txtDescAttivita);
            timerAttrezzaggio = itemView.findViewById(R.id.timerAttrezzaggio);
            timerMantenimento = itemView.findViewById(R.id.timerMantenimento);
            timerLavorazione = itemView.findViewById(R.id.timerLavorazione);
            operatore = itemView.findViewById(R.id.txtOperatore);
            numOperatori = itemView.findViewById(R.id.txtNumOperatori);
            numPezzi = itemView.findViewById(R.id.txtNumPezzi);
            competenza = itemView.findViewById(R.id.txtCompetenza);
            reparto = itemView.findViewById(R.id.txtReparto);
            centroProduttivo = itemView.findViewById(R.id.txtCentroProduttivo);
            showAll = itemView.findViewById(R.id.txtShowAll);
            qtaProdotta = itemView.findViewById(R.id.qtaProdotta);

            linearDettaglio = itemView.findViewById(R.id.LinearDettaglioProduzione);
            // The show-details label, arrow and this clickable layout work as one toggle control.
            linearBtnMostraTutto = itemView.findViewById(R.id.btnShowAll);
            btnMagazzino = itemView.findViewById(R.id.btnMagazzino);
            // The three timer buttons are layouts that wrap each timer's play icon, dot and text.
            btnAttrezzaggio = itemView.findViewById(R.id.btnTimerAttrezzaggio);
            btnMantenimento = itemView.findViewById(R.id.btnTimerMantenimento);
            btnLavorazione = itemView.findViewById(R.id.btnTimerLavorazione);
            menu = itemView.findViewById(R.id.imgThreePointsMenu);
            frecciaMostraNascondi = itemView.findViewById(R.id.groupoperator);
            imgPlayAttrezzaggio = itemView.findViewById(R.id.imgPlayAttrezzaggio);
            imgPlayLavorazione = itemView.findViewById(R.id.imgPlayLavorazione);
            imgPlayMantenimento = itemView.findViewById(R.id.imgPlayMantenimento);
            pallinoAttrezzaggio = itemView.findViewById(R.id.pallinoAttrezzaggio);
            pallinoLavorazione = itemView.findViewById(R.id.pallinoLavorazione);
            pallinoMantenimento = itemView.findViewById(R.id.pallinoMantenimento);
            mainLayout = itemView.findViewById(R.id.mainListItem);
            notaOrdineProd = itemView.findViewById(R.id.notaOrdineProd);
            btnTracciabilita = itemView.findViewById(R.id.btnTracciabilita);
            // Background layout whose colour marks external phases or, in cycle mode, rows not
            // assigned to the current contact.
            sfondo = itemView.findViewById(R.id.sfondo);
            txtFaseEsterna = itemView.findViewById(R.id.txtFaseEsterna);
            imgMagazzino = itemView.findViewById(R.id.imgPrelievoMagazzino);
            txtFaseChiusa = itemView.findViewById(R.id.txtFaseChiusa);
            btnCercaPerLotto = itemView.findViewById(R.id.btnCercaPerLotto);
        }
    }
}
