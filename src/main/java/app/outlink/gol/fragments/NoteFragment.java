/*
 * Lists, searches, adds, edits and deletes the notes of one client, stored in the local database's
 * NoteClienti table, together with their image attachments in AllegatiNote. The arguments bundle
 * sets the scope (note type, client, subject, activity); type 0 instead shows the activity's
 * annotations as plain text. idNota decides whether the save button inserts (0) or updates the
 * note being edited. listaAllegati is the attachment list shown on screen; entries with idAllegato
 * 0 exist only in memory until the note is saved. Images arrive in two steps: a chooser (request
 * 1), then a crop screen (request 2). Whether anteprimaModifica is null at that point decides
 * whether the crop replaces an existing attachment's preview or starts a new attachment.
 */
package app.outlink.gol.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.adapters.BaseAdapterAllegati;
import app.outlink.gol.adapters.BaseAdapterNote;
import app.outlink.gol.mostraContattiActivityPopUp;
import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.AllegatiNote;
import app.outlink.gol.tables.Allegato;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.NoteClienti;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Bound to one client and note type through its arguments; the view references below are filled in
 * onCreateView and used by every listener and callback.
 */
public class NoteFragment extends Fragment{

    View v;
    ListView listaNote;
    ListView listViewAllegati;
    TextView nome;
    TextView data;
    TextView testo;
    ImageButton nuovaNota;
    EditText editTextNote;
    EditText editTextCercaNota;
    CheckBox checkBoxEvidenzia;
    ImageButton caricaAllegato;
    TextView titolo;
    private int idTipologiaNote;
    private int idCliente;
    /**
     * 0 means the panel is composing a new note; any other value is the id of the note being
     * edited. Save, back and delete all set it back to 0.
     */
    private int idNota = 0;
    LinearLayout layout;
    CheckBox ricordaNota;
    TextView textAnnotazioni;
    /**
     * Holds the reminder checkbox as 1 or 0 and is written to ricordameloNelleProssimeAttivita on
     * insert and update.
     */
    private int ricordaNotaValore = 0;
    TextView spinnerComponente;
    /**
     * Tracks whether the new-note panel is shown, which decides what the + / back button does on
     * its next tap.
     */
    private boolean pannelloNotaAperto = false;
    /**
     * Assigned on each popolaListView call, then reused by the context menu and the
     * attachment-edit dialogs.
     */
    DatabaseHandler myDatabaseHandler;
    /**
     * Attachments shown under the open note. popolaAllegati(true) rebuilds it from the database;
     * the crop dialog appends unsaved items to it.
     */
    private ArrayList<Allegato> listaAllegati = new ArrayList<>();
    /**
     * Non-null only while an attachment-edit dialog is open, which makes onActivityResult put the
     * cropped image into that dialog's preview.
     */
    private ImageView anteprimaModifica = null;
    /**
     * When 1, every list refresh reopens the note panel and focuses the text field.
     */
    private int scriviNota = 0;
    private int idSoggetto = 0;
    private int idAttivita = 0;
    /**
     * Cropped bitmap picked inside an edit dialog; it stays null unless the user re-crops, so
     * saving keeps the old image.
     */
    private Bitmap btmModifica;
    ArrayList<ContentValues> arrayListNote;
    /**
     * Component picked in the component dialog; 0 means none, and then it is not written to the
     * note.
     */
    private int idSoggettoRicambi = 0;
    ImageButton infoOperatori;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Gets all views once; the listeners below keep these references for the fragment's
        // lifetime.
        v = inflater.inflate(R.layout.fragment_note, container, false);
        listaNote =  (ListView) v.findViewById(R.id.listView);

        listViewAllegati =  (ListView) v.findViewById(R.id.listViewAllegati);
        nome =  (TextView) v.findViewById(R.id.textViewNomeOperatore);
        data =  (TextView) v.findViewById(R.id.textViewData);
        testo =  (TextView) v.findViewById(R.id.textViewNota);
        nuovaNota = (ImageButton) v.findViewById(R.id.imageButtonNuovaNota);
        editTextNote = (EditText) v.findViewById(R.id.editTextNota);
        editTextCercaNota = (EditText) v.findViewById(R.id.editTextCercaNota);
        checkBoxEvidenzia = (CheckBox) v.findViewById(R.id.checkBoxEvidenzia);
        caricaAllegato = (ImageButton) v.findViewById(R.id.imageButtonCaricaAllegati);
        titolo = (TextView) v.findViewById(R.id.textViewTitolo);
        layout = (LinearLayout) v.findViewById(R.id.nuovaNota);
        ricordaNota =(CheckBox) v.findViewById(R.id.ricordaNota);
        textAnnotazioni = (TextView) v.findViewById(R.id.textAnnotazioni);
        spinnerComponente = (TextView) v.findViewById(R.id.spinnerComponente);
        infoOperatori =  v.findViewById(R.id.imageButtonInfoOperatori);

