/*
 * Shows one activity's header and, below it, the child activities that have it as
 * idAttivitaMaster. The header holds the description, the customer and, when set, the operating
 * site. The children are grouped under the tree of subjects they belong to. onResume reloads the
 * header and calls popolaLista, which queries the children with a text filter and builds a
 * depth-first subject tree through _trovaFigli. It then interleaves each subject node with its
 * activities and drops subject nodes with no activity beneath them. Tapping a subject node opens
 * SoggettoActivity. A static reference to the running instance is kept and cleared in onDestroy.
 * onActivityResult refreshes one row's attachment flag after a child screen closes.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.adapters.BaseAdapterAttivitaDettaglio;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class AttivitaDettaglioActivity extends GOLActivity {

    private int idAttivita = 0;
    /**
     * ricercaQr = 1 means the screen was opened from a search: the search field is pre-filled and
     * tinted, and the list starts filtered by ricercaTestuale.
     */
    private int ricercaQr = 0;
    private String ricercaTestuale = "";
    private ListView lista = null;
    private EditText editCerca = null;
    /**
     * Set to 1 when the optional LIMAT section is active; popolaLista copies it into every row as
     * a column for the adapter.
     */
    int mostraSezioneListaMateriale = 0;
    private boolean _isStartStopFiglieAttivo = true;
    /**
     * Cache pair for isStartStopFiglieAttivo: this flag says whether the value still has to be
     * computed.
     */
    private boolean controllaSeStartEStopFiglioAttivo = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // N BinRIGHE VISUALIZZATE, N.BIN ORIZZONTALE
        setVisualizzazionePopup(100, 10);
        setContentView(R.layout.activity_attivita_dettaglio);
        // ATTIVITA
        this.idAttivita = getIntent().getIntExtra("idAttivita", 0);
        this.ricercaQr = getIntent().getIntExtra("ricercaQr", 0);
        this.ricercaTestuale = getIntent().getStringExtra("ricercaTestuale");
        this.lista = (ListView) findViewById(R.id.listViewFigli);
        editCerca = (EditText) findViewById(R.id.editCerca);
        editCerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        //controlla attributo opzionale "lista materiali"
        if (Utility.verificaSezioneOpzionaleAttiva("LIMAT", this))
            mostraSezioneListaMateriale = 1;

        // Published before any list loads; onDestroy clears it only if it still points at this
        // instance, so destroying an older instance does not unset a newer one.
        AttivitaDettaglioActivity.attivitaDettaglioInstance = this;

        this.lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ContentValues item = (ContentValues) lista.getItemAtPosition(position);
                // Only subject nodes carry the ramo key, so taps on activity rows do nothing here.
                if (item.containsKey("ramo")) {
                    Intent intent = new Intent(AttivitaDettaglioActivity.this, SoggettoActivity.class);
                    intent.putExtra("idSoggetto", item.getAsInteger("idSoggetto"));
                    startActivity(intent);
                }
            }
        });


        // The tint marks that the list starts filtered; ricercaTestuale is null when the extra is
        // missing.
        if (ricercaQr == 1) {
            editCerca.setBackgroundColor(Color.parseColor("#fa898f"));
            editCerca.setText(ricercaTestuale);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ottieni le informazioni relative all'attività
        DatabaseHandler db = new DatabaseHandler(this);
        ArrayList<ContentValues> _attivita = db.eseguiQuery("Select Attivita.*,Anagrafica.RagioneSociale,SediOperative.SedeOperativa from Attivita left join Anagrafica on Attivita.idAnagrafica=Anagrafica.idAnagrafica left join SediOperative on attivita.idSedeOperativa=SediOperative.idSedeOperativa  where idAttivita=" + idAttivita, null);
        if (_attivita.size() > 0) {
            ((TextView) findViewById(R.id.textViewAttivita)).setText(_attivita.get(0).getAsString("Descrizione"));
            ((TextView) findViewById(R.id.textViewCliente)).setText(getString(R.string.cliente) + ": " + _attivita.get(0).getAsString("RagioneSociale"));
            // The site line is shown only when idSedeOperativa is neither null, nor the text null,
            // nor 0; a left join with no site gives null and hides it.
            if (_attivita.get(0).getAsString("idSedeOperativa") != null && !_attivita.get(0).getAsString("idSedeOperativa").matches("null") && _attivita.get(0).getAsInteger("idSedeOperativa") != 0) {
                ((TextView) findViewById(R.id.textViewSede)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textViewSede)).setText(getString(R.string.presso) + " " + _attivita.get(0).getAsString("SedeOperativa"));
            } else
                ((TextView) findViewById(R.id.textViewSede)).setVisibility(View.GONE);

        }
        db.close();
        // The list is rebuilt on every resume, so changes made in screens opened from it show up
        // on return.
        if (ricercaQr == 1)
            popolaLista(ricercaTestuale);
        else
            popolaLista("");
    }


    public void popolaLista(String filtro) {

        DatabaseHandler db = new DatabaseHandler(this);

        Integer idParent = 0;
        ArrayList<ContentValues> dest = new ArrayList<>();
        // String.valueOf turns a null filter into the text null. Single quotes are doubled for the
        // LIKE literals. An empty filter matches every child whose description, subject name or
        // idTestuale is not null, since like '%%' matches any non-null text.
        String filtroSql = String.valueOf(filtro).replace("'", "''");

        // Each row gets counters and 0/1 flags for the adapter: extra data in total, extra data
        // with negative ids, mandatory applicable extra data still empty, material-list links and
        // attachments. It also gets presentiRapportini, which keeps the stored value unless it is
        // an empty string and then checks RapportiniDettaglio.
        ArrayList<ContentValues> results = db.eseguiQuery("Select Attivita.*, '" + mostraSezioneListaMateriale + "' as mostraSezioneListaMateriale" +
                ",ScadenziarioSoggetti.nome" +
                ",ScadenziarioSoggetti.nomeCompleto" +
                ",ScadenziarioSoggetti.idTestuale" +
                ",(select count(*) from DatiUlterioriAttivita where idAttivita=Attivita.idAttivita) as datiUlteriori" +
                ",(select count(*) from DatiUlterioriAttivita where DatiUlterioriAttivita.idAttivita=Attivita.idAttivita and idDatoUlterioreAttivita<0) as datiUlterioriIns" +
                ", (select count(*) from DatiUlterioriAttivita where idAttivita=Attivita.idAttivita and obbligatorio=1 and nonApplicabile=0 and (valore='' or valore is null)) as datiUlterioriMancanti" +
                ", case when exists (select * from AssApprovigionamentoOrdiniPrevDett where idOrdinePreventivoDettaglio = Attivita.idOrdinePreventivoDettaglio) then 1 else 0 end as rigaListaMateriale" +
                ", case when exists (select * from AttivitaMaterialeEvadibilita where AttivitaMaterialeEvadibilita.idAttivita = Attivita.idAttivita) then 1 else 0 end as rigaListaMaterialeAttivita" +
                ", case when Attivita.presentiRapportini = '' then case when exists (select * from RapportiniDettaglio where idAttivita = Attivita.idAttivita) then 1 else 0 end else Attivita.presentiRapportini end as presentiRapportini" +
                ", case when exists (select * from FileAttivita where idAttivita = Attivita.idAttivita) then 1 else 0 end as presentiAllegati" +
                " from attivita " +
                " left join ScadenziarioSoggetti on Attivita.idSoggetto=ScadenziarioSoggetti.idSoggetto" +
                " where idAttivitaMaster=" + idAttivita +
                " and (Attivita.descrizione like '%" + filtroSql + "%' " +
                "or ScadenziarioSoggetti.nome like '%" + filtroSql + "%' " +
                "or ScadenziarioSoggetti.idTestuale like '%" + filtroSql + "%')", null);
        for (int i = 0; i < results.size(); i++) {
            // A missing subject becomes 0 so the getAsInteger(...).equals call below never meets a
            // null.
            if (results.get(i).get("idSoggetto") == null)
                results.get(i).put("idSoggetto", 0);

        }
        int idPadre = 0;
        ArrayList<ContentValues> setSoggetti = new ArrayList<>();
        // The master activity's own subject is the root of the tree; with no such subject every
        // child is listed flat at level 0.
        ArrayList<ContentValues> soggetti = db.eseguiQuery("Select ScadenziarioSoggetti.idSoggetto,ScadenziarioSoggetti.idTestuale,ScadenziarioSoggetti.nome,ScadenziarioSoggetti.nomeCompleto, ScadenziarioSoggetti.nomeMappa,(Select count(*) from FileSoggetti where idSoggetto=ScadenziarioSoggetti.idSoggetto) as numeroAllegati from attivita " +
                " inner join ScadenziarioSoggetti on attivita.idSoggetto=ScadenziarioSoggetti.idSoggetto  where idAttivita=" + idAttivita, null);
        if (soggetti.size() > 0) {
            ArrayList<Integer> list = new ArrayList<Integer>();

            idPadre = soggetti.get(0).getAsInteger("idSoggetto");
            for (ContentValues ris : results) {
                // Rows with subject 0 are skipped; for the rest, Utility.getSoggettiPadre adds
                // subject ids to list, which later limits which subjects the tree walk visits.
                if (ris.get("idSoggetto") != null && ris.getAsInteger("idSoggetto") != 0)
                    Utility.getSoggettiPadre(list, ris.getAsInteger("idSoggetto"), idPadre, db);
            }

            // The tree is built only when some id was collected, which also keeps the in (...)
            // clause in _trovaFigli from being empty.
            if (list.size() > 0) {
                String lista = TextUtils.join(",", list);
                _trovaFigli(soggetti.get(0), setSoggetti, 0, db, null, null, 0, lista);
            }

            // Each subject node is followed by the result rows for that subject, which take the
            // node's livello and nome; e.g. root S0 at 0 with activity A gives S0(0), A(0).
            for (int x = 0; x < setSoggetti.size(); x++) {
                dest.add(setSoggetti.get(x));
                for (int i = 0; i < results.size(); i++) {
                    if (results.get(i).getAsInteger("idSoggetto").equals(setSoggetti.get(x).getAsInteger("idSoggetto"))) {
                        ContentValues riga = results.get(i);
                        riga.put("livello", setSoggetti.get(x).getAsInteger("livello"));
                        riga.put("nome", setSoggetti.get(x).getAsString("nome"));
                        dest.add(riga);
                    }
                }
            }
            // Rows left without livello, whose subject is not in the tree, are appended at the end
            // at level 0.
            for (int i = 0; i < results.size(); i++) {
                if (!results.get(i).containsKey("livello")) {
                    results.get(i).put("livello", idParent);
                    dest.add(results.get(i));
                }
            }

        } else {
            for (int i = 0; i < results.size(); i++) {
                results.get(i).put("livello", idParent);
            }
            dest.addAll(results);
        }

        //controlla quali rami tenere
        int idx = 0;

        // A subject node stays only if a non-subject row lies below it before the next row at its
        // own level or higher. Activity rows count one level deeper than their stored livello.
        // E.g. S0(0), A(0), S1(1): A counts as 1 > 0, so S0 is kept, while S1 has nothing after it
        // and is dropped.
        while (idx < dest.size()) {
            ContentValues r = dest.get(idx);
            int livello = r.getAsInteger("livello");
            idx++;
            for (int i = idx; i < dest.size(); i++) {
                ContentValues r1 = dest.get(i);
                int livello1 = r1.getAsInteger("livello") + (r1.containsKey("ramo") ? 0 : 1);
                // è un soggetto padre, fine
                if (livello1 <= livello)
                    break;
                // è un soggetto figlio ma non è il nodo soggetto (quindi vuol dire che r è un ramo esteso)
                if (livello1 > livello && !r1.containsKey("ramo")) {
                    // puoi tenere il ramo
                    r.put("ramo_vivo", "SI");
                    break;
                }
            }
        }
        ArrayList<ContentValues> dest1 = new ArrayList<>();
        for (int i = 0; i < dest.size(); i++) {
            // Activity rows are always kept, even when the scan above also marked them alive.
            ContentValues r = dest.get(i);
            // tieni i rami vivi e le righe che non sono rami
            if (r.containsKey("ramo_vivo") || !r.containsKey("ramo")) {
                dest1.add(r);
            }
        }


        BaseAdapterAttivitaDettaglio adapter = new BaseAdapterAttivitaDettaglio(this, dest1);
        this.lista.setAdapter(adapter);
        db.close();
    }

    /**
     * Adds parent to dst with its level and its parent's name, id and map name. It then recurses
     * into the children whose idSoggettoPadre is parent's id and whose id is in lista. The result
     * is a pre-order list where each child sits one level below its parent.
     */
    private void _trovaFigli(ContentValues parent, ArrayList<ContentValues> dst, int livello, DatabaseHandler
            handler, String nomePadre, String nomeMappaPadre, int idPadre, String lista) {
        parent.put("livello", livello);
        parent.put("ramo", "SI");
        parent.put("SoggettoPadre", nomePadre);
        parent.put("idSoggettoPadre", idPadre);
        parent.put("nomeMappaPadre", nomeMappaPadre);
        dst.add(parent);

        ArrayList<ContentValues> childs = handler.eseguiQuery("Select ScadenziarioSoggetti.*,(Select count(*) from FileSoggetti where idSoggetto=ScadenziarioSoggetti.idSoggetto) as numeroAllegati from ScadenziarioSoggetti " +
                "where idSoggettoPadre=" + parent.getAsInteger("idSoggetto") + " and idSoggetto in (" + lista + ")", null);
        //children
        livello++;
        for (int i = 0; i < childs.size(); i++)
            _trovaFigli(childs.get(i), dst, livello, handler, parent.getAsString("nome"), parent.getAsString("nomeMappa"), parent.getAsInteger("idSoggetto"), lista);

    }

    public void chiudi(View view) {
        finish();
    }

    public int getIdAttivita() {
        return idAttivita;
    }

    public void setIdAttivita(int idAttivita) {
        this.idAttivita = idAttivita;
    }

    /**
     * Button handler that reruns the filter with the current search text.
     */
    public void popolaListView(View view) {
        popolaLista(editCerca.getText().toString());
    }


    static AttivitaDettaglioActivity attivitaDettaglioInstance;

    @Override
    protected void onDestroy() {
        if (AttivitaDettaglioActivity.attivitaDettaglioInstance == this)
            AttivitaDettaglioActivity.attivitaDettaglioInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0 with RESULT_CANCELED and data present updates the attachment flag.
        if (requestCode == 0 && resultCode == RESULT_CANCELED && data != null) {
            // The attachment flag is recomputed for that child activity and written into the row
            // already in the adapter, so the list updates without a new query.
            int idAttivita = data.getIntExtra("idAttivita", 0);
            int position = data.getIntExtra("position", -1);
            // A 0 id or a missing position means there is nothing to update.
            if (idAttivita == 0 || position < 0)
                return;

            DatabaseHandler db = null;

            try {
                db = new DatabaseHandler(this);
                ContentValues av = db.getRecord("select case when exists (select * from FileAttivita where idAttivita = " + idAttivita + ") then 1 else 0 end as presentiAllegati");

                BaseAdapterAttivitaDettaglio adapter = (BaseAdapterAttivitaDettaglio) lista.getAdapter();
                // position is read as an index into the adapter built from dest1.
                ContentValues a = (ContentValues) adapter.getItem(position);
                a.put("presentiAllegati", av.getAsInteger("presentiAllegati"));


                adapter.notifyDataSetChanged();
            } catch (Exception exception) {

            } finally {
                // The connection is closed in finally, also when the update above throws.
                if (db != null)
                    db.close();
            }
        }
    }

    public boolean isStartStopFiglieAttivo() {
        // Computed once on the first call and then served from cache, so a later setIdAttivita
        // does not change the answer.
        if (controllaSeStartEStopFiglioAttivo) {
            controllaSeStartEStopFiglioAttivo = false;
            _isStartStopFiglieAttivo = Utility.isStartStopFiglieAttivo(this.idAttivita, this);
        }

        return _isStartStopFiglieAttivo;
    }
}
