package app.outlink.gol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import app.outlink.gol.tables.AllegatiNote;
import app.outlink.gol.tables.Anagrafica;
import app.outlink.gol.tables.AssAnagraficaTipo;
import app.outlink.gol.tables.AssApprovigionamentoOrdiniPrevDett;
import app.outlink.gol.tables.AssCampiAggiuntivi;
import app.outlink.gol.tables.AssContattiCostiClassificazioneOre;
import app.outlink.gol.tables.AssContrattoPrioritaAttivita;
import app.outlink.gol.tables.AssContrattoScadSogg;
import app.outlink.gol.tables.AssDistintaAttivitaMateriali;
import app.outlink.gol.tables.AssDistintaAttivitaUtensili;
import app.outlink.gol.tables.AssDistintaBase;
import app.outlink.gol.tables.AssDistintaBaseOrdiniPrevDett;
import app.outlink.gol.tables.AssDittaAnagrafica;
import app.outlink.gol.tables.AssMatricolaProdotto;
import app.outlink.gol.tables.AssModelliDatiUlterioriAttivita;
import app.outlink.gol.tables.AssParametroAttrezzEVeicoli;
import app.outlink.gol.tables.AssProdottoFornitore;
import app.outlink.gol.tables.AssProdottoRicambi;
import app.outlink.gol.tables.AssRapportiniFornitoreSoggetti;
import app.outlink.gol.tables.AssRigaRappDeposito;
import app.outlink.gol.tables.AssRigheCommesseDocumenti;
import app.outlink.gol.tables.AssScadenzaAssParametriVeicoloAttrezzatura;
import app.outlink.gol.tables.AssScadenzaParametroCampoAgg;
import app.outlink.gol.tables.AssScadenzarioGruppo;
import app.outlink.gol.tables.AssScadenzarioSoggettiRicambi;
import app.outlink.gol.tables.AssScadenziarioSoggettiMappe;
import app.outlink.gol.tables.AssSoggettiFornitori;
import app.outlink.gol.tables.AssSoggettoAcquisto;
import app.outlink.gol.tables.Assenze;
import app.outlink.gol.tables.AssociazioneContattiADitte;
import app.outlink.gol.tables.AssociazioneGruppoOperatore;
import app.outlink.gol.tables.AssociazioneProfiliTipoNota;
import app.outlink.gol.tables.AttVelociDaApp;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.AttivitaMaterialeEvadibilita;
import app.outlink.gol.tables.AttivitaProduzione;
import app.outlink.gol.tables.AttivitaSezioniVisibili;
import app.outlink.gol.tables.Attrezzature;
import app.outlink.gol.tables.CampiAggiuntivi;
import app.outlink.gol.tables.CampiCreazioneNomeSoggetto;
import app.outlink.gol.tables.CategoriaDepositi;
import app.outlink.gol.tables.CategoriaModello;
import app.outlink.gol.tables.CategoriaProdotti;
import app.outlink.gol.tables.CentriDiCosto;
import app.outlink.gol.tables.ClassificazioneOre;
import app.outlink.gol.tables.CodiciProdottoAlternativi;
import app.outlink.gol.tables.Comuni;
import app.outlink.gol.tables.Contatti;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;
import app.outlink.gol.tables.Depositi;
import app.outlink.gol.tables.Distanze;
import app.outlink.gol.tables.DistintaEquivalente;
import app.outlink.gol.tables.Ditta_ParametriOrario;
import app.outlink.gol.tables.Ditte;
import app.outlink.gol.tables.DocumentiRighe;
import app.outlink.gol.tables.DocumentiTestata;
import app.outlink.gol.tables.FileAttivita;
import app.outlink.gol.tables.FileListaMateriale;
import app.outlink.gol.tables.FileOrdiniFornitore;
import app.outlink.gol.tables.FileProduzioneProgettiAttivita;
import app.outlink.gol.tables.FileProgettiDistintaAttivita;
import app.outlink.gol.tables.FileRimborsiRapportini;
import app.outlink.gol.tables.FileSoggetti;
import app.outlink.gol.tables.Gruppi;
import app.outlink.gol.tables.GruppiDettagli;
import app.outlink.gol.tables.GruppiPlanner;
import app.outlink.gol.tables.GruppiPlannerDettaglio;
import app.outlink.gol.tables.Lavorazioni;
import app.outlink.gol.tables.ListaFGAS;
import app.outlink.gol.tables.ListinoCorpo;
import app.outlink.gol.tables.ListinoMansioni;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.Log_Sincro;
import app.outlink.gol.tables.MagazzinoArticoli;
import app.outlink.gol.tables.Mansioni;
import app.outlink.gol.tables.MetodiPagamento;
import app.outlink.gol.tables.ModelliDatiUlteriori;
import app.outlink.gol.tables.ModelliDatiUlterioriDettaglio;
import app.outlink.gol.tables.ModelloScadenze;
import app.outlink.gol.tables.MotivazioniAssenza;
import app.outlink.gol.tables.NoteAttivita;
import app.outlink.gol.tables.NoteClienti;
import app.outlink.gol.tables.Notifiche;
import app.outlink.gol.tables.NotificheContatti;
import app.outlink.gol.tables.OpDaAvvisareCambioAttivita;
import app.outlink.gol.tables.OrariRighe;
import app.outlink.gol.tables.OrariStandard;
import app.outlink.gol.tables.OrariTestate;
import app.outlink.gol.tables.OrariTestate_Contatti;
import app.outlink.gol.tables.OrdiniFornitore;
import app.outlink.gol.tables.OrdiniFornitoriDettagli;
import app.outlink.gol.tables.OrdiniPreventivi;
import app.outlink.gol.tables.OrdiniPreventiviDettaglio;
import app.outlink.gol.tables.OrdiniProduzione;
import app.outlink.gol.tables.OrdiniProduzioneDettaglio;
import app.outlink.gol.tables.OreViaggi;
import app.outlink.gol.tables.Parametri;
import app.outlink.gol.tables.Partitari;
import app.outlink.gol.tables.Planner;
import app.outlink.gol.tables.PrioritaAttivita;
import app.outlink.gol.tables.Prodotti;
import app.outlink.gol.tables.ProduzioneMacchine;
import app.outlink.gol.tables.ProduzioneReparti;
import app.outlink.gol.tables.ProfiloUtenze;
import app.outlink.gol.tables.Province;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.tables.RegoleOrarieServiziRighe;
import app.outlink.gol.tables.RegoleOrarieServiziTestate;
import app.outlink.gol.tables.RichiestaMateriale;
import app.outlink.gol.tables.RichiestaMaterialeDettaglio;
import app.outlink.gol.tables.ScadenzeModello;
import app.outlink.gol.tables.Scadenziario;
import app.outlink.gol.tables.ScadenziarioDocumenti;
import app.outlink.gol.tables.ScadenziarioSoggetti;
import app.outlink.gol.tables.SediOperative;
import app.outlink.gol.tables.SezioniOpzionali;
import app.outlink.gol.tables.SoggettiRicambi;
import app.outlink.gol.tables.SottocategoriaProdotti;
import app.outlink.gol.tables.StartStop;
import app.outlink.gol.tables.StartStopViaggi;
import app.outlink.gol.tables.StatoAttivita;
import app.outlink.gol.tables.StatoOrdine;
import app.outlink.gol.tables.StatoProduzione;
import app.outlink.gol.tables.StatoRichiestaMateriale;
import app.outlink.gol.tables.StatoRichiestaMaterialeDesc;
import app.outlink.gol.tables.TipoProdotto;
import app.outlink.gol.tables.TipologiaNote;
import app.outlink.gol.tables.TipologiaSpese;
import app.outlink.gol.tables.UnitaMisura;
import app.outlink.gol.tables.ValoriInterventi;
import app.outlink.gol.tables.VarchiAccesso;
import app.outlink.gol.tables.VarchiAccesso_Contatti;
import app.outlink.gol.tables.Veicoli;
import app.outlink.gol.tables.VeicoliContatti;
import app.outlink.gol.tables.VistaRigheDettaglioSoggetti;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the data sent by the server to the local tables. As an AsyncTask it takes no input
 * parameters, reports progress as Integer values and ends with a String result. The two id fields
 * choose between a partial update and a full one: if either is non-zero, only the rapportini
 * and/or Attivita sections are read.
 */