        /*carica idCliente da fragment precedente*/
        idTipologiaNote = getArguments().getInt("tipologia");
        // Bundle.getInt returns the default 0 for a missing key, so an absent id turns that filter
        // or link off. getArguments() itself must not be null here.
        idCliente = getArguments().getInt("idCliente",0);
        scriviNota = getArguments().getInt("scriviNota",0);
        idSoggetto = getArguments().getInt("idSoggetto",0);
        idAttivita = getArguments().getInt("idAttivita",0);

        // Type 0 is the activity annotations mode: search, new-note button and attachment list are
        // hidden, and only the read-only annotations text is shown.
        if(idTipologiaNote==0){
            /*siamo in annotazioni dell'attività*/
            /*nascondo i campi inutili*/
            editTextCercaNota.setVisibility(View.INVISIBLE);
            nuovaNota.setVisibility(View.INVISIBLE);
            textAnnotazioni.setVisibility(View.VISIBLE);
            listViewAllegati.setVisibility(View.INVISIBLE);

            /*popolo il text view con le annotazioni dell'attività*/
            DatabaseHandler myDatabaseHandler = new DatabaseHandler(getContext());
            // Reads the single Annotazioni column of the current activity; the id goes straight
            // into the SQL text.
            ContentValues contentValues = myDatabaseHandler.getRecord("SELECT Annotazioni FROM Attivita where idAttivita = " +idAttivita);
            // Either the row or the column may be missing, in which case the text view keeps its
            // layout default.
            if(contentValues!=null){
                if(contentValues.get("Annotazioni")!=null){
                    textAnnotazioni.setText(contentValues.getAsString("Annotazioni"));
                }
            }
        }

