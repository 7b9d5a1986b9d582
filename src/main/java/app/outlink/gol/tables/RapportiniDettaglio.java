/*
 * Defines the RapportiniDettaglio table as named columns with SQL types, and builds and prices its
 * rows. getRecordNuovi returns the detail rows whose parent Rapportini row has a negative id and
 * daSincronizzare set, giving each one an idApp if it lacks one.
 * getQueryAggiornamentoCodiceUnivocoSessione stamps that same set of rows with a session code. The
 * two inserisciRigheAutomatiche overloads turn the rows of a listino into new detail rows. The int
 * overload reads the Attivita record and passes a ContentValues to the main overload, which
 * selects rows, works out quantities and prices, inserts them and links pending StartStop records.
 * calcolaPrezzoVendita reprices one stored row, and trovaCostoMedioOUltimoMagazzinoArticoli
 * supplies warehouse costs to both paths.
 */
package app.outlink.gol.tables;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.widget.Toast;

import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only fields are static column-name constants. Every method works through the DatabaseHandler
 * passed to it and through static Sessione values, so one instance can serve any number of calls.
 */
@SuppressWarnings("ConstantConditions")
public class RapportiniDettaglio extends AbstractTable{


    /**
     * Each constant's value equals its own name, and each one is registered in the constructor
     * with a type. A new column needs both a constant and an aggiungiCampo call. A constant
     * without that call is not part of the registered field list.
     */
    public static final String idRapportinoDettaglio = "idRapportinoDettaglio";
    public static final String idRapportino = "idRapportino";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String Titolo = "Titolo";
    public static final String Dettaglio = "Dettaglio";
    public static final String idCausale = "idCausale";
    public static final String Quantita = "Quantita";
    public static final String idAnagrafica = "idAnagrafica";
    public static final String idOrdine = "idOrdine";
    public static final String idOrdinePreventivo = "idOrdinePreventivo";
    public static final String idOrdinePreventivoDettaglio = "idOrdinePreventivoDettaglio";
    public static final String UDM = "UDM";
    public static final String Prezzo = "Prezzo";
    public static final String idRiga = "idRiga";
    public static final String TipoDoc = "TipoDoc";
    public static final String Anno = "Anno";
    public static final String idAttivita = "idAttivita";
    public static final String Note = "Note";
    public static final String idSediOperative = "idSediOperative";
    public static final String Km = "Km";
    public static final String TempoOre = "TempoOre";
    public static final String idTipologiaSpese = "idTipologiaSpese";
    public static final String idUDM = "idUDM";
    public static final String MailInvio = "MailInvio";
    public static final String DataInvio = "DataInvio";
    public static final String DaInviare = "DaInviare";
    public static final String percorsoCompletoPDF = "percorsoCompletoPDF";
    public static final String nonFatturare = "nonFatturare";
    public static final String prezzoAcquisto = "prezzoAcquisto";
    public static final String prezzoVendita = "prezzoVendita";
    public static final String idProdotto = "idProdotto";
    public static final String noRigaInStampa = "noRigaInStampa";
    public static final String rimborso = "rimborso";
    public static final String idApp = "idApp";
    public static final String prezzoListino = "prezzoListino";
    public static final String sconti = "sconti";
    public static final String percentualeSvolgimento = "percentualeSvolgimento";
    public static final String idCentroDiCosto = "idCentroDiCosto";
    public static final String richiediUtilizzo ="richiediUtilizzo";
    public static final String daSincronizzare = "daSincronizzare";

    /**
     * Describes the table entirely through AbstractTable calls. It sets the table name, sets
     * idRapportinoDettaglio as the numerator field, registers 42 columns with SQLite type names,
     * and finally marks the same idRapportinoDettaglio column as the key.
     */
    public RapportiniDettaglio() {
        super();
        this.setNomeTabella("RapportiniDettaglio");
        this.setCampoNumeratore(idRapportinoDettaglio);
        this.aggiungiCampo(idRapportinoDettaglio,"INTEGER");
        this.aggiungiCampo(idRapportino,"INTEGER");
        this.aggiungiCampo(DataInserimento,"DATE");
        this.aggiungiCampo(DataModifica,"DATE");
        this.aggiungiCampo(idOperatore,"INTEGER");
        this.aggiungiCampo(Titolo,"TEXT");
        this.aggiungiCampo(Dettaglio,"TEXT");
        this.aggiungiCampo(idCausale,"INTEGER");
        this.aggiungiCampo(Quantita,"NUMERIC");
        this.aggiungiCampo(idAnagrafica,"INTEGER");
        this.aggiungiCampo(idOrdine,"INTEGER");
        this.aggiungiCampo(idOrdinePreventivo,"INTEGER");
        this.aggiungiCampo(idOrdinePreventivoDettaglio,"INTEGER");
        this.aggiungiCampo(UDM,"TEXT");
        this.aggiungiCampo(Prezzo,"NUMERIC");
        this.aggiungiCampo(idRiga,"INTEGER");
        this.aggiungiCampo(TipoDoc,"TEXT");
        this.aggiungiCampo(Anno,"TEXT");
        this.aggiungiCampo(idAttivita,"INTEGER");
        this.aggiungiCampo(Note,"TEXT");
        this.aggiungiCampo(idSediOperative,"INTEGER");
        this.aggiungiCampo(Km,"NUMERIC");
        this.aggiungiCampo(TempoOre,"NUMERIC");
        this.aggiungiCampo(idTipologiaSpese,"INTEGER");
        this.aggiungiCampo(idUDM,"INTEGER");
        this.aggiungiCampo(MailInvio,"TEXT");
        this.aggiungiCampo(DataInvio,"DATE");
        this.aggiungiCampo(DaInviare,"INTEGER");
        this.aggiungiCampo(percorsoCompletoPDF,"TEXT");
        this.aggiungiCampo(nonFatturare,"INTEGER");
        this.aggiungiCampo(prezzoAcquisto,"NUMERIC");
        this.aggiungiCampo(prezzoVendita,"NUMERIC");
        this.aggiungiCampo(idProdotto,"INTEGER");
        this.aggiungiCampo(noRigaInStampa,"INTEGER");
        this.aggiungiCampo(rimborso,"INTEGER");
        this.aggiungiCampo(idApp,"TEXT");
        this.aggiungiCampo(prezzoListino,"NUMERIC");
        this.aggiungiCampo(sconti,"NUMERIC");
        this.aggiungiCampo(percentualeSvolgimento,"INTEGER");
        this.aggiungiCampo(idCentroDiCosto,"INTEGER");
        this.aggiungiCampo(richiediUtilizzo,"INTEGER");
        this.aggiungiCampo(daSincronizzare,"INTEGER");
        // The key and the numerator field are the same column. New ids in
        // inserisciRigheAutomatiche come from db.getProssimoId on a fresh instance of this class.
        this.aggiungiCampoChiave(idRapportinoDettaglio);
    }