public class Sincronizzatore extends AsyncTask<Void, Integer, String> {
    /**
     * In aggiornaTabelle this serves to reach SharedPreferences. When it is null, saving the
     * nuovaGestioneCampiAggiuntivi flag fails silently and the session flag is still set.
     */
    Context context = null;
    /**
     * Non-zero limits aggiornaTabelle to Rapportini and RapportiniDettaglio. When both this and
     * idSoggettoAttivitaMappa are zero, every section of the response is considered.
     */
    private int idAttivitaAggiornamentoRapportini;
    /**
     * Non-zero makes aggiornaTabelle read the Attivita section, plus the rapportini sections when
     * the other id is also set.
     */
    private int idSoggettoAttivitaMappa;
    /**
     * Matched against idSessioneSincro in Log_Sincro to mark this session's outcome. Its text goes
     * straight into the quoted value of that update.
     */
    private String codiceUnivocoSessione;


    /**
     * Parsing dei dati json ricevuti dal server
     *
     * @param sData dati json
     * @throws JSONException
     */
    private void aggiornaTabelle(JSONObject sData, DatabaseHandler dbHelper, String sincroUltima) throws JSONException {

        //SE non è prevista da un update di rapportini o attivita map si fa una sincro completa
        if ((idAttivitaAggiornamentoRapportini != 0) || (idSoggettoAttivitaMappa != 0)) {

            //se è previsto solo l'aggiornamento dei rapportini NON aggiorno tutte le tabelle
            if (idAttivitaAggiornamentoRapportini != 0) {
                // Partial sync. getJSONArray throws JSONException when a section is missing or is
                // not an array. This path therefore needs both Rapportini and RapportiniDettaglio
                // in the response. If only the first is present, Rapportini is already written
                // when the exception leaves the method. Both ids can be set at once, and then
                // Attivita is read too. None of the full-sync steps run here: no Log_Sincro
                // outcome, no order closures, no deletions.
                Rapportini r = new Rapportini();
                inserisciDati(sData.getJSONArray(r.getNomeTabella()), dbHelper, r, sincroUltima);

                RapportiniDettaglio rd = new RapportiniDettaglio();
                inserisciDati(sData.getJSONArray(rd.getNomeTabella()), dbHelper, rd, sincroUltima);
            }

            //se è previsto l'aggiornamento dell'attivita aggiorno solo la tabella Attivita
            if (idSoggettoAttivitaMappa != 0) {
                // Also read without a has check. A missing Attivita section throws, after any
                // rapportini above have already been written.
                Attivita att = new Attivita();
                inserisciDati(sData.getJSONArray(att.getNomeTabella()), dbHelper, att, sincroUltima);
            }
        } else {

            // Full sync. Each handler below is created only to give its section key through
            // getNomeTabella() and to serve as the target of inserisciDati. Every section is
            // optional: a missing key leaves that table as it was. A key whose value is not an
            // array makes getJSONArray throw and stops all later sections. The blocks run in the
            // order written. The extra steps (outcome update, order closures, unit rewrite,
            // inactive anagrafiche, deletions) depend on where they sit relative to the inserts
            // they act on.
            Anagrafica ana = new Anagrafica();
            Attivita att = new Attivita();
            Contatti cont = new Contatti();
            Ditte ditte = new Ditte();
            DocumentiTestata doctest = new DocumentiTestata();
            OrdiniPreventivi opt = new OrdiniPreventivi();
            OrdiniPreventiviDettaglio opdt = new OrdiniPreventiviDettaglio();
            Partitari pt = new Partitari();
            Rapportini rap = new Rapportini();
            RapportiniDettaglio rapdet = new RapportiniDettaglio();
            SediOperative so = new SediOperative();
            TipologiaSpese ts = new TipologiaSpese();
            UnitaMisura um = new UnitaMisura();
            AssDittaAnagrafica adt = new AssDittaAnagrafica();
            Gruppi g = new Gruppi();
            AssociazioneContattiADitte asca = new AssociazioneContattiADitte();
            AssociazioneGruppoOperatore asgo = new AssociazioneGruppoOperatore();
            ProfiloUtenze pu = new ProfiloUtenze();
            PrioritaAttivita pa = new PrioritaAttivita();
            Comuni comuni = new Comuni();
            MetodiPagamento mp = new MetodiPagamento();
            Province province = new Province();
            Prodotti prodotti = new Prodotti();
            TipologiaNote tipoNote = new TipologiaNote();
            NoteClienti noteCliente = new NoteClienti();
            AllegatiNote note = new AllegatiNote();
            AssociazioneProfiliTipoNota tipologiaNota = new AssociazioneProfiliTipoNota();
            ScadenziarioSoggetti scadSogg = new ScadenziarioSoggetti();
            ModelloScadenze modScadenze = new ModelloScadenze();
            ScadenzeModello scadMod = new ScadenzeModello();
            CategoriaModello catMod = new CategoriaModello();
            Scadenziario scadz = new Scadenziario();
            FileAttivita files = new FileAttivita();
            FileSoggetti filesSoggetti = new FileSoggetti();
            Depositi depositi = new Depositi();
            GruppiDettagli gd = new GruppiDettagli();
            CategoriaProdotti cp = new CategoriaProdotti();
            SottocategoriaProdotti sp = new SottocategoriaProdotti();
            CampiAggiuntivi c = new CampiAggiuntivi();
            ScadenziarioDocumenti sd = new ScadenziarioDocumenti();
            DatiUlterioriAttivita du = new DatiUlterioriAttivita();
            TipoProdotto tipo = new TipoProdotto();
            ListinoTestata lt = new ListinoTestata();
            ListinoCorpo lc = new ListinoCorpo();
            Veicoli veicoli = new Veicoli();
            VeicoliContatti veicoli_c = new VeicoliContatti();
            Distanze dist = new Distanze();
            AssProdottoFornitore ass_prodfor = new AssProdottoFornitore();
            AssContattiCostiClassificazioneOre assCare = new AssContattiCostiClassificazioneOre();
            ClassificazioneOre cla = new ClassificazioneOre();
            Planner pl = new Planner();
            OrariStandard os = new OrariStandard();
            MotivazioniAssenza ma = new MotivazioniAssenza();
            GruppiPlanner gp = new GruppiPlanner();
            GruppiPlannerDettaglio gpd = new GruppiPlannerDettaglio();
            Attrezzature atrt = new Attrezzature();
            AssDistintaBase dis = new AssDistintaBase();
            CampiCreazioneNomeSoggetto ccnm = new CampiCreazioneNomeSoggetto();
            OreViaggi ov = new OreViaggi();
            AssAnagraficaTipo asanti = new AssAnagraficaTipo();
            Notifiche notifiche = new Notifiche();
            NotificheContatti notifichecontatti = new NotificheContatti();
            ModelliDatiUlterioriDettaglio modelliDatiUlterioriDettaglio = new ModelliDatiUlterioriDettaglio();
            ModelliDatiUlteriori modelliDatiUlteriori = new ModelliDatiUlteriori();
            Ditta_ParametriOrario dpo = new Ditta_ParametriOrario();
            StartStop startStop = new StartStop();
            VistaRigheDettaglioSoggetti vistaRigheDettaglioSoggetti = new VistaRigheDettaglioSoggetti();
            NoteAttivita noteAttivita = new NoteAttivita();
            VarchiAccesso varchiAccesso = new VarchiAccesso();
            VarchiAccesso_Contatti varchiAccesso_Contatti =  new VarchiAccesso_Contatti();
            AssMatricolaProdotto assMatricolaProdotto = new AssMatricolaProdotto();
            Parametri parametri = new Parametri();
            ValoriInterventi valoriInterventi = new ValoriInterventi();
            AssParametroAttrezzEVeicoli assParametroAttrezzEVeicoli = new AssParametroAttrezzEVeicoli();
            AssScadenzaAssParametriVeicoloAttrezzatura assScadenzaAssParametriVeicoloAttrezzatura = new AssScadenzaAssParametriVeicoloAttrezzatura();
            AssApprovigionamentoOrdiniPrevDett assApprovigionamentoOrdiniPrevDett = new AssApprovigionamentoOrdiniPrevDett();
            MagazzinoArticoli magazzinoArticoli = new MagazzinoArticoli();
            StartStopViaggi startStopViaggi = new StartStopViaggi();
            DocumentiRighe righe = new DocumentiRighe();
            AssRigheCommesseDocumenti assRigheCommesseDocumenti = new AssRigheCommesseDocumenti();
            AssDistintaBaseOrdiniPrevDett assDistintaBaseOrdiniPrevDett = new AssDistintaBaseOrdiniPrevDett();
            RichiestaMateriale richiestaMateriale = new RichiestaMateriale();
            RichiestaMaterialeDettaglio richiestaMaterialeDettaglio = new RichiestaMaterialeDettaglio();
            StatoRichiestaMateriale statoRichiestaMateriale = new StatoRichiestaMateriale();
            StatoRichiestaMaterialeDesc statoRichiestaMaterialeDesc = new StatoRichiestaMaterialeDesc();
            AttivitaSezioniVisibili attivitaSezioniVisibili = new AttivitaSezioniVisibili();
            OrariTestate oraTestate = new OrariTestate();
            OrariRighe oraRighe = new OrariRighe();
            OrariTestate_Contatti orariTestateContatti = new OrariTestate_Contatti();
            AssModelliDatiUlterioriAttivita assModelliDatiUlterioriAttivita = new AssModelliDatiUlterioriAttivita();
            FileRimborsiRapportini fileRimborsiRapportini = new FileRimborsiRapportini();
            RegoleOrarieServiziTestate regoleOrTest = new RegoleOrarieServiziTestate();
            RegoleOrarieServiziRighe regoleOrRig = new RegoleOrarieServiziRighe();
            SezioniOpzionali sezopnal = new SezioniOpzionali();
            Log_Sincro logsincro = new Log_Sincro();
            AttivitaMaterialeEvadibilita ameva = new AttivitaMaterialeEvadibilita();
            AssProdottoRicambi arcambi = new AssProdottoRicambi();
            ListaFGAS fgas = new ListaFGAS();
            CentriDiCosto cdc = new CentriDiCosto();
            AttivitaProduzione an_atproduzione = new AttivitaProduzione();
            OrdiniProduzione ordprod = new OrdiniProduzione();
            OrdiniProduzioneDettaglio ordprdett = new OrdiniProduzioneDettaglio();
            StatoProduzione sap = new StatoProduzione();
            ProduzioneMacchine pmacchine = new ProduzioneMacchine();
            ProduzioneReparti preparti = new ProduzioneReparti();
            Lavorazioni lavo = new Lavorazioni();
            FileProduzioneProgettiAttivita fppa = new FileProduzioneProgettiAttivita();
            FileProgettiDistintaAttivita fpda = new FileProgettiDistintaAttivita();
            AssDistintaAttivitaMateriali asma = new AssDistintaAttivitaMateriali();
            AssDistintaAttivitaUtensili asdaut = new AssDistintaAttivitaUtensili();
            AssSoggettoAcquisto asac = new AssSoggettoAcquisto();
            OrdiniFornitore od = new OrdiniFornitore();
            OrdiniFornitoriDettagli dettaglioOrdiniFornitori = new OrdiniFornitoriDettagli();
            Mansioni mansioni = new Mansioni();
            AssSoggettiFornitori assSoggettiFornitori = new AssSoggettiFornitori();
            FileOrdiniFornitore fileOrdiniFornitore = new FileOrdiniFornitore();
            AssScadenziarioSoggettiMappe assScadenziarioSoggettiMappe = new AssScadenziarioSoggettiMappe();
            DistintaEquivalente distintaEquivalente = new DistintaEquivalente();
            AssScadenzaParametroCampoAgg assScadenzaParametroCampoAgg = new AssScadenzaParametroCampoAgg();
            AssContrattoScadSogg assContrattoScadSogg = new AssContrattoScadSogg();
            AssCampiAggiuntivi assCampiAggiuntivi = new AssCampiAggiuntivi();
            FileListaMateriale fileListaMateriale = new FileListaMateriale();
            AssRigaRappDeposito assRigaRappDeposito = new AssRigaRappDeposito();
            CategoriaDepositi categoriaDepositi = new CategoriaDepositi();
            AssScadenzarioSoggettiRicambi assScadenzarioSoggettiRicambi = new AssScadenzarioSoggettiRicambi();
            ListinoMansioni listinoMansioni = new ListinoMansioni();
            AttVelociDaApp attVelociDaApp = new AttVelociDaApp();
            OpDaAvvisareCambioAttivita opDaAvvisareCambioAttivita = new OpDaAvvisareCambioAttivita();
            StatoAttivita statoAttivita = new StatoAttivita();
            AssScadenzarioGruppo assScadenzarioGruppo = new AssScadenzarioGruppo();
            StatoOrdine statoOrdine = new StatoOrdine();
            Assenze assenze = new Assenze();
            AssRapportiniFornitoreSoggetti assRapportiniFornitoreSoggetti = new AssRapportiniFornitoreSoggetti();
            SoggettiRicambi soggettiRicambi = new SoggettiRicambi();
            AssContrattoPrioritaAttivita assContrattoPrioritaAttivita = new AssContrattoPrioritaAttivita();
            CodiciProdottoAlternativi codiciProdottoAlternativi = new CodiciProdottoAlternativi();


            //Inserisco nel database i dati presenti nelle diverse sezioni del JSON
            if (sData.has(fgas.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(fgas.getNomeTabella()), dbHelper, fgas, sincroUltima);
            }

            if (sData.has(arcambi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(arcambi.getNomeTabella()), dbHelper, arcambi, sincroUltima);
            }

            if (sData.has(ameva.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ameva.getNomeTabella()), dbHelper, ameva, sincroUltima);
            }

            // The session's Log_Sincro row is set to esito = 1 only when the response has no
            // Log_Sincro section. When the server sends that section, its rows go through
            // inserisciDati and this update does not run. The step comes early, before almost
            // every other table, so the session is already marked esito = 1 if a later section
            // then throws. The row is found by codiceUnivocoSessione, so that field must hold this
            // run's session code before aggiornaTabelle is called. The partial path above never
            // reaches this step.
            if (sData.has(logsincro.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(logsincro.getNomeTabella()), dbHelper, logsincro, sincroUltima);
            } else {
                //marco il log della sessione a esito positivo
                dbHelper.eseguiQuery("update Log_Sincro set esito = 1 where idSessioneSincro = '" + codiceUnivocoSessione + "'");
            }

            if (sData.has(sezopnal.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(sezopnal.getNomeTabella()), dbHelper, sezopnal, sincroUltima);
            }

            if (sData.has(regoleOrRig.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(regoleOrRig.getNomeTabella()), dbHelper, regoleOrRig, sincroUltima);
            }

            if (sData.has(regoleOrTest.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(regoleOrTest.getNomeTabella()), dbHelper, regoleOrTest, sincroUltima);
            }

            if (sData.has(fileRimborsiRapportini.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(fileRimborsiRapportini.getNomeTabella()), dbHelper, fileRimborsiRapportini, sincroUltima);
            }

            if (sData.has(assModelliDatiUlterioriAttivita.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assModelliDatiUlterioriAttivita.getNomeTabella()), dbHelper, assModelliDatiUlterioriAttivita, sincroUltima);
            }

