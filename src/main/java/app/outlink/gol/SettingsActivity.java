/*
 * Settings screen that loads the active server configuration from the "GOL" preferences into its
 * fields and writes it back on save. Saving also records a sanitized configuration name in the
 * "confsalvate" string set and copies the values into a preferences file of that name. It then
 * rebuilds the text file at PERCORSO_CONF_SALVATE from every named file. That text file holds one
 * record per configuration, with fields joined by "|" and each record ended by "[]". The
 * configuration menu rebuilds the named set from that file when the set is empty, and lets the
 * user select, delete, import or export configurations. Other handlers persist the image and
 * gallery options and the language in "GOL_SESSIONE", show device data, and build a zip backup of
 * the data folder that is passed to a mail helper.
 */
package app.outlink.gol;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.tables.Contatti;
import app.outlink.gol.tables.DatabaseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class SettingsActivity extends GOLActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells them apart to run
     * either the import path (PICK_FILE) or the export path (CREATE_FILE).
     */
    private static final int PICK_FILE = 2;
    private static final int CREATE_FILE = 1;

    /**
     * Local text file that holds every saved configuration in the "|" and "[]" record format; the
     * path is computed once, when the class is loaded, from Utility.getStorageDirectory().
     */
    public static final String PERCORSO_CONF_SALVATE = Utility.getStorageDirectory()+File.separator+"GOL"+File.separator+"confsalvate.gol";

    /**
     * Field values are read again by _eseguiSalva, aggiornaConfSalvate and impostaConfSalvata; the
     * three time fields are joined to the first eight characters of data to form the 14-character
     * last-sync value.
     */
    EditText myEditTextNome, myEditTextMail, myEditTextPass, myEditTextOra, myEditTextMinuti, myEditTextSecondi, myEditTextURL, myEditTextURL2;
    CheckBox ridimensiona, systemGallery;
    Button buttonAssocia = null;
    /**
     * Shared between onPreExecute, doInBackground (through runOnUiThread) and onPostExecute of the
     * backup task in inviaDatiOutlink.
     */
    private ProgressDialog progressDialog;
    TextView spinnerLingua = null;
    private CheckBox checkLettoreBarcode = null;
    private CheckBox checkLoginQr = null;
    /**
     * Date picker whose value starts with yyyyMMdd; only those first eight characters are used
     * when saving, and the time comes from the three separate fields.
     */
    GOLCalendario data;
    /**
     * Counts clicks on the version label; it cycles from 0 to 3 and is reset when the query screen
     * opens.
     */
    private int countClick = 0;
    /**
     * Filled from the package info in onCreate and used in the version label and in the backup
     * mail subject; it stays "" if the package lookup fails.
     */
    private String versione = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees the value while it runs its own
        // onCreate.
        controlloLogin = false;
        // Stores the last logged contact in "GOL_SESSIONE" before the screen is built.
        Sessione.salvaUltimoContattoLoggatoSharedPreferences(getSharedPreferences("GOL_SESSIONE", MODE_PRIVATE), Sessione.getUltimoContattoLoggato());
        super.onCreate(savedInstanceState);
        setVisualizzazionePopup(50, 7);
        setContentView(R.layout.activity_settings);

        ridimensiona = findViewById(R.id.checkRidimensiona);
        systemGallery = findViewById(R.id.checkCustomGallery);
        checkLettoreBarcode = findViewById(R.id.checkLettoreBarcode);
        checkLoginQr = findViewById(R.id.checkLoginQr);

        // If the package name is not found, only the stack trace is printed, and the label then
        // shows the version text followed by an empty string.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versione = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.textViewVersione)).setText(getString(R.string.versione) + " " + versione);

        findViewById(R.id.textViewVersione).setClickable(true);

        findViewById(R.id.textViewVersione).setOnClickListener(new OnClickListener() {
           public void onClick(View view) {
               // Clicks 1 to 3 raise the counter to 3, and the fourth click opens
               // the SQL console (QueryActivity). The counter is then reset, so the next opening again takes
               // four clicks.
               if (countClick == 3) {
                   Intent intent = new Intent(SettingsActivity.this,QueryActivity.class);
                   startActivity(intent);
                   countClick = 0;
               } else {
                   countClick++;
               }
           }
        });

        myEditTextNome = findViewById(R.id.editTextNome);
        myEditTextURL = findViewById(R.id.editTextURL);
        myEditTextURL2 = findViewById(R.id.editTextURL2);
        myEditTextMail = findViewById(R.id.editTextMail);
        myEditTextPass = findViewById(R.id.editTextPass);
        myEditTextOra = findViewById(R.id.editTextOra);
        myEditTextMinuti = findViewById(R.id.editTextMinuti);
        myEditTextSecondi = findViewById(R.id.editTextSecondi);
        data = findViewById(R.id.edit_data);

        // "GOL" holds the active configuration; the named files written by aggiornaConfSalvate are
        // separate copies of it.
        final SharedPreferences preferenze = getSharedPreferences("GOL", MODE_PRIVATE);

        if (preferenze.getString("URL", "").equals("")) {
            myEditTextURL.setText("https://");
        } else
            myEditTextURL.setText(preferenze.getString("URL", ""));

        if (preferenze.getString("URL2", "").equals("")) {
            myEditTextURL2.setText("http://");
        } else
            myEditTextURL2.setText(preferenze.getString("URL2", ""));

        myEditTextNome.setText(preferenze.getString("nome", ""));
        myEditTextMail.setText(preferenze.getString("mail", ""));
        myEditTextPass.setText(preferenze.getString("password", ""));

        // separo la data (yyyyMMdd) dall'orario (hh, mm, ss)
        String data1 = preferenze.getString("dataUltimaSinc", "19000101000000");
        if (data1.length() < 12) {
            data1 = (data1 + "000000").substring(0, 14);
        }
        // The stored timestamp is 14 characters, yyyyMMdd followed by HHmmss. With the default
        // "19000101000000" this gives d "19000101", h "00", m "00" and s "00". A stored value
        // shorter than 12 characters is padded with zeros, and anything past position 12 all goes
        // into the seconds field.
        String d = data1.substring(0,8),
                h = data1.substring(8,10),
                m = data1.substring(10,12),
                s = data1.substring(12);
        // The picker gets the date with a zeroed time, because hours, minutes and seconds are
        // edited in their own fields.
        data.setValue(d+"000000");
        myEditTextOra.setText(h);
        myEditTextMinuti.setText(m);
        myEditTextSecondi.setText(s);

        checkLoginQr.setChecked(preferenze.getBoolean("usaQrCodeLogin", false));

        ((TextView) findViewById(R.id.textViewMostraPassword)).setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // While the finger is down the password is shown as plain text, and on release the
                // masked input type is restored. Returning false leaves the event to the view's
                // other handlers.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((TextView) findViewById(R.id.editTextPass)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_NORMAL);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    ((TextView) findViewById(R.id.editTextPass)).setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT );
                }
                return false;
            }
        });

        spinnerLingua = (TextView) findViewById(R.id.spinnerLingua);

        spinnerLingua.setText(Sessione.getLingua());

        // Sessione stores these options as ints; only the value 1 checks the box, so any other
        // value leaves it unchecked.
        if(Sessione.getRidimensionaImmagini() == 1) {
            ridimensiona.setChecked(true);
        }
        if(Sessione.getGalleriaDiSistema() == 1) {
            systemGallery.setChecked(true);
        }

        // The barcode reader default is read from "GOL", not from "GOL_SESSIONE" like the two
        // options above, and is written back only by _eseguiSalva.
        boolean readerBarcode = getSharedPreferences("GOL", MODE_PRIVATE).getBoolean("usaLettoreBarcodeDefault", false);

        checkLettoreBarcode.setChecked(readerBarcode);

        // Each toggle updates Sessione first and then copies the new int into "GOL_SESSIONE", so
        // the choice survives a restart without pressing save; apply writes to disk
        // asynchronously.
        ridimensiona.setOnCheckedChangeListener(new OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    Sessione.setRidimensionaImmagini(1);
                } else {
                    Sessione.setRidimensionaImmagini(0);
                }

                SharedPreferences sessioneShared = getSharedPreferences("GOL_SESSIONE", MODE_PRIVATE);
                SharedPreferences.Editor editorSessione = sessioneShared.edit();
                editorSessione.putInt("ridimensionaImmagini", Sessione.getRidimensionaImmagini());

                editorSessione.apply();
            }
        });

        // Same pattern as the resize option, stored under "galleriaDiSistema".
        systemGallery.setOnCheckedChangeListener(new OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    Sessione.setGalleriaDiSitema(1);
                } else {
                    Sessione.setGalleriaDiSitema(0);
                }

                SharedPreferences sessioneShared = getSharedPreferences("GOL_SESSIONE", MODE_PRIVATE);
                SharedPreferences.Editor editorSessione = sessioneShared.edit();
                editorSessione.putInt("galleriaDiSistema", Sessione.getGalleriaDiSistema());

                editorSessione.apply();
            }
        });

    }

    /**
     * The dialog lists the codes "it" and "en", and the clicked index selects the code from the
     * same array. The code is shown, set in Sessione and persisted in "GOL_SESSIONE" under
     * "lingua".
     */
    public void selezionaLingua(View v) {
        final String[] lingue = {"it", "en"};

        Utility.mostraSelezioneDialog(getString(R.string.language), lingue,this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                spinnerLingua.setText(lingue[which]);
                Sessione.setLingua(lingue[which]);

                SharedPreferences sessioneShared = getSharedPreferences("GOL_SESSIONE", MODE_PRIVATE);
                SharedPreferences.Editor editorSessione = sessioneShared.edit();
                editorSessione.putString("lingua", Sessione.getLingua());

                editorSessione.apply();
            }
        });
    }

    /**
     * Asks for confirmation first, with a reminder to export the configuration. Only the positive
     * button runs _eseguiSalva; any other button does nothing.
     */
    public void salvaURL(View v) {
        // mostro se si è certi di voler continuare con il salvataggio
        Utility.mostraConfermaDialog(this, getString(R.string.attenzione), getString(R.string.ricordarsi_esportazione_configurazione), getString(R.string.continua_il_salvataggio).toUpperCase(), getString(R.string.annulla).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    _eseguiSalva();
                }
            }
        });
    }

    /**
     * Writes the trimmed field values to "GOL", refreshes the saved configurations, and then
     * checks the contact table. With no contacts, the last-sync value is reset and a
     * synchronization starts while the screen stays open. Otherwise the screen closes.
     */
    private void _eseguiSalva() {

        SharedPreferences pref = getSharedPreferences("GOL", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        String nomeImpostato = myEditTextNome.getText().toString().trim();

        // se non ho impostato un nome uso l'url del server
        if (nomeImpostato.equals("")) {
            nomeImpostato = myEditTextURL.getText().toString().trim();
        }

        edit.putString("nome", nomeImpostato);
        edit.putString("URL", myEditTextURL.getText().toString().trim());
        edit.putString("URL2", myEditTextURL2.getText().toString().trim());
        edit.putString("mail", myEditTextMail.getText().toString().trim());
        edit.putString("password", myEditTextPass.getText().toString().trim());
        // The time fields are concatenated as typed, without padding. The 14-character layout that
        // onCreate splits apart holds only when hour, minutes and seconds each have exactly two
        // digits.
        edit.putString("dataUltimaSinc", data.getValue().substring(0, 8) + myEditTextOra.getText().toString() + myEditTextMinuti.getText().toString() + myEditTextSecondi.getText().toString());
        edit.putBoolean("usaQrCodeLogin", checkLoginQr.isChecked());
        edit.putBoolean("usaLettoreBarcodeDefault", checkLettoreBarcode.isChecked());

        edit.apply();

        // aggiornaConfSalvate reads the edit fields again rather than the values just stored, so
        // its copies are not trimmed.
        aggiornaConfSalvate();

        Toast.makeText(this, getResources().getString(R.string.salvataggio_eseguito), Toast.LENGTH_SHORT).show();

        DatabaseHandler db = new DatabaseHandler(this);

        // Only the number of rows returned is used; the handler is closed right after the query
        // because nothing else here needs the database.
        ArrayList<ContentValues> contatti = db.eseguiSelect(new Contatti(), null, null);

        db.close();

                /* Se il numero di contatti è pari a zero mi è sufficiente cambiare la data di
                   ultima sincronizzazione in qualsiasi caso ed eseguire una sincronizzazione. */
        if (contatti.size() == 0) {
            SharedPreferences.Editor editor = getSharedPreferences("GOL", MODE_PRIVATE).edit();
            // Resetting the date to the default "19000101000000" before starting Sincronizzatore
            // makes the sync start from the earliest date.
            editor.putString("dataUltimaSinc", "19000101000000");
            editor.apply();

            // Non importa il risultato della sincronizzazione
            new Sincronizzatore(this).execute();
        } else {
            finish();
        }

    }

    public void chiudi(View v) {
        finish();
    }

    public void reset(View v) {
        Utility.reset(this);
    }

    /**
     * Il metodo sincronizza la configurazione attiva con quelle salvate.
     */
    public void aggiornaConfSalvate() {


        /* Aggiungo la configurazione al settings con nome uguale al nome della configurazione */
        SharedPreferences preferenze = getSharedPreferences("GOL", MODE_PRIVATE);
        Editor mioeditor = preferenze.edit();

        // popolo il file delle preferenze $nomeImpostato$.xml
        String nomeImpostato = myEditTextNome.getText().toString();
        // se non ho impostato un nome uso l'url del server
        // e tolgo il prefisso http:// o https://
        if (nomeImpostato.equals("")) {
            nomeImpostato = myEditTextURL.getText().toString();
        }

        // The name becomes a SharedPreferences file name, so the scheme prefix is removed and each
        // "/", "\" and ":" becomes "_". For example, "a:1/b" gives "a_1_b". When the name field is
        // empty, "GOL" keeps the raw URL as its name while the set and the file use this sanitized
        // form.
        nomeImpostato = nomeImpostato.replace("http://", "").replace("https://", "").replace("/","_").replace("\\","_").replace(":", "_");

        // The set returned by getStringSet must not be modified in place, so it is copied into a
        // new HashSet before the name is added.
        Set<String> lista = new HashSet<>(preferenze.getStringSet("confsalvate", new HashSet<String>()));

        if (!lista.contains(nomeImpostato)) {
            lista.add(nomeImpostato);
        }

        mioeditor.putStringSet("confsalvate", lista);

        // committ
        mioeditor.apply();

        // Per-configuration file; impostaConfSalvata, _impostaConfigurazione and
        // _eliminaConfigurazione all find it by this same sanitized name.
        SharedPreferences preferenze2 = getSharedPreferences(nomeImpostato, MODE_PRIVATE);
        SharedPreferences.Editor mioeditor2 = preferenze2.edit();
        mioeditor2.putString("nome", nomeImpostato);
        mioeditor2.putString("URL", myEditTextURL.getText().toString());
        mioeditor2.putString("URL2", myEditTextURL2.getText().toString());
        mioeditor2.putString("mail", myEditTextMail.getText().toString());
        mioeditor2.putString("password", myEditTextPass.getText().toString());
        mioeditor2.putString("dataUltimaSinc", data.getValue().substring(0,8)+myEditTextOra.getText().toString()+myEditTextMinuti.getText().toString()+myEditTextSecondi.getText().toString());
        mioeditor2.putBoolean("usaQrCodeLogin", checkLoginQr.isChecked());
        mioeditor2.putBoolean("usaLettoreBarcodeDefault", checkLettoreBarcode.isChecked());
        mioeditor2.apply();


        // Builds the whole text file off the UI thread. For each name in the set it reads that
        // configuration's file and appends name, URL, URL2, mail, encrypted password, and the QR
        // and barcode flags as "1" or "0", then "[]". A record therefore looks like
        // name|url|url2|mail|enc|1|0[]. The order of records follows HashSet iteration. The values
        // just put with apply are already in memory, so this task sees them.
        AsyncTask<Set<String>, Integer, String> as = new AsyncTask<Set<String>, Integer, String>() {

            @Override
            protected String doInBackground(Set<String>... params) {
                String conf = "";
                for(String nomeS : params[0]) {
                    SharedPreferences prefX = getSharedPreferences(nomeS, MODE_PRIVATE);

                    conf += prefX.getString("nome", "")+"|";
                    conf += prefX.getString("URL", "")+"|";
                    conf += prefX.getString("URL2", "")+"|";
                    conf += prefX.getString("mail", "")+"|";
                    conf += Utility.encrypt(prefX.getString("password", ""))+"|";
                    conf += (prefX.getBoolean("usaQrCodeLogin", false)?"1":"0")+"|";
                    conf += (prefX.getBoolean("usaLettoreBarcodeDefault", false)?"1":"0");
                    conf += "[]";

                }

                return conf;
            }

            @Override
            protected void onPostExecute(String conf) {
                super.onPostExecute(conf);

                // onPostExecute runs on the UI thread and hands the finished text to
                // Utility.scriviFileDiTesto for the fixed path.
                Utility.scriviFileDiTesto(conf, PERCORSO_CONF_SALVATE, SettingsActivity.this);
            }
        };

        as.execute(lista);

    }

    /**
     * Il metodo permette di selezionare la conf dal popup
     */
    public void impostaConfSalvata(View v) {

        SharedPreferences preferenze = getSharedPreferences("GOL", MODE_PRIVATE);
        // This set lists the names of the saved configurations. When it is empty, for example
        // after an import cleared it, the block below rebuilds it from the text file.
        final Set<String> lista = preferenze.getStringSet("confsalvate", new HashSet<String>());

        if (lista.size() == 0) {

            String conf = Utility.leggiFileDiTesto(PERCORSO_CONF_SALVATE, this);
            // The brackets and the pipe are regex metacharacters and must be escaped for split.
            // Empty pieces, such as what might remain after the final "[]", are skipped below.
            String[] configurazioni = conf.split("\\[\\]");

            for (int i = 0; i < configurazioni.length; i++) {
                if (!configurazioni[i].equals("")) {
                    try {
                        // A record with fewer than five fields throws
                        // ArrayIndexOutOfBoundsException on the lines below, and the outer catch
                        // skips only that record. The password is decrypted back to plain text
                        // before it is stored.
                        String[] impostazioni = configurazioni[i].split("\\|");

                        String nomeImpo = impostazioni[0];
                        String url = impostazioni[1];
                        String url2 = impostazioni[2];
                        String mail = impostazioni[3];
                        String pass = Utility.decrypt(impostazioni[4]);
                        boolean usaQR = false;

                        // Records with only five fields still load, with both flags defaulting to
                        // false.
                        if (impostazioni.length > 5) {
                            try {
                                usaQR = impostazioni[5].equals("1");
                            } catch (Exception ex ) {
                                /* il login tramite il QR deve essere verificato in modo opzionale */
                                usaQR = false;
                            }
                        }

                        boolean lettoreDefault = false;

                        if (impostazioni.length > 6) {
                            try {
                                lettoreDefault = impostazioni[6].equals("1");
                            } catch (Exception ex ) {
                                /* Il lettore di default deve essere verificato in modo opzionale */
                                lettoreDefault = false;
                            }
                        }

                        /* Aggiungo la configurazione al settings con nome uguale al nome della configurazione */
                        try {
                            lista.add(nomeImpo);

                            SharedPreferences preferenze2 = getSharedPreferences(nomeImpo, MODE_PRIVATE);
                            SharedPreferences.Editor mioeditor2 = preferenze2.edit();
                            mioeditor2.putString("nome", nomeImpo);
                            mioeditor2.putString("URL", url);
                            mioeditor2.putString("URL2", url2);
                            mioeditor2.putString("mail", mail);
                            mioeditor2.putString("password", pass);
                            // A restored configuration takes its last-sync value from the date and
                            // time currently on screen, not from the file, which has no such
                            // field.
                            mioeditor2.putString("dataUltimaSinc", data.getValue().substring(0,8)+myEditTextOra.getText().toString()+myEditTextMinuti.getText().toString()+myEditTextSecondi.getText().toString());
                            mioeditor2.putBoolean("usaQrCodeLogin", usaQR);
                            mioeditor2.putBoolean("usaLettoreBarcodeDefault", lettoreDefault);

                            mioeditor2.apply();

                        } catch (Exception ex) {

                        }

                    } catch (Exception ex) {

                    }
                }
            }
            // Persists the rebuilt set so the next call skips the file.
            preferenze.edit().putStringSet("confsalvate", lista).apply();

        }

        // The set is copied into an array and sorted case-insensitively, so the dialogs list names
        // alphabetically. Each clicked index then maps into this sorted array.
        final String[] nomi = new String[lista.size()];


        int i = 0;
        for (String l : lista) {
            nomi[i] = l;
            i++;
        }

        Arrays.sort( nomi, String.CASE_INSENSITIVE_ORDER );


        // Menu indexes: 0 select, 1 delete, 2 import, 3 export.
        Utility.mostraSelezioneDialog("", new String[]{getString(R.string.seleziona_configurazione), getString(R.string.elimina_configurazione), "Importa", "Esporta"}, this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int scelta) {


                // Selecting asks for a second confirmation, because loading a configuration resets
                // the existing data through Utility.resetNoAlert.
                if(scelta == 0) {
                    Utility.mostraSelezioneDialog(getString(R.string.seleziona_configurazione), nomi, SettingsActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            Utility.mostraConfermaDialog(SettingsActivity.this, getString(R.string.attenzione), getString( R.string.avviso_cancellazione_dati), getString(R.string.si), getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which2) {

                                    if (which2 == DialogInterface.BUTTON_POSITIVE){
                                        _impostaConfigurazione(nomi[which]);

                                    }

                                }
                            });
                        }
                    });
                }

                if(scelta == 1) {
                    Utility.mostraSelezioneDialog(getString(R.string.elimina_configurazione), nomi, SettingsActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /* elimino la configurazione che ho selezionato */
                            _eliminaConfigurazione(nomi[which]);
                        }
                    });
                }


                // Any MIME type is allowed because a .gol file has no registered type;
                // onActivityResult checks the extension after the user picks a file.
                if(scelta == 2) {

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*"); // Scegliamo un tipo di file generico ("*/*")
                    startActivityForResult(intent, PICK_FILE);
                }

                // Only the target document is created here with its suggested name; the bytes are
                // copied in onActivityResult under CREATE_FILE.
                if(scelta == 3) {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*"); // Scegli un tipo generico di file
                    intent.putExtra(Intent.EXTRA_TITLE, "confsalvate.gol"); // Nome predefinito del file

                    startActivityForResult(intent, CREATE_FILE);
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Import path; a cancelled picker (not RESULT_OK) or a missing intent falls through both
        // branches and does nothing.
        if (requestCode == PICK_FILE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();

            // recupero il nome del file
            String nomeFile = getFileName(uri);

            String estensioneFile = "";

            // controllo se il nome del file contiene spazi
            int primoSpazio = nomeFile.indexOf(" ");

            /* tento di recuperare l'estensione del file con il metodo
               standard lastIndexOf */
            int punto = nomeFile.lastIndexOf(".");
            estensioneFile = punto >= 0 ? nomeFile.substring(punto) : "";
            // The extension is cut at its first space only when both the name and the extension
            // contain one. For "confsalvate.gol (1)", lastIndexOf gives ".gol (1)", which becomes
            // ".gol". For "confsalvate.gol", ".gol" is kept as is.
            String estensioneFilePassoDue = estensioneFile;

            // se il nome non contiene spazi, mi basta quella corrente,
            // altrimenti devo affidarmi ad approcci diversi
            if (primoSpazio >= 0 && estensioneFile.indexOf(" ") >= 0) {
                // se l'estensione contiene ancore spazi (come
                // nel caso in cui si seleziona un file da un cloud storage)
                // la rettifico e modifico il formato in modo che ''
                // rappresenti il vero nome del file, dunque direttamente con
                // l'estensione
                estensioneFilePassoDue = estensioneFilePassoDue.substring(0,
                        estensioneFile.indexOf(" "));
            }

            // Comparison ignores case, so ".GOL" is accepted; any other extension stops the import
            // before anything is read.
            if (estensioneFilePassoDue.compareToIgnoreCase(".gol") != 0) {
                Toast.makeText(this, "File di configurazione non valido", Toast.LENGTH_LONG).show();
                return;
            }

            // Lines are appended without separators. The format does not depend on line breaks
            // because each record ends with "[]".
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = null;

            try {
                inputStream = getContentResolver().openInputStream(uri);

                // requireNonNull turns a null stream from the resolver into a
                // NullPointerException, which the outer catch reports with the error toast.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {

                    String line;

                    while ((line = reader.readLine()) != null) {

                        sb.append(line);
                    }
                }
            } catch (Exception ex) {

                Toast.makeText(this, "Si è verificato un errore", Toast.LENGTH_LONG).show();
                return;
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception ex) {
                    Toast.makeText(this, "Si è verificato un errore", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // The imported text replaces the local file as a whole; it is not merged with it.
            Utility.scriviFileDiTesto(sb.toString(), PERCORSO_CONF_SALVATE, this);

            Toast.makeText(this, "File di configurazione importato", Toast.LENGTH_LONG).show();

            // Storing an empty set makes the next impostaConfSalvata call rebuild the list, and
            // rewrite each named file, from the imported text.
            SharedPreferences preferenze = getSharedPreferences("GOL", MODE_PRIVATE);
            Set<String> lista = new HashSet<>();
            Editor mioeditor = preferenze.edit();
            mioeditor.putStringSet("confsalvate", lista);
            mioeditor.apply();
        } else if (requestCode == CREATE_FILE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();

            // Copies the local file to the chosen document in 1024-byte chunks until read returns
            // -1. A missing local file raises FileNotFoundException, an IOException, and shows the
            // error toast.
            try (InputStream inputStream = new FileInputStream(PERCORSO_CONF_SALVATE); OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                Toast.makeText(this, "File di configurazione esportato", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(this, "Si è verificato un errore", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * For a content URI, the display name comes from the provider's DISPLAY_NAME column.
     * Otherwise, or when the provider gives none, the last segment of the URI path is used, so
     * "/x/y/confsalvate.gol" gives "confsalvate.gol".
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Il metodo imposta la configurazione
     * @param nome : il nome della conf da selezionare
     */
    private void _impostaConfigurazione(String nome) {
        // Resets the app data first and then only fills the screen from the named file. Nothing is
        // written to "GOL" until the user saves.
        Utility.resetNoAlert(SettingsActivity.this);

        try {
            final SharedPreferences preferenze = getSharedPreferences(nome, MODE_PRIVATE);

            if (preferenze.getString("URL", "").equals("")) {
                myEditTextURL.setText("https://");
            } else
                myEditTextURL.setText(preferenze.getString("URL", ""));

            if (preferenze.getString("URL2", "").equals("")) {
                myEditTextURL2.setText("http://");
            } else
                myEditTextURL2.setText(preferenze.getString("URL2", ""));


            myEditTextNome.setText(preferenze.getString("nome", ""));
            myEditTextMail.setText(preferenze.getString("mail", ""));
            myEditTextPass.setText(preferenze.getString("password", ""));

            // Only the first eight characters, "19000101", are used. The last-sync fields always
            // start from that date and midnight here, whatever the named file stores, so the next
            // save writes "19000101000000".
            String d1 = "19000101T000000";

            String d, h, m, s;

            d = d1.substring(0,8);
            h = "00";
            m = "00";
            s = "00";

            data.setValue(d+"000000");

            myEditTextOra.setText(h);
            myEditTextMinuti.setText(m);
            myEditTextSecondi.setText(s);

            checkLoginQr.setChecked(preferenze.getBoolean("usaQrCodeLogin", false));

            checkLettoreBarcode.setChecked(preferenze.getBoolean("usaLettoreBarcodeDefault",false));

        } catch (Exception ex) {
            Toast.makeText(this, R.string.errore_configurazione, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Il metodo elimina dal file delle configurazioni salvate la configurazione
     * corrispondente al nome ricevuto in ingresso.
     * @param nomeConf : il parametro corrisponde al nome della configurazione
     *                 da eliminare
     */
    private void _eliminaConfigurazione(String nomeConf) {

        /* Elimino la configurazione */
        try {
            // Clears the named file's contents, then removes the name from the set, and rewrites
            // the text file on the calling thread. aggiornaConfSalvate does the same rewrite in
            // the background.
            SharedPreferences preferenzeDaEliminare = getSharedPreferences(nomeConf, MODE_PRIVATE);
            preferenzeDaEliminare.edit().clear().apply();
        } catch (Exception ex) {

        }

        SharedPreferences preferenze = getSharedPreferences("GOL", MODE_PRIVATE);
        // Copied for the same reason as in aggiornaConfSalvate: the returned set must not be
        // changed in place.
        Set<String> lista = new HashSet<>(preferenze.getStringSet("confsalvate", new HashSet<String>()));

        lista.remove(nomeConf);

        preferenze.edit().putStringSet("confsalvate",lista).apply();

        String conf = "";

        for(String nomeS : lista) {
            SharedPreferences prefX = getSharedPreferences(nomeS, MODE_PRIVATE);

            conf += prefX.getString("nome", "")+"|";
            conf += prefX.getString("URL", "")+"|";
            conf += prefX.getString("URL2", "")+"|";
            conf += prefX.getString("mail", "")+"|";
            conf += Utility.encrypt(prefX.getString("password", ""))+"|";
            conf += (prefX.getBoolean("usaQrCodeLogin", false)?"1":"0")+"|";
            // Unlike aggiornaConfSalvate, a "|" follows the last flag, which adds an eighth, empty
            // field. impostaConfSalvata reads only indexes 0 to 6, so that field is ignored.
            conf += (prefX.getBoolean("usaLettoreBarcodeDefault", false)?"1":"0")+"|";
            conf += "[]";

        }

        // The same path as PERCORSO_CONF_SALVATE, built again from its parts.
        Utility.scriviFileDiTesto(conf, Utility.getStorageDirectory()+File.separator+"GOL"+File.separator+"confsalvate.gol", SettingsActivity.this);

    }

    /**
     * Opens a web page in whatever app handles ACTION_VIEW. Without such an app, only the stack
     * trace is printed.
     */
    public void apriContatti(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/?messaggio=Sono interessato all'app GOL#contatti"));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public void cambiaLingua(View view) {
        final String[] languages = {"en", "it"};
        // Always uses languages[0], "en", both as the default Locale and in the base context's
        // resource configuration.
        Locale myLocale = new Locale(languages[0]);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
    }

    public void associaDispositivo(View view) {
        // Shows the device's ANDROID_ID and build model, device and product names in a toast;
        // nothing is sent or stored.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Toast.makeText(this, deviceId+" - "+Build.MODEL+" , "+ Build.DEVICE+", "+Build.PRODUCT, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks whether to include images, then runs the backup task with "all" or "db". The task
     * exports the database, makes sure the backup folder exists, zips the data folder into a
     * timestamped archive, and returns its path or "ERR". onPostExecute either passes the path to
     * the mail helper or shows an error dialog. A new task is built on each call, because an
     * AsyncTask can be executed only once.
     */
    public void inviaDatiOutlink(final View view) {

        final SettingsActivity ctx = this;

        final AsyncTask task = new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(ctx);
                progressDialog.setTitle("Esportazione dati in corso...");
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(String... params) {

                boolean soloDb = false;

                // Only "db", in any case, limits the archive to the database; any other value
                // includes the whole data folder.
                if (params != null && params != null && params[0] != null && params[0].compareToIgnoreCase("db") == 0) {
                    soloDb = true;
                }

                try {

                    // creo un backup del database
                    Utility.exportDB(ctx);

                    File bckDir = new File(Utility.getStorageDirectory()+File.separator+"GOL_BACKUP");
                    boolean dirEsiste = true;

                    // verifico che la directory della gestione backup esiste, altrimenti la creo
                    if (!bckDir.exists()) {
                        // mkdir creates only the last directory level and returns false if it
                        // fails, which ends the task with "ERR" before zipping.
                        dirEsiste = bckDir.mkdir();
                    }

                    if (!dirEsiste) {
                        return "ERR";
                    }

                    // doInBackground runs on a worker thread, so the dialog title change is posted
                    // to the UI thread.
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setTitle("Creazione archivio dati in corso...");
                        }
                    });

                    // ora creo l'archivio con nome bckp_<timestamp>
                    File fInput = new File(Utility.getStorageDirectory()+File.separator+"GOL");
                    // The archive name combines "bckp_" with the number that Utility.dataToNumber
                    // derives from the current time, so backups made at different times get
                    // different names.
                    File fOutput = new File(bckDir.getAbsolutePath()+File.separator+"bckp_"+ Utility.dataToNumber(Calendar.getInstance())+".zip");

                    // ora decido se includere solo il database o l'intera cartella GOL
                    Utility.zipFileAtPath(fInput.getAbsolutePath(), fOutput.getAbsolutePath(), soloDb);

                    return fOutput.getAbsolutePath();

                } catch(Exception ex) {
                    return "ERR";
                }

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                if (progressDialog != null) {
                    progressDialog.cancel();
                }

                // Any result other than an empty string or "ERR" is an archive path. That path is
                // passed to Utility.inviaMail together with a subject built from the API level,
                // device model and app version.
                if (result.length() > 0 && result.compareToIgnoreCase("ERR") != 0) {
                    Utility.inviaMail(ctx, "assistenza@vendor.example", "GOL BACKUP (API "+Build.VERSION.SDK_INT+", MODELLO "+Build.MODEL+", VERSIONE "+versione+")", "Dati backup applicazione GOL", result);
                } else {

                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.mostraDialog(ctx.getString(R.string.errore), "Errore nella preparazione dei dati", ctx, ctx.getString(R.string.ok));
                        }
                    });
                }

            }
        };

        // The positive button starts the full backup; any other button starts the database-only
        // backup.
        Utility.mostraConfermaDialog(ctx, getString(R.string.attenzione), getString(R.string.domanda_inclusione_immagini), getString(R.string.si), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    task.execute(new String[]{"all"});
                } else {
                    task.execute(new String[]{"db"});
                }
            }
        });
    }

}
