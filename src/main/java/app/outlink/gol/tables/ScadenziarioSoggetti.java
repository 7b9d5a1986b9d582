/*
 * Declares the ScadenziarioSoggetti table, whose rows point to a parent through idSoggettoPadre,
 * and offers two ways to remove a subject plus a way to undo the softer one. eliminaSoggetto
 * branches on the sign of the id. The negative branch reattaches children, then deletes the
 * subject's Scadenziario rows, its FileSoggetti files and rows, and finally the subject itself.
 * The other branch only rewrites stato and sets daSincronizzare. Every update also stamps
 * DataModifica from the current time and idOperatore from Sessione.
 */
package app.outlink.gol.tables;

import android.content.ContentValues;

import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ScadenziarioSoggetti extends AbstractTable {


    /**
     * Each value equals its name, so the constants work both as schema column names and as
     * ContentValues keys. Scadenziario.inserisciScadenza reads coordinateGPS, RFID, barcode and
     * idTestuale from a row keyed with these same strings.
     */
    public static final String idSoggetto = "idSoggetto";
    public static final String idDitta = "idDitta";
    public static final String idSoggettoPadre = "idSoggettoPadre";
    public static final String idTipoSoggetto = "idTipoSoggetto";
    public static final String idAnagrafica = "idAnagrafica";
    public static final String nome = "nome";
    public static final String descrizione = "descrizione";
    public static final String note = "note";
    public static final String idOperatore = "idOperatore";
    public static final String DataModifica = "DataModifica";
    public static final String DataInserimento = "DataInserimento";
    public static final String coordinateGPS = "coordinateGPS";
    public static final String nomeMappa = "nomeMappa";
    public static final String coordinateMappa = "coordinateMappa";
    public static final String RFID = "RFID";
    public static final String barcode = "barcode";
    public static final String idTestuale = "idTestuale";
    public static final String idSedeOperativa = "idSedeOperativa";
    public static final String dataInstallazione = "dataInstallazione";
    public static final String contatoreFiglio = "contatoreFiglio";
    public static final String stato = "stato";
    public static final String metriMappa = "metriMappa";
    public static final String daSincronizzare = "daSincronizzare";
    public static final String idProdotto = "idProdotto";
    /**
     * CampoAgg1 to CampoAgg10 are TEXT columns, each paired with a DATE column
     * DataModificaCampoAggN of the same number declared further down.
     */
    public static final String CampoAgg1 = "CampoAgg1";
    public static final String CampoAgg2 = "CampoAgg2";
    public static final String CampoAgg3 = "CampoAgg3";
    public static final String CampoAgg4 = "CampoAgg4";
    public static final String CampoAgg5 = "CampoAgg5";
    public static final String CampoAgg6 = "CampoAgg6";
    public static final String CampoAgg7 = "CampoAgg7";
    public static final String CampoAgg8 = "CampoAgg8";
    public static final String CampoAgg9 = "CampoAgg9";
    public static final String CampoAgg10 = "CampoAgg10";
    public static final String dataScadenzaGaranzia = "dataScadenzaGaranzia";
    public static final String NoteGaranzia = "NoteGaranzia";
    public static final String idAssMatricolaProdotto = "idAssMatricolaProdotto";
    public static final String CognomeNomeReferenteFGAS = "CognomeNomeReferenteFGAS";
    public static final String CodiceFiscaleReferenteFGAS = "CodiceFiscaleReferenteFGAS";
    public static final String MatricolaFGAS = "MatricolaFGAS";
    public static final String MarcaFGAS = "MarcaFGAS";
    public static final String ModelloFGAS = "ModelloFGAS";
    public static final String TipoApparecchiatura = "TipoApparecchiatura";
    public static final String NumCircuiti = "NumCircuiti";
    public static final String tipoFGASCarico1 = "tipoFGASCarico1";
    public static final String QtaFGASCarico1 = "QtaFGASCarico1";
    public static final String tipoFGASCarico2 = "tipoFGASCarico2";
    public static final String QtaFGASCarico2 = "QtaFGASCarico2";
    public static final String rilevatorePerditeFGAS = "rilevatorePerditeFGAS";
    public static final String ProfiloOperatore = "ProfiloOperatore";
    public static final String EsteroOperatore = "EsteroOperatore";
    public static final String EmailOperatore = "EmailOperatore";
    public static final String vediAncheProdottiSottonodi = "vediAncheProdottiSottonodi";
    public static final String idSoggettoRiferimento = "idSoggettoRiferimento";
    public static final String sincCompleta = "sincCompleta";
    public static final String DataModificaCampoAgg1 = "DataModificaCampoAgg1";
    public static final String DataModificaCampoAgg2 = "DataModificaCampoAgg2";
    public static final String DataModificaCampoAgg3 = "DataModificaCampoAgg3";
    public static final String DataModificaCampoAgg4 = "DataModificaCampoAgg4";
    public static final String DataModificaCampoAgg5 = "DataModificaCampoAgg5";
    public static final String DataModificaCampoAgg6 = "DataModificaCampoAgg6";
    public static final String DataModificaCampoAgg7 = "DataModificaCampoAgg7";
    public static final String DataModificaCampoAgg8 = "DataModificaCampoAgg8";
    public static final String DataModificaCampoAgg9 = "DataModificaCampoAgg9";
    public static final String DataModificaCampoAgg10 = "DataModificaCampoAgg10";
    public static final String Ordinamento = "Ordinamento";
    public static final String documentiComuni = "documentiComuni";
    public static final String nomeCompleto = "nomeCompleto";

    /**
     * These are the stato values this class writes: ELIMINATO in the non-negative branch of
     * eliminaSoggetto, ATTIVO in ripristinaSoggetto.
     */
    public static final String ELIMINATO = "E";
    public static final String ATTIVO = "";

    /**
     * Evaluated once at class initialization from Utility.getStorageDirectory() with GOL and Mappe
     * appended, joined by the platform file separator.
     */
    public static String CARTELLA_MAPPE = Utility.getStorageDirectory()
            + File.separator + "GOL"
            + File.separator + "Mappe";

    /**
     * idSoggetto is both key and numbering field. idSoggettoPadre is a plain INTEGER column, and
     * it is the link that eliminaSoggetto follows.
     */
    public ScadenziarioSoggetti() {
        setNomeTabella("ScadenziarioSoggetti");
        setCampoNumeratore(idSoggetto);
        aggiungiCampo(idSoggetto, "INTEGER");
        aggiungiCampo(idDitta, "INTEGER");
        aggiungiCampo(idSoggettoPadre, "INTEGER");
        aggiungiCampo(idTipoSoggetto, "INTEGER");
        aggiungiCampo(idAnagrafica, "INTEGER");
        aggiungiCampo(nome, "TEXT");
        aggiungiCampo(descrizione, "TEXT");
        aggiungiCampo(note, "TEXT");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(coordinateGPS, "TEXT");
        aggiungiCampo(nomeMappa, "TEXT");
        aggiungiCampo(coordinateMappa, "TEXT");
        aggiungiCampo(RFID, "TEXT");
        aggiungiCampo(barcode, "TEXT");
        aggiungiCampo(idTestuale, "TEXT");
        aggiungiCampo(idSedeOperativa, "INTEGER");
        aggiungiCampo(dataInstallazione, "DATE");
        aggiungiCampo(contatoreFiglio, "INTEGER");
        aggiungiCampo(stato, "TEXT");
        aggiungiCampo(metriMappa, "NUMERIC");
        aggiungiCampo(daSincronizzare, "INTEGER");
        aggiungiCampo(idProdotto, "INTEGER");
        aggiungiCampo(CampoAgg1, "TEXT");
        aggiungiCampo(CampoAgg2, "TEXT");
        aggiungiCampo(CampoAgg3, "TEXT");
        aggiungiCampo(CampoAgg4, "TEXT");
        aggiungiCampo(CampoAgg5, "TEXT");
        aggiungiCampo(CampoAgg6, "TEXT");
        aggiungiCampo(CampoAgg7, "TEXT");
        aggiungiCampo(CampoAgg8, "TEXT");
        aggiungiCampo(CampoAgg9, "TEXT");
        aggiungiCampo(CampoAgg10, "TEXT");
        aggiungiCampo(dataScadenzaGaranzia, "DATE");
        aggiungiCampo(NoteGaranzia, "TEXT");
        aggiungiCampo(idAssMatricolaProdotto,"INTEGER");
        aggiungiCampo(CognomeNomeReferenteFGAS,"TEXT");
        aggiungiCampo(CodiceFiscaleReferenteFGAS,"TEXT");
        aggiungiCampo(MatricolaFGAS,"TEXT");
        aggiungiCampo(MarcaFGAS,"TEXT");
        aggiungiCampo(ModelloFGAS,"TEXT");
        aggiungiCampo(TipoApparecchiatura,"TEXT");
        aggiungiCampo(NumCircuiti, "INTEGER");
        aggiungiCampo(tipoFGASCarico1,"TEXT");
        aggiungiCampo(QtaFGASCarico1,"NUMERIC");
        aggiungiCampo(tipoFGASCarico2,"TEXT");
        aggiungiCampo(QtaFGASCarico2,"NUMERIC");
        aggiungiCampo(rilevatorePerditeFGAS,"TEXT");
        aggiungiCampo(ProfiloOperatore,"TEXT");
        aggiungiCampo(EsteroOperatore,"INTEGER");
        aggiungiCampo(EmailOperatore,"TEXT");
        aggiungiCampo(vediAncheProdottiSottonodi,"INTEGER");
        aggiungiCampo(idSoggettoRiferimento,"INTEGER");
        aggiungiCampo(sincCompleta,"INTEGER");
        aggiungiCampo(DataModificaCampoAgg1,"DATE");
        aggiungiCampo(DataModificaCampoAgg2,"DATE");
        aggiungiCampo(DataModificaCampoAgg3,"DATE");
        aggiungiCampo(DataModificaCampoAgg4,"DATE");
        aggiungiCampo(DataModificaCampoAgg5,"DATE");
        aggiungiCampo(DataModificaCampoAgg6,"DATE");
        aggiungiCampo(DataModificaCampoAgg7,"DATE");
        aggiungiCampo(DataModificaCampoAgg8,"DATE");
        aggiungiCampo(DataModificaCampoAgg9,"DATE");
        aggiungiCampo(DataModificaCampoAgg10,"DATE");
        aggiungiCampo(Ordinamento,"INTEGER");
        aggiungiCampo(documentiComuni,"INTEGER");
        aggiungiCampo(nomeCompleto,"TEXT");
        aggiungiCampoChiave(idSoggetto);
    }

    // con id negativo il soggetto viene eliminato direttamente insieme ai riferimenti
    // (i figli passano al padre); altrimenti viene solo marcato come eliminato
    public void eliminaSoggetto(int idSoggettoDaEliminare, DatabaseHandler db) {

        // Zero takes the else branch, so only strictly negative ids reach the hard delete.
        if (idSoggettoDaEliminare < 0) {

            // Of the children, only the count is used, to decide whether reparenting is needed.
            ArrayList<ContentValues> figli = db.eseguiQuery("Select * from ScadenziarioSoggetti where idSoggettoPadre=" + idSoggettoDaEliminare, null);
            // Self-join that selects the row whose idSoggetto equals the deleted subject's
            // idSoggettoPadre. A null result is treated as having no parent.
            ContentValues padre = db.getRecord("Select padre.* from ScadenziarioSoggetti as padre" +
                    " inner join ScadenziarioSoggetti as figlio on padre.idSoggetto=figlio.idSoggettoPadre where figlio.idSoggetto=" + idSoggettoDaEliminare);
            // Reparenting needs both a parent and at least one child; without a parent, the
            // children keep the deleted id in idSoggettoPadre. Example: deleting -5, whose parent
            // is 3 and whose children are 10 and 11, sets idSoggettoPadre to 3 on rows 10 and 11.
            if (padre != null && figli.size() > 0) {
                ContentValues ups = new ContentValues();
                ups.put(idSoggettoPadre, padre.getAsInteger(idSoggetto));
                ups.put(DataModifica,Utility.dataOraToNumber(Calendar.getInstance()));
                ups.put(idOperatore,Sessione.getidContatto());
                ContentValues where = new ContentValues();
                where.put(idSoggettoPadre, idSoggettoDaEliminare);
                // A single update moves all children, because the where clause matches
                // idSoggettoPadre rather than each child's own id.
                db.update(this, ups, where);
            }

            // Each Scadenziario row of the subject is deleted on its own by idScadenza; with no
            // rows, the loop does nothing.
            ArrayList<ContentValues> scadenze = db.eseguiQuery("Select * from Scadenziario where idSoggetto=" + idSoggettoDaEliminare, null);
            Scadenziario sca = new Scadenziario();
            for (int i = 0; i < scadenze.size(); i++)
            {
                ContentValues where2 = new ContentValues();
                where2.put(Scadenziario.idScadenza, scadenze.get(i).getAsInteger(Scadenziario.idScadenza));
                db.delete(sca.getNomeTabella(), where2);
            }

            FileSoggetti tabellaFile = new FileSoggetti();
            ArrayList<ContentValues> files = db.eseguiQuery("Select * from FileSoggetti where idSoggetto=" + idSoggettoDaEliminare, null);
            // Files on disk are removed before the FileSoggetti rows because each path is built
            // from the nomeFittizzio value stored in those rows. The boolean returned by
            // File.delete is ignored and does not stop the loop.
            for (int j = 0; j < files.size(); j++) {
                File f = new File(FileSoggetti.CARTELLA_ALLEGATI
                        + File.separator + files.get(j).getAsString("nomeFittizzio"));
                if (f.exists()) {
                    f.delete();
                }
            }
            // The rows are removed only after the loop above has read every file name from them.
            ContentValues where4 = new ContentValues();
            where4.put("idSoggetto", idSoggettoDaEliminare);
            db.delete(tabellaFile.getNomeTabella(), where4);

            // The subject row goes last, after its children were moved and its dependent rows
            // removed.
            ContentValues where5 = new ContentValues();
            where5.put(ScadenziarioSoggetti.idSoggetto, idSoggettoDaEliminare);
            db.delete(getNomeTabella(), where5);

        } else {
            // The row stays, with stato set to ELIMINATO and daSincronizzare set to 1. Children,
            // Scadenziario rows and files are left untouched.
            ContentValues up = new ContentValues();
            up.put(stato, ELIMINATO);
            up.put(daSincronizzare, 1);
            up.put(DataModifica,Utility.dataOraToNumber(Calendar.getInstance()));
            up.put(idOperatore,Sessione.getidContatto());
            ContentValues where = new ContentValues();
            where.put(idSoggetto, idSoggettoDaEliminare);
            db.update(this, up, where);

        }
    }

    /**
     * Undoes only the non-negative branch of eliminaSoggetto, setting stato back to ATTIVO and
     * daSincronizzare to 1. A subject removed by the negative branch has no row left, so this
     * update matches nothing.
     */
    public void ripristinaSoggetto(int id, DatabaseHandler db) {
        ContentValues up = new ContentValues();
        up.put(stato, ATTIVO);
        up.put(daSincronizzare, 1);
        up.put(DataModifica,Utility.dataOraToNumber(Calendar.getInstance()));
        up.put(idOperatore,Sessione.getidContatto());
        ContentValues where = new ContentValues();
        where.put(idSoggetto, id);
        db.update(this, up, where);
    }
}