            if (sData.has(oraTestate.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(oraTestate.getNomeTabella()), dbHelper, oraTestate, sincroUltima);
            }

            if (sData.has(oraRighe.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(oraRighe.getNomeTabella()), dbHelper, oraRighe, sincroUltima);
            }

            if (sData.has(orariTestateContatti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(orariTestateContatti.getNomeTabella()), dbHelper, orariTestateContatti, sincroUltima);
            }

            if (sData.has(attivitaSezioniVisibili.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(attivitaSezioniVisibili.getNomeTabella()), dbHelper, attivitaSezioniVisibili, sincroUltima);
            }

            if (sData.has(statoRichiestaMaterialeDesc.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(statoRichiestaMaterialeDesc.getNomeTabella()), dbHelper, statoRichiestaMaterialeDesc, sincroUltima);
            }

            if (sData.has(statoRichiestaMateriale.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(statoRichiestaMateriale.getNomeTabella()), dbHelper, statoRichiestaMateriale, sincroUltima);
            }

            if (sData.has(richiestaMaterialeDettaglio.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(richiestaMaterialeDettaglio.getNomeTabella()), dbHelper, richiestaMaterialeDettaglio, sincroUltima);
            }

            if (sData.has(richiestaMateriale.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(richiestaMateriale.getNomeTabella()), dbHelper, richiestaMateriale, sincroUltima);
            }