        /*cerco una nota da editext*/
        editTextCercaNota.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Requeries the whole list after every edit of the search box, including deletions
                // down to an empty string.
                popolaListView();
            }
        });

        // Keeps ricordaNotaValore in step with the checkbox so save can read an int rather than
        // the view.
        ricordaNota.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    ricordaNotaValore = 1;
                }else{
                    ricordaNotaValore = 0;
                }

            }
        });

        // Outside annotations mode the + button is shown so new notes can be written.
        if(idTipologiaNote!=0){
            /*NON siamo in annotazioni, quindi faccio vedere i comandi*/
            if(Sessione.getSoloDocumentale()!=0 && idTipologiaNote==0){
              /*se solo il documentale sono abilitato e aggiungere note generali ma non documentali */
                nuovaNota.setVisibility(View.GONE);
            }else{
                nuovaNota.setVisibility(View.VISIBLE);
            }
        }

        /*quando clicco sul + mostro il layout per l'inserimento di una nuova nota*/
        nuovaNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /*quando apro premo la freccia torporo indietro*/
                if(!pannelloNotaAperto){
                    ((ImageButton) v).setImageResource(R.drawable.back);
                    layout.setVisibility(View.VISIBLE);
                    pannelloNotaAperto = true;

                }else{ /*se faccio il back resetto tutto*/
                    // Discards the draft, including attachments not yet saved, because they live
                    // only in listaAllegati.
                    idNota = 0;
                    layout.setVisibility(View.GONE);
                    editTextNote.setText("");
                    checkBoxEvidenzia.setChecked(false);
                    listaAllegati.clear();
                    listViewAllegati.setVisibility(View.GONE);
                    ((ImageButton) v).setImageResource(R.drawable.nuovo);
                    pannelloNotaAperto = false;
                }
            }
        });

        /*quando clicco su aggiungi nota salvo nota, crea id nota salva allegati*/
        Button buttonSalvaNota = (Button) v.findViewById(R.id.buttonAggiungiNota);
        // Inserts a new note or updates the one being edited, stores any new attachments, then
        // resets the panel and reloads the list.
        buttonSalvaNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHandler myDatabaseHandler= new DatabaseHandler(getActivity());
                /*salvo nuova nota*/
                ContentValues contentValues = new ContentValues();
                // No note loaded for editing, so a new row is created with an id taken from the
                // handler.
                if(idNota == 0){
                    // The id is fetched before the insert so the attachment rows below can point
                    // to it through idNota.
                    idNota = myDatabaseHandler.getProssimoId(new NoteClienti());

                    contentValues.put("idNota",idNota);
                    contentValues.put("nota",editTextNote.getText().toString());
                    if(checkBoxEvidenzia.isChecked()) {
                        contentValues.put("inRilievo", 1);
                    }else{
                        contentValues.put("inRilievo", 0);
                    }
                    contentValues.put("idTipoNota",idTipologiaNote); /* id tipo nota*/
                    // dataNota and DataInserimento are each read from a new Calendar, so both hold
                    // the time of saving; the list is ordered by dataNota.
                    contentValues.put("dataNota",Utility.dataOraToNumber(Calendar.getInstance()));
                    contentValues.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
                    contentValues.put("idOperatore",Sessione.getidContatto());
                    contentValues.put("idOperatoreNota",Sessione.getidContatto());
                    contentValues.put("idAnagrafica",idCliente);
                    contentValues.put("idDitta",Sessione.getIdDitta());
                    // The reminder flag set in the panel is copied into the note row.
                    contentValues.put("ricordameloNelleProssimeAttivita",ricordaNotaValore);

                    // A note written from an activity is linked to it and, when the activity has
                    // one, to its idOrdinePreventivo as well.
                    if(idAttivita!=0){

                        /*controllo se esiste la nota ordine*/
                        ContentValues contentValuesAttivita = myDatabaseHandler.getRecord("select idOrdinePreventivo from Attivita where idAttivita = "+idAttivita);
                        if(contentValuesAttivita!=null){
                            if(contentValuesAttivita.get("idOrdinePreventivo")!=null){
                                contentValues.put("idOrdinePreventivo", contentValuesAttivita.getAsInteger("idOrdinePreventivo"));
                            }
                        }
                        contentValues.put("idAttivita", idAttivita);
                    }

                    // The component is stored only together with a subject; idSoggettoRicambi is
                    // ignored when idSoggetto is 0.
                    if(idSoggetto !=0){
                        contentValues.put("idSoggetto",idSoggetto);
                        if(idSoggettoRicambi != 0){
                            contentValues.put("idSoggettoRicambi",idSoggettoRicambi);
                        }
                    }
                    // Inserted before the attachments, whose rows reference this idNota.
                    myDatabaseHandler.insert(new NoteClienti(),contentValues);

                    /*salvo nuovo alleganto nota*/
                    if(listaAllegati.size() > 0){
                        for(int i = 0; i< listaAllegati.size(); i++){
                            Allegato a = listaAllegati.get(i);

                                // Only attachments added in this panel (idAllegato 0) are written;
                                // rows loaded from the database already exist.
                                if(a.idAllegato == 0){
                                    ContentValues contentValues1 = new ContentValues();
                                    // Each new attachment asks for its own next id, so two pending
                                    // images get two separate rows.
                                    contentValues1.put("idAllegato",myDatabaseHandler.getProssimoId(new AllegatiNote()));
                                    contentValues1.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
                                    contentValues1.put("descrizioneAllegato",a.descrizione);
                                    contentValues1.put("idNota",idNota);
                                    contentValues1.put("idOperatore",Sessione.getidContatto());
                                    contentValues1.put("nomeFile",a.nomeFIle);
                                    contentValues1.put("daSincronizzare",1);
                                    myDatabaseHandler.insert(new AllegatiNote(), contentValues1);

                                    // Writes the bitmap to storage under the generated nomeFile,
                                    // the same name stored in the row.
                                    Utility.salvaAllegato(a.icona,a.nomeFIle);
                                }

                        }


                    }

                }else{
                    /*altrimenti modifico la nota selezionata*/

                    contentValues.put("nota",editTextNote.getText().toString());
                    if(checkBoxEvidenzia.isChecked()) {
                        contentValues.put("inRilievo", 1);
                    }else{
                        contentValues.put("inRilievo", 0);
                    }
                    contentValues.put("idTipoNota",idTipologiaNote);
                    contentValues.put("DataModifica",Utility.dataOraToNumber(Calendar.getInstance()));

                    contentValues.put("idOperatoreNota",Sessione.getidContatto());
                    contentValues.put("idOperatore",Sessione.getidContatto());
                    contentValues.put("idAnagrafica",idCliente);
                    contentValues.put("idDitta",Sessione.getIdDitta());
                    contentValues.put("daSincronizzare",1);
                    contentValues.put("ricordameloNelleProssimeAttivita",ricordaNotaValore);
                    if(idSoggettoRicambi != 0){
                        contentValues.put("idSoggettoRicambi",idSoggettoRicambi);
                    }

                    // The update is limited to the note being edited by its idNota.
                    ContentValues where = new ContentValues();
                    where.put("idNota",idNota);
                    myDatabaseHandler.update(new NoteClienti(), contentValues, where);

                    /*modifico eventuali allegati*/
                    if(listaAllegati.size() > 0){
                        for(int i = 0; i< listaAllegati.size(); i++){
                            Allegato a = listaAllegati.get(i);

                            // Here too only attachments added while editing are inserted; edits to
                            // existing ones were already saved by their own dialog.
                            if(a.idAllegato == 0){
                                ContentValues contentValues1 = new ContentValues();
                                contentValues1.put("idAllegato",myDatabaseHandler.getProssimoId(new AllegatiNote()));
                                contentValues1.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
                                contentValues1.put("descrizioneAllegato",a.descrizione);
                                contentValues1.put("idNota",idNota);
                                contentValues1.put("idOperatore",Sessione.getidContatto());
                                contentValues1.put("nomeFile",a.nomeFIle);
                                contentValues1.put("daSincronizzare",1);

                                myDatabaseHandler.insert(new AllegatiNote(), contentValues1);
                                Utility.salvaAllegato(a.icona,a.nomeFIle);
                            }

                        }


                    }

                }

                /*resetto tutto per memorizzare nuova nota*/
                idNota = 0;
                editTextNote.setText("");
                checkBoxEvidenzia.setChecked(false);
                listaAllegati.clear();
                listViewAllegati.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                nuovaNota.setImageResource(R.drawable.nuovo);
                pannelloNotaAperto = false;

                // Closed before popolaListView, which opens its own handler.
                myDatabaseHandler.close();

                 /*popolo listView di tutte le note*/
                 popolaListView();

            }
        });

        /*scegli a chi è indirizzato il ricambio collegato alla nota*/
        spinnerComponente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Lists the components of the current subject, ordered by prefix, to choose which
                // one the note refers to.
                DatabaseHandler myDatabaseHandler= new DatabaseHandler(getContext());
                ArrayList<ContentValues> componentiVal = myDatabaseHandler.eseguiQuery(" SELECT nome, prefissoCompleto, idSoggettoRicambi from SoggettiRicambi where idSoggetto = "+idSoggetto+" ORDER BY prefissoCompleto");
                myDatabaseHandler.close();
                // With no components the tap does nothing and idSoggettoRicambi keeps its value.
                if (componentiVal.size()!=0) {
                    // One slot more than the rows, because index 0 means no component. With 2 rows
                    // the array has 3 entries, and which = 2 maps to componentiVal row 1.
                    String componenti[] = new String[componentiVal.size()+1];
                    componenti[0] = "Nessun componente";
                    /*la posizione 0 è riservata a "Nessun componente"*/
                    for (int i = 1; i <= componentiVal.size(); i++) {
                        // A row missing nome or prefix leaves its slot null, yet it still shifts
                        // the indices the same way.
                        if(componentiVal.get(i - 1).get("nome")!=null && componentiVal.get(i - 1).get("prefissoCompleto")!=null){
                            componenti[i] =  componentiVal.get(i - 1).getAsString("prefissoCompleto")+" "+componentiVal.get(i - 1).getAsString("nome");
                        }
                    }
                    Utility.mostraSelezioneDialog(getString(R.string.filtro_componente_ricambi), componenti, getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Undoes the +1 offset from the array; which 0 clears the choice back
                            // to 0.
                            if(which > 0) {
                                idSoggettoRicambi = componentiVal.get(which - 1).getAsInteger("idSoggettoRicambi");

                            } else {
                                idSoggettoRicambi = 0;

                            }
                            spinnerComponente.setText(componenti[which]);
                        }
                    });
                }

            }
        });


        /*quando clicco su un allegato lo modifico*/
        listViewAllegati.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

                // Cleared first so a crop left over from an earlier dialog cannot leak into this
                // one.
                anteprimaModifica = null;
                btmModifica = null;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                LayoutInflater inflater = getLayoutInflater();
                final LinearLayout pop = (LinearLayout) inflater.inflate(R.layout.popup_allegato, null);
                final EditText descrizione = (EditText) pop.findViewById(R.id.editText);
                final Allegato documento = listaAllegati.get(position);
                descrizione.setText(documento.descrizione);

                // Setting this field routes the next crop result into this dialog's preview rather
                // than the new-attachment dialog.
                anteprimaModifica = (ImageView) pop.findViewById(R.id.imageView2);
                anteprimaModifica.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        // Show only images, no videos or anything else
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);

                        // Select folder
                        Uri outputFileUri = Utility.getUriForFile(getContext(), new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_foto.png"));
                        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                outputFileUri);

                        // Chooser of filesystem options.
                        Intent chooserIntent = Intent.createChooser(intent,
                                getString(R.string.seleziona_icona));

                        // Add the camera options.
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                new Parcelable[]{cameraIntent});

                        // Request code 1 is the pick step; onActivityResult follows it with the
                        // crop, request 2.
                        startActivityForResult(chooserIntent, 1);




                    }
                });

                anteprimaModifica.setImageBitmap(documento.icona);


                alertDialog.setView(pop);
                alertDialog.setPositiveButton(getActivity().getString(R.string.salva),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                // Read by position again when Save is pressed; this assumes
                                // listaAllegati has not been reordered meanwhile.
                                Allegato a = listaAllegati.get(position);
                                ContentValues contentValuesNote = new ContentValues();
                                ContentValues whereNote = new ContentValues();


                                // Updates the database row with this attachment's id; the
                                // in-memory item is changed just below.
                                whereNote.put("idAllegato",a.idAllegato);

                                contentValuesNote.put("DataModifica",Utility.dataOraToNumber(Calendar.getInstance()));
                                contentValuesNote.put("descrizioneAllegato",descrizione.getText().toString());
                                contentValuesNote.put("idOperatore",Sessione.getidContatto());
                                contentValuesNote.put("daSincronizzare",1);
                                myDatabaseHandler.update(new AllegatiNote(), contentValuesNote, whereNote);

                                a.descrizione  = descrizione.getText().toString();
                                // The stored image is rewritten only if a new crop came in while
                                // the dialog was open.
                                if(btmModifica!=null){
                                    a.icona = btmModifica;
                                    Utility.salvaAllegato(a.icona,a.nomeFIle);
                                }
                                /*ricarico allegati*/
                                popolaAllegati(true);




                            }});
                alertDialog.setNegativeButton(getActivity().getString(R.string.annulla),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.cancel();
                            }});

                alertDialog.create().show();



            }
        });

        // The long-press menus for both lists are built in onCreateContextMenu.
        registerForContextMenu(listaNote);

        registerForContextMenu(listViewAllegati);

        /*premere su carica allegato */
        caricaAllegato.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Null here means the next crop result becomes a new attachment rather than an
                // edit.
                anteprimaModifica = null;
                // When camera access is denied the permission is requested and no chooser opens;
                // the user has to tap again after granting it.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {

                    ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CAMERA}, 1);

                } else { // Android version is lesser than 6.0 or the permission is already granted.

                    Intent intent = new Intent();
                    // Show only images, no videos or anything else
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    // Select folder
                    File file = new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_foto.png");
                    Uri outputFileUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        outputFileUri = FileProvider.getUriForFile(getContext(), "app.outlink.gol.provider", file);
                    } else {
                        outputFileUri = Uri.fromFile(file);
                    }
                    final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            outputFileUri);


                    // Chooser of filesystem options.
                    Intent chooserIntent = Intent.createChooser(intent,
                            getString(R.string.seleziona_icona));

                    // Add the camera options.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            new Parcelable[]{cameraIntent});

                    // Same request code as the edit flow; anteprimaModifica alone tells the two
                    // flows apart in onActivityResult.
                    startActivityForResult(chooserIntent, 1);

                }

            }
        });

        // The operators-info button is shown only when not in a subject context; it opens the
        // contacts pop-up for the current activity.
        if(idSoggetto!=0){
            infoOperatori.setVisibility(View.INVISIBLE);
        }else{
            infoOperatori.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context contesto = getContext();
                    // getContext() is null once the fragment is detached, so the tap is then
                    // ignored.
                    if(contesto != null){
                        Intent intent = new Intent(contesto, mostraContattiActivityPopUp.class);
                        intent.putExtra("idAttivita", idAttivita);
                        contesto.startActivity(intent);
                    }
                }
            });
        }

        // The component picker only makes sense for a subject, so it stays hidden otherwise.
        if(idSoggetto != 0){
            spinnerComponente.setVisibility(View.VISIBLE);
        }

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        popolaListView();
    }

    /**
     * Rebuilds the notes list from the database using the search text and the fragment's scope,
     * and reopens the panel when scriviNota is 1.
     */
    public void popolaListView(){
        String valoreRicerca = editTextCercaNota.getText().toString();
        String where = "";
        String args[] = null;
        // matches("") is true only for an empty string, so any typed character, even a space,
        // turns on the text filter.
        if(!valoreRicerca.matches("")) {
            // The same pattern fills all three placeholders: typing "ab" gives "%ab%", matched
            // against the note text and the operator's first and last name.
            args = new String[3];
            args[0] = "%" + editTextCercaNota.getText().toString() + "%";
            args[1] = "%" + editTextCercaNota.getText().toString() + "%";
            args[2] = "%" + editTextCercaNota.getText().toString() + "%";
            where = " and (NoteClienti.nota like ? or Contatti.Nome like ? or Contatti.Cognome like ?) ";
        }

        // Scope in priority order: subject notes, then activity notes, otherwise only notes not
        // tied to an order.
        if(idSoggetto!=0){
            where = where + " and NoteClienti.idSoggetto = "+idSoggetto;
        }else if(idAttivita !=0){
            where = where + " and NoteClienti.idAttivita = "+idAttivita;
        }else{
            where = where + " and coalesce(NoteClienti.idOrdinePreventivo, 0) = 0";
        }

        listaNote.invalidate();
        // Stored in the field so the attachment context menu can reuse it after this method closes
        // it.
        myDatabaseHandler= new DatabaseHandler(getActivity());
        // Inner joins keep only notes whose operator is in Contatti and whose type is in
        // TipologiaNote; the left joins just add ticket, order cuv and subject name. Rows flagged
        // daCancellare are left out, and the newest note comes first.
        String query = "select NoteClienti.*, Contatti.Nome, Contatti.Cognome, Attivita.codTicket, OrdiniPreventivi.cuv, ScadenziarioSoggetti.nome " +
                "from NoteClienti inner join Contatti on NoteClienti.idOperatoreNota=Contatti.idContatto " +
                "inner join TipologiaNote on NoteClienti.idTipoNota=TipologiaNote.idTipoNota " +
                "left join Attivita on NoteClienti.idAttivita = Attivita.idAttivita " +
                "left join OrdiniPreventivi on Attivita.idOrdinePreventivo = OrdiniPreventivi.idOrdinePreventivo " +
                "left join ScadenziarioSoggetti on NoteClienti.idSoggetto = ScadenziarioSoggetti.idSoggetto " +
                "where (NoteClienti.daCancellare=0 or NoteClienti.daCancellare is null) " +
                "and NoteClienti.idAnagrafica="+idCliente+" and NoteClienti.idDitta="+Sessione.getIdDitta()+" and NoteClienti.idTipoNota="+idTipologiaNote+where+" order by NoteClienti.dataNota desc";
        // args is null when the search box is empty, matching the query, which then has no
        // placeholders.
        arrayListNote = myDatabaseHandler.eseguiQuery(query, args);

        myDatabaseHandler.close();
        // The adapter gets the fragment so a tap on a note can call modifica.
        BaseAdapterNote adapter = new BaseAdapterNote(getActivity(),arrayListNote);
        adapter.setFragment(this);
        listaNote.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Runs on every refresh, including each search keystroke, so in this mode the panel is
        // forced open each time.
        if(scriviNota == 1){
            nuovaNota.setImageResource(R.drawable.back);
            layout.setVisibility(View.VISIBLE);
            editTextCercaNota.clearFocus();
            editTextNote.setFocusable(true);
            editTextNote.setFocusableInTouchMode(true);
            editTextNote.requestFocus(View.FOCUS_UP);
            editTextNote.requestFocus();
        }

    }

    /*funziona invocata dall'adapter al click in su una nota */
    public void modifica(ContentValues nota, String notaSQL){
        // Only the fragment on screen reacts, since several instances can share the adapter
        // callbacks.
        if(getUserVisibleHint()){
            nuovaNota.setImageResource(R.drawable.back);
            layout.setVisibility(View.VISIBLE);
            editTextNote.setText(notaSQL);
            // getAsInteger returns null if inRilievo is missing, and unboxing it here would throw;
            // the query above always selects that column.
            if(nota.getAsInteger("inRilievo") == 0){
                checkBoxEvidenzia.setChecked(false);
            }else{
                checkBoxEvidenzia.setChecked(true);
            }

            /*salvo tutti i valori utili alla modifica*/
            idNota = nota.getAsInteger("idNota");
            popolaAllegati(true);

            pannelloNotaAperto = true;
        }
    }

    /*Implementa context menu*/
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the fragment on screen builds the menu, so hidden instances sharing the host add
        // nothing.
        if(getUserVisibleHint()){ /*solo fragment visibile*/

            if(v == listaNote){/*se è la lista delle note*/
                ContentValues nota = (ContentValues) listaNote.getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
                // Only the note's author gets Edit and Delete; for others the menu stays empty.
                if(nota.getAsInteger("idOperatoreNota")==Sessione.getidContatto()){ /*solo le note che sono dell'utente*/
                    menu.setHeaderTitle(nota.getAsString("nota"));
                    // Item ids 1 and 2 act on notes, 3 and 4 on attachments; onContextItemSelected
                    // branches on these numbers.
                    menu.add(0, 1, 0, getString(R.string.modifica));
                    menu.add(0, 2, 0, getString(R.string.elimina));
                }
            }


            if(v == listViewAllegati){/*se è la lista degli allegati*/

                Allegato documento = (Allegato) listViewAllegati.getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
                // Checks the database row so deleted attachments, and those not yet saved (no
                // row), get no menu.
                ArrayList<ContentValues> a = myDatabaseHandler.eseguiQuery("select * from AllegatiNote where idAllegato="+documento.idAllegato+" and (daCancellare=0 or daCancellare is null)",null);

                if(a.size() > 0) {
                    ContentValues allegato = a.get(0);
                    // As with notes, only the operator who stored the attachment may edit or
                    // delete it.
                    if (allegato.getAsInteger("idOperatore") == Sessione.getidContatto()) {
                        menu.setHeaderTitle(allegato.getAsString("descrizioneAllegato"));
                        menu.add(0, 3, 0, getString(R.string.modifica));
                        menu.add(0, 4, 0, getString(R.string.elimina));
                    }
                }
            }

        }


    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if(getUserVisibleHint()) {

            // Menu info holds the pressed position, which is used to index whichever list the item
            // refers to.
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final ContentValues nota = (ContentValues) listaNote.getItemAtPosition(info.position);

            if (item.getItemId() == 1) { /*modifico nota*/

                // Editing from the menu takes the same path as tapping a note in the list.
                modifica(nota, nota.getAsString("nota"));
            }

            if (item.getItemId() == 2) { /*elimino nota*/
                Utility.mostraConfermaCancellazioneDialog(getActivity(),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes ahead; any other choice leaves the note as
                        // it is.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());
                            ContentValues where = new ContentValues();
                            where.put("idNota", nota.getAsInteger("idNota"));
                            // A negative id marks a row created only on this device, so it is
                            // removed outright; a positive id is flagged daCancellare plus
                            // daSincronizzare so the deletion can be synced.
                            if (nota.getAsInteger("idNota") < 0) { /*elimino nota creata in locale*/
                                myDatabaseHandler.delete(new NoteClienti().getNomeTabella(), where);
                            } else { /*setto elimina*/
                                ContentValues values = new ContentValues();
                                values.put("daCancellare", 1);
                                values.put("daSincronizzare", 1);
                                myDatabaseHandler.update(new NoteClienti(), values, where);

                            }

                             /*controllo se la nota ha allegati*/
                            ArrayList<ContentValues> a = myDatabaseHandler.eseguiQuery("select * from AllegatiNote where idNota=" + nota.getAsInteger("idNota") + " and (daCancellare=0 or daCancellare is null)", null);
                            if (a.size() > 0) {/*esistono allegati*/
                                for (int i = 0; i < a.size(); i++) {
                                    ContentValues where1 = new ContentValues();
                                    where1.put("idAllegato", a.get(i).getAsInteger("idAllegato"));
                                    // A local attachment loses both its row and its image file; a
                                    // synced one keeps its file and is only flagged.
                                    if (a.get(i).getAsInteger("idAllegato") < 0) { /*cancello allegato inserito in locale*/
                                        myDatabaseHandler.delete(new AllegatiNote().getNomeTabella(), where1);

                                        Utility.eliminaAllegato(a.get(i).getAsString("nomeFile"));
                                    } else { /*setto allegato da cancellare*/
                                        ContentValues values1 = new ContentValues();
                                        values1.put("daSincronizzare", 1);
                                        values1.put("daCancellare", 1);
                                        myDatabaseHandler.update(new AllegatiNote(), values1, where1);
                                    }
                                }
                            }
                            myDatabaseHandler.close();

                            /*azzero tutto*/
                            idNota = 0;
                            editTextNote.setText("");
                            checkBoxEvidenzia.setChecked(false);
                            listaAllegati.clear();
                            listViewAllegati.setVisibility(View.GONE);
                            layout.setVisibility(View.GONE);
                            nuovaNota.setImageResource(R.drawable.nuovo);
                            pannelloNotaAperto = false;
                            /*ricarico note*/
                            popolaListView();
                        }
                    }
                });
            }

            // Same edit dialog as a tap on an attachment, reached from the long-press menu.
            if (item.getItemId() == 3) { /*modifico allegato*/

                // Cleared so only a crop made inside this dialog changes the image.
                anteprimaModifica = null;
                btmModifica = null;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                LayoutInflater inflater = getLayoutInflater();
                final LinearLayout pop = (LinearLayout) inflater.inflate(R.layout.popup_allegato, null);
                final EditText descrizione = (EditText) pop.findViewById(R.id.editText);
                final Allegato documento = listaAllegati.get(info.position);
                descrizione.setText(documento.descrizione);

                // Makes the next crop result go into this preview instead of a new-attachment
                // dialog.
                anteprimaModifica = (ImageView) pop.findViewById(R.id.imageView2);
                anteprimaModifica.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Show only images, no videos or anything else
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);

                        // Select folder
                        Uri outputFileUri = Utility.getUriForFile(getContext(), new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_foto.png"));
                        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                outputFileUri);

                        // Chooser of filesystem options.
                        Intent chooserIntent = Intent.createChooser(intent,
                                getString(R.string.seleziona_icona));

                        // Add the camera options.
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                new Parcelable[]{cameraIntent});

                        // Request 1 again; the crop result then updates btmModifica and this
                        // preview.
                        startActivityForResult(chooserIntent, 1);

                    }
                });

                anteprimaModifica.setImageBitmap(documento.icona);


                alertDialog.setView(pop);
                alertDialog.setPositiveButton(getActivity().getString(R.string.salva),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                // info is final so the Save callback reads the same position the
                                // menu was opened on.
                                Allegato a = listaAllegati.get(info.position);
                                ContentValues contentValuesNote = new ContentValues();
                                ContentValues whereNote = new ContentValues();


                                whereNote.put("idAllegato",a.idAllegato);

                                contentValuesNote.put("DataModifica",Utility.dataOraToNumber(Calendar.getInstance()));
                                contentValuesNote.put("descrizioneAllegato",descrizione.getText().toString());
                                contentValuesNote.put("idOperatore",Sessione.getidContatto());
                                contentValuesNote.put("daSincronizzare",1);
                                // Updates the row with this attachment's id, using the database
                                // handler field.
                                myDatabaseHandler.update(new AllegatiNote(), contentValuesNote, whereNote);

                                a.descrizione  = descrizione.getText().toString();
                                // The image file is rewritten only when a new crop was made in the
                                // dialog.
                                if(btmModifica!=null){
                                    a.icona = btmModifica;
                                    Utility.salvaAllegato(a.icona,a.nomeFIle);
                                }
                                /*ricarico allegati*/
                                popolaAllegati(true);




                            }});
                alertDialog.setNegativeButton(getActivity().getString(R.string.annulla),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.cancel();
                            }});

                alertDialog.create().show();


            }

            // Deletes the pressed attachment with the same local-or-synced rule used for note
            // deletion, without asking for confirmation.
            if (item.getItemId() == 4) { /*elimino allegato*/
                DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());

                ContentValues where1 = new ContentValues();
                Allegato a = listaAllegati.get(info.position);
                where1.put("idAllegato", a.idAllegato);
                // Negative id: the row was never synced, so the row and its image file are both
                // removed.
                if (a.idAllegato < 0) { /*cancello allegato inserito in locale*/
                    myDatabaseHandler.delete(new AllegatiNote().getNomeTabella(), where1);
                    Utility.eliminaAllegato(a.nomeFIle);
                } else { /*setto allegato da cancellare*/
                    // Positive id: only flagged, so the next sync can delete it on the other side.
                    ContentValues values1 = new ContentValues();
                    values1.put("daCancellare", 1);
                    values1.put("daSincronizzare", 1);
                    myDatabaseHandler.update(new AllegatiNote(), values1, where1);
                }
                myDatabaseHandler.close();

                /*ricarto allegati*/
                popolaAllegati(true);
            }
        }

        // Always hands the item on to the superclass, whether or not it was handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Intent goToEdit = new Intent(getActivity(), CropImage.class);
            final File file = new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_foto.png");
            Uri appoggioUri = null;

            // A gallery pick comes back as a content URI and is copied into temp_foto.png so
            // CropImage also gets a file path; a camera shot was already written there through
            // EXTRA_OUTPUT.
            if(data != null && data.getData() != null) { // is Gallery
                appoggioUri =  data.getData();
                try {
                    InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                    FileOutputStream out = new FileOutputStream(file);

                    Utility.copyStream(in, out);
                    out.close();
                    in.close();
                }
                catch(Exception ex) {
                    // A failed copy is only logged; the crop still starts, with whatever the temp
                    // file holds.
                    ex.printStackTrace();
                }
            } else { // is Camera
                appoggioUri = Uri.fromFile(file);
            }



            // image-path is where CropImage reads and writes; aspect 0/0 with scale true leaves
            // the crop ratio free.
            goToEdit.putExtra("image-path", file.getPath());
            goToEdit.setData(appoggioUri);
            goToEdit.putExtra("scale",true);
            goToEdit.putExtra("aspectX", 0);
            goToEdit.putExtra("aspectY", 0);
            try{
                // Request 2 brings the cropped image back below; a failure to start the crop
                // screen is ignored.
                startActivityForResult(goToEdit, 2);
            } catch(Exception e) {
            }


        }

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) { // the image was edited /*alleganto immagine appena tagliata popup*/
            String imagePath = data.getStringExtra("image-path");

            // Without a path there is nothing to decode, so the result is dropped.
            if(imagePath == null)
                return;

            // decodeFile returns null if the file cannot be read, so the preview would then be
            // empty.
            final Bitmap btmIcona = BitmapFactory.decodeFile(imagePath);

            // An open edit dialog gets the image only in memory; it is saved when that dialog's
            // Save is pressed.
            if(anteprimaModifica!=null){ /*se esiste anteprima signica che devo modificare allegato esitente*/
                btmModifica = btmIcona;
                anteprimaModifica.setImageBitmap(btmIcona);
            }else {
                /**aggiungo nuovo allegato*/
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getLayoutInflater();
                final LinearLayout pop = (LinearLayout) inflater.inflate(R.layout.popup_allegato, null);
                final EditText descrizione = (EditText) pop.findViewById(R.id.editText);
                ImageView anteprima = (ImageView) pop.findViewById(R.id.imageView2);
                anteprima.setImageBitmap(btmIcona);

                alertDialog.setView(pop);
                alertDialog.setPositiveButton(getActivity().getString(R.string.salva),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // listaAllegati is created with the field, so this only covers the
                                // field having been set to null.
                                if (listaAllegati == null) {
                                    listaAllegati = new ArrayList<>();
                                }
                                /*memorizzo documento in arrayList - listaAllegati - */
                                Allegato allegato = new Allegato();
                                allegato.descrizione = descrizione.getText().toString();
                                allegato.icona = btmIcona;
                                // The name comes from the current time in ms, for example
                                // ALL_1700000000000.png, and is used both for the file and for the
                                // row written on note save.
                                allegato.nomeFIle = "ALL_" + System.currentTimeMillis() + ".png";
                                listaAllegati.add(allegato);
                                // false keeps the unsaved in-memory items instead of reloading
                                // them from the database.
                                popolaAllegati(false);
                            }
                        });
                alertDialog.setNegativeButton(getActivity().getString(R.string.annulla),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                alertDialog.create().show();

            }

        }
    }


