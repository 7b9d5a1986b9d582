/*
 * Lists the attachments of one supplier order and opens or downloads the tapped one. Rows come
 * from FileOrdiniFornitore for the order id in the intent, optionally narrowed by a
 * dataInserimento substring. The shared attachment layout is reused with its add button hidden, so
 * the list is read-only. On tap, the local name is built from the stored nomeFittizzio and the
 * real extension. An existing file is handed to a viewer by MIME type. A missing one is fetched
 * from the configured server when the device is online.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.adapters.BaseAdapterFileOrdiniFornitore;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileOrdiniFornitore;

import java.io.File;
import java.util.ArrayList;

public class AllegatiOrdiniFornitore extends GOLActivity {

    ListView listViewAllegati;
    TextView textViewIntestazione;
    ArrayList<ContentValues> arrayListAllegati = new ArrayList<>();
    int idFile = 0;
    int idOrdiniFornitore;
    String dataInserimento = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisualizzazionePopup(100, 10);
        setContentView(R.layout.activity_allegati_attivita);
        listViewAllegati = (ListView)findViewById(R.id.listViewAllegati);
        textViewIntestazione = (TextView)findViewById(R.id.textViewIntestazione);

        ImageButton btnNuovoAllegato = (ImageButton) findViewById(R.id.imageButtonNuovoAllegato);
        btnNuovoAllegato.setVisibility(View.GONE);

        textViewIntestazione.setText(getResources().getString(R.string.allegati));
        idOrdiniFornitore = getIntent().getIntExtra("idOrdiniFornitore", 0);
        // With the extra present, the text is appended to the list query as a substring match,
        // e.g. "o'k" becomes LIKE '%o''k%'. Without it the field stays empty and adds no
        // condition.
        if(getIntent().getStringExtra("dataInserimento")!=null){
            // apici raddoppiati per non spezzare la stringa SQL
            dataInserimento = " AND dataInserimento LIKE '%"+getIntent().getStringExtra("dataInserimento").replace("'", "''")+"%' ";
        }


        popolaListView();

        listViewAllegati.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentValues allegato = arrayListAllegati.get(position);
                String nomeFile = allegato.getAsString("nomeFile");
                // The extension is kept with its dot. A name with no dot gives an empty
                // extension.
                int punto = nomeFile.lastIndexOf(".");
                String estensione = punto >= 0 ? nomeFile.substring(punto) : "";
                String nomeFittizio = allegato.getAsString("nomeFittizzio");
                // nomeFittizzio holds a ".xxx" placeholder that is swapped for the real extension,
                // e.g. nomeFile "report.pdf" and nomeFittizzio "123.xxx" give "123.pdf".
                nomeFittizio = nomeFittizio.replace(".xxx", estensione);
                String file = FileOrdiniFornitore.CARTELLA_ALLEGATI + File.separator + nomeFittizio;
                File localFile = new File(file);

                if(localFile.exists()){
                    Intent docIntent = new Intent(Intent.ACTION_VIEW);
                    docIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    boolean eseguiIntent = false;

                    // The name is lowercased so ".PDF" and ".pdf" match alike. The suffix tests
                    // are separate ifs, but a name can end with only one of them, so at most one
                    // type is set.
                    String tmp = localFile.getName().toLowerCase();
                    if (tmp.endsWith(".pdf")) {
                        docIntent.setDataAndType(Utility.getUriForFile(AllegatiOrdiniFornitore.this, localFile), "application/pdf");
                        eseguiIntent = true;
                    }
                    if (tmp.endsWith(".txt")) {
                        docIntent.setDataAndType(Utility.getUriForFile(AllegatiOrdiniFornitore.this, localFile), "text/plain");
                        eseguiIntent = true;
                    }
                    if (tmp.endsWith(".png") || tmp.endsWith(".bmp") || tmp.endsWith(".jpg") || tmp.endsWith(".gif") || tmp.endsWith(".jpeg") ) {
                        docIntent.setDataAndType(Utility.getUriForFile(AllegatiOrdiniFornitore.this, localFile), "image/*");
                        eseguiIntent = true;
                    }
                    if (tmp.endsWith(".gz") || tmp.endsWith(".rar") || tmp.endsWith(".zip")) {
                        // The nested test gives application/zip for .zip and
                        // application/x-rar-compressed for .rar. Anything else reaching this
                        // branch ends in .gz and gets application/gzip.
                        docIntent.setDataAndType(Utility.getUriForFile(AllegatiOrdiniFornitore.this, localFile), tmp.endsWith(".zip") ? "application/zip" : tmp.endsWith(".rar") ? "application/x-rar-compressed" : "application/gzip");
                        eseguiIntent = true;
                    }

                    // An unrecognised extension sends the intent with only the URI and no type,
                    // leaving the system to pick a viewer. In either path, a failure to start a
                    // viewer shows the "application not found" dialog.
                    if(eseguiIntent) {
                        try {
                            AllegatiOrdiniFornitore.this.startActivity(docIntent);
                        } catch (Exception e) {
                            Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.applicazione_no_trovata), AllegatiOrdiniFornitore.this, getString(R.string.ok));
                        }
                    }else{
                        try {
                            docIntent.setData(Utility.getUriForFile(AllegatiOrdiniFornitore.this, localFile));
                            AllegatiOrdiniFornitore.this.startActivity(docIntent);
                        } catch (Exception e) {
                            Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.applicazione_no_trovata), AllegatiOrdiniFornitore.this, getString(R.string.ok));
                        }
                    }
                }else{
                    /** Se il file non esiste, prova a scaricarlo */
                    File dirFoto = new File(FileOrdiniFornitore.CARTELLA_ALLEGATI);
                    // The attachment folder is created before the download so the destination file
                    // has a directory to go into.
                    if(!dirFoto.exists()){
                        dirFoto.mkdir();
                    }
                    if(Utility.isOnline(AllegatiOrdiniFornitore.this)) {
                        // The server URL and the stored mail and password are read from the "GOL"
                        // preferences.
                        SharedPreferences pref = getSharedPreferences("GOL", MODE_PRIVATE);
                        String urlServer = Utility.getURL(pref);
                        String utente = pref.getString("mail", "");
                        String password = pref.getString("password", "");

                        /** Compone l'url */
                        if(urlServer.matches("")){
                            // Without a server URL no download is attempted.
                            Toast.makeText(AllegatiOrdiniFornitore.this, getString(R.string.inserire_url), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The username and password are URI-encoded. The file name is the raw
                        // nomeFittizzio with only spaces replaced by %20, so the server gets the
                        // ".xxx" placeholder name while the file is saved under the resolved name.
                        String url = urlServer+"/DownloadAllegati.aspx?idDitta="+Sessione.getIdDitta()+"&u="+Uri.encode(utente)+"&p="+Uri.encode(password)+"&f="+allegato.getAsString("nomeFittizzio").replace(" ","%20")+"&tipo=OrdiniFornitore&idFile="+allegato.getAsInteger("idFile");

                        try {
                            File destinazione = new File(FileOrdiniFornitore.CARTELLA_ALLEGATI + File.separator + nomeFittizio);
                            // Any exception from the download is caught and ignored, so the tap
                            // simply ends. Once the file exists locally, a later tap takes the
                            // open branch.
                            Utility.downloadFile(AllegatiOrdiniFornitore.this, url, nomeFittizio, destinazione);
                        }catch(Exception e){

                        }


                    }else{
                        Toast.makeText(AllegatiOrdiniFornitore.this, getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


    }

    private BaseAdapterFileOrdiniFornitore baseAdapterAllegati = null;
    /**
     * Refills arrayListAllegati in place so the adapter, which keeps this same list, only needs
     * notifyDataSetChanged after the first load. Rows are ordered by idFile.
     */
    private void popolaListView(){
        arrayListAllegati.clear();
        DatabaseHandler db = new DatabaseHandler(this);
        db = new DatabaseHandler(this);
        arrayListAllegati.addAll(db.eseguiQuery("select idFile, idOrdiniFornitore, nomeFile, nomeFittizzio from FileOrdiniFornitore where idOrdiniFornitore = "+idOrdiniFornitore+dataInserimento+" order by idFile", null));
        db.close();

        if(baseAdapterAllegati == null){
            baseAdapterAllegati = new BaseAdapterFileOrdiniFornitore(AllegatiOrdiniFornitore.this, arrayListAllegati);
            listViewAllegati.setAdapter(baseAdapterAllegati);
        }else{
            baseAdapterAllegati.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Closes the screen. It takes a View so it can serve as a click handler.
     */
    public void chiudi(View v){
        finish();
    }
}