            if (sData.has(assDistintaBaseOrdiniPrevDett.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assDistintaBaseOrdiniPrevDett.getNomeTabella()), dbHelper, assDistintaBaseOrdiniPrevDett, sincroUltima);
            }

            if (sData.has(assRigheCommesseDocumenti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assRigheCommesseDocumenti.getNomeTabella()), dbHelper, assRigheCommesseDocumenti, sincroUltima);
            }

            if (sData.has(righe.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(righe.getNomeTabella()), dbHelper, righe, sincroUltima);
            }

            if (sData.has(magazzinoArticoli.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(magazzinoArticoli.getNomeTabella()), dbHelper, magazzinoArticoli, sincroUltima);
            }

            if (sData.has(assApprovigionamentoOrdiniPrevDett.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assApprovigionamentoOrdiniPrevDett.getNomeTabella()), dbHelper, assApprovigionamentoOrdiniPrevDett, sincroUltima);
            }

            if (sData.has(valoriInterventi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(valoriInterventi.getNomeTabella()), dbHelper, valoriInterventi, sincroUltima);
            }

            if (sData.has(parametri.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(parametri.getNomeTabella()), dbHelper, parametri, sincroUltima);
            }

            if (sData.has(assMatricolaProdotto.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assMatricolaProdotto.getNomeTabella()), dbHelper, assMatricolaProdotto, sincroUltima);
            }

            if (sData.has(varchiAccesso_Contatti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(varchiAccesso_Contatti.getNomeTabella()), dbHelper, varchiAccesso_Contatti, sincroUltima);
            }

            if (sData.has(varchiAccesso.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(varchiAccesso.getNomeTabella()), dbHelper, varchiAccesso, sincroUltima);
            }

            if (sData.has(noteAttivita.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(noteAttivita.getNomeTabella()), dbHelper, noteAttivita, sincroUltima);
            }

            if (sData.has(vistaRigheDettaglioSoggetti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(vistaRigheDettaglioSoggetti.getNomeTabella()), dbHelper, vistaRigheDettaglioSoggetti, sincroUltima);
            }

            if (sData.has(startStop.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(startStop.getNomeTabella()), dbHelper, startStop, sincroUltima);
            }

            if (sData.has(dpo.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(dpo.getNomeTabella()), dbHelper, dpo, sincroUltima);
            }

            if (sData.has(modelliDatiUlterioriDettaglio.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(modelliDatiUlterioriDettaglio.getNomeTabella()), dbHelper, modelliDatiUlterioriDettaglio, sincroUltima);
            }

            if (sData.has(modelliDatiUlteriori.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(modelliDatiUlteriori.getNomeTabella()), dbHelper, modelliDatiUlteriori, sincroUltima);
            }

            if (sData.has(notifiche.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(notifiche.getNomeTabella()), dbHelper, notifiche, sincroUltima);
            }

            if (sData.has(notifichecontatti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(notifichecontatti.getNomeTabella()), dbHelper, notifichecontatti, sincroUltima);
            }

            if (sData.has(atrt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(atrt.getNomeTabella()), dbHelper, atrt, sincroUltima);
            }

            if (sData.has(gpd.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(gpd.getNomeTabella()), dbHelper, gpd, sincroUltima);
            }

            if (sData.has(gp.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(gp.getNomeTabella()), dbHelper, gp, sincroUltima);
            }

            if (sData.has(pl.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(pl.getNomeTabella()), dbHelper, pl, sincroUltima);
            }

            if (sData.has(ccnm.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ccnm.getNomeTabella()), dbHelper, ccnm, sincroUltima);
            }

            if (sData.has(ma.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ma.getNomeTabella()), dbHelper, ma, sincroUltima);
            }

            if (sData.has(os.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(os.getNomeTabella()), dbHelper, os, sincroUltima);
            }

            if (sData.has(pu.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(pu.getNomeTabella()), dbHelper, pu, sincroUltima);
            }

            if (sData.has(cont.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(cont.getNomeTabella()), dbHelper, cont, sincroUltima);
            }

            // Clearing can only happen inside this check, so a response without an Anagrafica
            // section never empties the table. With a tipo operatore set, any row not carried by
            // this response is lost, including when the array is empty. Without one, existing rows
            // stay and the incoming ones go through inserisciDati like every other table.
            if (sData.has(ana.getNomeTabella())) {
                //se il tipo operatore è definito pulisco completamente la tabella prima di reinserire i dati
                if(Sessione.getTipoOperatore() != null){
                    pulisciCompletamenteTabella(dbHelper,"Anagrafica");
                }
                inserisciDati(sData.getJSONArray(ana.getNomeTabella()), dbHelper, ana, sincroUltima);
            }

            if (sData.has(att.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(att.getNomeTabella()), dbHelper, att, sincroUltima);
            }

            if (sData.has(ditte.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ditte.getNomeTabella()), dbHelper, ditte, sincroUltima);
            }

            if (sData.has(doctest.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(doctest.getNomeTabella()), dbHelper, doctest, sincroUltima);
            }

            if (sData.has(opt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(opt.getNomeTabella()), dbHelper, opt, sincroUltima);
            }

            if (sData.has(opdt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(opdt.getNomeTabella()), dbHelper, opdt, sincroUltima);
            }

            //Chiusura degli ordini preventivi segnalati come chiusi dal server
            if (sData.has("OrdiniPreventiviChiusi")) {

                // The closures run after OrdiniPreventivi and OrdiniPreventiviDettaglio above have
                // been written, so an order sent in the same response and listed here ends with
                // chiuso=1. When sincroUltima equals the constant compared here, the whole list is
                // ignored and nothing is closed. sincroUltima must not be null here, or compareTo
                // throws NullPointerException and none of the later sections are applied.
                if ((sincroUltima.compareTo("19000101000000") != 0)) {
                    JSONArray jdata = sData.getJSONArray("OrdiniPreventiviChiusi");

                    int conta = jdata.length();
                    // Entries without idOrdinePreventivo are skipped silently. An element that is
                    // not a JSON object makes getJSONObject throw JSONException, which ends the
                    // whole update at this point.
                    for (int i = 0; i < conta; i++) {
                        //Carico solo i campi utili se esistono
                        if (jdata.getJSONObject(i).has("idOrdinePreventivo")) {
                            // getString also accepts a numeric JSON value and returns its text,
                            // and trim drops surrounding spaces. Both 42 and " 42 " are therefore
                            // bound as the text 42. The id is passed as a bound argument, not
                            // joined into the statement.
                            String idOP = jdata.getJSONObject(i).getString("idOrdinePreventivo").trim();
                            dbHelper.getReadableDatabase().execSQL("Update OrdiniPreventivi set chiuso=1 where idOrdinePreventivo=?", new Object[]{idOP});
                        }
                    }
                }

            }

            if (sData.has(pt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(pt.getNomeTabella()), dbHelper, pt, sincroUltima);
            }

            if (sData.has(rap.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(rap.getNomeTabella()), dbHelper, rap, sincroUltima);
            }

            if (sData.has(rapdet.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(rapdet.getNomeTabella()), dbHelper, rapdet, sincroUltima);
            }

            if (sData.has(so.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(so.getNomeTabella()), dbHelper, so, sincroUltima);
            }

            if (sData.has(ts.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ts.getNomeTabella()), dbHelper, ts, sincroUltima);
            }

            if (sData.has(um.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(um.getNomeTabella()), dbHelper, um, sincroUltima);
                if (Sessione.getLingua().equals("en")) {
                    // Runs after inserisciDati, so it acts on the rows just stored as well as on
                    // older ones. Only the three spellings listed are matched, so a value such as
                    // 'oRe' stays as it is. Sessione.getLingua() must not be null here. Both
                    // updates are skipped when the response has no UnitaMisura section, even with
                    // the language set to en.
                    dbHelper.getReadableDatabase().execSQL("Update UnitaMisura set CodiceUDM='h' where CodiceUDM='ore' or CodiceUDM='ORE' or CodiceUDM='Ore'");
                    // No where clause: every row in UnitaMisura gets its description replaced by
                    // its code, not just the rows from this response. A unit rewritten above to
                    // 'h' therefore also gets 'h' as its description.
                    dbHelper.getReadableDatabase().execSQL("Update UnitaMisura set DescrizioneUDM=CodiceUDM");
                }
            }

            if (sData.has(adt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(adt.getNomeTabella()), dbHelper, adt, sincroUltima);
            }

            if (sData.has(g.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(g.getNomeTabella()), dbHelper, g, sincroUltima);
            }

            if (sData.has(asca.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asca.getNomeTabella()), dbHelper, asca, sincroUltima);
            }

            if (sData.has(asgo.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asgo.getNomeTabella()), dbHelper, asgo, sincroUltima);
            }

            if (sData.has(pa.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(pa.getNomeTabella()), dbHelper, pa, sincroUltima);
            }

            if (sData.has(comuni.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(comuni.getNomeTabella()), dbHelper, comuni, sincroUltima);
            }

            if (sData.has(mp.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(mp.getNomeTabella()), dbHelper, mp, sincroUltima);
            }

            if (sData.has(province.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(province.getNomeTabella()), dbHelper, province, sincroUltima);
            }

            if (sData.has(prodotti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(prodotti.getNomeTabella()), dbHelper, prodotti, sincroUltima);
            }

            if (sData.has(tipoNote.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(tipoNote.getNomeTabella()), dbHelper, tipoNote, sincroUltima);
            }

            //Operatori da avvisare al cambio attività
            if (sData.has(opDaAvvisareCambioAttivita.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(opDaAvvisareCambioAttivita.getNomeTabella()), dbHelper, opDaAvvisareCambioAttivita, sincroUltima);
            }

            if (sData.has(noteCliente.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(noteCliente.getNomeTabella()), dbHelper, noteCliente, sincroUltima);
            }

            if (sData.has(note.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(note.getNomeTabella()), dbHelper, note, sincroUltima);
            }

            if (sData.has(tipologiaNota.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(tipologiaNota.getNomeTabella()), dbHelper, tipologiaNota, sincroUltima);
            }

            if (sData.has(scadSogg.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(scadSogg.getNomeTabella()), dbHelper, scadSogg, sincroUltima);
            }

            if (sData.has(scadz.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(scadz.getNomeTabella()), dbHelper, scadz, sincroUltima);
            }

            if (sData.has(catMod.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(catMod.getNomeTabella()), dbHelper, catMod, sincroUltima);
            }

            if (sData.has(modScadenze.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(modScadenze.getNomeTabella()), dbHelper, modScadenze, sincroUltima);
            }

            if (sData.has(scadMod.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(scadMod.getNomeTabella()), dbHelper, scadMod, sincroUltima);
            }

            if (sData.has(files.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(files.getNomeTabella()), dbHelper, files, sincroUltima);
            }

            if (sData.has(filesSoggetti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(filesSoggetti.getNomeTabella()), dbHelper, filesSoggetti, sincroUltima);
            }

            if (sData.has(depositi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(depositi.getNomeTabella()), dbHelper, depositi, sincroUltima);
            }

            if (sData.has(gd.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(gd.getNomeTabella()), dbHelper, gd, sincroUltima);
            }

            if (sData.has(cp.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(cp.getNomeTabella()), dbHelper, cp, sincroUltima);
            }

            if (sData.has(sp.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(sp.getNomeTabella()), dbHelper, sp, sincroUltima);
            }

            if (sData.has(c.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(c.getNomeTabella()), dbHelper, c, sincroUltima);
            }

            if (sData.has(sd.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(sd.getNomeTabella()), dbHelper, sd, sincroUltima);
            }

            if (sData.has(du.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(du.getNomeTabella()), dbHelper, du, sincroUltima);
            }

            if (sData.has(tipo.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(tipo.getNomeTabella()), dbHelper, tipo, sincroUltima);
            }

            if (sData.has(lt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(lt.getNomeTabella()), dbHelper, lt, sincroUltima);
            }

            if (sData.has(lc.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(lc.getNomeTabella()), dbHelper, lc, sincroUltima);
            }

            if (sData.has(veicoli.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(veicoli.getNomeTabella()), dbHelper, veicoli, sincroUltima);
            }

            if (sData.has(veicoli_c.getNomeTabella())) {

                inserisciDati(sData.getJSONArray(veicoli_c.getNomeTabella()), dbHelper, veicoli_c, sincroUltima);
            }

            if (sData.has(dist.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(dist.getNomeTabella()), dbHelper, dist, sincroUltima);
            }

            if (sData.has(ass_prodfor.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ass_prodfor.getNomeTabella()), dbHelper, ass_prodfor, sincroUltima);
            }

            if (sData.has(assCare.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assCare.getNomeTabella()), dbHelper, assCare, sincroUltima);
            }

            if (sData.has(cla.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(cla.getNomeTabella()), dbHelper, cla, sincroUltima);
            }

            if (sData.has(dis.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(dis.getNomeTabella()), dbHelper, dis, sincroUltima);
            }

            if (sData.has(ov.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ov.getNomeTabella()), dbHelper, ov, sincroUltima);
            }

            if (sData.has(asanti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asanti.getNomeTabella()), dbHelper, asanti, sincroUltima);
            }

            if (sData.has(assParametroAttrezzEVeicoli.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assParametroAttrezzEVeicoli.getNomeTabella()), dbHelper, assParametroAttrezzEVeicoli, sincroUltima);
            }

            if (sData.has(assScadenzaAssParametriVeicoloAttrezzatura.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assScadenzaAssParametriVeicoloAttrezzatura.getNomeTabella()), dbHelper, assScadenzaAssParametriVeicoloAttrezzatura, sincroUltima);
            }

            if (sData.has(startStopViaggi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(startStopViaggi.getNomeTabella()), dbHelper, startStopViaggi, sincroUltima);
            }

            if (sData.has(cdc.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(cdc.getNomeTabella()), dbHelper, cdc, sincroUltima);
            }

            if (sData.has(an_atproduzione.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(an_atproduzione.getNomeTabella()), dbHelper, an_atproduzione, sincroUltima);
            }

            if (sData.has(ordprod.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ordprod.getNomeTabella()), dbHelper, ordprod, sincroUltima);
            }

            if (sData.has(ordprdett.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ordprdett.getNomeTabella()), dbHelper, ordprdett, sincroUltima);
            }

            if (sData.has(sap.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(sap.getNomeTabella()), dbHelper, sap, sincroUltima);
            }

            if (sData.has(pmacchine.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(pmacchine.getNomeTabella()), dbHelper, pmacchine, sincroUltima);
            }

            if (sData.has(preparti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(preparti.getNomeTabella()), dbHelper, preparti, sincroUltima);
            }

            if (sData.has(lavo.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(lavo.getNomeTabella()), dbHelper, lavo, sincroUltima);
            }

            if (sData.has(fppa.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(fppa.getNomeTabella()), dbHelper, fppa, sincroUltima);
            }

            if (sData.has(fpda.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(fpda.getNomeTabella()), dbHelper, fpda, sincroUltima);
            }

            if (sData.has(asma.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asma.getNomeTabella()), dbHelper, asma, sincroUltima);
            }

            if (sData.has(asdaut.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asdaut.getNomeTabella()), dbHelper, asdaut, sincroUltima);
            }

            // eliminazione delle anagrafiche non più attive sul server e delle loro associazioni alle ditte
            if (sData.has("AnagraficheNonAttive")) {
                JSONArray jdata = sData.getJSONArray("AnagraficheNonAttive");

                // Each entry is expected to be an object carrying idAnagrafica. An empty array
                // deletes nothing.
                int conta = jdata.length();

                for (int i = 0; i < conta; i++) {
                    // getJSONObject sits outside the try, so an element that is not a JSON object
                    // throws JSONException out of the method and every section after this one is
                    // skipped.
                    JSONObject jo = jdata.getJSONObject(i);
                    // The catch works per entry. An entry without idAnagrafica, or one getInt
                    // cannot turn into a number, is skipped and the loop moves to the next. A
                    // delete that fails is skipped the same way and leaves no trace.
                    try {
                        int idAnagrafica = jo.getInt("idAnagrafica");

                        // The associations are deleted before the Anagrafica row. Both deletes run
                        // after the Anagrafica and AssDittaAnagrafica sections above were
                        // inserted, so an idAnagrafica both sent there and listed here ends up
                        // removed from both tables. idAnagrafica comes from getInt, so the text
                        // joined into each statement is a plain integer, e.g. where
                        // idAnagrafica=15. A text value "15" is coerced the same way.
                        dbHelper.getReadableDatabase().execSQL("delete from AssDittaAnagrafica where idAnagrafica=" + idAnagrafica);
                        dbHelper.getReadableDatabase().execSQL("delete from Anagrafica where idAnagrafica=" + idAnagrafica);

                    } catch (Exception e) {
                    }
                }
            }

            if (sData.has(asac.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asac.getNomeTabella()), dbHelper, asac, sincroUltima);
            }
            if (sData.has(od.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(od.getNomeTabella()), dbHelper, od, sincroUltima);
            }
            if (sData.has(dettaglioOrdiniFornitori.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(dettaglioOrdiniFornitori.getNomeTabella()), dbHelper, dettaglioOrdiniFornitori, sincroUltima);
            }
            if (sData.has(mansioni.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(mansioni.getNomeTabella()), dbHelper, mansioni, sincroUltima);
            }
            if (sData.has(assSoggettiFornitori.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assSoggettiFornitori.getNomeTabella()), dbHelper, assSoggettiFornitori, sincroUltima);
            }
            if (sData.has(fileOrdiniFornitore.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(fileOrdiniFornitore.getNomeTabella()), dbHelper, fileOrdiniFornitore, sincroUltima);
            }
            if (sData.has(assScadenziarioSoggettiMappe.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assScadenziarioSoggettiMappe.getNomeTabella()), dbHelper, assScadenziarioSoggettiMappe, sincroUltima);
            }
            if (sData.has(distintaEquivalente.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(distintaEquivalente.getNomeTabella()), dbHelper, distintaEquivalente, sincroUltima);
            }

            if (sData.has(assScadenzaParametroCampoAgg.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assScadenzaParametroCampoAgg.getNomeTabella()), dbHelper, assScadenzaParametroCampoAgg, sincroUltima);
            }

            if (sData.has(assContrattoScadSogg.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assContrattoScadSogg.getNomeTabella()), dbHelper, assContrattoScadSogg, sincroUltima);
            }

            if (sData.has(assCampiAggiuntivi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assCampiAggiuntivi.getNomeTabella()), dbHelper, assCampiAggiuntivi, sincroUltima);
            }

            if (sData.has(fileListaMateriale.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(fileListaMateriale.getNomeTabella()), dbHelper, fileListaMateriale, sincroUltima);
            }

            if (sData.has(assRigaRappDeposito.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assRigaRappDeposito.getNomeTabella()), dbHelper, assRigaRappDeposito, sincroUltima);
            }

            if (sData.has(categoriaDepositi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(categoriaDepositi.getNomeTabella()), dbHelper, categoriaDepositi, sincroUltima);
            }

            if (sData.has(assScadenzarioSoggettiRicambi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assScadenzarioSoggettiRicambi.getNomeTabella()), dbHelper, assScadenzarioSoggettiRicambi, sincroUltima);
            }

            //Gestione nuova dei campi aggiuntivi
            if (sData.has("nuovaGestioneCampiAggiuntivi")) {

                // Only the presence of the key turns the mode on. Its value is never read, and no
                // step here turns it back off. The session flag is set before the preferences
                // write, so it stays at 1 for this run even when saving fails.
                Sessione.setNuovaGestioneCampiAggiuntivi(1);

                //salvo la variabile anche nelle preferenze
                try {
                    // Any exception, including one from a null context, is swallowed so a failed
                    // save does not stop the tables below from being updated. apply updates the
                    // in-memory preferences at once but writes to disk in the background. Readers
                    // must use the same file name and key to see the value.
                    SharedPreferences.Editor editor = context.getSharedPreferences("GOL_SESSIONE", Context.MODE_PRIVATE).edit();
                    editor.putInt("nuovaGestioneCampiAggiuntivi", 1);
                    editor.apply();

                } catch (Exception e) {
                }
            }

            // ListinoMansioni
            if (sData.has(listinoMansioni.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(listinoMansioni.getNomeTabella()), dbHelper, listinoMansioni, sincroUltima);
            }


            // Attivita Veloci da App
            if (sData.has(attVelociDaApp.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(attVelociDaApp.getNomeTabella()), dbHelper, attVelociDaApp, sincroUltima);
            }

            // Stato attività
            if (sData.has(statoAttivita.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(statoAttivita.getNomeTabella()), dbHelper, statoAttivita, sincroUltima);
            }

            if (sData.has(assScadenzarioGruppo.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assScadenzarioGruppo.getNomeTabella()), dbHelper, assScadenzarioGruppo, sincroUltima);
            }

            // Stato ordine
            if (sData.has(statoOrdine.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(statoOrdine.getNomeTabella()), dbHelper, statoOrdine, sincroUltima);
            }

            // Assenze
            if (sData.has(assenze.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assenze.getNomeTabella()), dbHelper, assenze, sincroUltima);
            }

            if (sData.has(assRapportiniFornitoreSoggetti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assRapportiniFornitoreSoggetti.getNomeTabella()), dbHelper, assRapportiniFornitoreSoggetti, sincroUltima);
            }

            if (sData.has(soggettiRicambi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(soggettiRicambi.getNomeTabella()), dbHelper, soggettiRicambi, sincroUltima);
            }

            if (sData.has(assContrattoPrioritaAttivita.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assContrattoPrioritaAttivita.getNomeTabella()), dbHelper, assContrattoPrioritaAttivita, sincroUltima);
            }

            if (sData.has(codiciProdottoAlternativi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(codiciProdottoAlternativi.getNomeTabella()), dbHelper, codiciProdottoAlternativi, sincroUltima);
            }

            // Deletions come last, after Attivita has been inserted above. An activity sent in the
            // Attivita section and also listed in AttivitaDaEliminare is passed to eliminaAttivita
            // after being stored. The partial path never processes this list.
            if (sData.has("AttivitaDaEliminare")) {
                eliminaAttivita(sData.getJSONArray("AttivitaDaEliminare"), dbHelper);
            }

        }


    }


}
