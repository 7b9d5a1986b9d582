/*
 * Shows a popup where the user enters new readings for maintenance parameters of vehicles,
 * equipment and subject-linked additional fields, then writes them to the local database. onCreate
 * reads three comma-separated id lists from the intent, keeps only their numeric ids, and runs up
 * to three queries whose rows fillData turns into headings, a current-value line and a numeric
 * input for each parameter. Each input is tagged with a holder object that is also kept in idViews
 * or idParams, and salva walks those lists, finds each input by its tag and updates the matching
 * rows, flagging them for sync. A "remind me" checkbox instead schedules a ten-minute repeating
 * broadcast carrying the same ids and closes the popup. Opening the popup from that broadcast
 * cancels the alarm.
 */
package app.outlink.gol;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.outlink.gol.receivers.NotificationReceiver;
import app.outlink.gol.tables.AssCampiAggiuntivi;
import app.outlink.gol.tables.AssParametroAttrezzEVeicoli;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ScadenziarioSoggetti;

import java.util.ArrayList;
import java.util.Calendar;

public class CompilaParametriManutenzione extends GOLActivity {

    LinearLayout linearContenitore;
    /**
     * idRapportino is only forwarded into the reminder intent; daNotifica equal to 1 means the
     * popup was opened from the reminder.
     */
    int idRapportino = 0, daNotifica = 0, inModifica = 0;
    /**
     * Comma-separated lists of numeric ids already filtered by elencoId; an empty string makes the
     * matching getData method return without querying.
     */
    String IDSV = "", IDSA = "", IDPR = "";
    /**
     * Tag holders of the additional-field inputs, in display order; salva finds each input through
     * the holder instance stored here.
     */
    ArrayList<IdContainerParametri> idParams;
    /**
     * Tag holders of the vehicle and equipment inputs, in display order, used by salva in the same
     * way as idParams.
     */
    ArrayList<IdContainer> idViews;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compila_parametri_manutenzione);
        //personalizzo la grandezza del popup
        setVisualizzazionePopup(10, 3);
        linearContenitore = findViewById(R.id.linearContenitore);

        idRapportino = getIntent().getIntExtra("idRapportino", 0);
        // Each list passes through elencoId so that only integer values are concatenated into the
        // IN (...) clauses built below.
        IDSA = elencoId(getIntent().getStringExtra("IDSA"));
        IDSV = elencoId(getIntent().getStringExtra("IDSV"));
        IDPR = elencoId(getIntent().getStringExtra("IDPR"));
        daNotifica = getIntent().getIntExtra("daNotifica", 0);

        idViews = new ArrayList<>();
        idParams = new ArrayList<>();

        // The intent targets NotificationReceiver with request code 11, the same pair used in
        // onRemember, so this PendingIntent matches the scheduled one and cancel stops the
        // repeating alarm; extras play no part in PendingIntent matching.
        if (daNotifica == 1) {
            //aperto dalla notifica: cancello l'allarme ripetuto
            Intent intentAlarm = new Intent(this, NotificationReceiver.class);
            PendingIntent alarmIntent;

            // FLAG_IMMUTABLE exists only from API 23, so older devices build the PendingIntent
            // without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmIntent = PendingIntent.getBroadcast(this, 11, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                alarmIntent = PendingIntent.getBroadcast(this, 11, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(alarmIntent);
            }
        }

        // Order matters: vehicle rows, then equipment rows, then additional-field rows are
        // appended to linearContenitore in this order, and each call adds holders to idViews or
        // idParams.
        getDataVeicoli();
        getDataAttrezzatura();
        getDataParametri();

        // The reminder checkbox is added only when at least one input row was built, and it goes
        // after all parameter rows.
        if (idViews.size() > 0 || idParams.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vi = inflater.inflate(R.layout.dato_ulteriore_campo_check_box_layout, null);
            // The shared checkbox layout also holds an N/A box and a note; both are hidden so that
            // only the reminder checkbox shows.
            vi.findViewById(R.id.NAcheckBox).setVisibility(View.GONE);
            vi.findViewById(R.id.TestoNota).setVisibility(View.GONE);
            ((CheckBox) vi.findViewById(R.id.checkBox)).setText(getResources().getString(R.string.ricorda_tra_10_min));
            ((CheckBox) vi.findViewById(R.id.checkBox)).setTag("remindMe");
            ((CheckBox) vi.findViewById(R.id.checkBox)).setScaleX((float) 1.2);
            ((CheckBox) vi.findViewById(R.id.checkBox)).setScaleY((float) 1.2);
            ((CheckBox) vi.findViewById(R.id.checkBox)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the checkbox itself, and findViewWithTag returns the view it is called
                    // on when that view's tag matches, so check is the same checkbox.
                    CheckBox check = v.findViewWithTag("remindMe");

                    // Unchecking does nothing; checking schedules the reminder and closes the
                    // popup at once.
                    if (check.isChecked()) {
                        onRemember();
                    }
                }
            });
            // The margins are in pixels and give the enlarged checkbox some space from the edges.
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) vi.findViewById(R.id.checkBox).getLayoutParams();
            layoutParam.setMargins(35, 25, 25, 25);
            vi.findViewById(R.id.checkBox).setLayoutParams(layoutParam);

            linearContenitore.addView(vi);
        }
        // Asks for the keyboard on open; the overridden finish hides it again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    //riduce l'elenco di id separati da virgola ai soli valori numerici
    private static String elencoId(String ids) {
        // A missing extra yields an empty list, which makes the corresponding query be skipped.
        if (ids == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Example: " 12, abc,,7 " splits into " 12", " abc", "" and "7 "; after trimming, 12 is
        // kept, abc fails to parse, the empty part is skipped and 7 is kept, giving "12,7". "007"
        // is rewritten as "7", and a value beyond the long range throws and is dropped.
        for (String parte : ids.split(",")) {
            String t = parte.trim();
            if (t.isEmpty()) {
                continue;
            }
            try {
                long id = Long.parseLong(t);
                // A comma goes only before the second and later accepted ids, so dropped parts
                // never leave leading or doubled commas.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(id);
            } catch (NumberFormatException e) {
                //valore non numerico: ignorato
            }
        }
        return sb.toString();
    }

    private void onRemember() {
        Intent intentAlarm = new Intent(this, NotificationReceiver.class);
        PendingIntent alarmIntent;
        //passo alla notifica gli id da riproporre sul popup
        intentAlarm.putExtra("IDSV", IDSV);
        intentAlarm.putExtra("IDSA", IDSA);
        intentAlarm.putExtra("IDPR", IDPR);
        intentAlarm.putExtra("idRapportino", idRapportino);

        //set the alarm for particular time
        Calendar alarmStartTime = Calendar.getInstance();
        // The first trigger is ten minutes after now, in wall-clock time, which is why RTC_WAKEUP
        // is used below.
        alarmStartTime.add(Calendar.MINUTE, 10); //10 minuti avanti

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request
                // code, so only one reminder exists and it carries the latest ids.
                alarmIntent = PendingIntent.getBroadcast(CompilaParametriManutenzione.this, 11, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                alarmIntent = PendingIntent.getBroadcast(CompilaParametriManutenzione.this, 11, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // The interval of 1000 * 60 * 10 equals 600000 ms. The alarm keeps repeating until the
            // popup is reopened from it with daNotifica set to 1.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), 1000 * 60 * 10, alarmIntent); //scatto ogni 10 minuti
        }
        // The popup closes even when no AlarmManager was available and nothing was scheduled.
        finish();
    }

    /**
     * Loads the parameter associations for the vehicle deadline ids in IDSV and passes the rows to
     * fillData.
     */
    private void getDataVeicoli() {

        if (IDSV.equals("")) {
            return;
        }

        // The Veicoli join matches only associations of type 'V'. Rows are ordered by product code
        // and vehicle name, which keeps rows of the same product and vehicle next to each other,
        // and fillData relies on that to print each heading once. These rows have no
        // idAssScadenzaParametroCampoAgg column, so fillData treats them as association rows.
        String query = "SELECT DISTINCT " +
                "       AssParametroAttrezzEVeicoli.idAssParametroAttrezzEVeicoli, " +
                "       COALESCE(Prodotti.CodiceProdotto,'') NomeProdotto, " +
                "       Prodotti.Prodotto, " +
                " " +
                "       Veicoli.idVeicolo, " +
                "       Veicoli.nome NomeMacchinario, " +
                " " +
                "       Parametri.nome NomeParametro, " +
                " " +
                "       COALESCE(UnitaMisura.CodiceUDM, '') CodiceUDM, " +
                "       COALESCE(AssParametroAttrezzEVeicoli.valAssoluto, 0) ValoreAttuale, " +
                "       AssParametroAttrezzEVeicoli.dataUltimoAgg " +
                " " +
                "       FROM " +
                "       AssParametroAttrezzEVeicoli " +
                " " +
                "       INNER JOIN Parametri " +
                "       ON AssParametroAttrezzEVeicoli.idParametro = Parametri.idParametro " +
                " " +
                "       LEFT JOIN AssScadenzaAssParametriVeicoloAttrezzatura " +
                "       ON AssParametroAttrezzEVeicoli.idAssParametroAttrezzEVeicoli = AssScadenzaAssParametriVeicoloAttrezzatura.idAssParametroAttrezzEVeicoli " +
                " " +
                "       LEFT JOIN Veicoli ON Veicoli.idVeicolo = AssParametroAttrezzEVeicoli.id AND AssParametroAttrezzEVeicoli.tipo = 'V' " +
                "       LEFT JOIN Prodotti ON Prodotti.idProdotto = Veicoli.idProdotto " +
                " " +
                "       LEFT JOIN UnitaMisura ON Parametri.idUDM = UnitaMisura.idUDM " +
                " " +
                "       WHERE 1 = 1 " +
                "       AND AssScadenzaAssParametriVeicoloAttrezzatura.idAssScadenzaAssParametriVeicoloAttrezzatura IN (" + IDSV + ") " +
                "       ORDER BY NomeProdotto, NomeMacchinario, Parametri.nome";

        DatabaseHandler db = new DatabaseHandler(CompilaParametriManutenzione.this);
        db.close();
        fillData(db.eseguiQuery(query, null));

    }

    /**
     * Same as getDataVeicoli, but for the equipment deadline ids in IDSA; rows carry
     * idAttrezzatura in place of idVeicolo.
     */
    private void getDataAttrezzatura() {
        if (IDSA.equals("")) {
            return;
        }

        // The Attrezzature join matches only associations of type 'A'. The ordering lets fillData
        // group rows under each product and equipment heading.
        String query = "SELECT DISTINCT " +
                "       AssParametroAttrezzEVeicoli.idAssParametroAttrezzEVeicoli, " +
                "       COALESCE(Prodotti.CodiceProdotto,'') AS NomeProdotto, " +
                "       Prodotti.Prodotto, " +
                " " +
                "       Attrezzature.idAttrezzatura, " +
                "       Attrezzature.nome AS NomeMacchinario, " +
                " " +
                "       Parametri.nome NomeParametro, " +
                " " +
                "       COALESCE(UnitaMisura.CodiceUDM, '') CodiceUDM, " +
                "       COALESCE(AssParametroAttrezzEVeicoli.valAssoluto, 0) ValoreAttuale, " +
                "       AssParametroAttrezzEVeicoli.dataUltimoAgg " +
                " " +
                "       FROM " +
                "       AssParametroAttrezzEVeicoli " +
                " " +
                "       INNER JOIN Parametri " +
                "       ON AssParametroAttrezzEVeicoli.idParametro = Parametri.idParametro " +
                " " +
                "       LEFT JOIN AssScadenzaAssParametriVeicoloAttrezzatura " +
                "       ON AssParametroAttrezzEVeicoli.idAssParametroAttrezzEVeicoli = AssScadenzaAssParametriVeicoloAttrezzatura.idAssParametroAttrezzEVeicoli " +
                " " +
                "       LEFT JOIN Attrezzature ON Attrezzature.idAttrezzatura = AssParametroAttrezzEVeicoli.id AND AssParametroAttrezzEVeicoli.tipo = 'A' " +
                "       LEFT JOIN Prodotti ON Prodotti.idProdotto = Attrezzature.idProdotto " +
                " " +
                "       LEFT JOIN UnitaMisura ON Parametri.idUDM = UnitaMisura.idUDM " +
                " " +
                "       WHERE 1 = 1 " +
                "       AND AssScadenzaAssParametriVeicoloAttrezzatura.idAssScadenzaAssParametriVeicoloAttrezzatura IN (" + IDSA + ") " +
                "       ORDER BY NomeProdotto, NomeMacchinario, Parametri.nome";

        DatabaseHandler db = new DatabaseHandler(CompilaParametriManutenzione.this);
        db.close();
        fillData(db.eseguiQuery(query, null));
    }


    /**
     * Loads the additional-field parameters linked to the deadline ids in IDPR. Their current
     * value and date are read later, row by row, in fillData.
     */
    private void getDataParametri() {
        if (IDPR.equals("")) {
            return;
        }

        String query = "";
        // The two variants differ only in their last column. The new scheme returns idCampoAgg,
        // the numeric id of the field. The old scheme returns CampoAgg, the name of a
        // ScadenziarioSoggetti column that holds the value.
        if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
            // Both variants fix idAssParametroAttrezzEVeicoli at 0, the machine name at '-', and
            // ValoreAttuale at 0 with an empty date. The inner joins drop any deadline whose
            // field, parameter, schedule or subject is missing.
            query = "SELECT DISTINCT " +
                    " " +
                    "       0 AS idAssParametroAttrezzEVeicoli, " +
                    "       AssScadenzaParametroCampoAgg.idAssScadenzaParametroCampoAgg, " +
                    " " +
                    "       COALESCE(Prodotti.CodiceProdotto,'') AS NomeProdotto, " +
                    "       Prodotti.Prodotto, " +
                    " " +
                    "       '-' AS NomeMacchinario, " +
                    " " +
                    "       Parametri.nome NomeParametro, " +
                    " " +
                    "       COALESCE(UnitaMisura.CodiceUDM, '') CodiceUDM, " +
                    "       0 as ValoreAttuale, " +
                    "       '' as dataUltimoAgg, " +
                    " " +
                    "       ScadenziarioSoggetti.idSoggetto, " +
                    "       CampiAggiuntivi.id AS idCampoAgg " +
                    " " +
                    "       FROM " +
                    "       AssScadenzaParametroCampoAgg " +
                    " " +
                    "       INNER JOIN CampiAggiuntivi " +
                    "       ON AssScadenzaParametroCampoAgg.idCampoAgg = CampiAggiuntivi.id " +
                    " " +
                    "       INNER JOIN Parametri " +
                    "       ON CampiAggiuntivi.idParametro = Parametri.idParametro " +
                    " " +
                    "       INNER JOIN Scadenziario " +
                    "       ON AssScadenzaParametroCampoAgg.idScadenza=Scadenziario.idScadenza " +
                    " " +
                    "       INNER JOIN ScadenziarioSoggetti " +
                    "       ON ScadenziarioSoggetti.idSoggetto=Scadenziario.idSoggetto " +
                    " " +
                    "       LEFT JOIN Prodotti ON Prodotti.idProdotto = ScadenziarioSoggetti.idProdotto " +
                    " " +
                    "       LEFT JOIN UnitaMisura ON Parametri.idUDM = UnitaMisura.idUDM " +
                    " " +
                    "       WHERE 1 = 1 " +
                    "       AND AssScadenzaParametroCampoAgg.idAssScadenzaParametroCampoAgg IN (" + IDPR + ") " +
                    "       ORDER BY NomeProdotto, Parametri.nome";
        } else {
            query = "SELECT DISTINCT " +
                    " " +
                    "       0 AS idAssParametroAttrezzEVeicoli, " +
                    "       AssScadenzaParametroCampoAgg.idAssScadenzaParametroCampoAgg, " +
                    " " +
                    "       COALESCE(Prodotti.CodiceProdotto,'') AS NomeProdotto, " +
                    "       Prodotti.Prodotto, " +
                    " " +
                    "       '-' AS NomeMacchinario, " +
                    " " +
                    "       Parametri.nome NomeParametro, " +
                    " " +
                    "       COALESCE(UnitaMisura.CodiceUDM, '') CodiceUDM, " +
                    "       0 as ValoreAttuale, " +
                    "       '' as dataUltimoAgg, " +
                    " " +
                    "       ScadenziarioSoggetti.idSoggetto, " +
                    "       CampiAggiuntivi.campoTabella AS CampoAgg " +
                    " " +
                    "       FROM " +
                    "       AssScadenzaParametroCampoAgg " +
                    " " +
                    "       INNER JOIN CampiAggiuntivi " +
                    "       ON AssScadenzaParametroCampoAgg.idCampoAgg = CampiAggiuntivi.id " +
                    " " +
                    "       INNER JOIN Parametri " +
                    "       ON CampiAggiuntivi.idParametro = Parametri.idParametro " +
                    " " +
                    "       INNER JOIN Scadenziario " +
                    "       ON AssScadenzaParametroCampoAgg.idScadenza=Scadenziario.idScadenza " +
                    " " +
                    "       INNER JOIN ScadenziarioSoggetti " +
                    "       ON ScadenziarioSoggetti.idSoggetto=Scadenziario.idSoggetto " +
                    " " +
                    "       LEFT JOIN Prodotti ON Prodotti.idProdotto = ScadenziarioSoggetti.idProdotto " +
                    " " +
                    "       LEFT JOIN UnitaMisura ON Parametri.idUDM = UnitaMisura.idUDM " +
                    " " +
                    "       WHERE 1 = 1 " +
                    "       AND AssScadenzaParametroCampoAgg.idAssScadenzaParametroCampoAgg IN (" + IDPR + ") " +
                    "       ORDER BY NomeProdotto, Parametri.nome";
        }

        DatabaseHandler db = new DatabaseHandler(CompilaParametriManutenzione.this);
        db.close();
        fillData(db.eseguiQuery(query, null));

    }

    /**
     * Each row appends a product heading when the product code changes, a vehicle or equipment
     * name when its id changes, a grey line with the parameter, current value, unit and last date,
     * and an input whose tag holds the ids that salva needs.
     */
    private void fillData(ArrayList<ContentValues> values) {


        //ora riporto i prodotti con tutti i dati associati
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // lastProduct starts empty, so the first row gets a heading unless its product code is
        // itself empty; COALESCE gives '' when no product is joined.
        String lastProduct = "";
        if (values.size() > 0) {

            // -1 is the "no machine shown yet" marker, so the first vehicle or equipment row
            // always prints its name.
            int lastIdVeicolo = -1;
            int lastIdAttrezzatura = -1;

            // This handler serves the per-row lookups of additional-field values and is closed
            // after the loop.
            DatabaseHandler db = new DatabaseHandler(this);

            for (int i = 0; i < values.size(); i++) {
                //visualizzo il prodotto
                if (lastProduct.compareTo(values.get(i).getAsString("NomeProdotto")) != 0) {
                    lastProduct = values.get(i).getAsString("NomeProdotto");
                    View v = vi.inflate(R.layout.titolo_per_inflate, null);
                    ((TextView) v.findViewById(R.id.titoloInflate)).setText(values.get(i).getAsString("NomeProdotto") + " - " + values.get(i).getAsString("Prodotto"));
                    linearContenitore.addView(v);
                }

                //visualizzo se presente il nome veicolo
                if (values.get(i).containsKey("idVeicolo") && lastIdVeicolo != values.get(i).getAsInteger("idVeicolo")) {
                    lastIdVeicolo = values.get(i).getAsInteger("idVeicolo");

                    View v1 = vi.inflate(R.layout.dato_ulteriore_campo_mostra_testo_layout, null);
                    ((TextView) v1.findViewById(R.id.Testo)).setText(values.get(i).getAsString("NomeMacchinario"));
                    linearContenitore.addView(v1);
                } else if (!values.get(i).containsKey("idVeicolo")) {
                    lastIdVeicolo = -1;
                }

                //visualizzo se presente il nome attrezzatura
                if (values.get(i).containsKey("idAttrezzatura") && lastIdAttrezzatura != values.get(i).getAsInteger("idAttrezzatura")) {
                    lastIdAttrezzatura = values.get(i).getAsInteger("idAttrezzatura");

                    View v1 = vi.inflate(R.layout.dato_ulteriore_campo_mostra_testo_layout, null);
                    ((TextView) v1.findViewById(R.id.Testo)).setText(values.get(i).getAsString("NomeMacchinario"));
                    linearContenitore.addView(v1);
                } else if (!values.get(i).containsKey("idAttrezzatura")) {
                    lastIdAttrezzatura = -1;
                }


                //preparo per la visualizzazione del parametro con valore attuale+udm e data rilevazione

                String dataUltimaRilevazione = "";
                // Vehicle and equipment rows lack idAssScadenzaParametroCampoAgg and use their own
                // ValoreAttuale and dataUltimoAgg; additional-field rows fetch both from the
                // tables below.
                if (!values.get(i).containsKey("idAssScadenzaParametroCampoAgg")) {
                    // Builds the closing part of the text. A non-zero date gives " - <date>)" and
                    // a zero or null date gives ")". For example, "Ore", 120.0 and "h" with no
                    // date show as "Ore (120.0 h)".
                    dataUltimaRilevazione = (values.get(i).get("dataUltimoAgg") != null && values.get(i).getAsLong("dataUltimoAgg") != 0 ? Utility.numberToData(values.get(i).getAsLong("dataUltimoAgg")) : "") + ")";
                    dataUltimaRilevazione = (dataUltimaRilevazione.compareTo(")") != 0 ? " - " + dataUltimaRilevazione : dataUltimaRilevazione);
                } else {
                    if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {

                        // New scheme: the value and date come from the AssCampiAggiuntivi row
                        // keyed by subject id and field id, with COALESCE turning null into 0, so
                        // no date gives ")".
                        ContentValues cv = db.getRecord("select " +
                                "coalesce(valore,0) as valore, " +
                                "coalesce(DataModifica,0) as DataModifica " +
                                "from AssCampiAggiuntivi " +
                                "where nomeTabella = 'ScadenziarioSoggetti' " +
                                "and id = " + values.get(i).getAsInteger("idSoggetto") + " " +
                                "and idCampoAggiuntivo = " + values.get(i).getAsInteger("idCampoAgg"));

                        dataUltimaRilevazione = (cv.getAsLong("DataModifica") != 0 ? Utility.numberToData(cv.getAsLong("DataModifica")) : "") + ")";
                        dataUltimaRilevazione = (dataUltimaRilevazione.compareTo(")") != 0 ? " - " + dataUltimaRilevazione : dataUltimaRilevazione);

                        // Overwrites the placeholder 0 from the query so that the text built below
                        // shows the fetched value.
                        values.get(i).put("ValoreAttuale", cv.getAsDouble("valore"));
                    } else {
                        // Old scheme: the value sits in the subject's column named by CampoAgg,
                        // and its date in a companion column with the DataModifica prefix; a
                        // CampoAgg of "Ore" reads Ore and DataModificaOre.
                        String campoAgg = values.get(i).getAsString("CampoAgg");
                        ContentValues cv = db.getRecord("select " + campoAgg + ", DataModifica" + campoAgg + " from ScadenziarioSoggetti where idSoggetto = " + values.get(i).getAsInteger("idSoggetto"));
                        dataUltimaRilevazione = (cv.getAsLong("DataModifica" + campoAgg) != 0 ? Utility.numberToData(cv.getAsLong("DataModifica" + campoAgg)) : "") + ")";
                        dataUltimaRilevazione = (dataUltimaRilevazione.compareTo(")") != 0 ? " - " + dataUltimaRilevazione : dataUltimaRilevazione);

                        values.get(i).put("ValoreAttuale", cv.getAsDouble(campoAgg));
                    }
                }

                String testoDaMostrare =
                        values.get(i).getAsString("NomeParametro") + " (" +
                                values.get(i).getAsDouble("ValoreAttuale") + " " +
                                values.get(i).getAsString("CodiceUDM") +
                                dataUltimaRilevazione;

                // The current-value line is grey so it stands apart from the input row that
                // follows.
                View v1 = vi.inflate(R.layout.dato_ulteriore_campo_mostra_testo_layout, null);
                ((TextView) v1.findViewById(R.id.Testo)).setText(testoDaMostrare);
                ((TextView) v1.findViewById(R.id.Testo)).setTextColor(getResources().getColor(R.color.grigio_scuro));
                linearContenitore.addView(v1);

                //ora creo la riga per l'inserimento del nuovo valore
                View v2 = vi.inflate(R.layout.dato_ulteriore_campo_inserisci_numero, null);
                ((EditText) v2.findViewById(R.id.Numero)).setGravity(Gravity.LEFT);

                //ora numero caratteri visualizzati su campo lunghezza
                ((EditText) v2.findViewById(R.id.Numero)).setEms(5);
                ((EditText) v2.findViewById(R.id.Numero)).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((TextView) v2.findViewById(R.id.Testo)).setText(values.get(i).getAsString("CodiceUDM"));

                //setto nella vista gli id dell'associazione per salvare il dato rilevato
                if (!values.get(i).containsKey("idAssScadenzaParametroCampoAgg")) {
                    // Each row gets its own holder. salva finds the input again with
                    // findViewWithTag, and because IdContainer does not override equals, only this
                    // very instance matches.
                    IdContainer container = new IdContainer();
                    container.setIdAssParametroAttrezzEVeicoli(values.get(i).getAsInteger("idAssParametroAttrezzEVeicoli"));
                    ((EditText) v2.findViewById(R.id.Numero)).setTag(container);
                    idViews.add(container);
                } else {
                    // The subject id, plus either the field id (new scheme) or the column name
                    // (old scheme), is stored so that salva can write the value back without
                    // querying again.
                    IdContainerParametri containerP = new IdContainerParametri();
                    containerP.setIdAssScadenzaParametroCampoAgg(values.get(i).getAsInteger("idAssScadenzaParametroCampoAgg"));
                    containerP.setIdSoggetto(values.get(i).getAsInteger("idSoggetto"));
                    if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                        containerP.setIdCampoAgg(values.get(i).getAsInteger("idCampoAgg"));
                    } else {
                        containerP.setCampoAgg(values.get(i).getAsString("CampoAgg"));
                    }
                    ((EditText) v2.findViewById(R.id.Numero)).setTag(containerP);
                    idParams.add(containerP);
                }

                // The input row is added right after its value line, so each input sits under its
                // parameter.
                linearContenitore.addView(v2);
            }

            db.close();
        }


    }

    /**
     * Closes the popup without saving; anything typed is discarded.
     */
    public void chiudi(View v) {
        finish();
    }

    @Override
    public void finish() {
        // Every way out, including onRemember and salva, passes here, so the keyboard shown in
        // onCreate is always hidden first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.finish();
    }

    //in caso di salvataggio segno da sincronizzare i valori inseriti per l'aggiornamento dei vari valori attuali
    public void salva(View v) {
        // One handler serves every update of both loops and is closed just before the popup
        // finishes.
        DatabaseHandler db = new DatabaseHandler(this);
        for (int i = 0; i < idViews.size(); i++) {
            // idViews follows display order, and each holder instance leads back to its own input.
            View myView = linearContenitore.findViewWithTag(idViews.get(i));
            int idAssParametroAttrezzEVeicoli = ((IdContainer) myView.getTag()).getIdAssParametroAttrezzEVeicoli();

            String valo = "";

            //ora prendo il valore da inserire sulla base dati come valore assoluto per il parametro rilevato
            valo = ((EditText) myView.findViewById(R.id.Numero)).getText().toString();
            double valAssoluto = 0;
            // An empty input leaves its row untouched. Text that Double.parseDouble rejects, such
            // as "1,5", skips only that row through continue, and the other rows are still saved.
            if (valo.compareTo("") != 0) {
                try {
                    valAssoluto = Double.parseDouble(valo);
                } catch (Exception e) {
                    continue;
                }

                //vuol dire che c'è stato un inserimento di nuovi valori
                ContentValues dati = new ContentValues();
                ContentValues where = new ContentValues();

                // dataUltimoAgg and DataModifica both get the current time in the format of
                // Utility.dataOraToNumber.
                dati.put("valAssoluto", valAssoluto);
                dati.put("dataUltimoAgg", Utility.dataOraToNumber(Calendar.getInstance()));
                dati.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                dati.put("idOperatore", Sessione.getidContatto());
                // daSincronizzare set to 1 flags the row for the next sync.
                dati.put("daSincronizzare", 1);

                where.put("idAssParametroAttrezzEVeicoli", idAssParametroAttrezzEVeicoli);

                db.update(new AssParametroAttrezzEVeicoli(), dati, where);
            }
        }

        // Same walk for additional-field inputs, which update the subject row and, in the new
        // scheme, the additional-field row as well.
        for (int i = 0; i < idParams.size(); i++) {
            View myView = linearContenitore.findViewWithTag(idParams.get(i));
            IdContainerParametri idCP = (IdContainerParametri) myView.getTag();
            idCP.getIdAssScadenzaParametroCampoAgg();
            int idSoggetto = idCP.getIdSoggetto();

            // Only one of these is set, depending on the scheme: idCampoAgg stays 0 in the old
            // scheme, and campoAgg stays null in the new scheme.
            int idCampoAgg = idCP.getIdCampoAgg();
            String campoAgg = idCP.getCampoAgg();

            String valo = "";

            //ora prendo il valore da inserire sulla base dati come valore assoluto per il parametro rilevato
            valo = ((EditText) myView.findViewById(R.id.Numero)).getText().toString();
            double valAssoluto = 0;
            if (valo.compareTo("") != 0) {
                try {
                    valAssoluto = Double.parseDouble(valo);
                } catch (Exception e) {
                    continue;
                }

                //vuol dire che c'è stato un inserimento di nuovi valori
                ContentValues dati = new ContentValues();
                ContentValues where = new ContentValues();

                // Old scheme: the value goes into the named column of the subject row, together
                // with its DataModifica-prefixed date column.
                if (Sessione.getNuovaGestioneCampiAggiuntivi() != 1) {
                    dati.put(campoAgg, valAssoluto);
                    dati.put("DataModifica" + campoAgg, Utility.dataOraToNumber(Calendar.getInstance()));
                }

                // In both schemes the subject row gets the modification time, the operator and the
                // sync flag.
                dati.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                dati.put("idOperatore", Sessione.getidContatto());
                dati.put("daSincronizzare", 1);

                where.put("idSoggetto", idSoggetto);

                db.update(new ScadenziarioSoggetti(), dati, where);

                // New scheme: the same dati map gains valore as a string, so the
                // AssCampiAggiuntivi row also receives DataModifica, idOperatore and
                // daSincronizzare. The where map is cleared first so that the subject condition is
                // replaced by the keys of that row.
                if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                    dati.put("valore", String.valueOf(valAssoluto));

                    where.clear();
                    where.put("id", idSoggetto);
                    where.put("idCampoAggiuntivo", idCampoAgg);
                    where.put("nomeTabella", "ScadenziarioSoggetti");

                    db.update(new AssCampiAggiuntivi(), dati, where);
                }
            }
        }

        db.close();
        finish();
    }

    /**
     * Tag of a vehicle or equipment input, holding the association id that salva uses as its
     * update key.
     */
    private static class IdContainer {
        private int idAssParametroAttrezzEVeicoli;

        public int getIdAssParametroAttrezzEVeicoli() {
            return idAssParametroAttrezzEVeicoli;
        }

        public void setIdAssParametroAttrezzEVeicoli(int idAssParametroAttrezzEVeicoli) {
            this.idAssParametroAttrezzEVeicoli = idAssParametroAttrezzEVeicoli;
        }
    }

    /**
     * Tag of an additional-field input. It holds the subject id plus either the field id or the
     * column name, depending on the scheme in use when the row was built.
     */
    private static class IdContainerParametri {
        private int idAssScadenzaParametroCampoAgg;
        private int idSoggetto;
        private int idCampoAgg;
        private String campoAgg;

        public int getIdAssScadenzaParametroCampoAgg() {
            return idAssScadenzaParametroCampoAgg;
        }

        public void setIdAssScadenzaParametroCampoAgg(int idAssScadenzaParametroCampoAgg) {
            this.idAssScadenzaParametroCampoAgg = idAssScadenzaParametroCampoAgg;
        }

        public int getIdSoggetto() {
            return idSoggetto;
        }

        public void setIdSoggetto(int idSoggetto) {
            this.idSoggetto = idSoggetto;
        }

        public int getIdCampoAgg() {
            return idCampoAgg;
        }

        public void setIdCampoAgg(int idCampoAgg) {
            this.idCampoAgg = idCampoAgg;
        }

        public String getCampoAgg() {
            return campoAgg;
        }

        public void setCampoAgg(String campoAgg) {
            this.campoAgg = campoAgg;
        }
    }


}