/*queryDb  = true carico la lista allegati dal db  false =>no*/
    private void popolaAllegati(boolean queryDb){

        if(queryDb) {
            // Clearing first drops any pending attachments with idAllegato 0, since they have no
            // row to reload from.
            listaAllegati.clear();
            DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());
            // Uses the idNota field, so it must be set before this call; with idNota 0 the list is
            // filled from rows linked to note 0, if there are any.
            ArrayList<ContentValues> a = myDatabaseHandler.eseguiQuery("select * from AllegatiNote where idNota=" + idNota + " and (daCancellare=0 or daCancellare is null)", null);
            myDatabaseHandler.close();

            for (int i = 0; i < a.size(); i++) {
                Allegato allegato = new Allegato();
                allegato.descrizione = a.get(i).getAsString("descrizioneAllegato");
                allegato.nomeFIle = a.get(i).getAsString("nomeFile");
                allegato.idAllegato = a.get(i).getAsInteger("idAllegato");

                try {

                    // Images are read from the shared attachments folder by file name; a missing
                    // file gives a null icon.
                    allegato.icona = BitmapFactory.decodeFile(Allegato.CARTELLA_ALLEGATI + File.separator + allegato.nomeFIle);
                    listaAllegati.add(allegato);
                } catch (Exception e) {

                }
            }

        }
        // The list is made visible here because the panel and delete paths hide it with GONE.
        listViewAllegati.setVisibility(View.VISIBLE);
        listViewAllegati.invalidate();

        // A new adapter over the same list object, so later changes to listaAllegati show up on
        // the next refresh.
        BaseAdapterAllegati adapter = new BaseAdapterAllegati(getActivity(),listaAllegati);

        listViewAllegati.setAdapter(adapter);

    }



}