    /**
     * Returns, as JSON objects, every detail row that belongs to a Rapportini row with a negative
     * idRapportino and daSincronizzare=1. Before conversion it strips richiediUtilizzo from each
     * row. It also writes a generated idApp into the table for any row that lacks one, so a second
     * call finds the same idApp already stored.
     */
    @Override
    public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler db) throws JSONException {
        // Only RapportiniDettaglio columns are selected, so the joined Rapportini fields do not
        // appear in the output. The where clause must match the subquery in
        // getQueryAggiornamentoCodiceUnivocoSessione, or rows would be sent without being stamped,
        // or stamped without being sent.
        String sql = "Select "+ getNomeTabella()+".* from " + getNomeTabella() +
                " inner join Rapportini on RapportiniDettaglio.idRapportino=Rapportini.idRapportino" +
                " where Rapportini.idRapportino<0 and Rapportini.daSincronizzare=1";
        ArrayList<ContentValues> list = db.eseguiQuery(sql,null);
        for (int i=0; i<list.size(); i++){
            try{
                // The key is removed only from the in-memory copy that is returned. The stored
                // column keeps its value.
                if (list.get(i).containsKey("richiediUtilizzo")) list.get(i).remove("richiediUtilizzo");
                // The new idApp is written to the database first and then put back into the
                // returned row, so the JSON and the table carry the same value. The loop index i
                // is passed as the second argument of Utility.getIdApp.
                if (list.get(i).get("idApp")==null){
                    list.get(i).remove("idApp");
                    String idApp = Utility.getIdApp(db.getContext(), i);
                    db.getReadableDatabase().execSQL("Update RapportiniDettaglio set idApp='" + idApp + "' where idRapportinoDettaglio=" + list.get(i).getAsInteger("idRapportinoDettaglio"));
                    list.get(i).put("idApp",idApp);
                }
            }catch (Exception e){
                continue;
            }
        }
        return Utility.toJSONArrayList(list);
    }

    /**
     * Builds an UPDATE that sets idSessioneSincro on every detail row whose parent has a negative
     * idRapportino and daSincronizzare=1. This is the same selection that getRecordNuovi uses. The
     * session code is placed inside single quotes exactly as received.
     */
    @Override
    protected String getQueryAggiornamentoCodiceUnivocoSessione(String idSessioneSincro) {
        return "update '" +getNomeTabella() +"' set idSessioneSincro = '" +idSessioneSincro +"' where idRapportino in ( " +
                "select idRapportino from Rapportini where Rapportini.idRapportino<0 and Rapportini.daSincronizzare=1)";
    }

    /**
     * Builds the report values from the Attivita record. idDettaglioEscluso goes in as
     * idRapportinoDettaglio, and the other overload excludes that row from its existence check.
     */
    public void inserisciRigheAutomatiche(DatabaseHandler db,int idAttivita, int idRapportino, double costoMedioDaScheda, int idDettaglioEscluso, double distanza,double oreViaggioRapportino,boolean usaTuttiRapportini){
        // The Attivita record is dereferenced without a null check, so idAttivita must name an
        // existing Attivita row. Its order, order-line and anagrafica ids are copied as they are,
        // nulls included. The main overload treats a null idOrdinePreventivo as order 0.
        ContentValues cValuesAttivita = db.getRecord("Select * from Attivita where idAttivita=" + idAttivita);
        ContentValues cValuesRapportino = new ContentValues();

        cValuesRapportino.put("idOrdinePreventivo",cValuesAttivita.getAsInteger("idOrdinePreventivo"));
        cValuesRapportino.put("idOrdinePreventivoDettaglio",cValuesAttivita.getAsInteger("idOrdinePreventivoDettaglio"));
        cValuesRapportino.put("idRapportino", idRapportino);
        cValuesRapportino.put("idRapportinoDettaglio", idDettaglioEscluso);
        cValuesRapportino.put("idAttivita",idAttivita);
        cValuesRapportino.put("idAnagrafica",cValuesAttivita.getAsInteger("idAnagrafica"));

        // costoMedioDaScheda, distanza, oreViaggioRapportino and usaTuttiRapportini pass through
        // unchanged. Only the Attivita lookup happens in this overload.
        inserisciRigheAutomatiche(db,cValuesRapportino,costoMedioDaScheda,distanza,oreViaggioRapportino,usaTuttiRapportini );
    }
    /**
     * Inserts the automatic detail rows for one rapportino, but only when no matching detail row
     * exists yet. It takes the listino of the activity, or else of the order, and keeps the rows
     * flagged for automatic use or allowed by the weekday rules. It can add one extra travel row.
     * For each kept row it derives the tipologia, quantity, cost and sale price. Rows within their
     * quantity limits are inserted; the others produce a Toast. Whatever happens, it ends by
     * setting inserimentoAutomaticoRigheEseguito on the rapportino.
     */
    public void inserisciRigheAutomatiche(DatabaseHandler db,ContentValues cValuesRapportino, double costoMedioDaScheda,double distanza,double oreViaggioRapportino,boolean usaTuttRap ){

        // The distance is doubled before use. Example: 1.5 gives a quantity of 3, and a distance
        // of 0 gives a quantity of 1. This quantity is used for km-reimbursement rows priced from
        // a vehicle.
        distanza = 2*distanza;
        double qtaDistanza = 1;
        if (distanza == 0){
            qtaDistanza=1;
        }else{
            qtaDistanza = distanza;
        }

        // With no order, idOrdine stays 0. Every query below then filters on idOrdinePreventivo=0
        // and not on a missing value.
        int idOrdine = 0;
        if (cValuesRapportino.get("idOrdinePreventivo")!=null)idOrdine = cValuesRapportino.getAsInteger("idOrdinePreventivo");

        int idDettaglioEscluso = 0;
        if (cValuesRapportino.get("idOrdinePreventivo")!=null)idDettaglioEscluso = cValuesRapportino.getAsInteger("idRapportinoDettaglio");

        // idRapportino is unboxed directly, so cValuesRapportino must contain it.
        int idRapportino = cValuesRapportino.getAsInteger("idRapportino");

        int idAttivita =0;
        // Also accepts the text "null", which records read from the database can hold, and treats
        // it as no activity (0).
        if (cValuesRapportino.get("idAttivita")!=null&&!cValuesRapportino.get("idAttivita").equals("null"))idAttivita = cValuesRapportino.getAsInteger("idAttivita");


        ListinoTestata listinoTestata = new ListinoTestata();

        // This check makes repeated calls harmless. Example: with usaTuttRap true, any row on
        // rapportino 7 with order 12, other than the excluded id, blocks insertion. With false,
        // only such a row that also has the same idAttivita blocks it.
        ArrayList <ContentValues> listaRapportini = usaTuttRap ? db.eseguiQuery("SELECT idRapportinoDettaglio FROM RapportiniDettaglio where idrapportino="+idRapportino+" and idOrdinePreventivo="+idOrdine+" and idRapportinoDettaglio<>"+idDettaglioEscluso,null):
                db.eseguiQuery("SELECT idRapportinoDettaglio FROM RapportiniDettaglio where idrapportino="+idRapportino+" and idOrdinePreventivo="+idOrdine+" and idRapportinoDettaglio<>"+idDettaglioEscluso+" and idAttivita = "+idAttivita,null);
        // When matching rows exist, everything below is skipped and only the final flag update
        // runs.
        if (listaRapportini.size()==0) {
            // DataRapportino is stored as numeric text and converted with Long.valueOf. The
            // Rapportini row must exist and hold a number, or this step throws.
            ContentValues cvRapp = db.getRecord("select DataRapportino from Rapportini where idRapportino = "+idRapportino);
            String dataRapportino= cvRapp.getAsString("DataRapportino");
            Calendar calendar  = Utility.numberToDataCalendar(Long.valueOf(dataRapportino));
            // The weekday names are used later as column keys in RegoleOrarieServiziTestate
            // records. Their spelling must match those column names.
            String giornoSettimana = "";
            if (calendar.get(Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY)giornoSettimana="domenica";
            if (calendar.get(Calendar.DAY_OF_WEEK ) == Calendar.MONDAY)giornoSettimana="lunedi";
            if (calendar.get(Calendar.DAY_OF_WEEK ) == Calendar.TUESDAY)giornoSettimana="martedi";
            if (calendar.get(Calendar.DAY_OF_WEEK ) == Calendar.WEDNESDAY)giornoSettimana="mercoledi";
            if (calendar.get(Calendar.DAY_OF_WEEK ) == Calendar.THURSDAY)giornoSettimana="giovedi";
            if (calendar.get(Calendar.DAY_OF_WEEK ) == Calendar.FRIDAY)giornoSettimana="venerdi";
            if (calendar.get(Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY)giornoSettimana="sabato";

            ContentValues defaultOre = db.getRecord("Select * from UnitaMisura where defaultOre=1");
            int idUdmDefaultOre = 0;
            if (defaultOre!=null)  idUdmDefaultOre = defaultOre.getAsInteger("idUDM");
            ContentValues cValuesListinoAttivita = null;
            int oreViaggioActi = 0;
            int oreLavoroActi = 0;
            int minutiLavori= 0;
            int minutiViaggi = 0;

            // Without an activity, the listino lookup by activity is skipped and all start/stop
            // totals stay 0.
            if (idAttivita !=0){
                cValuesListinoAttivita = db.getRecord("SELECT idListino from ListinoTestata where idAttivita="+idAttivita);
                minutiViaggi = Utility.calcolaDurataStartStop(idAttivita,db.getContext(),0,1);
                minutiLavori = Utility.calcolaDurataStartStop(idAttivita,db.getContext(),0,2);
                // Splits the total minutes into whole hours and leftover minutes. Example: 135
                // minutes gives oreViaggioActi 2 and minutiViaggi 15. 45 minutes stays as 0 hours
                // and 45 minutes, because totals under 60 are not split.
                if (minutiViaggi!=0 && minutiViaggi>59){
                    oreViaggioActi = minutiViaggi/60;
                    minutiViaggi = minutiViaggi % 60;
                }
                if (minutiLavori!=0 && minutiLavori>59){
                    oreLavoroActi = minutiLavori/60;
                    minutiLavori = minutiLavori % 60;
                }
            }

            // The activity listino wins. When there is none, the order listino takes its place.
            // When both exist, the order listino is kept separately and used only to read
            // usaOreViaggioCliente per product.
            ContentValues cValuesListinoOrdine = null;
            if (cValuesListinoAttivita == null){
                cValuesListinoAttivita = db.getRecord("SELECT idListino from ListinoTestata where idOrdinePreventivo="+idOrdine);
            }else{
                cValuesListinoOrdine = db.getRecord("SELECT idListino from ListinoTestata where idOrdinePreventivo="+idOrdine);
            }

            // With neither listino found, no row is inserted, but the rapportino is still flagged
            // at the end.
            if (cValuesListinoAttivita != null){
                // This full rapportino record is used below without null checks for idDeposito,
                // idVeicolo and idAnagrafica. Reads that can fail are wrapped in try blocks.
                ContentValues cValuesRapportinoI = db.getRecord("Select * from rapportini where idRapportino="+idRapportino);
                boolean prendoOreViaggioCliente = false;
                // The value must be present, must not be the text "null" and must equal 1 before
                // rows flagged only for work at the client are kept.
                if (cValuesRapportinoI!=null&&cValuesRapportinoI.get("PressoCliente")!=null&&!cValuesRapportinoI.getAsString("PressoCliente").equals("null")&&cValuesRapportinoI.getAsInteger("PressoCliente") == 1 ){
                    prendoOreViaggioCliente = true;
                }
                int idListinoAttivita = cValuesListinoAttivita.getAsInteger("idListino");
                double kmAndataRitorno=0;
                try{
                    kmAndataRitorno = cValuesRapportinoI.getAsInteger("tempAndataRitorno");
                }catch (Exception e ){
                    kmAndataRitorno = 0;
                }

                // Only start/stop records of this activity that are closed (oraStop set) and not
                // yet linked to any rapportino are collected. Records listed in StartStopViaggi
                // form the travel list, and all the others form the work list. Linking them later
                // removes them from future queries.
                ArrayList <ContentValues> lstStartStopViaggi = db.eseguiQuery("select * from StartStop where idAttivita ="+idAttivita+" and StartStop.idStartStop IN (Select idStartStop from StartStopViaggi) and idRapportino is null and oraStop is not null",null);
                ArrayList <ContentValues> lstStartStopLavori = db.eseguiQuery("select * from StartStop where idAttivita ="+idAttivita+" and StartStop.idStartStop NOT IN (Select idStartStop from StartStopViaggi) and idRapportino is null and oraStop is not null",null);

                // These decimal totals are read only by the TipoStartStop rule in the
                // non-warehouse branch. They do not depend on whether the lists above were already
                // consumed.
                double oreLavoro = Utility.trasformaInDecimale(oreLavoroActi+"",minutiLavori+"");
                double oreViaggio = Utility.trasformaInDecimale(oreViaggioActi + "", minutiViaggi + "");

                // Loads every row of the chosen listino for the current company, with its product,
                // product type and the product's cost centre as idCdcProdotto. The two flags are
                // coerced to 0 when null, so the integer comparisons below cannot meet a null. The
                // rows are ordered by ListinoCorpo.id, which is the order of insertion below.
                ArrayList<ContentValues> righeAutomatiche =  db.eseguiQuery("SELECT Prodotti.idProdotto,Prodotti.idUDM, ListinoCorpo.*, Prodotti.Prodotto,Prodotti.idTipologiaSpesa, " +
                        "COALESCE(ListinoCorpo.rigaInRapportino,0) AS rigaInRapportinoInt, " +
                        "COALESCE(ListinoCorpo.rigaInRapportinoSePressoCliente,0) AS rigaInRapportinoSePressoClienteInt, " +
                        "TipoProdotto.magazzino,Prodotti.idCategoria,Prodotti.idSottoCategoria,Prodotti.codiceMarca," +
                        "Prodotti.idCentroDiCosto as idCdcProdotto " +
                        "FROM ListinoCorpo " +
                        "INNER JOIN Prodotti On Prodotti.CodiceProdotto = ListinoCorpo.CodiceProdotto " +
                        " INNER JOIN TipoProdotto On Prodotti.idTipologia = TipoProdotto.idTipoProdotto WHERE " +
                        "Prodotti.idDitta="+ Sessione.getIdDitta()+" AND idListino= "+idListinoAttivita+" ORDER BY " +
                        "ListinoCorpo.id ASC ",null);

                String idProdotti = "";
                ArrayList<ContentValues> lstDaInserire = new ArrayList<>();
                // Picks the listino rows to insert. A product named as idServizioOreViaggio in the
                // order's RegoleOrarieServiziTestate is governed only by those rules. Every other
                // product needs its own listino flags.
                for (int i = 0; i<righeAutomatiche.size(); i++){
                    ArrayList <ContentValues> righeOreViaggio = new ArrayList<>();
                    // Rules are looked up only when an order is present. Without an order, every
                    // product takes the flag path.
                    if (cValuesRapportino.get("idOrdinePreventivo")!=null)righeOreViaggio.addAll(db.eseguiQuery("select * from RegoleOrarieServiziTestate where idServizioOreViaggio is not null and idServizioOreViaggio = "+righeAutomatiche.get(i).getAsInteger("idProdotto")+" and idOrdinePreventivo = "+cValuesRapportino.get("idOrdinePreventivo")+""));
                    if (righeOreViaggio != null && righeOreViaggio.size()>0){
                        boolean trovato = false;
                        // The scan stops at the first rule whose weekday column holds "1". A
                        // missing column, a null value or the text "null" skips that rule, and any
                        // value other than "1" also lets the scan go on.
                        for (int j = 0; j < righeOreViaggio.size() && !trovato; j++) {
                            if (!righeOreViaggio.get(j).containsKey(giornoSettimana)){
                                continue;
                            }else if (righeOreViaggio.get(j).getAsString(giornoSettimana) == null||righeOreViaggio.get(j).getAsString(giornoSettimana).compareTo("null")==0){
                                continue;
                            }else if (righeOreViaggio.get(j).getAsString(giornoSettimana).compareTo("1")==0){
                                trovato = true;
                            }
                        }
                        if (trovato){
                            // When the activity has a cost centre, the listino row's own
                            // idCentroDiCosto is zeroed. The cost-centre choice at insert time
                            // then falls back to the product's idCdcProdotto.
                            if (idAttivita != 0 && Utility.getCentroDiCostoDaAttivita(idAttivita)!=0){
                                righeAutomatiche.get(i).put("idCentroDiCosto",0);
                            }
                            lstDaInserire.add(righeAutomatiche.get(i));
                        }
                    }else{
                        // && binds tighter than ||, so a row is kept if rigaInRapportinoInt is 1,
                        // or if both prendoOreViaggioCliente is true and
                        // rigaInRapportinoSePressoClienteInt is 1.
                        if (righeAutomatiche.get(i).getAsInteger("rigaInRapportinoInt")==1||prendoOreViaggioCliente && righeAutomatiche.get(i).getAsInteger("rigaInRapportinoSePressoClienteInt") == 1){
                            if (idAttivita != 0 && Utility.getCentroDiCostoDaAttivita(idAttivita)!=0){
                                righeAutomatiche.get(i).put("idCentroDiCosto",0);
                            }
                            lstDaInserire.add(righeAutomatiche.get(i));
                        }
                    }
                }
                // Builds a comma-separated id list for the NOT IN clause below. Example: ids 4, 9
                // and 12 give "4,9,12".
                for (int i = 0; i<lstDaInserire.size(); i++){
                    if (idProdotti.length()<=0){
                        idProdotti=lstDaInserire.get(i).getAsString("idProdotto");
                    }else{
                        idProdotti+=","+lstDaInserire.get(i).getAsString("idProdotto");
                    }
                }
                // The extra-row search runs only when at least one row was kept. It takes one
                // listino product that is not automatic, not already kept and not hidden from
                // printing. The product must use the default-hours unit, have a tipologia with
                // rimborsoKm set and no Lavoro or Materiale flag, and have a warehouse-type
                // product type or no such flag.
                if (idProdotti.length()>0){
                    ContentValues cvProdotto = db.getRecord("SELECT Prodotti.idProdotto,Prodotti.idUDM, ListinoCorpo.*, Prodotti.Prodotto," +
                            "Prodotti.idTipologiaSpesa, UnitaMisura.idUDM, TipoProdotto.magazzino,Prodotti.idCategoria," +
                            "Prodotti.idSottoCategoria,Prodotti.codiceMarca,Prodotti.idCentroDiCosto as idCdcProdotto" +
                            " FROM ListinoCorpo " +
                            "INNER JOIN Prodotti On Prodotti.CodiceProdotto = ListinoCorpo.CodiceProdotto " +
                            " INNER JOIN TipoProdotto On Prodotti.idTipologia = TipoProdotto.idTipoProdotto " +
                            "INNER JOIN TipologiaSpese ON Prodotti.idTipologiaSpesa = TipologiaSpese.idTipologiaSpesa " +
                            "LEFT JOIN UnitaMisura ON Prodotti.idUDM=UnitaMisura.idUDM " +
                            "WHERE (COALESCE(rigaInRapportino,0)=0 AND COALESCE(rigaInRapportinoSePressoCliente,0)=0) AND  Prodotti.idDitta="+ Sessione.getIdDitta()+" AND idListino= "+idListinoAttivita+" AND Prodotti.idProdotto NOT IN ("+idProdotti+") AND UnitaMisura.defaultOre = 1 AND TipologiaSpese.rimborsoKm = 1 AND COALESCE(ListinoCorpo.noRigaInStampa,0) = 0 AND (COALESCE(TipoProdotto.magazzino, 1) = 1 or TipoProdotto.magazzino = 'null') AND COALESCE(TipologiaSpese.Lavoro, 0) = 0 AND COALESCE(TipologiaSpese.Materiale, 0) = 0 LIMIT 1");
                    if (cvProdotto != null && cvProdotto.size()>0){
                        // The rigaViaggioExtra marker exists only on this in-memory record. It is
                        // read by the loop below and is not a table column.
                        cvProdotto.put("rigaViaggioExtra",true);
                        if (idAttivita != 0 && Utility.getCentroDiCostoDaAttivita(idAttivita)!=0){
                            cvProdotto.put("idCentroDiCosto",0);
                        }
                        lstDaInserire.add(cvProdotto);
                    }
                }
                int idContatto = Sessione.getidContatto();
                boolean popolaDescRappConDescProd = false;

                // A null value, or no Ditte row at all, leaves the product-description option off.
                ContentValues dittaCV =db.getRecord("select popolaDescRappConDescProd from Ditte where idDitta = "+Sessione.getIdDitta());
                if (dittaCV!=null&&dittaCV.get("popolaDescRappConDescProd")!=null){
                    popolaDescRappConDescProd = dittaCV.getAsBoolean("popolaDescRappConDescProd");
                }

                for (int i = 0; i<lstDaInserire.size(); i++){
                    ContentValues cValuesRiga = lstDaInserire.get(i);

                    // The extra travel row is dropped when there is no activity, or when the
                    // activity has no recorded travel minutes.
                    if (cValuesRiga.containsKey("rigaViaggioExtra")&&cValuesRiga.getAsBoolean("rigaViaggioExtra")&&(idAttivita == 0 || Utility.calcolaDurataStartStop(idAttivita,db.getContext(),0,1)<=0))continue;

                    // The product cost centre, the listino cost centre and richiediUtilizzo all
                    // default to 0 when they are missing or cannot be read as integers.
                    int idCentroDiCostoProdotto = 0;
                    try {
                        idCentroDiCostoProdotto=cValuesRiga.getAsInteger("idCdcProdotto");
                    }catch (Exception e){
                        idCentroDiCostoProdotto = 0;
                    }
                    int idCentroDiCosto = 0;
                    try {
                        idCentroDiCosto= cValuesRiga.getAsInteger("idCentroDiCosto");
                    }catch (Exception e){
                        idCentroDiCosto = 0;
                    }

                    int richiediUtilizzoInt = 0;
                    try {
                        richiediUtilizzoInt = cValuesRiga.getAsInteger("richiediUtilizzo");
                    } catch (Exception t) {
                        richiediUtilizzoInt = 0;
                    }
                    int idTipologiaRiga = 0;
                    // An empty or null tipologia becomes 0. The branches below then fall back to
                    // the first TipologiaSpese row flagged materiale or servizi.
                    if (cValuesRiga.get("idTipologiaSpesa")!=null&&!cValuesRiga.getAsString("idTipologiaSpesa").equals("")){
                        idTipologiaRiga = cValuesRiga.getAsInteger("idTipologiaSpesa");
                    }


                    int idOrdineDettaglioI=0;

                    // Each inserted row carries the order line of the source record, or 0 when it
                    // has none.
                    idOrdineDettaglioI=cValuesRapportino.get("idOrdinePreventivoDettaglio")!=null? cValuesRapportino.getAsInteger("idOrdinePreventivoDettaglio"):0;

                    // idUDM and idProdotto are unboxed without checks, so every listino row must
                    // have a product with both values set.
                    int idUDMRiga= cValuesRiga.getAsInteger("idUDM");
                    int idProdottoRiga= cValuesRiga.getAsInteger("idProdotto");

                    String codiceProdotto = cValuesRiga.getAsString("CodiceProdotto");
                    String nomeProdotto = cValuesRiga.getAsString("Prodotto");



                    // The try/catch is the whole then-branch of this if, and the else below
                    // belongs to the if. Without a separate order listino, the flag is read from
                    // the row itself. With one, the order listino's row for the same code wins,
                    // falling back to the row's flag. Any exception, such as a null flag, gives
                    // false.
                    boolean usaOreViaggioCliente = false;
                    if (cValuesListinoOrdine ==null)
                    try {
                        usaOreViaggioCliente = cValuesRiga.getAsInteger("usaOreViaggioCliente") == 1;
                    }catch(Exception e ){
                        usaOreViaggioCliente = false;
                    } else {
                        try {
                            ContentValues riga = db.getRecord("SELECT * FROM ListinoCorpo where CodiceProdotto="+quotedText(codiceProdotto)+" AND idListino ="+cValuesListinoOrdine.getAsInteger("idListino"));
                            if (riga!=null)
                            usaOreViaggioCliente = riga.getAsInteger("usaOreViaggioCliente") == 1;
                            else
                            usaOreViaggioCliente = cValuesRiga.getAsInteger("usaOreViaggioCliente") == 1;
                        }catch(Exception e ){
                            usaOreViaggioCliente = false;
                        }
                    }

                    // This record is reused three times: for TipoStartStop, as the source of
                    // discounts, and replaced by fallbacks when it is null.
                    ContentValues cValuesListinoCorpo = db.getRecord("SELECT * FROM ListinoCorpo where CodiceProdotto="+quotedText(codiceProdotto)+" AND idListino ="+idListinoAttivita);

                    int lavoro=0;


                    // These start values are what a row gets when no tipologia is found: quantity
                    // 1, zero prices, not billable-excluded, and within its limit.
                    double qta = 1;
                    double prezzoVendita = 0;
                    double prezzoAcquisto = 0;
                    double prezzoListino = 0;
                    double sconti = 0;
                    int rimborsoKm = 0;
                    boolean nonFatturabile = false;
                    boolean rapportinoConMarca = false;
                    boolean usaStartStopLavori = false;
                    boolean usaStartStopViaggi = false;
                    boolean eligibilePerQtaMax = false;

                    // Products whose type has magazzino set take this branch. All others,
                    // including types with no magazzino value, take the services branch further
                    // down.
                    if (cValuesRiga.get("magazzino")!=null&&cValuesRiga.getAsBoolean("magazzino")){
                        ContentValues cv = null;
                        // Without a tipologia on the product, the first TipologiaSpese row with
                        // materiale=1 is used. Its id then replaces idTipologiaRiga and is saved
                        // on the row.
                        if (idTipologiaRiga==0){
                            cv = db.getRecord("Select idTipologiaSpesa,lavoro,rimborsoKm,nonFatturabile,Materiale from TipologiaSpese where materiale=1");
                        }else{
                            cv = db.getRecord("Select idTipologiaSpesa,lavoro,rimborsoKm,nonFatturabile,Materiale from TipologiaSpese where idTipologiaSpesa="+idTipologiaRiga);
                        }
                        // With no tipologia found, every price stays 0 and the row is still
                        // inserted, because eligibilePerQtaMax is set to true.
                        if (cv!=null){
                            idTipologiaRiga = cv.getAsInteger("idTipologiaSpesa");
                            nonFatturabile = cv.get("nonFatturabile")!=null&&cv.getAsBoolean("nonFatturabile");
                            int idDepositoRapportino =0;
                            try {
                                idDepositoRapportino = cValuesRapportinoI.getAsInteger("idDeposito");
                            } catch (Exception e) {
                                idDepositoRapportino = 0;
                            }
                            // Warehouse cost first, for both sale and purchase. If it is 0, the
                            // default supplier comes first in the ordering and supplies
                            // prezzoFornitore as sale and prezzoDiAcquistoFinito as purchase. A
                            // read failure keeps whatever was set before it.
                            prezzoVendita = trovaCostoMedioOUltimoMagazzinoArticoli(db, idProdottoRiga, idDepositoRapportino,Sessione.getIdDitta());

                            if (prezzoVendita == 0) {
                                prezzoVendita = 0;
                            }

                            prezzoAcquisto = prezzoVendita;

                            if (prezzoVendita ==0) {
                                ContentValues cvmagAr = db.getRecord("SELECT AssProdottoFornitore.prezzoFornitore,AssProdottoFornitore.prezzoDiAcquistoFinito FROM AssProdottoFornitore WHERE idProdotto=" + idProdottoRiga + " order by FornDefault DESC");
                                if (cvmagAr != null) {
                                    try {
                                        prezzoVendita = cvmagAr.getAsDouble("prezzoFornitore");
                                        prezzoAcquisto = cvmagAr.getAsDouble("prezzoDiAcquistoFinito");
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // Work rows reset the quantity to 1 and price both sides at
                            // costoMedioDaScheda in every sub-case. Only a default-hours unit with
                            // pending work start/stops changes the quantity, to those hours, and
                            // marks the start/stops for linking.
                            if (cv!=null&&cv.get("Lavoro")!=null&&cv.getAsBoolean("Lavoro")){
                                lavoro=1;
                                qta=1;
                                try {
                                    ContentValues cvUdm = db.getRecord("Select * from UnitaMisura where defaultOre=1 and idUDM="+idUDMRiga);
                                    if (cvUdm!=null){
                                        // The work list is cleared after the first inserted row
                                        // that used it. Later work rows in the same call therefore
                                        // fall to the else branch and keep quantity 1.
                                        if (lstStartStopLavori.size()>0){
                                            qta = Utility.trasformaInDecimale(oreLavoroActi+"",minutiLavori+"");
                                            usaStartStopLavori=true;
                                            prezzoVendita = costoMedioDaScheda;
                                            prezzoAcquisto = costoMedioDaScheda;
                                        }else{
                                            prezzoVendita = costoMedioDaScheda;
                                            prezzoAcquisto = costoMedioDaScheda;
                                        }
                                    }else{
                                        prezzoVendita = costoMedioDaScheda;
                                        prezzoAcquisto = costoMedioDaScheda;
                                    }
                                } catch (Exception e) {
                                    prezzoVendita = costoMedioDaScheda;
                                    prezzoAcquisto = costoMedioDaScheda;
                                }
                            }
                            // For km reimbursement the vehicle tariff becomes the sale price and
                            // the doubled distance the quantity. A private vehicle marks the row
                            // for reimbursement at insert time.
                            if (cv!=null&&cv.get("rimborsoKm")!=null&&cv.getAsBoolean("rimborsoKm")){
                                rimborsoKm = 1;
                                try {
                                    ContentValues cvVeicolo = db.getRecord("Select * from Veicoli where idVeicolo="+cValuesRapportinoI.getAsInteger("idVeicolo"));
                                    if (cvVeicolo!=null){
                                        prezzoVendita = cvVeicolo.getAsDouble("tariffa");
                                        if (cvVeicolo.get("privato")!=null){rapportinoConMarca =  cvVeicolo.getAsBoolean("privato");}
                                        qta = qtaDistanza;
                                    }
                                } catch (Exception e) {
                                    rapportinoConMarca = false;
                                }
                            }
                            // This runs after the vehicle block. For an hours unit of measure it
                            // replaces the vehicle tariff with costoMedioDaScheda and resets the
                            // quantity. The quantity becomes the travel start/stop hours, or
                            // oreViaggioRapportino when usaOreViaggioCliente is set or there are
                            // no travel start/stops.
                            if (cv!=null&&cv.get("rimborsoKm")!=null&&cv.getAsBoolean("rimborsoKm")){
                                try {
                                    ContentValues udm = db.getRecord("Select * from UnitaMisura where defaultOre=1 and idUDM="+idUDMRiga);
                                    if (udm!=null){

                                        if (!usaOreViaggioCliente&&lstStartStopViaggi.size()>0){
                                            qta = Utility.trasformaInDecimale(oreViaggioActi+"",minutiViaggi+"");
                                            prezzoVendita = costoMedioDaScheda;
                                            usaStartStopViaggi=true;
                                        }else{
                                            prezzoVendita = costoMedioDaScheda;
                                            qta = oreViaggioRapportino;
                                        }

                                    }
                                } catch (Exception e) {
                                    prezzoVendita = costoMedioDaScheda;
                                    qta = oreViaggioRapportino;
                                }
                            }
                            // Checks materials against the listino's quantity limit. qtaUsata adds
                            // up Quantita over all stored detail rows of the product for the
                            // activity, or for the order when there is no activity, across every
                            // rapportino.
                            if (cv!=null&&cv.get("Materiale")!=null&&cv.getAsBoolean("Materiale")){


                                if (idAttivita != 0) {
                                    try {
                                        ArrayList<ContentValues> lstRapRig = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdottoRiga + "' and idAttivita = " + idAttivita, null);
                                        double qtaUsata = 0;
                                        if (lstRapRig.size() > 0) {
                                            for (int j = 0; j < lstRapRig.size(); j++) {
                                                qtaUsata += lstRapRig.get(j).getAsDouble("Quantita");
                                            }
                                        }

                                        // The quantity becomes the listino quantita when it is
                                        // positive, or 1 otherwise. A missing limit row, or a
                                        // quantitaMax that is not positive, leaves the row
                                        // unlimited.
                                        ContentValues qtaMinMax = db.getRecord("select quantita,quantitaMax From ListinoCorpo where CodiceProdotto = " + quotedText(codiceProdotto) + " and idListino = "+idListinoAttivita);
                                        if (qtaMinMax != null) {
                                            qta = 1;
                                            if (qtaMinMax.get("quantita") != null && qtaMinMax.getAsInteger("quantita") > 0) {
                                                qta = qtaMinMax.getAsInteger("quantita");
                                            }
                                            double qtaMax = 0;
                                            if (qtaMinMax.get("quantitaMax") != null & qtaMinMax.getAsInteger("quantitaMax") > 0) {
                                                qtaMax = qtaMinMax.getAsInteger("quantitaMax");
                                            }
                                            if (qtaMax == 0) {
                                                eligibilePerQtaMax = true;
                                            } else {
                                                // Example: qtaUsata 3, quantita 2 and quantitaMax 4
                                                // give 5 > 4, so the row is not inserted and a Toast
                                                // is shown. With quantitaMax 5 the row is inserted.
                                                eligibilePerQtaMax = ((qtaUsata + qta) <= qtaMax);
                                            }
                                        } else {
                                            eligibilePerQtaMax = true;
                                        }


                                    } catch (Exception e) {
                                        // Any failure while reading the limits lets the row
                                        // through instead of blocking it.
                                        eligibilePerQtaMax = true;
                                    }

                                } else {
                                    // Same check as the activity case, but the used quantity is
                                    // summed over the order.
                                    try {
                                        ArrayList<ContentValues> lstRapRig = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdottoRiga + "' and idOrdinePreventivo = " + idOrdine, null);
                                        double qtaUsata = 0;
                                        if (lstRapRig.size() > 0) {
                                            for (int j = 0; j < lstRapRig.size(); j++) {
                                                qtaUsata += lstRapRig.get(j).getAsDouble("Quantita");
                                            }
                                        }

                                        ContentValues qtaMinMax = db.getRecord("select quantita,quantitaMax From ListinoCorpo where CodiceProdotto = " + quotedText(codiceProdotto) + " and idListino = "+idListinoAttivita);
                                        if (qtaMinMax != null) {
                                            qta = 1;
                                            if (qtaMinMax.get("quantita") != null && qtaMinMax.getAsInteger("quantita") > 0) {
                                                qta = qtaMinMax.getAsInteger("quantita");
                                            }
                                            double qtaMax = 0;
                                            if (qtaMinMax.get("quantitaMax") != null & qtaMinMax.getAsInteger("quantitaMax") > 0) {
                                                qtaMax = qtaMinMax.getAsInteger("quantitaMax");
                                            }
                                            if (qtaMax == 0) {
                                                eligibilePerQtaMax = true;
                                            } else {
                                                eligibilePerQtaMax = ((qtaUsata + qta) <= qtaMax);
                                            }
                                        } else {
                                            eligibilePerQtaMax = true;
                                        }


                                    } catch (Exception e) {
                                        eligibilePerQtaMax = true;
                                    }

                                }
                            }else{
                                // Warehouse rows whose tipologia is not Materiale are never
                                // limited.
                                eligibilePerQtaMax = true;
                            }
                        }else{
                            eligibilePerQtaMax = true;
                        }
                    }else{
                        // Non-warehouse rows fall back to the first tipologia with servizi=1.
                        // Their price lookup matches the warehouse branch, but here the later
                        // hours block also overwrites prezzoAcquisto.
                        ContentValues cv = null;
                        if (idTipologiaRiga == 0) {
                            cv = db.getRecord("Select idTipologiaSpesa,lavoro,rimborsoKm,nonFatturabile,Servizi from TipologiaSpese where servizi=1");
                        } else {
                            cv = db.getRecord("Select idTipologiaSpesa,lavoro,rimborsoKm,nonFatturabile,Servizi from TipologiaSpese where idTipologiaSpesa=" + idTipologiaRiga);
                        }

                        if (cv != null) {
                            idTipologiaRiga = cv.getAsInteger("idTipologiaSpesa");
                            nonFatturabile = cv.get("nonFatturabile")!=null&&cv.getAsBoolean("nonFatturabile");
                            int idDepositoRapportino =0;
                            try {
                                idDepositoRapportino = cValuesRapportinoI.getAsInteger("idDeposito");
                            } catch (Exception e) {
                                idDepositoRapportino = 0;
                            }
                            prezzoVendita = RapportiniDettaglio.trovaCostoMedioOUltimoMagazzinoArticoli(db, idProdottoRiga, idDepositoRapportino,Sessione.getIdDitta());

                            if (prezzoVendita == 0) {
                                prezzoVendita = 0;
                            }

                            prezzoAcquisto = prezzoVendita;
                            if (prezzoVendita ==0) {
                                ContentValues cvmagAr = db.getRecord("SELECT AssProdottoFornitore.prezzoFornitore,AssProdottoFornitore.prezzoDiAcquistoFinito FROM AssProdottoFornitore WHERE idProdotto=" + idProdottoRiga + " order by FornDefault DESC");
                                if (cvmagAr != null) {
                                    try {
                                        prezzoVendita = cvmagAr.getAsDouble("prezzoFornitore");
                                        prezzoAcquisto = cvmagAr.getAsDouble("prezzoDiAcquistoFinito");
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            if (cv.get("Lavoro") != null && cv.getAsBoolean("Lavoro")) {
                                lavoro = 1;
                                qta = 1;
                                try {
                                    ContentValues cvUdm = db.getRecord("Select * from UnitaMisura where defaultOre=1 and idUDM=" + idUDMRiga);
                                    if (cvUdm != null) {
                                        if (lstStartStopLavori.size() > 0 ) {
                                            qta = Utility.trasformaInDecimale(oreLavoroActi + "", minutiLavori + "");
                                            usaStartStopLavori = true;
                                            prezzoVendita = costoMedioDaScheda;
                                            prezzoAcquisto = costoMedioDaScheda;
                                        } else {
                                            prezzoVendita = costoMedioDaScheda;
                                            prezzoAcquisto = costoMedioDaScheda;
                                        }
                                    } else {
                                        prezzoVendita = costoMedioDaScheda;
                                        prezzoAcquisto = costoMedioDaScheda;
                                    }
                                } catch (Exception e) {
                                    prezzoVendita = costoMedioDaScheda;
                                    prezzoAcquisto = costoMedioDaScheda;
                                }
                            }
                            // Reset here, so only the vehicle lookup below can mark a services row
                            // for reimbursement.
                            rapportinoConMarca = false;
                            if (cv.get("rimborsoKm") != null && cv.getAsBoolean("rimborsoKm")) {
                                rimborsoKm = 1;
                                try {
                                    ContentValues cvVeicolo =  db.getRecord("Select * from Veicoli where idVeicolo=" +cValuesRapportinoI.getAsInteger("idVeicolo"));
                                    if ( cvVeicolo!=null){
                                        prezzoVendita = cvVeicolo.getAsDouble("tariffa");
                                        if (cvVeicolo.get("privato")!=null){rapportinoConMarca =  cvVeicolo.getAsBoolean("privato");}
                                    }

                                    // A positive "ore" on the listino row takes precedence over
                                    // the doubled distance.
                                    if (cValuesRiga.get("ore")!=null&&cValuesRiga.getAsDouble("ore")>0){
                                        qta = cValuesRiga.getAsDouble("ore");
                                    }else{
                                        qta = qtaDistanza;
                                    }
                                } catch (Exception e) {

                                }
                            }
                            // This runs after the vehicle block. For an hours unit it replaces
                            // both prices with costoMedioDaScheda. The quantity comes from the
                            // listino "ore" when positive, then from the travel start/stops
                            // (unless usaOreViaggioCliente), and otherwise is oreViaggioRapportino.
                            if (cv.get("rimborsoKm")!=null&&cv.getAsBoolean("rimborsoKm")){
                                try {
                                    ContentValues udm;
                                    udm = db.getRecord("Select * from UnitaMisura where defaultOre=1 and idUDM="+idUDMRiga);
                                    if (udm!=null){
                                        if (cValuesRiga.get("ore")!=null&& cValuesRiga.getAsDouble("ore")>0){
                                            qta = cValuesRiga.getAsDouble("ore");
                                            prezzoVendita = costoMedioDaScheda;
                                            prezzoAcquisto = costoMedioDaScheda;
                                        }
                                        else if (!usaOreViaggioCliente&&lstStartStopViaggi.size()>0){
                                            qta = Utility.trasformaInDecimale(oreViaggioActi+"",minutiViaggi+"");
                                            usaStartStopViaggi=true;
                                            prezzoVendita = costoMedioDaScheda;
                                            prezzoAcquisto = costoMedioDaScheda;
                                        }else{
                                            prezzoVendita = costoMedioDaScheda;
                                            prezzoAcquisto = costoMedioDaScheda;
                                            qta=oreViaggioRapportino;
                                        }
                                    }
                                } catch (Exception e) {
                                    prezzoVendita = costoMedioDaScheda;
                                    prezzoAcquisto = costoMedioDaScheda;
                                    qta=oreViaggioRapportino;
                                }
                            }
                            // This ListinoCorpo flag zeroes both prices after every pricing step
                            // in this branch. Supplier prices read later can still set them again.
                            if (cValuesRiga.get("nonInserireCostiSuiRapportini") != null && cValuesRiga.getAsInteger("nonInserireCostiSuiRapportini") == 1){
                                prezzoVendita = 0;
                                prezzoAcquisto = 0;
                            }
                        }
                        // Hours limit for service rows that are not km reimbursements. Used hours
                        // are summed over stored rows of the product for the activity, or for the
                        // order, and compared with oreMax.
                        if (rimborsoKm == 0 && cv != null && cv.get("Servizi") != null && cv.getAsBoolean("Servizi")) {
                            if (idAttivita != 0) {
                                try {
                                    ArrayList<ContentValues> lstRapRig = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdottoRiga + "' and idAttivita = " + idAttivita, null);
                                    double qtaUsata = 0;
                                    if (lstRapRig.size() > 0) {
                                        for (int j = 0; j < lstRapRig.size(); j++) {
                                            qtaUsata += lstRapRig.get(j).getAsDouble("Quantita");
                                        }
                                    }

                                    ContentValues qtaMinMax = db.getRecord("select ore,oreMax From ListinoCorpo where CodiceProdotto = " + quotedText(codiceProdotto) + " and idListino = "+idListinoAttivita);
                                    if (qtaMinMax != null) {
                                        double qtaMax = 0;
                                        if (qtaMinMax.get("oreMax") != null && qtaMinMax.getAsInteger("oreMax") > 0) {
                                            qtaMax = qtaMinMax.getAsInteger("oreMax");
                                        }

                                        // The listino ore replaces the quantity unless work
                                        // start/stops supplied it for this row. With ore null, the
                                        // quantity set earlier stays.
                                        if (qtaMinMax.get("ore") != null && !usaStartStopLavori) {
                                            qta = qtaMinMax.getAsDouble("ore");
                                        }

                                        if (qtaMax == 0) {
                                            eligibilePerQtaMax = true;
                                        } else {
                                            // Example: 6 hours already used, ore 3 and oreMax 8
                                            // give 9 > 8, so the row is refused.
                                            eligibilePerQtaMax = ((qtaUsata + qta) <= qtaMax);
                                        }
                                    } else {
                                        eligibilePerQtaMax = true;
                                    }


                                } catch (Exception e) {
                                    eligibilePerQtaMax = true;
                                }

                            } else {
                                try {
                                    ArrayList<ContentValues> lstRapRig = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdottoRiga + "' and idOrdinePreventivo = " + idOrdine, null);
                                    double qtaUsata = 0;
                                    if (lstRapRig.size() > 0) {
                                        for (int j = 0; j < lstRapRig.size(); j++) {
                                            qtaUsata += lstRapRig.get(j).getAsDouble("Quantita");
                                        }
                                    }

                                    ContentValues qtaMinMax = db.getRecord("select ore,oreMax From ListinoCorpo where CodiceProdotto = " + quotedText(codiceProdotto) + " and idListino = "+idListinoAttivita);
                                    if (qtaMinMax != null) {
                                        double qtaMax = 0;
                                        if (qtaMinMax.get("oreMax") != null && qtaMinMax.getAsInteger("oreMax") > 0) {
                                            qtaMax = qtaMinMax.getAsInteger("oreMax");
                                        }

                                        if (qtaMinMax.get("ore") != null && !usaStartStopLavori) {
                                            qta = qtaMinMax.getAsDouble("ore");
                                        }

                                        if (qtaMax == 0) {
                                            eligibilePerQtaMax = true;
                                        } else {
                                            eligibilePerQtaMax = ((qtaUsata + qta) <= qtaMax);
                                        }
                                    } else {
                                        eligibilePerQtaMax = true;
                                    }


                                } catch (Exception e) {
                                    eligibilePerQtaMax = true;
                                }
                            }
                        }else{
                            eligibilePerQtaMax = true;
                        }
                        // Applies only to a default-hours unit. Work hours count for "Lavoro" or
                        // "Lavoro+Viaggio", and travel hours count for "Viaggio" or
                        // "Lavoro+Viaggio". The sum replaces the quantity only when it is not
                        // zero. The start/stops are not linked by this rule, because no
                        // usaStartStop flag is set here.
                        if (cValuesListinoCorpo.get("TipoStartStop")!=null&&!cValuesListinoCorpo.getAsString("TipoStartStop").equals("")){
                            ContentValues udm ;
                            udm = db.getRecord("Select * from UnitaMisura where defaultOre=1 and idUDM="+idUDMRiga);
                            if (udm!=null){


                                double qtaApp = 0;
                                // Example: "Lavoro+Viaggio" with oreLavoro 2.5 and oreViaggio 1.0
                                // gives qtaApp 3.5. "Viaggio" with oreViaggio 0 gives 0, and the
                                // earlier quantity stays.
                                if ((cValuesListinoCorpo.getAsString("TipoStartStop").equals("Lavoro+Viaggio")||cValuesListinoCorpo.getAsString("TipoStartStop").equals("Lavoro"))&&oreLavoro>0){
                                    qtaApp = oreLavoro;
                                }
                                if ((cValuesListinoCorpo.getAsString("TipoStartStop").equals("Lavoro+Viaggio")||cValuesListinoCorpo.getAsString("TipoStartStop").equals("Viaggio"))&&oreViaggio>0){
                                    qtaApp+=oreViaggio;
                                }
                                if (qtaApp!=0){
                                    qta=qtaApp;
                                }
                            }
                        }
                    }
                    // The text "null" counts as missing, and category, subcategory and brand then
                    // fall back to 0 or an empty string before the listino lookups.
                    int idCategoria =0;
                    if(cValuesRiga.get("idCategoria")!=null && !"null".equals(cValuesRiga.getAsString("idCategoria"))) idCategoria = cValuesRiga.getAsInteger("idCategoria") ;
                    int idSottocategoria =0;
                    if(cValuesRiga.get("idSottocategoria")!=null && !"null".equals(cValuesRiga.getAsString("idSottocategoria"))) idSottocategoria = cValuesRiga.getAsInteger("idSottocategoria");
                    String codiceMarca ="";
                    if(cValuesRiga.get("codiceMarca")!=null && !"null".equals(cValuesRiga.getAsString("codiceMarca"))) codiceMarca = cValuesRiga.getAsString("codiceMarca");

                    int idListinoApp =0;
                    // A customer listino is looked up here only for rows with neither order nor
                    // activity. Otherwise idListinoApp stays 0, and the price step below resolves
                    // the listino itself.
                    if (idOrdine ==0&&idAttivita==0) {
                        ListinoTestata lt = new ListinoTestata();
                        idListinoApp = lt.prendiListinoCorpoOListinoTipoCorpo(cValuesRapportinoI.getAsInteger("idAnagrafica"), codiceProdotto, Sessione.getIdDitta(), idCategoria, idSottocategoria, codiceMarca, db);
                    }

                    // The discount source falls back in order: the working listino's row for the
                    // code, then a row in idListinoApp with any sconto1 to sconto4 set, then a
                    // category/brand rule from ListinoTestata.
                    if (cValuesListinoCorpo == null){
                        cValuesListinoCorpo = db.getRecord("SELECT id FROM ListinoCorpo where (sconto1 is not null or sconto2 is not null or sconto3 is not null or sconto4 is not null) and CodiceProdotto="+quotedText(codiceProdotto)+" AND idListino ="+idListinoApp);
                    }

                    if (cValuesListinoCorpo == null){
                        ListinoTestata listinoTestata1 = new ListinoTestata();
                        cValuesListinoCorpo = listinoTestata1.prendiRegolaCategoriaMarcaPerSconti(db,idCategoria,idSottocategoria,codiceMarca,idListinoApp);
                    }

                    // Supplier prices are read again, independently of the branches above, with
                    // the default supplier first. A zero prezzoDiAcquistoFinito borrows
                    // prezzoFornitore. A read failure zeroes only the purchase value.
                    ContentValues cvAppForn = db.getRecord("SELECT AssProdottoFornitore.prezzoFornitore,AssProdottoFornitore.prezzoDiAcquistoFinito FROM AssProdottoFornitore WHERE idProdotto="+idProdottoRiga+" order by FornDefault DESC");

                    double pmGiaPresi = 0;
                    double pvGiaPresi = 0;
                    double pvListinoGiaPresi = 0;

                    if (cvAppForn!=null){
                        try {
                            pvGiaPresi = cvAppForn.getAsDouble("prezzoFornitore");
                            pmGiaPresi = cvAppForn.getAsDouble("prezzoDiAcquistoFinito");

                            if (pmGiaPresi == 0) {
                                pmGiaPresi = pvGiaPresi;
                            }
                        }catch(Exception e ){
                            pmGiaPresi = 0;
                        }
                    }

                    // costi di riga passati alla regola di listino anche per le righe di lavoro
                    double pvCosto = 0;
                    double pmCosto = 0;

                    // The branch-computed prices enter only where supplier prices are zero. Work
                    // rows pass them only as pvCosto and pmCosto, and their "already taken" values
                    // become 0. Example: a work row at costoMedioDaScheda 30 with no supplier
                    // gives pvCosto 30 and pvGiaPresi 0.
                    if (pvGiaPresi==0){
                        pvCosto = prezzoVendita;
                        if (lavoro==0){
                            pvGiaPresi = prezzoVendita;
                        }else{
                            pvGiaPresi = 0;
                        }
                    }

                    if (pmGiaPresi==0){
                        pmCosto = prezzoAcquisto;
                        if (lavoro==0){
                            pmGiaPresi = prezzoAcquisto;
                        }else{
                            pmGiaPresi = 0;
                        }
                    }

                    // With a customer listino already known, the longer
                    // prendiPrezzoDaRegolaListino overload receives it together with pvCosto and
                    // pmCosto. Otherwise the customer listino is resolved here. The shorter
                    // overload then gets idListinoAttivita first and idListinoApp2 later, without
                    // the cost arguments.
                    if (idListinoApp != 0) {
                        pvListinoGiaPresi = listinoTestata.prendiPrezzoDaRegolaListino(db, idProdottoRiga, idListinoApp, false, idListinoAttivita, pvGiaPresi, pmGiaPresi, pvCosto, pmCosto, idContatto);
                    } else {

                        ListinoTestata listinoTestata1 = new ListinoTestata();
                        int idListinoApp2 = listinoTestata1.prendiListinoCorpoOListinoTipoCorpo(cValuesRapportinoI.getAsInteger("idAnagrafica"), codiceProdotto, Sessione.getIdDitta(), idCategoria, idSottocategoria, codiceMarca, db);

                        // With no listino rule for the customer, the company-customer link of type
                        // 'C' supplies the listino id, if it has one.
                        if (idListinoApp2 == 0){
                            ContentValues cvListinoAgg = db.getRecord("Select idListino  FROM AssDittaAnagrafica WHERE idAnagrafica = "+cValuesRapportinoI.getAsInteger("idAnagrafica")+" AND idDitta= "+Sessione.getIdDitta()+" AND tipo='C'");
                            if (cvListinoAgg!= null){
                                if (cvListinoAgg.get("idListino")!=null){
                                    idListinoApp2 = cvListinoAgg.getAsInteger("idListino");
                                }
                            }
                        }

                        pvListinoGiaPresi = listinoTestata1.prendiPrezzoDaRegolaListino(db, idProdottoRiga, idListinoAttivita,false, idListinoApp2, pvGiaPresi, pmGiaPresi, idContatto);
                    }

                    // The price worked out before the listino step. It becomes the purchase price
                    // when prezzoAcquisto ended at 0.
                    double costoRiga = prezzoVendita;

                    // getScontoTotale is taken as a percentage. Example: listino price 120 with
                    // sconti 10 gives prezzoVendita 108 and prezzoListino 120. Without a discount
                    // source, the listino price is used undiscounted and prezzoListino is stored
                    // as 0.
                    if (cValuesListinoCorpo!=null){
                        sconti = Utility.getScontoTotale(cValuesListinoCorpo);
                        prezzoVendita = pvListinoGiaPresi - ((pvListinoGiaPresi*sconti)/100);
                        prezzoListino  = pvListinoGiaPresi;
                    }else{
                        prezzoVendita =  pvListinoGiaPresi;
                        sconti = 0;
                        prezzoListino  = 0;
                    }

                    // Non-billable tipologie zero the sale side only. The purchase price is kept
                    // as cost.
                    if (nonFatturabile){
                        prezzoVendita = 0;
                        prezzoListino = 0;
                        sconti = 0;
                    }
                    if(eligibilePerQtaMax){
                        ContentValues cv = new ContentValues();
                        // Each inserted row asks for a new id, so rows inserted in one call get
                        // distinct ids, provided getProssimoId sees the previous insert.
                        cv.put("idRapportinoDettaglio",db.getProssimoId(new RapportiniDettaglio()));
                        cv.put("idRapportino",idRapportino);
                        cv.put("idOrdinePreventivo", idOrdine);
                        cv.put("idOrdinePreventivoDettaglio", idOrdineDettaglioI);
                        cv.put("Dettaglio", "");
                        cv.put("idAnagrafica", cValuesRapportino.getAsString("idAnagrafica"));
                        // Work tipologie on an activity with a scadenza get "Descrizione - nome"
                        // as Dettaglio. Any failure leaves Dettaglio empty, and the popola option
                        // below can still replace it.
                        if (idAttivita != 0) {
                            cv.put("idAttivita", cValuesRapportino.get("idAttivita").toString());
                            if (idTipologiaRiga != 0) {
                                try{
                                    ContentValues cvTipologia = db.getRecord("Select idTipologiaSpesa,lavoro,rimborsoKm,nonFatturabile,Servizi from TipologiaSpese where idTipologiaSpesa="+idTipologiaRiga);
                                    ContentValues cvAttivita = db.getRecord("Select * from Attivita where idAttivita="+idAttivita);
                                    if (cvAttivita!=null&&cvTipologia!=null){
                                        if (cvTipologia.getAsBoolean("Lavoro")){
                                            int idScadenza = 0;
                                            if(cvAttivita.get("idScadenza")!=null)idScadenza = cvAttivita.getAsInteger("idScadenza");
                                            if (idScadenza!=0){
                                                ContentValues cvNomeScadenziario  = db.getRecord("select ScadenziarioSoggetti.nome from ScadenziarioSoggetti inner  JOIN Scadenziario ON Scadenziario.idSoggetto = ScadenziarioSoggetti.idSoggetto where idScadenza = "+idScadenza);

                                                String nomeScadenziario = "";
                                                if (cvNomeScadenziario!=null&&cvNomeScadenziario.get("nome")!=null)nomeScadenziario = cvNomeScadenziario.getAsString("nome");
                                                cv.put("Dettaglio", cvAttivita.getAsString("Descrizione")+" - "+nomeScadenziario);
                                            }
                                        }
                                    }
                                }catch(Exception e){
                                }
                            }
                        }
                        cv.put("idTipologiaSpese", idTipologiaRiga);
                        // Example: code "P01" and name "Tecnico" give the title "P01 - Tecnico".
                        cv.put("Titolo", codiceProdotto +" - " +nomeProdotto);
                        cv.put("idUDM", idUDMRiga);
                        cv.put("Quantita", qta);
                        // Rows that need usage confirmation get quantity 0, except
                        // km-reimbursement rows, which keep their computed quantity.
                        if (richiediUtilizzoInt == 1){
                            cv.put("richiediUtilizzo",1);
                            if (rimborsoKm == 0){
                                cv.put("Quantita", 0);
                            }
                        }
                        // Rows hidden from printing keep their cost but store zero sale price,
                        // list price and discount.
                        if (cValuesRiga.get("noRigaInStampa")!=null&&!cValuesRiga.get("noRigaInStampa").equals("null")&&cValuesRiga.getAsInteger("noRigaInStampa") == 1){
                            cv.put("prezzoVendita", 0);
                            cv.put("prezzoListino",0);
                            cv.put("sconti",0);
                        }else {
                            cv.put("prezzoVendita",prezzoVendita);
                            cv.put("prezzoListino",prezzoListino);
                            cv.put("sconti",sconti);
                        }

                        if (prezzoAcquisto!=0){
                            cv.put("prezzoAcquisto", prezzoAcquisto);
                        }else{
                            cv.put("prezzoAcquisto", costoRiga);
                        }
                        cv.put("idProdotto", idProdottoRiga);
                        // A private vehicle sets rimborso=1 only when the unit is not
                        // default-hours. A private vehicle with an hours unit leaves rimborso
                        // unset. Every non-private case stores 0.
                        if (rapportinoConMarca){
                            if (db.getRecord("Select * from UnitaMisura where defaultOre=1 and idUDM="+idUDMRiga)==null){
                                cv.put("rimborso", 1);
                            }
                        }else{
                            cv.put("rimborso", 0);
                        }
                        cv.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                        cv.put("idOperatore",Sessione.getidContatto());

                        if (cValuesRiga.get("noRigaInStampa")!=null&&!cValuesRiga.get("noRigaInStampa").equals("null")){
                            cv.put("noRigaInStampa",cValuesRiga.getAsInteger("noRigaInStampa"));
                        }

                        // Cost centre precedence: the listino row's value, unless it was zeroed
                        // because of the activity's cost centre, then the product's value, and
                        // otherwise no value.
                        if (idCentroDiCosto!=0){
                            cv.put("idCentroDiCosto",idCentroDiCosto);
                        }else if (idCentroDiCostoProdotto != 0){
                            cv.put("idCentroDiCosto",idCentroDiCostoProdotto);
                        }


                        // When the company option is on, the product Descrizione replaces
                        // Dettaglio, including any scadenza text set above.
                        if (popolaDescRappConDescProd){
                            ContentValues cvProd = db.getRecord("select Descrizione from Prodotti where idProdotto = "+idProdottoRiga);
                            if (cvProd!=null){
                                cv.put("Dettaglio",cvProd.getAsString("Descrizione"));
                            }
                        }

                        db.insert(this,cv);

                        // Start/stops are linked only after a successful insert, and only by the
                        // row that used them. Clearing the list makes later rows in the loop see
                        // no pending start/stops, matching the database, where these records now
                        // carry an idRapportino.
                        if (usaStartStopViaggi){
                            for (int j = 0; j<lstStartStopViaggi.size(); j++){
                                ContentValues startStop = lstStartStopViaggi.get(j);
                                ContentValues cvWhere = new ContentValues();
                                ContentValues cvUpdate = new ContentValues();
                                cvUpdate.put("idRapportino",idRapportino);
                                cvWhere.put("idStartStop",startStop.getAsInteger("idStartStop"));
                                db.update(new StartStop(),cvUpdate,cvWhere);
                            }
                            lstStartStopViaggi.clear();
                        }
                        if (usaStartStopLavori){
                            for (int j = 0; j<lstStartStopLavori.size(); j++){
                                ContentValues startStop = lstStartStopLavori.get(j);
                                ContentValues cvWhere = new ContentValues();
                                ContentValues cvUpdate = new ContentValues();
                                cvUpdate.put("idRapportino",idRapportino);
                                cvWhere.put("idStartStop",startStop.getAsInteger("idStartStop"));
                                db.update(new StartStop(),cvUpdate,cvWhere);
                            }
                            lstStartStopLavori.clear();
                        }

                    }else{
                        // A refused row is only reported; the loop goes on with the next one.
                        // Toast.show must run on a thread with a Looper.
                        Toast.makeText(db.getContext(),"La quantità inserita eccede la quantità massima",Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // Set after every path, including when rows already existed, no listino was found or rows
        // were refused.
        db.eseguiQuery("update Rapportini set inserimentoAutomaticoRigheEseguito = 1 where idRapportino = "+idRapportino);
    }

    /**
     * Works out the sale price of one stored detail row and returns it under "PREZZO", with the
     * discount under "SCONTO". "PREZZO_LISTINO" is always 0. The start value is the operator's
     * default hourly classification price. For products with an order and an activity, the listino
     * values replace it. Material and service rows then pass through a cost rule or the order's
     * customer price. Descriptive and non-billable tipologie can zero it.
     */
    public HashMap<String,Double> calcolaPrezzoVendita (DatabaseHandler db,int idRapportinoDettaglio){
        HashMap<String,Double> prezzoMap = new HashMap<>();
        // Inner joins mean that a row without a matching rapportino, tipologia or unit yields no
        // record. The map then returns 0 for both price and discount.
        ContentValues cvDati = db.getRecord("Select Rapportini.idOperatoreRapportino,Rapportini.idAnagrafica,Rapportini.idDeposito,RapportiniDettaglio.idOrdinePreventivo,RapportiniDettaglio.idOrdinePreventivoDettaglio,RapportiniDettaglio.idAttivita,RapportiniDettaglio.idProdotto,RapportiniDettaglio.prezzoAcquisto,TipologiaSpese.*,UnitaMisura.* from RapportiniDettaglio inner join Rapportini on RapportiniDettaglio.idRapportino=Rapportini.idRapportino inner join TipologiaSpese on RapportiniDettaglio.idTipologiaSpese=TipologiaSpese.idTipologiaSpesa inner join UnitaMisura on RapportiniDettaglio.idUDM=UnitaMisura.idUDM where RapportiniDettaglio.idRapportinodettaglio="+idRapportinoDettaglio);
        ContentValues cvStipendio ;
        double prezzoAcquisto = 0;
        double prezzo = 0;
        double prezzoListino2 = 0;
        double sconto = 0;
        String regolaUsata = "";
        if (cvDati!=null){
            int idOperatore = cvDati.getAsInteger("idOperatoreRapportino");
            prezzoAcquisto = cvDati.getAsDouble("prezzoAcquisto");
            // The classification flagged orarioDefault comes first. Its costo becomes the
            // stipendio given to the listino lookup, and its prezzo becomes the start price.
            cvStipendio = db.getRecord("select * from assContattiCostiClassificazioneOre inner join ClassificazioneOre on assContattiCostiClassificazioneOre.idClassificazioneOre=ClassificazioneOre.idClassificazioneOre where assContattiCostiClassificazioneOre.idDitta="+ Sessione.getIdDitta()+"  and assContattiCostiClassificazioneOre.idContatto="+idOperatore+" order by ClassificazioneOre.orarioDefault desc");
            double stipendio = 0;
            if (cvStipendio!=null){
                stipendio = cvStipendio.getAsDouble("costo");
                prezzo = cvStipendio.getAsDouble("prezzo");
            }
            int idAnagrafica = cvDati.getAsInteger("idAnagrafica");

            // The flags count as true only when exactly 1. Null or any other value gives false.
            boolean materiale = Integer.valueOf(1).equals(cvDati.getAsInteger("Materiale"));
            boolean servizi = Integer.valueOf(1).equals(cvDati.getAsInteger("Servizi"));

            boolean lavoro = Integer.valueOf(1).equals(cvDati.getAsInteger("Lavoro"));
            boolean descrittivo = Integer.valueOf(1).equals(cvDati.getAsInteger("Descrittivo"));
            boolean nonFatturabile = Integer.valueOf(1).equals(cvDati.getAsInteger("nonFatturabile"));
            int idDeposito =0;
            try {
                idDeposito = cvDati.getAsInteger("idDeposito");
            } catch (Exception e) {
                idDeposito = 0;
            }
            double prezzoCliente = 0;
            if (cvDati.get("idProdotto")!=null){
                int idProdotto =0;
                try {
                    idProdotto= cvDati.getAsInteger("idProdotto");
                }catch(Exception e){
                    idProdotto =0;
                }
                if (idProdotto!=0){
                    // Without an order or an activity, the listino step is skipped. prezzoListino2
                    // and sconto stay 0, and regolaUsata stays empty.
                    if (cvDati.get("idOrdinePreventivo")!=null&&cvDati.getAsInteger("idAttivita")!=null) {
                        ListinoTestata listinoTestata = new ListinoTestata();
                        int idListino = listinoTestata.trovaIdListino(db, cvDati.getAsInteger("idOrdinePreventivo"), idAnagrafica, cvDati.getAsInteger("idAttivita"));
                        try {
                            // Products outside the contract listino take PrezzoVenditaUnitario
                            // from their order line. That price is applied only to material or
                            // service rows below. Failures give 0, which means no customer price.
                            if (!listinoTestata.isProdottoListinoContratto(db, idListino, idProdotto, cvDati.getAsInteger("idOrdinePreventivo"), cvDati.getAsInteger("idAttivita"))) {
                                ContentValues cvPrezziProdotto = db.getRecord("select * from OrdiniPreventiviDettaglio where idProdotto=" + idProdotto + " and idOrdinePreventivoDettaglio=" + cvDati.get("idOrdinePreventivoDettaglio"));
                                if (cvPrezziProdotto != null && cvPrezziProdotto.get("PrezzoVenditaUnitario") != null) {
                                    prezzoCliente = cvPrezziProdotto.getAsDouble("PrezzoVenditaUnitario");
                                }
                            }
                        }catch(Exception e){
                            prezzoCliente = 0;
                        }
                        // trovaValoriListino must return parseable numbers under "PREZZO" and
                        // "SCONTO", since they are parsed without a guard.
                        HashMap<String,String> cvListino = listinoTestata.trovaValoriListino(db,idAnagrafica,idProdotto,idListino,idDeposito,lavoro,stipendio,idOperatore);
                        prezzoListino2 = Double.parseDouble(cvListino.get("PREZZO"));
                        sconto = Double.parseDouble(cvListino.get("SCONTO"));
                        regolaUsata = cvListino.get("REGOLA");
                    }
                }
            }

            // For materials and services, the rule combines purchase cost and listino price. A
            // non-zero customer order price then overrides the result.
            if (materiale||servizi){
                prezzoListino2 = Utility.calcolaPrezzoDaCostoConRegola(regolaUsata,prezzoAcquisto,prezzoListino2);
                if (prezzoCliente!=0){
                    prezzoListino2 = prezzoCliente;
                }
            }


            // Descriptive rows are zeroed unless they are work rows. Work rows are also zeroed
            // when the user type has both economic view and app prices enabled. Otherwise they
            // keep the classification price. Example: a descriptive work row with either flag off
            // returns the operator's prezzo.
            if (descrittivo){
                if (!lavoro||(Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp()&&Sessione.getTipoUtenza().isAbilitatoPrezziSuApp())){
                    prezzo = 0;
                }
            }else{
                // Non-descriptive rows always take the listino-derived value, replacing the
                // classification price even when the listino step was skipped and left it at 0.
                prezzo = prezzoListino2;
            }

            if (nonFatturabile){
                prezzo = 0;
            }
        }
        prezzoMap.put("PREZZO",prezzo);
        prezzoMap.put("PREZZO_LISTINO",0d);
        prezzoMap.put("SCONTO",sconto);

        return prezzoMap;
    }

    /**
     * sqlEscapeString wraps the text in single quotes and doubles any inner single quote, so
     * O'Neil becomes 'O''Neil'. A null code becomes the quoted text 'null'.
     */
    private static String quotedText(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns the warehouse cost of a product in a deposit for a company: ultimoCosto when the
     * company flag is 1, otherwise costoMedio. It returns 0 when the company row or its flag is
     * null, when no deposit can be found, when the warehouse row is missing or when the chosen
     * value cannot be read.
     */
    public static double trovaCostoMedioOUltimoMagazzinoArticoli(DatabaseHandler db ,int idProdottoRiga,int idDepositoRapportino, int idDitta){
        double prezzoVendita = 0;
        ContentValues cvDitta = db.getRecord("Select usaUltimoCostoMagInveceDelCostoMedioMag,idDeposito from Ditte where idDitta="+idDitta);
        if (cvDitta!=null&&cvDitta.get("usaUltimoCostoMagInveceDelCostoMedioMag")!=null){
            int usaUltimoCostoMagInveceDelCostoMedio = 0;
            try {
                usaUltimoCostoMagInveceDelCostoMedio = cvDitta.getAsInteger("usaUltimoCostoMagInveceDelCostoMedioMag")==1?1:0;
            }catch(Exception e){
                usaUltimoCostoMagInveceDelCostoMedio = 0;
            }
            // A deposit of 0 falls back to the company's default idDeposito. If that is also null
            // or 0, the result is 0.
            if (idDepositoRapportino ==0){
                try {
                    idDepositoRapportino = cvDitta.getAsInteger("idDeposito");
                }catch(Exception e){
                    idDepositoRapportino=0;
                }
            }

            if (idDepositoRapportino!=0) {
                ContentValues cvMag = db.getRecord("Select costoMedio,ultimoCosto from MagazzinoArticoli where idDitta=" + idDitta + " and idProdotto=" + idProdottoRiga + " and idDeposito=" + idDepositoRapportino);
                if (cvMag != null) {
                    try {
                        if (usaUltimoCostoMagInveceDelCostoMedio == 1) {
                            prezzoVendita = cvMag.getAsDouble("ultimoCosto");
                        } else {
                            prezzoVendita = cvMag.getAsDouble("costoMedio");
                        }
                    } catch (Exception e ) {
                    }
                }
            } else {
                prezzoVendita=0;
            }
        }else{
            prezzoVendita=0;
        }
        return prezzoVendita;
    }
}
