/*
 * Runs the login screen against the local database. onCreate clears the previous session, and
 * onResume loads the companies (Ditte) and selects the first one. accedi matches either the typed
 * credentials or a contact id from a QR reply against Contatti for the selected company. On a
 * match it fills the static Sessione with identity and permissions, saves it to the GOL_SESSIONE
 * preferences and opens MenuActivity. If the contact differs from the last one logged in and the
 * operator profiles require it, syncApp instead resets local data and starts Sincronizzatore, and
 * operazioniPostSincro repeats the session setup without the re-sync check. QR login goes through
 * LoginAppQR, which calls the loginAppQr SOAP method off the main thread and passes its
 * comma-separated reply back into accedi through the loginQr field.
 */
package app.outlink.gol;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.Ditte;
import app.outlink.gol.tables.ProfiloUtenze;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoginActivity extends GOLActivity {

    EditText editTextUtente;
    EditText editTextPass;
    TextView spinnerDitte;
    CheckBox checkBoxRicordaPass;
    TextView textSegreto;
    RelativeLayout linearQrLog = null;
    /**
     * Operator type read in accedi from ProfiloUtenze joined to the contact; null when the column
     * is null, and left unchanged when no profile row is found. Copied into Sessione by both login
     * paths.
     */
    Integer tipoOperatore = null;
    /**
     * Non-null only while LoginAppQR.postExecute is calling accedi. While it is set, accedi takes
     * the QR path and uses its third comma-separated field as idContatto, e.g. "OK,x,42" gives
     * "42".
     */
    String loginQr = null;
    /**
     * Counts taps for mostraSegreto; reset to zero in onResume and accedi, so the hidden text must
     * be unlocked again after each login attempt or return to the screen.
     */
    int contatoreSegreto = 0;
    /**
     * Company used by every contact query; set to the first company in onResume or to the one
     * picked in selezionaDitta.
     */
    int idDitta;
    ScrollView scrollView6;

    /**
     * Shared handler used by onResume; accedi and operazioniPostSincro declare their own local
     * handler with the same name.
     */
    DatabaseHandler myDatabaseHandler = new DatabaseHandler(this);
    ArrayList<ContentValues> arrayListDitte = new ArrayList<>();
    ArrayList<ContentValues> arrayListContatti = new ArrayList<>();
    /**
     * Set in accedi when a re-sync is started; it then stops accedi from opening MenuActivity
     * itself.
     */
    boolean necessariaNuovaSincro = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so any use of it in the base class's onCreate already sees
        // false.
        controlloLogin = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        //resetto i dati di sessione
        Sessione.setIdDitta(0);
        Sessione.setIdContatto(0);
        //ripulisco le preferenze di sessione
        SharedPreferences preferences = getSharedPreferences("GOL_SESSIONE", MODE_PRIVATE);
        preferences.edit().clear().apply();

        editTextUtente = findViewById(R.id.editTextUtente);

        SharedPreferences sharedPref = getSharedPreferences("GOL", Context.MODE_PRIVATE);
        // Prefills the username with the last saved mail; it is blanked again below when the
        // activity was started with daQrCode.
        editTextUtente.setText(sharedPref.getString("mail", ""));
        editTextPass = findViewById(R.id.editTextPassword);
        spinnerDitte = findViewById(R.id.spinnerDitte);
        checkBoxRicordaPass = findViewById(R.id.checkBoxRicorda);
        textSegreto = findViewById(R.id.textSegreto);
        linearQrLog = findViewById(R.id.linearQrLog);
        scrollView6 = findViewById(R.id.scrollView6);

        String ricordaPass = sharedPref.getString("ricordaPassword", "");
        // matches is a whole-string regex match, so only the exact value "si" written by accedi
        // ticks the box.
        if (ricordaPass.matches("si")) {
            checkBoxRicordaPass.setChecked(true);
        }
        // INVISIBLE hides the QR panel but keeps its space in the layout; qrVisibile applies the
        // same rule later.
        if (sharedPref.getBoolean("usaQrCodeLogin", false)) {
            linearQrLog.setVisibility(View.VISIBLE);
        } else {
            linearQrLog.setVisibility(View.INVISIBLE);
        }

        arrayListContatti.clear();

        // Fills the password from UtentiRegistrati only when the password is empty, the username
        // is not, and "remember password" is ticked. It fires on both gaining and losing focus.
        editTextPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (editTextPass.getText().toString().matches("") && !editTextUtente.getText().toString().matches("") && checkBoxRicordaPass.isChecked()) {

                    ArrayList<ContentValues> arrayListUtenti = new ArrayList<>();

                    DatabaseHandler dh = new DatabaseHandler(LoginActivity.this);
                    arrayListUtenti.addAll(dh.eseguiQuery("select * from UtentiRegistrati", null));
                    dh.close();

                    if (arrayListUtenti.size() > 0) {
                        for (int i = 0; i < arrayListUtenti.size(); i++) {
                            String username = arrayListUtenti.get(i).getAsString("username");
                            String password = arrayListUtenti.get(i).getAsString("password");

                            // Usernames are compared trimmed and lowercased; if several rows
                            // match, the last one wins because the loop does not stop.
                            if (editTextUtente.getText().toString().toLowerCase().trim().equals(username.toLowerCase().trim())) {
                                editTextPass.setText(password);
                            }
                        }
                    }
                }
            }
        });

        View tv = findViewById(R.id.textViewMostraPassword);
        // Hold-to-reveal: pressing shows the password as plain text and releasing restores the
        // masked text class. Returning false leaves the touch event to the view's other handlers.
        tv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    TextView tb = findViewById(R.id.editTextPassword);
                    tb.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TextView tb = findViewById(R.id.editTextPassword);
                    tb.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                return false;
            }
        });

        if (getIntent().getBooleanExtra("daQrCode", false)) {
            editTextUtente.setText("");
        }

        editTextUtente.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        contatoreSegreto = 0;
        textSegreto.setVisibility(View.GONE);

        arrayListDitte.clear();
        // eseguiSelect returns a new list that replaces the one cleared just above.
        arrayListDitte = myDatabaseHandler.eseguiSelect(new Ditte(), null, null);
        myDatabaseHandler.close();
        // With no companies in the database, the settings screen is opened; otherwise the first
        // company becomes the default selection.
        if (arrayListDitte.size() == 0) {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
        } else {
            idDitta = arrayListDitte.get(0).getAsInteger("idDitta");
            spinnerDitte.setText(arrayListDitte.get(0).getAsString("RagioneSocialeDitta"));
        }
    }

    public void accedi(View view) {
        //il terzo campo del risultato del QR contiene l'idContatto
        final String idQr;
        if (loginQr != null) {
            // Takes index 2 of the comma-split QR reply as the contact id; for manual login idQr
            // is the empty string, which selects the credential query below.
            idQr = loginQr.split(",")[2];
        } else {
            idQr = "";
        }
        necessariaNuovaSincro = false;

        contatoreSegreto = 0;
        textSegreto.setVisibility(View.GONE);
        SharedPreferences sharedPref = getSharedPreferences("GOL", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores the checkbox as "si"/"no", the value onCreate reads back to restore it.
        if (checkBoxRicordaPass.isChecked()) {
            editor.putString("ricordaPassword", "si");
        } else {
            editor.putString("ricordaPassword", "no");
        }
        editor.apply();

        DatabaseHandler myDatabaseHandler = new DatabaseHandler(this);
        // Looked up for both paths; with an empty idQr it matches idContatto = ''. It is only read
        // later on the QR path, for mail and password.
        String query = "select password, mail from contatti where idContatto = '" + idQr.replace("'", "''") + "'";
        ContentValues record = myDatabaseHandler.getRecord(query);
        if (idQr.equals("")) {
            // Credential path: contact linked to the selected company, Username compared
            // lowercased and trimmed, Password compared trimmed and case-sensitive. Single quotes
            // in input are doubled before being placed in the SQL literal.
            arrayListContatti = myDatabaseHandler.eseguiQuery("select DISTINCT contatti.*,idPartitario from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta=" + idDitta + " and lower(Username)='" + editTextUtente.getText().toString().trim().toLowerCase(Locale.getDefault()).replace("'", "''") + "' and Password='" + editTextPass.getText().toString().trim().replace("'", "''") + "'", null);
        } else {
            // QR path: the contact is matched by id within the selected company, with no password
            // check.
            arrayListContatti = myDatabaseHandler.eseguiQuery("select DISTINCT contatti.*,idPartitario, Password from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta=" + idDitta + " and Contatti.idContatto = '" + idQr.replace("'", "''") + "'", null);
        }
        // Company row kept for GestioneMovMagazzinoDaRapportini, which is copied to the session
        // later.
        ContentValues recordDitta = myDatabaseHandler.getRecord("Select * from Ditte where idDitta=" + idDitta);
        if (arrayListContatti.size() > 0) {
            ContentValues record2 = arrayListContatti.get(0);
            int idContatto = record2.getAsInteger("idContatto");
            int soloDocumentale = 0;
            // soloDocumentale stays 0 unless the column holds a value other than empty or the text
            // "null"; e.g. "1" gives 1 and "null" gives 0.
            if (record2.containsKey("soloDocumentaleApp")) {
                if (record2.getAsString("soloDocumentaleApp") != null && record2.getAsString("soloDocumentaleApp").length() > 0 && record2.getAsString("soloDocumentaleApp").compareToIgnoreCase("null") != 0) {
                    soloDocumentale = record2.getAsInteger("soloDocumentaleApp");
                } else {
                    soloDocumentale = 0;
                }
            }

            // With "remember password" ticked, keeps one UtentiRegistrati row per contact: insert
            // when none exists, otherwise overwrite username and password. The onFocusChange
            // listener reads this table back.
            if (checkBoxRicordaPass.isChecked()) {
                DatabaseHandler dh = new DatabaseHandler(this);

                ContentValues utente = dh.getRecord("select * from UtentiRegistrati where idContatto = " + idContatto);

                if (utente == null) {
                    dh.eseguiQuery("insert into UtentiRegistrati (username,password,idContatto) values ('" + editTextUtente.getText().toString().trim().toLowerCase(Locale.getDefault()).replace("'", "''") + "','" + editTextPass.getText().toString().trim().replace("'", "''") + "'," + idContatto + ")", null);
                } else {
                    dh.eseguiQuery("update UtentiRegistrati set username = '" + editTextUtente.getText().toString().trim().toLowerCase(Locale.getDefault()).replace("'", "''") + "',password='" + editTextPass.getText().toString().trim().replace("'", "''") + "' where idContatto = " + idContatto, null);
                }

                dh.close();
            }

            //Serve per controllare se voglio fare una sincronizzazione si cambia utente e reinserire i suoi dati
            int idUltimoContattoLoggato = Sessione.getUltimoContattoLoggato();
            ContentValues recordTipoOperatoreUltimo;
            ContentValues recordTipoOperatore;

            // Same contact as last time: only the operator type is refreshed, and no sync is
            // started.
            if (idContatto == idUltimoContattoLoggato) {
                DatabaseHandler dh = new DatabaseHandler(this);
                recordTipoOperatore = dh.getRecord("select tipoOperatore,mail,password from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = " + idContatto);

                if (recordTipoOperatore != null) {
                    if (recordTipoOperatore.get("tipoOperatore") != null) {
                        tipoOperatore = recordTipoOperatore.getAsInteger("tipoOperatore");
                    } else {
                        tipoOperatore = null;
                    }
                }
                dh.close();
            } else {
                DatabaseHandler dh = new DatabaseHandler(this);
                // Different contact: reads the old contact's operator type to compare with the new
                // one below.
                recordTipoOperatoreUltimo = dh.getRecord("select tipoOperatore from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = " + idUltimoContattoLoggato);
                recordTipoOperatore = dh.getRecord("select tipoOperatore,mail,password from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = " + idContatto);
                if (recordTipoOperatore != null) {
                    if (recordTipoOperatore.get("tipoOperatore") != null) {
                        tipoOperatore = recordTipoOperatore.getAsInteger("tipoOperatore");
                    } else {
                        tipoOperatore = null;
                    }
                }
                dh.close();

                String query3 = "select notificheNuovePianificazioni from Ditte where idDitta = " + idDitta;
                ContentValues dittaRecord1 = dh.getRecord(query3);
                // When the company has notificheNuovePianificazioni enabled, the FCM token is
                // fetched asynchronously and sent through NotificationsCenter; login carries on
                // without waiting.
                if (dittaRecord1 != null && dittaRecord1.get("notificheNuovePianificazioni") != null && dittaRecord1.getAsBoolean("notificheNuovePianificazioni")) {
                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                        NotificationsCenter.sendTokenToServer(token);
                    });
                }

                //se il nuovo profilo esiste e manca il vecchio, oppure uno dei due ha un tipo operatore, è necessario sincronizzare di nuovo
                if (recordTipoOperatore != null) {
                    if (recordTipoOperatoreUltimo != null) {
                        if (recordTipoOperatoreUltimo.get("tipoOperatore") != null || recordTipoOperatore.get("tipoOperatore") != null) {
                            necessariaNuovaSincro = true;
                            // The new contact's stored Mail and Password become the credentials
                            // for the sync.
                            syncApp(recordTipoOperatore.getAsString("Mail"), recordTipoOperatore.getAsString("Password"), idContatto);
                        }
                    } else {
                        necessariaNuovaSincro = true;
                        syncApp(recordTipoOperatore.getAsString("Mail"), recordTipoOperatore.getAsString("Password"), idContatto);
                    }
                }
            }

            //Se c'è stata una nuova sincro non è necessario lanciare l'activity di menu, poichè viene tutto gestito dalla sincronizzazione stessa.
            if (!necessariaNuovaSincro) {
                // For QR logins not started with daQrCode, the username field shows the contact's
                // mail from the record read at the start.
                if (!idQr.equals("") && !getIntent().getBooleanExtra("daQrCode", false)) {
                    editTextUtente.setText(record.getAsString("mail"));
                }
                DatabaseHandler dh = new DatabaseHandler(this);
                ContentValues tempContentValues = new ContentValues();
                tempContentValues.put("idTipoUtenza", record2.getAsInteger("idTipoUtenza"));

                // Permission profile of the contact's idTipoUtenza; if none is found, tipoUtenza
                // keeps its defaults and TipoCapoCantiere is not reset.
                ArrayList<ContentValues> listaProfilo = dh.eseguiSelect(new ProfiloUtenze(), tempContentValues, null);
                dh.close();

                TipoUtenza tipoUtenza = new TipoUtenza();
                if (listaProfilo.size() > 0) {
                    ContentValues record1 = listaProfilo.get(0);

                    tipoUtenza.setAbilitatoAssegnazioneAttProprieCompetenze(record1.getAsBoolean("AbilitatoAssegnazioneAttProprieCompetenze"));
                    tipoUtenza.setAbilitatoAssegnazioneAttTutteCompetenze(record1.getAsBoolean("AbilitatoAssegnazioneAttTutteCompetenze"));
                    tipoUtenza.setAbilitatoVisualizzazioneparteEconRapp(record1.getAsBoolean("AbilitatoVisualizzazioneparteEconRapp"));
                    // Inverted flag: the user is limited to their own reports when
                    // AbilitatoCreazioneModTuttiRapp is false.
                    tipoUtenza.setAbilitatoSoloSuoiRapp(!record1.getAsBoolean("AbilitatoCreazioneModTuttiRapp"));
                    tipoUtenza.setAbilitatoInsNuoveAnagrafiche(record1.getAsBoolean("AbilitatoInsNuoveAnagrafiche"));
                    tipoUtenza.setAbilitatoCreazPrevOrdiniContr(record1.getAsBoolean("AbilitatoCreazPrevOrdiniContr"));
                    tipoUtenza.setAbilitatoCreazPrevOrdiniContrSenzaPrezzi(record1.getAsBoolean("AbilitatoCreazPrevOrdiniContrSenzaPrezzi"));
                    tipoUtenza.setAbilitatoModificaSoggettiApp(record1.getAsBoolean("AbilitatoModificaSoggettiApp"));
                    tipoUtenza.setAbilitatoPrezziSuApp(record1.getAsBoolean("AbilitatoPrezziAPP"));

                    // Site-manager level: 0 by default, 2 for the flag
                    // ResponsabileCantiereSoloConAttivitaAssegnate, 1 for ResponsabileCantiere.
                    // When both flags equal 1, the later check wins and the level is 1.
                    Sessione.setTipoCapoCantiere(0);
                    if (record1.get("ResponsabileCantiereSoloConAttivitaAssegnate") != null && record1.getAsInteger("ResponsabileCantiereSoloConAttivitaAssegnate") == 1)
                        Sessione.setTipoCapoCantiere(2);
                    if (record1.get("ResponsabileCantiere") != null && record1.getAsInteger("ResponsabileCantiere") == 1)
                        Sessione.setTipoCapoCantiere(1);
                }

                Sessione.setSoloDocumentale(soloDocumentale);
                Sessione.setTipoUtenza(tipoUtenza);

                //salvo idcontatto default in sessione e ultimo contatto
                if (idContatto != 0) {
                    Sessione.setIdContatto(idContatto);
                    Sessione.setUltimoContattoLoggato(idContatto);
                }
                Sessione.setTipoOperatore(tipoOperatore);
                Sessione.setNomeContatto(record2.getAsString("Nome") + " " + record2.getAsString("Cognome"));
                Sessione.setIdDitta(idDitta);
                Sessione.setNomeDitta(spinnerDitte.getText().toString());
                // idPartitario is copied only when present; operazioniPostSincro sets it without
                // this check.
                if (record2.getAsInteger("idPartitario") != null) {
                    Sessione.setIdPartitarioDefault(record2.getAsInteger("idPartitario"));
                }
                if (recordDitta != null) {
                    Sessione.setMovimentaMagDaRapp(recordDitta.getAsBoolean("GestioneMovMagazzinoDaRapportini"));
                }
                Sessione.setIdTipoUtenza(record2.getAsInteger("idTipoUtenza"));
                // Persists the filled Sessione into GOL_SESSIONE, the same preferences onCreate
                // clears.
                Sessione.salvaSharedPreferences(getSharedPreferences("GOL_SESSIONE", MODE_PRIVATE));

                editor = getSharedPreferences("GOL", Context.MODE_PRIVATE).edit();

                // Saves the typed credentials for manual login, or the contact record's Password
                // and Mail for QR login.
                if (idQr.equals("")) {
                    editor.putString("password", editTextPass.getText().toString());
                    editor.putString("mail", editTextUtente.getText().toString());
                } else {
                    editor.putString("password", record.getAsString("Password"));
                    editor.putString("mail", record.getAsString("Mail"));
                }
                editor.apply();
                Toast.makeText(this, getString(R.string.benvenuto) + " " + Sessione.getNomeContatto(), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, MenuActivity.class));
            }
        } else {

            //Effettuato per migliorare l'alert. Da mostrare solo se non sono presenti Contatti
            ContentValues contattoPresente = myDatabaseHandler.getRecord("select case when exists (select * from Contatti) then 1 else 0 end as presentiContatti");

            if (contattoPresente != null && contattoPresente.getAsInteger("presentiContatti") == 1) {
                Toast.makeText(this, getString(R.string.credenziali_non_abilitate), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.database_vuoto_effettuare_un_reset), Toast.LENGTH_SHORT).show();
            }
        }
        myDatabaseHandler.close();
    }

    /**
     * Repeats accedi's lookup and session setup without saving remembered passwords, checking for
     * a re-sync or saving credentials to the GOL preferences.
     */
    public void operazioniPostSincro() {
        DatabaseHandler myDatabaseHandler = new DatabaseHandler(this);
        if (loginQr == null) {
            arrayListContatti = myDatabaseHandler.eseguiQuery("select DISTINCT contatti.*,idPartitario from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta=" + idDitta + " and lower(Username)='" + editTextUtente.getText().toString().trim().toLowerCase(Locale.getDefault()).replace("'", "''") + "' and Password='" + editTextPass.getText().toString().trim().replace("'", "''") + "'", null);
        } else {
            // On the QR path the contact filter uses the loginQr value, with single quotes
            // doubled.
            arrayListContatti = myDatabaseHandler.eseguiQuery("select DISTINCT contatti.*,idPartitario from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta=" + idDitta + " and idContatto='" + loginQr.replace("'", "''") + "'", null);
        }
        ContentValues recordDitta = myDatabaseHandler.getRecord("Select * from Ditte where idDitta=" + idDitta);
        if (arrayListContatti.size() > 0) {
            ContentValues record2 = arrayListContatti.get(0);
            int idContatto = record2.getAsInteger("idContatto");
            // Same soloDocumentale rule as in accedi; here an absent column also explicitly gives
            // 0.
            int soloDocumentale;
            if (record2.containsKey("soloDocumentaleApp")) {
                if (record2.getAsString("soloDocumentaleApp") != null && record2.getAsString("soloDocumentaleApp").length() > 0 && record2.getAsString("soloDocumentaleApp").compareToIgnoreCase("null") != 0) {
                    soloDocumentale = record2.getAsInteger("soloDocumentaleApp");
                } else {
                    soloDocumentale = 0;
                }
            } else {
                soloDocumentale = 0;
            }

            DatabaseHandler dbHandler = new DatabaseHandler(this);
            ContentValues tempContentValues = new ContentValues();
            tempContentValues.put("idTipoUtenza", record2.getAsInteger("idTipoUtenza"));
            ArrayList<ContentValues> listaProfilo = dbHandler.eseguiSelect(new ProfiloUtenze(), tempContentValues, null);
            dbHandler.close();
            TipoUtenza tipoUtenza = new TipoUtenza();
            if (listaProfilo.size() > 0) {
                ContentValues record1 = listaProfilo.get(0);

                tipoUtenza.setAbilitatoAssegnazioneAttProprieCompetenze(record1.getAsBoolean("AbilitatoAssegnazioneAttProprieCompetenze"));
                tipoUtenza.setAbilitatoAssegnazioneAttTutteCompetenze(record1.getAsBoolean("AbilitatoAssegnazioneAttTutteCompetenze"));
                tipoUtenza.setAbilitatoVisualizzazioneparteEconRapp(record1.getAsBoolean("AbilitatoVisualizzazioneparteEconRapp"));
                tipoUtenza.setAbilitatoSoloSuoiRapp(!record1.getAsBoolean("AbilitatoCreazioneModTuttiRapp"));
                tipoUtenza.setAbilitatoInsNuoveAnagrafiche(record1.getAsBoolean("AbilitatoInsNuoveAnagrafiche"));
                tipoUtenza.setAbilitatoCreazPrevOrdiniContr(record1.getAsBoolean("AbilitatoCreazPrevOrdiniContr"));
                tipoUtenza.setAbilitatoCreazPrevOrdiniContrSenzaPrezzi(record1.getAsBoolean("AbilitatoCreazPrevOrdiniContrSenzaPrezzi"));
                tipoUtenza.setAbilitatoModificaSoggettiApp(record1.getAsBoolean("AbilitatoModificaSoggettiApp"));
                tipoUtenza.setAbilitatoPrezziSuApp(record1.getAsBoolean("AbilitatoPrezziAPP"));

                // Same level rule as in accedi: 0, then 2, then 1 if ResponsabileCantiere is set.
                Sessione.setTipoCapoCantiere(0);
                if (record1.get("ResponsabileCantiereSoloConAttivitaAssegnate") != null && record1.getAsInteger("ResponsabileCantiereSoloConAttivitaAssegnate") == 1)
                    Sessione.setTipoCapoCantiere(2);
                if (record1.get("ResponsabileCantiere") != null && record1.getAsInteger("ResponsabileCantiere") == 1)
                    Sessione.setTipoCapoCantiere(1);
            }

            Sessione.setSoloDocumentale(soloDocumentale);
            Sessione.setTipoUtenza(tipoUtenza);

            //salvo idcontatto default in sessione e ultimo contatto
            if (idContatto != 0) {
                Sessione.setIdContatto(idContatto);
                Sessione.setUltimoContattoLoggato(idContatto);
            }

            Sessione.setNomeContatto(record2.getAsString("Nome") + " " + record2.getAsString("Cognome"));
            Sessione.setIdDitta(idDitta);
            Sessione.setTipoOperatore(tipoOperatore);
            Sessione.setNomeDitta(spinnerDitte.getText().toString());
            // Set without a null check, unlike the corresponding step in accedi.
            Sessione.setIdPartitarioDefault(record2.getAsInteger("idPartitario"));
            if (recordDitta != null) {
                Sessione.setMovimentaMagDaRapp(recordDitta.getAsBoolean("GestioneMovMagazzinoDaRapportini"));
            }
            Sessione.setIdTipoUtenza(record2.getAsInteger("idTipoUtenza"));
            Sessione.salvaSharedPreferences(getSharedPreferences("GOL_SESSIONE", MODE_PRIVATE));
            Toast.makeText(this, getString(R.string.benvenuto) + " " + Sessione.getNomeContatto(), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MenuActivity.class));
        } else {
            //Effettuato per migliorare l'alert. Da mostrare solo se non sono presenti Contatti
            ContentValues contattoPresente = myDatabaseHandler.getRecord("select case when exists (select * from Contatti) then 1 else 0 end as presentiContatti");

            if (contattoPresente != null && contattoPresente.getAsInteger("presentiContatti") == 1) {
                Toast.makeText(this, getString(R.string.credenziali_non_abilitate), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.database_vuoto_effettuare_un_reset), Toast.LENGTH_SHORT).show();
            }
        }
        myDatabaseHandler.close();
    }

    public void selezionaDitta(View view) {
        // Names are filled in the same order as arrayListDitte, so the index chosen in the dialog
        // maps straight to the company row.
        final String[] ditte = new String[arrayListDitte.size()];
        for (int i = 0; i < arrayListDitte.size(); i++) {
            ditte[i] = arrayListDitte.get(i).getAsString("RagioneSocialeDitta");
        }
        Utility.mostraSelezioneDialog(getString(R.string.ditte), ditte, this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int numeroSelezione) {
                idDitta = arrayListDitte.get(numeroSelezione).getAsInteger("idDitta");
                spinnerDitte.setText(ditte[numeroSelezione]);
            }
        });
    }

    public void mostraSegreto(View view) {
        contatoreSegreto++;
        // The tenth tap reveals textSegreto and restarts the count: after nine taps the counter is
        // 9; the tenth makes it 10, which is above 9.
        if (contatoreSegreto > 9) {
            contatoreSegreto = 0;
            textSegreto.setVisibility(View.VISIBLE);
        }
    }

    public void mostraOperatoreSegreto(View view) {
        DatabaseHandler db = new DatabaseHandler(this);
        ArrayList<ContentValues> utenti = new ArrayList<>();
        // Lists active usernames of the selected company, excluding null or empty ones, in
        // ascending order.
        utenti.addAll(db.eseguiQuery("select Username from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta=" + idDitta + " and Username is not null and Username <> '' and Attivo = 1 order by Username asc", null));

        String[] nomi = new String[0];

        if (utenti.size() > 0) {
            nomi = new String[utenti.size()];
            for (int i = 0; i < utenti.size(); i++) {
                nomi[i] = utenti.get(i).getAsString("Username");
            }
        }

        // opzioni is a final copy of nomi, so the dialog callback can read it by index.
        final String[] opzioni = new String[nomi.length];

        for (int i = 0; i < nomi.length; i++) {
            opzioni[i] = nomi[i];
        }

        Utility.mostraSelezioneDialog("", nomi, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String username = opzioni[which];
                ArrayList<ContentValues> utenti = new ArrayList<>();
                // Looks up the chosen username in Contatti without a company filter and fills both
                // fields from the first matching row.
                utenti.addAll(db.eseguiQuery("select Password,Username from Contatti where Username='" + username.trim().replace("'", "''") + "'", null));
                if (utenti.size() > 0) {
                    editTextUtente.setText(utenti.get(0).getAsString("Username"));
                    editTextPass.setText(utenti.get(0).getAsString("Password"));
                }
            }
        });
        db.close();
    }

    public void accessoQr(View view) {
        //controllo permessi fotocamera
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            Intent intent = Utility.getIntentBarcodeActivity(this);
            intent.putExtra("daLogin", 1);
            // Request code 1 is the one onActivityResult checks before reading SCAN_RESULT.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // call when barcode result returns
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan with request code 1 and a non-empty SCAN_RESULT is sent to the
        // server through LoginAppQR.
        if (resultCode == RESULT_OK && requestCode == 1) {
            String scanResult = data.getStringExtra("SCAN_RESULT");
            if (!scanResult.equals("")) {
                new LoginAppQR().executeAsync(this, scanResult);
            }
        }
    }

    /**
     * Reapplies the QR panel visibility from the usaQrCodeLogin preference, using the same rule as
     * onCreate.
     */
    public void qrVisibile() {
        SharedPreferences sharedPref = getSharedPreferences("GOL", Context.MODE_PRIVATE);
        boolean usaQrCOde = sharedPref.getBoolean("usaQrCodeLogin", false);
        if (usaQrCOde) {
            linearQrLog.setVisibility(View.VISIBLE);
        } else {
            linearQrLog.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs one QR login call. The network work runs on its own single-thread executor, and the
     * handler posts the result to the main thread, where postExecute touches the activity.
     */
    private static class LoginAppQR {
        private final ExecutorService exec = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());

        private ProgressDialog pd = null;
        private LoginActivity view = null;

        public void executeAsync(LoginActivity view, String codice) {
            // Non-cancelable progress dialog shown before the background task starts; postExecute
            // closes it on every posted outcome.
            pd = new ProgressDialog(view);

            pd.setMax(100);
            pd.setMessage(view.getResources().getString(R.string.caricamento_in_corso));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.setIndeterminate(false);
            pd.show();
            this.view = view;

            exec.execute(new Runnable() {
                public void run() {
                    try {
                        SharedPreferences sharedPref = view.getSharedPreferences("GOL", Context.MODE_PRIVATE);
                        sharedPref.getString("URL", "").contains("http:");

                        // The service base address comes from Utility.testaConnessione, given the
                        // stored URL and URL2 preferences.
                        String urlServizio = Utility.testaConnessione(sharedPref.getString("URL", ""), sharedPref.getString("URL2", ""));
                        URL url = new URL(urlServizio);
                        URLConnection urlConn = url.openConnection();
                        urlConn.setConnectTimeout(10000);
                        urlConn.setReadTimeout(10000);

                        String derivazioneUrl = "Sincronizzatore.asmx";
                        String NAMESPACE = "app.outlink.gol";
                        // The SOAP endpoint is the base address followed by
                        // "/Sincronizzatore.asmx"; the action is the namespace plus "/loginAppQr".
                        String URL = url + "/" + derivazioneUrl;
                        String METHOD_NAME = "loginAppQr";
                        String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;

                        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                        request.addProperty("codiceQr", codice);

                        // SOAP 1.1 envelope with dotNet set, matching the .asmx endpoint; the
                        // single property sent is codiceQr.
                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                                SoapEnvelope.VER11);
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);

                        // URL = URL con .asmx
                        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 70000);

                        List<HeaderProperty> headerPropertyArrayList = new ArrayList<>();
                        headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

                        androidHttpTransport.call(SOAP_ACTION, envelope, headerPropertyArrayList);

                        Object response = envelope.bodyIn;
                        // A SOAP fault becomes "ERR,Errore Server", so postExecute appends "Errore
                        // Server" to the message.
                        if (response instanceof SoapFault) {
                            handler.post(() -> postExecute("ERR,Errore Server"));
                            return;
                        }

                        SoapObject response2 = (SoapObject) response;
                        String result = response2.getProperty("loginAppQrResult").toString();
                        // The reply is a comma-separated string; replies whose first field starts
                        // with ERR or OK are passed on whole to postExecute.
                        String[] split = result.split(",");
                        if (split[0].startsWith("ERR")) {
                            handler.post(() -> postExecute(result));
                        } else {
                            if (split[0].startsWith("OK")) {
                                handler.post(() -> postExecute(result));
                            }
                        }
                    } catch (Exception e) {
                        // Any exception becomes a bare "ERR"; with no comma, the message has no
                        // suffix.
                        handler.post(() -> postExecute("ERR"));
                    }
                }
            });
            // shutdown lets the already submitted task finish and then ends the thread, so each
            // LoginAppQR instance runs exactly one call.
            exec.shutdown();
        }

        /**
         * ERR replies show the "credentials not enabled" text plus the second field, e.g.
         * "ERR,Errore Server" adds " Errore Server". Any other reply is placed in loginQr for the
         * duration of the accedi call, then cleared so later manual logins use the credential
         * path.
         */
        private void postExecute(String loginQr) {
            pd.cancel();
            if (loginQr != null && loginQr.startsWith("ERR")) {
                String messaggio = view.getString(R.string.credenziali_non_abilitate);
                if (loginQr.contains(",")) {
                    String[] split = loginQr.split(",");
                    messaggio += " " + split[1];
                }
                Toast.makeText(view, messaggio, Toast.LENGTH_LONG).show();
            } else {
                view.loginQr = loginQr;
                view.accedi(null);
                view.loginQr = null;
            }
        }
    }

    /**
     * Reads the server URL, name, QR login and barcode flags before Utility.resetNoAlert, then
     * writes them back with the new contact's credentials and a fixed dataUltimaSinc value.
     */
    private void syncApp(String mail, String password, int idContatto) {
        SharedPreferences sharedPref = getSharedPreferences("GOL", Context.MODE_PRIVATE);

        String url = sharedPref.getString("URL", "");
        String nome = sharedPref.getString("nome", "");
        boolean usaQRcodeLogin = sharedPref.getBoolean("usaQrCodeLogin", false);
        boolean usaLettoreBarcodeDefault = sharedPref.getBoolean("usaLettoreBarcodeDefault", false);

        Utility.resetNoAlert(this);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("dataUltimaSinc", "19000101000000");

        editor.putString("mail", mail);
        editor.putString("password", password);
        editor.putString("URL", url);
        editor.putString("nome", nome);
        editor.putBoolean("usaQrCodeLogin", usaQRcodeLogin);
        editor.putBoolean("usaLettoreBarcodeDefault", usaLettoreBarcodeDefault);
        editor.apply();

        // Puts the sync credentials into the input fields, which operazioniPostSincro reads on the
        // credential path.
        editTextUtente.setText(mail);
        editTextPass.setText(password);

        //preferenze di sessione
        SharedPreferences preferences = getSharedPreferences("GOL_SESSIONE", MODE_PRIVATE);
        // Records the new contact as last logged in, both in GOL_SESSIONE and, for non-zero ids,
        // in Sessione, so the next login with this contact skips the re-sync.
        preferences.edit().putInt("idUltimoContattoLoggato", idContatto).apply();

        if (idContatto != 0) {
            Sessione.setUltimoContattoLoggato(idContatto);
        }

        // Starts Sincronizzatore with this activity as context; accedi does not open MenuActivity
        // for this login.
        final Sincronizzatore sincronizzatore = new Sincronizzatore(this);
        sincronizzatore.execute();
    }
}
