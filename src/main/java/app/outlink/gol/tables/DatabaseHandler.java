/*
 * Manages the app's local SQLite file. On first open it builds every table, the indexes and one
 * delete trigger from each table class's own CREATE statement. On later opens it moves the stored
 * schema forward through numbered onUpgrade blocks, each of which runs when the file's version is
 * below its threshold. Generic helpers turn ContentValues into parameterized SELECT, UPDATE,
 * DELETE and INSERT statements, and turn cursors back into ContentValues lists, either by a
 * table's declared column types or by each cell's runtime type. Rapportini created here get
 * negative ids from getProssimoId, which keeps them out of the positive-id deletes in
 * cancellaDatiTabella.
 */
package app.outlink.gol.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Each instance opens the file named by NOME_DATABASE at the version held in VERSIONE_DATABASE,
 * and that pair decides whether onCreate or onUpgrade runs. What the helpers know about a table
 * comes from its AbstractTable subclass: getNomeTabella gives the name, getNomiCampi the column
 * list, getTipoCampo each column's declared type and getCampoNumeratore the key used for local
 * numbering.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * File name handed to SQLiteOpenHelper. The field is static and not final, so changing it
	 * affects every instance built afterwards, and each such instance opens a different file.
	 */
	public static String NOME_DATABASE = "dbgol";

	/**
	 * Stored schema version. Raising it makes SQLiteOpenHelper call onUpgrade on existing
	 * installs, passing their old number; fresh installs run only onCreate. Keep it equal to the
	 * number of the newest oldVersion<N block, currently 222.
	 */
	private static int VERSIONE_DATABASE = 222 ;
	/**
	 * Context passed to the constructor, kept so callers can get it back through getContext.
	 */
	public Context ctx;
	/**
	 * Static and final, so every instance of this class and every caller share one and the same
	 * monitor object.
	 */
	public final static Object lock = new Object();
	/**
	 * SQLiteOpenHelper does not touch the file here. The file is opened, and onCreate or onUpgrade
	 * run, on the first getReadableDatabase or getWritableDatabase call, which every helper below
	 * makes.
	 */
	public DatabaseHandler(Context context) {
		super(context, NOME_DATABASE, null, VERSIONE_DATABASE);
		this.ctx = context;
	}

	/**
	 * Runs only when the file has no stored schema version; fresh installs never pass through
	 * onUpgrade. The index and trigger statements must come after the tables they name, because
	 * they fail if those tables do not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		/*Creo le tabelle*/
		db.execSQL(new Anagrafica().getSQL_create());
		db.execSQL(new Rapportini().getSQL_create());
		db.execSQL(new RapportiniDettaglio().getSQL_create());
		db.execSQL(new Ditte().getSQL_create());
		db.execSQL(new Contatti().getSQL_create());
		db.execSQL(new Partitari().getSQL_create());
		db.execSQL(new SediOperative().getSQL_create());
		db.execSQL(new Attivita().getSQL_create());
		db.execSQL(new DocumentiTestata().getSQL_create());
		db.execSQL(new OrdiniPreventivi().getSQL_create());
		db.execSQL(new OrdiniPreventiviDettaglio().getSQL_create());
		db.execSQL(new TipologiaSpese().getSQL_create());
		db.execSQL(new UnitaMisura().getSQL_create());
		db.execSQL(new AssDittaAnagrafica().getSQL_create());
		db.execSQL(new Gruppi().getSQL_create());
		db.execSQL(new AssociazioneContattiADitte().getSQL_create());
		db.execSQL(new AssociazioneGruppoOperatore().getSQL_create());
		db.execSQL(new ProfiloUtenze().getSQL_create());
		db.execSQL(new PrioritaAttivita().getSQL_create());
		db.execSQL(new Comuni().getSQL_create());
		db.execSQL(new MetodiPagamento().getSQL_create());
		db.execSQL(new Province().getSQL_create());
		db.execSQL(new Prodotti().getSQL_create());
		db.execSQL(new TipologiaNote().getSQL_create());
		db.execSQL(new NoteClienti().getSQL_create());
		db.execSQL(new AllegatiNote().getSQL_create());
		db.execSQL(new AssociazioneProfiliTipoNota().getSQL_create());
		db.execSQL(new ScadenziarioSoggetti().getSQL_create());
		db.execSQL(new FileAttivita().getSQL_create());
		db.execSQL(new FileSoggetti().getSQL_create());
		db.execSQL(new Depositi().getSQL_create());
		db.execSQL(new Scadenziario().getSQL_create());
		db.execSQL(new ModelloScadenze().getSQL_create());
		db.execSQL(new CategoriaModello().getSQL_create());
		db.execSQL(new ScadenzeModello().getSQL_create());
		db.execSQL(new GruppiDettagli().getSQL_create());
		db.execSQL(new CategoriaProdotti().getSQL_create());
		db.execSQL(new SottocategoriaProdotti().getSQL_create());
		db.execSQL(new CampiAggiuntivi().getSQL_create());
		db.execSQL(new ScadenziarioDocumenti().getSQL_create());
		db.execSQL(new DatiUlterioriAttivita().getSQL_create());
		db.execSQL(new TipoProdotto().getSQL_create());
		db.execSQL(new ListinoTestata().getSQL_create());
		db.execSQL(new ListinoCorpo().getSQL_create());
		db.execSQL(new Veicoli().getSQL_create());
		db.execSQL(new VeicoliContatti().getSQL_create());
		db.execSQL(new Distanze().getSQL_create());
		db.execSQL(new AssProdottoFornitore().getSQL_create());
		db.execSQL(new AssContattiCostiClassificazioneOre().getSQL_create());
		db.execSQL(new ClassificazioneOre().getSQL_create());
		db.execSQL(new Planner().getSQL_create());
		db.execSQL(new GruppiPlanner().getSQL_create());
		db.execSQL(new GruppiPlannerDettaglio().getSQL_create());
		db.execSQL(new Attrezzature().getSQL_create());
		db.execSQL(new AssDistintaBase().getSQL_create());
		db.execSQL(new CampiCreazioneNomeSoggetto().getSQL_create());
		db.execSQL(new OreViaggi().getSQL_create());
		db.execSQL(new AssAnagraficaTipo().getSQL_create());
		db.execSQL(new OrariStandard().getSQL_create());
		db.execSQL(new MotivazioniAssenza().getSQL_create());
		db.execSQL(new Notifiche().getSQL_create());
		db.execSQL(new NotificheContatti().getSQL_create());
		db.execSQL(new ModelliDatiUlterioriDettaglio().getSQL_create());
		db.execSQL(new ModelliDatiUlteriori().getSQL_create());
		db.execSQL(new AssModelliDatiUlterioriAttivita().getSQL_create());
		db.execSQL(new StartStop().getSQL_create());
		db.execSQL(new Ditta_ParametriOrario().getSQL_create());
		db.execSQL(new VistaRigheDettaglioSoggetti().getSQL_create());
		db.execSQL(new NoteAttivita().getSQL_create());
		db.execSQL(new VarchiAccesso().getSQL_create());
		db.execSQL(new VarchiAccesso_Contatti().getSQL_create());
		db.execSQL(new AssMatricolaProdotto().getSQL_create());
		db.execSQL(new Parametri().getSQL_create());
		db.execSQL(new ValoriInterventi().getSQL_create());
		db.execSQL(new AssParametroAttrezzEVeicoli().getSQL_create());
		db.execSQL(new AssScadenzaAssParametriVeicoloAttrezzatura().getSQL_create());
		db.execSQL(new StartStopViaggi().getSQL_create());
		db.execSQL(new MagazzinoArticoli().getSQL_create());
		db.execSQL(new AssApprovigionamentoOrdiniPrevDett().getSQL_create());
		db.execSQL(new DocumentiRighe().getSQL_create());
		db.execSQL(new AssRigheCommesseDocumenti().getSQL_create());
		db.execSQL(new AssDistintaBaseOrdiniPrevDett().getSQL_create());
		db.execSQL(new RichiestaMateriale().getSQL_create());
		db.execSQL(new RichiestaMaterialeDettaglio().getSQL_create());
		db.execSQL(new StatoRichiestaMateriale().getSQL_create());
		db.execSQL(new StatoRichiestaMaterialeDesc().getSQL_create());
		db.execSQL(new AttivitaSezioniVisibili().getSQL_create());
		db.execSQL(new UtentiRegistrati().getSQL_create());
		db.execSQL(new OrariTestate().getSQL_create());
		db.execSQL(new OrariRighe().getSQL_create());
		db.execSQL(new OrariTestate_Contatti().getSQL_create());
		// These four index names match the ones block 90 of onUpgrade creates, so fresh and
		// upgraded files end up with the same indexes on Planner, DatiUlterioriAttivita,
		// FileAttivita and Attivita.
		db.execSQL("CREATE INDEX Attivita_Planner ON Planner(idAttivita)");
		db.execSQL("CREATE INDEX Attivita_DatiUlterioriAttivita ON DatiUlterioriAttivita(idAttivita)");
		db.execSQL("CREATE INDEX Attivita_FileAttivita ON FileAttivita(idAttivita)");
		db.execSQL("CREATE INDEX Attivita_AttivitaMaster ON Attivita(idAttivitaMaster)");

		db.execSQL(new FileRimborsiRapportini().getSQL_create());
		db.execSQL(new RegoleOrarieServiziTestate().getSQL_create());
		db.execSQL(new RegoleOrarieServiziRighe().getSQL_create());
		db.execSQL(new SezioniOpzionali().getSQL_create());
		db.execSQL(new Log_Sincro().getSQL_create());
		db.execSQL(new AttivitaMaterialeEvadibilita().getSQL_create());
		db.execSQL(new AssProdottoRicambi().getSQL_create());
		db.execSQL(new ListaFGAS().getSQL_create());
		db.execSQL(new CentriDiCosto().getSQL_create());
		db.execSQL(new AttivitaProduzione().getSQL_create());
		db.execSQL(new OrdiniProduzione().getSQL_create());
		db.execSQL(new OrdiniProduzioneDettaglio().getSQL_create());
		db.execSQL(new StatoProduzione().getSQL_create());
		db.execSQL(new ProduzioneMacchine().getSQL_create());
		db.execSQL(new ProduzioneReparti().getSQL_create());
		db.execSQL(new Lavorazioni().getSQL_create());
		db.execSQL(new FileProduzioneProgettiAttivita().getSQL_create());
		db.execSQL(new FileProgettiDistintaAttivita().getSQL_create());
		db.execSQL(new AssDistintaAttivitaMateriali().getSQL_create());
		db.execSQL(new AssDistintaAttivitaUtensili().getSQL_create());
		db.execSQL(new AssProduzioneAttivitaUtensili().getSQL_create());
		db.execSQL(new AssProduzioneAttivitaMateriali().getSQL_create());
		db.execSQL(new AssSoggettoAcquisto().getSQL_create());
		db.execSQL(new OrdiniFornitore().getSQL_create());
		db.execSQL(new OrdiniFornitoriDettagli().getSQL_create());
		db.execSQL(new Mansioni().getSQL_create());
		db.execSQL(new AssSoggettiFornitori().getSQL_create());
		db.execSQL(new FileOrdiniFornitore().getSQL_create());
		db.execSQL(new AssScadenziarioSoggettiMappe().getSQL_create());
		db.execSQL(new DistintaEquivalente().getSQL_create());
		db.execSQL(new AssScadenzaParametroCampoAgg().getSQL_create());
		db.execSQL(new AssContrattoScadSogg().getSQL_create());
		db.execSQL(new StartStopBackup().getSQL_create());
		db.execSQL(new AssCampiAggiuntivi().getSQL_create());
		db.execSQL(new FileListaMateriale().getSQL_create());
		db.execSQL(new AssRigaRappDeposito().getSQL_create());
		// Same three index statements as block 167 of onUpgrade. They need Prodotti, Scadenziario
		// and ScadenziarioSoggetti, all created earlier in this method.
		db.execSQL("CREATE INDEX Prodotti_Documentale ON Prodotti(idProdotto, idCategoria, idSottocategoria)");
		db.execSQL("CREATE INDEX Scadenziario_Documentale ON Scadenziario(idSoggetto, idGruppo)");
		db.execSQL("CREATE INDEX ScadenziarioSoggetti_Documentale ON ScadenziarioSoggetti(idProdotto, stato, idAnagrafica, idDitta, idSoggettoPadre, idSoggetto)");
		db.execSQL(new CategoriaDepositi().getSQL_create());
		db.execSQL(new AssScadenzarioSoggettiRicambi().getSQL_create());
		db.execSQL(new OrdiniDettaglioLog().getSQL_create());
		// Before each row is deleted from OrdiniPreventiviDettaglio, this trigger writes that
		// row's detail id and order id into OrdiniDettaglioLog, with the local time.
		// OrdiniDettaglioLog must already exist when the trigger is created, which is why its
		// table is built just before.
		String sql = "CREATE TRIGGER log_delete_ordini_dettagli "
				+ "BEFORE DELETE ON OrdiniPreventiviDettaglio "
				+ "FOR EACH ROW "
				+ " BEGIN "
				+ "INSERT INTO OrdiniDettaglioLog (idOrdineDettaglio, idOrdine, dataLog) VALUES (OLD.idOrdinePreventivoDettaglio, OLD.idOrdinePreventivo, datetime('now', 'localtime'));"
				+ " END";
		db.execSQL(sql);
		db.execSQL(new ListinoMansioni().getSQL_create());
		db.execSQL(new AttVelociDaApp().getSQL_create());
		db.execSQL(new AssScadenzarioGruppo().getSQL_create());
		db.execSQL(new OpDaAvvisareCambioAttivita().getSQL_create());
		db.execSQL(new StatoAttivita().getSQL_create());
		db.execSQL(new StatoOrdine().getSQL_create());
		db.execSQL(new Assenze().getSQL_create());
		db.execSQL(new AssRapportiniFornitoreSoggetti().getSQL_create());
		db.execSQL(new SoggettiRicambi().getSQL_create());
		db.execSQL(new AssContrattoPrioritaAttivita().getSQL_create());
		db.execSQL(new CodiciProdottoAlternativi().getSQL_create());
		db.execSQL(new LogNotifichePush().getSQL_create());
	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction and stores newVersion only after it returns.
	 * Blocks are cumulative and checked in ascending order, so an install at version 1 runs them
	 * all and one at 221 runs only the last. An exception that escapes an unguarded statement
	 * rolls back the whole upgrade, and the next open retries from the same oldVersion. Statements
	 * wrapped in try with an empty catch are skipped silently when they fail.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Example: a stored version of 150 fails every test up to and including oldVersion<150, so
		// nothing runs until the block for 151. From there every following block runs in order.
		if (oldVersion<2) {
			// SQLiteOpenHelper calls onUpgrade only when the stored version is below the one given
			// to the constructor, so inside this method every inner oldVersion<newVersion test
			// holds whenever its outer test does.
			if (oldVersion < newVersion) { 
				db.execSQL(new Depositi().getSQL_create());
			}
		}
		if (oldVersion<3) {
			if (oldVersion < newVersion) { 
				// This ALTER has no guard. If Rapportini already has idDeposito, the resulting
				// exception leaves the method and the whole upgrade rolls back.
				db.execSQL("Alter table Rapportini add column idDeposito INTEGER");
			}
		}
		if (oldVersion<4) {
			if (oldVersion < newVersion) { 
				db.execSQL(new Scadenziario().getSQL_create());
				db.execSQL(new ModelloScadenze().getSQL_create());
				db.execSQL(new CategoriaModello().getSQL_create());
			}
		}

		if (oldVersion<5) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table ScadenziarioSoggetti add column dataInstallazione NUMERIC");
				db.execSQL("Alter table ScadenziarioSoggetti add column contatoreFiglio INTEGER");
			}
		}

		if (oldVersion<6) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table ScadenziarioSoggetti add column stato TEXT");
			}
		}

		if (oldVersion<7) {
			if (oldVersion < newVersion) { 
				db.execSQL(new ScadenzeModello().getSQL_create());
				db.execSQL("Alter table Ditte add column emailAClientePerScadenza INTEGER");
				db.execSQL("Alter table Ditte add column emailADittaPerScadenza INTEGER");
			}
		}
		if (oldVersion<8) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table ScadenziarioSoggetti add column metriMappa NUMERIC");
			}
		}
		if (oldVersion<9) {
			if (oldVersion < newVersion) { 
				db.execSQL(new GruppiDettagli().getSQL_create());
				db.execSQL("Alter table Attivita add column idGruppoDettaglio INTEGER");
			}
		}


		if (oldVersion<10) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Rapportini add column firmatarioCliente TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column daSincronizzare INTEGER");
			}
		}

		if (oldVersion<11) {
			if (oldVersion < newVersion) { 
				db.execSQL(new CategoriaProdotti().getSQL_create());
				db.execSQL(new SottocategoriaProdotti().getSQL_create());
				db.execSQL(new CampiAggiuntivi().getSQL_create());

				// These ten free-text slots pair with the DataModificaCampoAgg1 to
				// DataModificaCampoAgg10 DATE columns that block 160 adds to the same table.
				db.execSQL("Alter table ScadenziarioSoggetti add column idProdotto INTEGER");
				db.execSQL("Alter table ScadenziarioSoggetti add column CampoAgg1 TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column CampoAgg2 TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column CampoAgg3 TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column CampoAgg4 TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column CampoAgg5 TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column CampoAgg6 TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column CampoAgg7 TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column CampoAgg8 TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column CampoAgg9 TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column CampoAgg10 TEXT");


				db.execSQL("Alter table Prodotti add column Sospeso INTEGER");
				db.execSQL("Alter table Prodotti add column idSottocategoria INTEGER");
				db.execSQL("Alter table Prodotti add column percorsoIcona TEXT");
				db.execSQL("Alter table Prodotti add column utilizzabileSuMappa INTEGER");
				db.execSQL("Alter table Prodotti add column flagARotazione INTEGER");
			}
		}
		if (oldVersion<12) {
			if (oldVersion < newVersion) { 
				db.execSQL(new ScadenziarioDocumenti().getSQL_create());
			}
		}
		if (oldVersion<13) {
			if (oldVersion < newVersion) { 
				db.execSQL(new DatiUlterioriAttivita().getSQL_create());
			}
		}
		if (oldVersion<14) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Attivita add column oraPresuntoIntervento TEXT");
			}
		}
		if (oldVersion<15) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table TipologiaSpese add column Servizi INTEGER");
				db.execSQL("Alter table TipologiaSpese add column Descrittivo INTEGER");
				db.execSQL("Alter table TipologiaSpese add column nonFatturabile INTEGER");
				db.execSQL("Alter table TipologiaSpese add column rimborsoKm INTEGER");

				db.execSQL("Alter table Prodotti add column idDitta INTEGER");
				db.execSQL("Alter table Prodotti add column spesa INTEGER");
				db.execSQL("Alter table Prodotti add column idTipologiaSpesa INTEGER");

				db.execSQL("Alter table Rapportini add column idVeicolo INTEGER");
				db.execSQL("Alter table Rapportini add column idSedePartenza INTEGER");
				db.execSQL("Alter table Rapportini add column oraIngresso1 TEXT");
				db.execSQL("Alter table Rapportini add column oraUscita1 TEXT");
				db.execSQL("Alter table Rapportini add column oraIngresso2 TEXT");
				db.execSQL("Alter table Rapportini add column oraUscita2 TEXT");
				db.execSQL("Alter table Rapportini add column oraIngresso3 TEXT");
				db.execSQL("Alter table Rapportini add column oraUscita3 TEXT");
				db.execSQL("Alter table UnitaMisura add column defaultRimborso INTEGER");
				db.execSQL("Alter table UnitaMisura add column defaultOre INTEGER");
				db.execSQL("Alter table AssDittaAnagrafica add column idListino INTEGER"); //indica il listino personalizzato che avra' il cliente
				db.execSQL("Alter table Attivita add column idProdotto INTEGER");

				// Block 15 is where ListinoCorpo, ListinoTestata, Veicoli and AssProdottoFornitore
				// first appear. Later blocks that alter these tables either test oldVersion>=15 or
				// depend on this block having run earlier in the same call.
				db.execSQL(new TipoProdotto().getSQL_create());
				db.execSQL(new ListinoTestata().getSQL_create());
				db.execSQL(new ListinoCorpo().getSQL_create());	
				db.execSQL(new Veicoli().getSQL_create());
				db.execSQL(new VeicoliContatti().getSQL_create());
				db.execSQL(new Distanze().getSQL_create());
				db.execSQL(new AssProdottoFornitore().getSQL_create());
			}
		}

		if (oldVersion<16) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Rapportini add column idAnagraficaDest INTEGER"); //Indica il cliente destinazione nel caso in cui si fa un intervento presso un cliente che e' affiliato ad un altro cliente
				db.execSQL("Alter table Rapportini add column idSedeDest INTEGER");

			}
		}

		if (oldVersion<17) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table RapportiniDettaglio add column noRigaInStampa INTEGER");
				db.execSQL("Alter table RapportiniDettaglio add column rimborso INTEGER");
				db.execSQL("Alter table Ditte add column idRimborsoDefault INTEGER"); //se valorizzato questo rimborso viene automaticamente messo ad ogni riga,
				//eventualmente modificabile
				db.execSQL("Alter table Ditte add column idTipologiaCorsi INTEGER");
				db.execSQL("Alter table Ditte add column idUDMCorsi INTEGER");
				db.execSQL("Alter table Rapportini add column idAttivitaPartenza INTEGER");

				// Installs below 15 built ListinoCorpo earlier in this same call, in block 15,
				// from its current create statement. For them the ALTER is skipped; only files
				// that already had the table before this upgrade get the column added.
				if (oldVersion>=15) {
					db.execSQL("Alter table ListinoCorpo add column rigaInRapportinoSePressoCliente INTEGER");
				}
			}
		}

		if (oldVersion<18) {
			if (oldVersion < newVersion) { 
				// Dropping and recreating discards every stored ProfiloUtenze row; the table comes
				// back empty with its current definition.
				db.execSQL("Drop table ProfiloUtenze");
				db.execSQL(new ProfiloUtenze().getSQL_create());
			}
		}

		if (oldVersion<19) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Rapportini add column nomeFirmaCliente TEXT");
				db.execSQL("Alter table Rapportini add column nomeFirmaOperatore TEXT");
				db.execSQL("Alter table Rapportini add column FirmatarioOperatore TEXT");
			}
		}

		if (oldVersion<20) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table AssociazioneGruppoOperatore add column idServizioDefault INTEGER");
			}
		}

		if (oldVersion<21) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Attivita add column Annotazioni TEXT");
			}
		}


		if (oldVersion<22) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Anagrafica add column condividiAttivita INTEGER");
				db.execSQL("Alter table OrdiniPreventivi add column condividiAttivita INTEGER");
			}
		}

		if (oldVersion<23) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Prodotti add column prefisso TEXT");
				db.execSQL("Alter table Prodotti add column suffisso TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column idSedeOperativa INTEGER");
			}
		}

		if (oldVersion<24) {
			if (oldVersion < newVersion) { 
				db.execSQL(new AssContattiCostiClassificazioneOre().getSQL_create());
				db.execSQL(new ClassificazioneOre().getSQL_create());
				db.execSQL("Alter table Rapportini add column distanza NUMERIC");

			}
		}

		if (oldVersion<25) {
			if (oldVersion < newVersion) { 
				db.execSQL(new Planner().getSQL_create());
				db.execSQL(new GruppiPlanner().getSQL_create());
				db.execSQL(new GruppiPlannerDettaglio().getSQL_create());
				db.execSQL(new Attrezzature().getSQL_create());
			}
		}

		if (oldVersion<26) {
			if (oldVersion < newVersion) { 
				db.execSQL(new AssDistintaBase().getSQL_create());
				db.execSQL("Alter table Ditte add column ricercaProdottiConDistintaBase INTEGER");
			}
		}
		if (oldVersion<27) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Rapportini add column idApp TEXT"); //E' l'id univoco di tutto il rapportino
				db.execSQL("Alter table RapportiniDettaglio add column idApp TEXT"); //E' l'id univoco di ogni riga di dettaglio
			}
		}

		if (oldVersion<28) {
			if (oldVersion < newVersion) { 
				// The empty catch absorbs the failure that SQLite raises when senzaScadenza
				// already exists, so the upgrade continues either way.
				try {
					db.execSQL("Alter table Attivita add column senzaScadenza INTEGER");
				} catch (Exception e) {}
			}
		}

		if (oldVersion<29) {
			if (oldVersion < newVersion) { 
				db.execSQL(new CampiCreazioneNomeSoggetto().getSQL_create());
			}
		}

		if (oldVersion<30) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Attivita add column avvisoResponsabili INTEGER");
			}
		}


		if (oldVersion<31) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Ditte add column RappSenzaPrezzi INTEGER");
				db.execSQL("Alter table OrdiniPreventivi add column RappSenzaPRezzi INTEGER");
				db.execSQL("Alter table OrdiniPreventivi add column nascPrezzoTempoSuRapp INTEGER");
			}
		}

		if (oldVersion<32) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Attivita add column codTicket TEXT");
			}
		}

		if (oldVersion<33) {
			if (oldVersion < newVersion) { 
				db.execSQL(new OreViaggi().getSQL_create());
				db.execSQL("Alter table Rapportini add column oreViaggio NUMERIC");
			}
		}

		if (oldVersion<34) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Attivita add column idDitta INTEGER");
			}
		}

		if (oldVersion<35) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Prodotti add column costoMedio NUMERIC");
			}
		}
		if (oldVersion<36) {
			if (oldVersion < newVersion) { 
				try {
					// Rebuild in four steps: rename the table, create the new one, copy the rows
					// across, then drop the renamed copy. If any step throws, the stack trace is
					// printed and the later steps are skipped, so ProfiloUtenze_old can remain
					// next to the new table.
					db.execSQL("ALTER TABLE ProfiloUtenze RENAME TO ProfiloUtenze_old;"); //rinomino vecchia tabella
					db.execSQL(new ProfiloUtenze().getSQL_create());
					// Columns are listed by name on both sides. In the copied rows the new
					// AbilitatoCreazPrevOrdiniContrSenzaPrezzi column is filled with the literal
					// 0.
					String sql="INSERT INTO ProfiloUtenze (idTipoUtenza,TipoUtenza,AbilitatoAssegnazioneAttProprieCompetenze,AbilitatoAssegnazioneAttTutteCompetenze,AbilitatoCreazioneModTuttiRapp,AbilitatoVisualizzazioneparteEconRapp,AbilitatoInsNuoveAnagrafiche,AbilitatoCreazPrevOrdiniContr,AbilitatoCreazPrevOrdiniContrSenzaPrezzi,idOperatore," +
							"DataInserimento,DataModifica) " +
							"SELECT idTipoUtenza,TipoUtenza,AbilitatoAssegnazioneAttProprieCompetenze,AbilitatoAssegnazioneAttTutteCompetenze,AbilitatoCreazioneModTuttiRapp,AbilitatoVisualizzazioneparteEconRapp,AbilitatoInsNuoveAnagrafiche,AbilitatoCreazPrevOrdiniContr,0,idOperatore," +
							"DataInserimento,DataModifica FROM ProfiloUtenze_old";
					db.execSQL(sql);
					db.execSQL("DROP TABLE ProfiloUtenze_old;");
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (oldVersion<37) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Attivita add column materialiInclusi INTEGER");
				db.execSQL("Alter table ListinoTestata add column idAttivita INTEGER"); //E' possibile associare il listino ad una attivita (cosi se tolgo l'attivita il listino si toglie in automatico)
			}
		}

		if (oldVersion<38) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table SediOperative add column sedeAmministrativa INTEGER");
			}
		}

		if (oldVersion<39) {
			if (oldVersion < newVersion) { 
				// Same >=15 test as in block 17: below 15, block 15 built Veicoli in this call
				// from its current definition, so this ALTER is not applied to it.
				if (oldVersion>=15) {
					db.execSQL("Alter table Veicoli add column idDitta INTEGER");
				}
			}
		}

		if (oldVersion<40) {
			if (oldVersion < newVersion) { 
				// This guard follows block 15, which creates ListinoCorpo and ListinoTestata.
				// Below 15, every statement in this group is skipped. The RapportiniDettaglio and
				// Prodotti columns and the AssAnagraficaTipo creation after the group
				// run in either case.
				if (oldVersion>=15) {
					db.execSQL("Alter table ListinoCorpo add column idCategoriaProdotto INTEGER");
					db.execSQL("Alter table ListinoCorpo add column idSottocategoriaProdotto INTEGER");
					db.execSQL("Alter table ListinoCorpo add column codiceMarca TEXT");
					db.execSQL("Alter table ListinoCorpo add column sconto1 NUMERIC");
					db.execSQL("Alter table ListinoCorpo add column sconto2 NUMERIC");
					db.execSQL("Alter table ListinoCorpo add column sconto3 NUMERIC");
					db.execSQL("Alter table ListinoCorpo add column sconto4 NUMERIC");

					db.execSQL("Alter table ListinoTestata add column idTipoCliente INTEGER");
				}

				db.execSQL("Alter table RapportiniDettaglio add column prezzoListino NUMERIC");
				db.execSQL("Alter table RapportiniDettaglio add column sconti NUMERIC");

				db.execSQL("Alter table Prodotti add column codiceMarca TEXT");

				db.execSQL(new AssAnagraficaTipo().getSQL_create());
			} 
		}

		if (oldVersion<41) {
			if (oldVersion < newVersion) { 
				// Below 41 the column is added here as INTEGER. Block 51 then tries to add the
				// same name as NUMERIC, hits the existing column and gives up quietly through its
				// catch.
				db.execSQL("Alter table ListinoCorpo add column quantita INTEGER");
			}
		}

		if (oldVersion<42) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Contatti add column terzista INTEGER");
			}
		}

		// No block uses the number 43, so an install stored at 42 or 43 enters here.
		if (oldVersion<44) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Planner add column parzialeMinutiPrevisto INTEGER");
			}
		}

		if (oldVersion<45) {
			if (oldVersion < newVersion) { 
				db.execSQL(new OrariStandard().getSQL_create());
			}
		}

		if (oldVersion<46) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Planner add column daSincronizzare INTEGER");
			}
		}

		if (oldVersion<47) {
			if (oldVersion < newVersion) { 
				db.execSQL(new MotivazioniAssenza().getSQL_create());
			}
		}

		if (oldVersion<48) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Planner add column durata TEXT");
				db.execSQL("Alter table Planner add column idSede INTEGER");
				db.execSQL("Alter table Planner add column idAnagrafica INTEGER");

			}
		}

		if (oldVersion<49) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Ditte add column tipoLicenza TEXT");
			}
		}

		if (oldVersion<50) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Attivita add column altraSede INTEGER");

				db.execSQL("Alter table Attivita add column denominazioneDest TEXT");
				db.execSQL("Alter table Attivita add column indirizzoDest TEXT");
				db.execSQL("Alter table Attivita add column localitaDest TEXT");
				db.execSQL("Alter table Attivita add column capDest TEXT");
				db.execSQL("Alter table Attivita add column provinciaDest TEXT");
				db.execSQL("Alter table Attivita add column nazioneDest TEXT");
				db.execSQL("Alter table Attivita add column sedeTestuale INTEGER");
				db.execSQL("Alter table Attivita add column idSedeDest INTEGER");

				db.execSQL("Alter table Rapportini add column denominazioneDest TEXT");
				db.execSQL("Alter table Rapportini add column sedeTestuale INTEGER");
				db.execSQL("Alter table Rapportini add column indirizzoDestTestuale TEXT");
				db.execSQL("Alter table Rapportini add column localitaDestTestuale TEXT");
				db.execSQL("Alter table Rapportini add column capDestTestuale TEXT");
				db.execSQL("Alter table Rapportini add column provinciaDestTestuale TEXT");
				db.execSQL("Alter table Rapportini add column nazioneDestTestuale TEXT");
				db.execSQL("Alter table Rapportini add column sedeDestTestuale TEXT");
			}
		}

		if (oldVersion<51) {
			if (oldVersion < newVersion) { 
				try {
					// The try absorbs the duplicate-column failure for files where block 41 has
					// already added quantita. It only takes effect where the column is still
					// missing.
					db.execSQL(""
							+ "Alter table ListinoCorpo add COLUMN quantita NUMERIC");
				}catch(Exception e) {}
			}
		}


		if (oldVersion<52) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table CampiAggiuntivi add column valoriSceltaMultipla TEXT");

				// Attivita receives the same ten CampoAgg slots that ScadenziarioSoggetti received
				// in block 11.
				db.execSQL("Alter table Attivita add column CampoAgg1 TEXT");
				db.execSQL("Alter table Attivita add column CampoAgg2 TEXT");
				db.execSQL("Alter table Attivita add column CampoAgg3 TEXT");
				db.execSQL("Alter table Attivita add column CampoAgg4 TEXT");
				db.execSQL("Alter table Attivita add column CampoAgg5 TEXT");
				db.execSQL("Alter table Attivita add column CampoAgg6 TEXT");
				db.execSQL("Alter table Attivita add column CampoAgg7 TEXT");
				db.execSQL("Alter table Attivita add column CampoAgg8 TEXT");
				db.execSQL("Alter table Attivita add column CampoAgg9 TEXT");
				db.execSQL("Alter table Attivita add column CampoAgg10 TEXT");
			}
		}

		if (oldVersion<53) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table ListinoCorpo add column quantitaMax NUMERIC");
				db.execSQL("Alter table ListinoCorpo add column ore NUMERIC"); //se != da null e > 0 mi dice che sto usando un prodotto come se fosse una tipologia ore
				/*in pratica non ho lavorato come manodopera ma ho lavorato facendo una certa ore di un certo prodotto*/
				db.execSQL("Alter table ListinoCorpo add column oreMax NUMERIC");
			}
		}

		if (oldVersion<54) {
			if (oldVersion < newVersion) {
				db.execSQL(new Notifiche().getSQL_create());
				db.execSQL(new NotificheContatti().getSQL_create());
			}
		}

		if (oldVersion<55) {
			if (oldVersion < newVersion) { 
				db.execSQL(new ModelliDatiUlterioriDettaglio().getSQL_create());
			}
		}

		if (oldVersion<56) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Attivita add column nomeFirmaCliente TEXT");
			}
		}

		if (oldVersion<57) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Attivita add column nomeFirmaOperatore TEXT");
			}
		}

		if (oldVersion<58) {
			if (oldVersion < newVersion) { 
				// Depends on block 15 in the same way as blocks 17 and 39: AssProdottoFornitore is
				// altered only when it existed before this upgrade began.
				if (oldVersion>=15) {
					db.execSQL("Alter table AssProdottoFornitore add column prezzoDiAcquistoFinito NUMERIC");
				}
			}
		}


		if (oldVersion<59) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Rapportini add column descrizione TEXT");
			}
		}


		if (oldVersion<60) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Planner add column Caposquadra INTEGER");
				db.execSQL("Alter table Planner add column idMotivazione INTEGER");
				db.execSQL(new ModelliDatiUlteriori().getSQL_create());
			}
		}

		if (oldVersion<61) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table FileAttivita add column latitudine NUMERIC");
				db.execSQL("Alter table FileAttivita add column longitudine NUMERIC");
				db.execSQL("Alter table FileAttivita add column dataAcquisizione TEXT");

				db.execSQL(new AssModelliDatiUlterioriAttivita().getSQL_create());
				db.execSQL("Alter table DatiUlterioriAttivita add column range TEXT");
				db.execSQL("Alter table DatiUlterioriAttivita add column idUDM INTEGER");

			}
		}


		if (oldVersion<62) {
			if (oldVersion < newVersion) {
				db.execSQL(new StartStop().getSQL_create());
				db.execSQL(new Ditta_ParametriOrario().getSQL_create());
			}
		}

		if (oldVersion<63) {
			if (oldVersion < newVersion) {
				db.execSQL(new VistaRigheDettaglioSoggetti().getSQL_create());
			}
		}

		if (oldVersion<64) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table ProfiloUtenze add column tipoOperatore INTEGER");
			}
		}

		if (oldVersion<65) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Anagrafica add column daSincronizzare INTEGER");
			}
		}

		if (oldVersion<66) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table FileSoggetti add column daSincronizzare INTEGER");
			}
		}

		if (oldVersion<67) {
			if (oldVersion < newVersion) {
				db.execSQL(new NoteAttivita().getSQL_create());
				db.execSQL("Alter table FileAttivita add column idNoteAttivita INTEGER");
			}
		}

		if (oldVersion<68) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table OrdiniPreventivi add column modello INTEGER");
				db.execSQL("Alter table OrdiniPreventivi add column nomeModello TEXT");
				db.execSQL("Alter table OrdiniPreventivi add column idOrdinePreventivoOriginale TEXT");
			}
		}

		if (oldVersion<69) {
			if (oldVersion < newVersion) {
				/*Quando sono dentro una sede ho la possibilita' di salvare la posizione del PC, e dei telefoni recenti
				 * che possiedono GPS per andare a salvare la posizione
				 */
				db.execSQL("Alter table ProfiloUtenze add column AbilitatoSalvataggioPuntiAccesso INTEGER");
			}
		}

		if (oldVersion<70) {
			if (oldVersion < newVersion) {
				/*Quando sono dentro una sede ho la possibilita' di salvare la posizione del PC, e dei telefoni recenti
				 * che possiedono GPS per andare a salvare la posizione
				 */
				db.execSQL(new VarchiAccesso().getSQL_create());
				db.execSQL(new VarchiAccesso_Contatti().getSQL_create());
			}
		}

		if (oldVersion<71) {
			if (oldVersion < newVersion) {
				/*Quando sono dentro una sede ho la possibilita' di salvare la posizione del PC, e dei telefoni recenti
				 * che possiedono GPS per andare a salvare la posizione
				 */
				db.execSQL("Alter table SediOperative add column coordinateGPS TEXT");
			}
		}

		if (oldVersion<72) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table ProfiloUtenze add column AbilitatoSezioneMagazzino TEXT");
			}
		}

		if (oldVersion<73) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table VistaRigheDettaglioSoggetti add column idAttivitaMaster INTEGER");
			}
		}

		if (oldVersion<74) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table ProfiloUtenze add column AbilitatoCreazioneAttivitaApp INTEGER");
			}
		}

		if (oldVersion<75) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Rapportini add column inviaMailClientePec INTEGER");
			}
		}

		if (oldVersion<76) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Attivita add column richiestaOfferta INTEGER");
			}
		}

		if (oldVersion<77) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table PrioritaAttivita add column giorniEvasione INTEGER");
			}
		}

		if (oldVersion<78) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table ProfiloUtenze add column AbilitatoModificaAnagraficheApp INTEGER");
				db.execSQL("Alter table ProfiloUtenze add column AbilitatoModificaAttivitaApp INTEGER");
				db.execSQL("Alter table ProfiloUtenze add column AbilitatoModificaSoggettiApp INTEGER");
				db.execSQL("Alter table Contatti add column idGruppoDef INTEGER");
			}
		}

		if (oldVersion<79) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Attivita add column statoAttivita TEXT");
			}
		}

		if (oldVersion<80) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table DatiUlterioriAttivita add column idTestReport INTEGER");
				db.execSQL("Alter table AssModelliDatiUlterioriAttivita add column idTestReport INTEGER");
			}
		}

		if (oldVersion<81) {
			if (oldVersion < newVersion) { 
				db.execSQL(new AssMatricolaProdotto().getSQL_create());
				db.execSQL("Alter table ScadenziarioSoggetti add column idAssMatricolaProdotto INTEGER");
			} 
		}
		if (oldVersion<82) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Attrezzature add column idProdotto INTEGER");
				db.execSQL("Alter table Attrezzature add column idSoggetto INTEGER");
				db.execSQL("Alter table Attrezzature add column attivo INTEGER");

				db.execSQL("Alter table Veicoli add column idProdotto INTEGER");
				db.execSQL("Alter table Veicoli add column attivo INTEGER");

				db.execSQL(new Parametri().getSQL_create());
			} 
		}

		if (oldVersion<83) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table CampiAggiuntivi add column richiediInIntervento INTEGER");
				db.execSQL(new ValoriInterventi().getSQL_create());
			} 
		}
		if (oldVersion<84) {
			if (oldVersion < newVersion) { 
				db.execSQL(new AssParametroAttrezzEVeicoli().getSQL_create());
				db.execSQL(new AssScadenzaAssParametriVeicoloAttrezzatura().getSQL_create());
			} 
		}

		if (oldVersion<85) {
			if (oldVersion < newVersion) { 
				db.execSQL("Alter table Parametri add column idDitta INTEGER");
			} 
		}

		if (oldVersion<86) { 
			if (oldVersion < newVersion) {
				try {
					db.execSQL("Alter table AssParametroAttrezzEVeicoli add column daSincronizzare INTEGER");
				}catch(Exception e) {} 
			} 
		}

		if (oldVersion<87) { 
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Veicoli add column utilizzatoDaTutti INTEGER");

			} 
		}

		if (oldVersion<88) { 
			if (oldVersion < newVersion) {
				try {
					db.execSQL("Alter table AssParametroAttrezzEVeicoli add column valAssoluto NUMERIC");
				}catch(Exception e) {} 
			} 
		}

		if (oldVersion<89) {
			if (oldVersion < newVersion) {
				db.execSQL(new AssApprovigionamentoOrdiniPrevDett().getSQL_create());
				db.execSQL(new MagazzinoArticoli().getSQL_create());
			}
		}

		if (oldVersion<90) {
			if (oldVersion < newVersion) {
				try {
					// The four statements share one try. If one index already exists, the ones
					// after it in this list are not attempted, while any created before the
					// failure stay.
					db.execSQL("CREATE INDEX Attivita_Planner ON Planner(idAttivita)");
					db.execSQL("CREATE INDEX Attivita_DatiUlterioriAttivita ON DatiUlterioriAttivita(idAttivita)");
					db.execSQL("CREATE INDEX Attivita_FileAttivita ON FileAttivita(idAttivita)");
					db.execSQL("CREATE INDEX Attivita_AttivitaMaster ON Attivita(idAttivitaMaster)");

				}catch(Exception e) {
					//SE MI DA ERRORE PROCEDO LO STESSO
				}
			}
		}

		if (oldVersion<91) {
			if (oldVersion < newVersion) {
				db.execSQL(new StartStopViaggi().getSQL_create());
				db.execSQL("Alter table Ditte add column startStopViaggi INTEGER");
				db.execSQL("Alter table Ditte add column gestioneFusoOrario INTEGER");
				db.execSQL("Alter table Ditte add column viaggioRitornoDopoFirma INTEGER");
			}
		}

		if (oldVersion<92) {
			if (oldVersion < newVersion) {
				// Installs below 89 created MagazzinoArticoli earlier in this call. The existence
				// check keeps the DROP from throwing if the table is absent. Either way the table
				// is rebuilt empty, so stored rows are discarded.
				if(tabellaEsistente(new MagazzinoArticoli().getNomeTabella(), db)) {
					db.execSQL("Drop table "+new MagazzinoArticoli().getNomeTabella());
				}
				db.execSQL(new MagazzinoArticoli().getSQL_create());


				db.execSQL("Alter table ProfiloUtenze add column ResponsabileCantiere INTEGER");
				db.execSQL("Alter table ProfiloUtenze add column ResponsabileCantiereSoloConAttivitaAssegnate INTEGER");
				db.execSQL("Alter table OrdiniPreventivi add column idDeposito INTEGER");
				db.execSQL(new DocumentiRighe().getSQL_create());
				db.execSQL(new AssRigheCommesseDocumenti().getSQL_create());
				db.execSQL(new AssDistintaBaseOrdiniPrevDett().getSQL_create()); 
				db.execSQL("Alter table AssProdottoFornitore add column ggTempoDiFornitura INTEGER");
				db.execSQL("Alter table Anagrafica add column ggTempoDiFornitura INTEGER");
				db.execSQL("Alter table Ditte add column ggTempoDiFornitura INTEGER");
				db.execSQL(new RichiestaMateriale().getSQL_create());
				db.execSQL(new RichiestaMaterialeDettaglio().getSQL_create());
				db.execSQL(new StatoRichiestaMateriale().getSQL_create());
				db.execSQL(new StatoRichiestaMaterialeDesc().getSQL_create());
				db.execSQL(new AttivitaSezioniVisibili().getSQL_create());
				db.execSQL("Alter table Attivita add column rapportiniNonFatturabili INTEGER");
				db.execSQL("Alter table Rapportini add column nonFatturare INTEGER");
				db.execSQL(new UtentiRegistrati().getSQL_create());
			}
		}

		if (oldVersion<93) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Rapportini add column idIntestazioniRapportino INTEGER");
				db.execSQL("Alter table OrdiniPreventivi add column idIntestazioniRapportino INTEGER");

			}
		}


		if (oldVersion<94) {
			if (oldVersion < newVersion) {
				db.execSQL(new OrariTestate().getSQL_create());
				db.execSQL(new OrariRighe().getSQL_create());
				db.execSQL(new OrariTestate_Contatti().getSQL_create()); 
				db.execSQL("Alter table SediOperative add column Obsoleta INTEGER");
			}
		}


		if (oldVersion<95) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table NoteClienti add column ricordameloNelleProssimeAttivita INTEGER");
			}
		}

		if (oldVersion<96) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table AssModelliDatiUlterioriAttivita add column nomeFirmaCliente TEXT");
				db.execSQL("Alter table AssModelliDatiUlterioriAttivita add column nomeFirmaOperatore TEXT");
			}
		}


		if (oldVersion<98) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table OrdiniPreventiviDettaglio add column possInsRapp INTEGER");
				db.execSQL("Alter table OrdiniPreventiviDettaglio add column tipoRiga INTEGER");
			}
		}

		if (oldVersion<99) {
			if (oldVersion < newVersion) {
				// MotivazioniAssenza is present here, because block 47 runs earlier in the same
				// call for older installs. Stored rows are discarded and the table is recreated
				// from its current definition.
				db.execSQL("Drop table MotivazioniAssenza");
				db.execSQL(new MotivazioniAssenza().getSQL_create());
			}
		}

		if (oldVersion<100) {
			if (oldVersion < newVersion) {
				db.execSQL(new FileRimborsiRapportini().getSQL_create()); 
			}
		}

		if (oldVersion<101) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table RichiestaMateriale add column nuovaRichiesta INTEGER");
				db.execSQL("Alter table RichiestaMateriale add column ApprSuRichiesta INTEGER");
			}
		}
		if (oldVersion<102) {
			if (oldVersion < newVersion) {
				db.execSQL(new RegoleOrarieServiziTestate().getSQL_create());
				db.execSQL(new RegoleOrarieServiziRighe().getSQL_create()); 
			}
		}

		if (oldVersion<103) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table StartStop add column idStartStopOrigine INTEGER");
				db.execSQL("Alter table OrdiniPreventivi add column contaOreViaggioComeManodoperaOrd INTEGER");
				db.execSQL("Alter table ListinoTestata add column listinoDefault INTEGER");
				db.execSQL(new SezioniOpzionali().getSQL_create()); 
			}
		}

		if (oldVersion<104) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Rapportini add column mailRapportinoCC TEXT");
			}
		}

		if (oldVersion<105) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Anagrafica add column coordinateGPS TEXT");
			}
		}

		if (oldVersion<106) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Rapportini add column tempAndataRitorno INTEGER");
			}
		}

		if (oldVersion<107) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Ditte add column abilitaRichiesteMaterialeDaApp INTEGER");
			}
		}

		if (oldVersion<108) {
			if (oldVersion < newVersion) {
				db.execSQL(new Log_Sincro().getSQL_create()); 
			}
		}

		if (oldVersion<109) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table AssApprovigionamentoOrdiniPrevDett add column checkRichiesta INTEGER");
				db.execSQL("Alter table AssApprovigionamentoOrdiniPrevDett add column checkConsegna INTEGER");
				db.execSQL("Alter table AssApprovigionamentoOrdiniPrevDett add column qtaCheckRichiesta NUMERIC");
				db.execSQL("Alter table AssApprovigionamentoOrdiniPrevDett add column qtaCheckConsegna NUMERIC");
				db.execSQL(new AttivitaMaterialeEvadibilita().getSQL_create()); 
				db.execSQL("Alter table Ditte add column abilitaControlloIntegritaSincronizzazione INTEGER");
			}
		}

		if (oldVersion<110) {
			if (oldVersion < newVersion) {
				// As with block 99, the table exists because block 89 runs first for older files.
				// The rebuild drops every row and also removes the columns block 109 added one by
				// one.
				db.execSQL("DROP TABLE AssApprovigionamentoOrdiniPrevDett;");
				db.execSQL(new AssApprovigionamentoOrdiniPrevDett().getSQL_create()); 
				// Each ALTER has its own try, so an existing validita column does not stop
				// nonInserireCostiSuiRapportini from being attempted.
				try{
					db.execSQL("Alter table RegoleOrarieServiziTestate add column validita TEXT");
				}catch (Exception e) {

				}
				try{
					db.execSQL("Alter table ListinoCorpo add column nonInserireCostiSuiRapportini INTEGER");
				}catch (Exception e) {

				}

			}
		}

		if (oldVersion<111) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Rapportini add column inserimentoAutomaticoRigheEseguito INTEGER");

			}
		}
		if (oldVersion<112) {
			if (oldVersion < newVersion) {
				// Both ALTERs sit in one try. If checkPrelievo already exists, qtaPrelievo is not
				// attempted either.
				try{
					db.execSQL("Alter table AttivitaMaterialeEvadibilita add column checkPrelievo INTEGER");
					db.execSQL("Alter table AttivitaMaterialeEvadibilita add column qtaPrelievo NUMERIC");
				}catch (Exception e) {

				} 

			}
		}

		if (oldVersion<113) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Attivita add column esistonoTestReportMod INTEGER");
			}
		}

		if (oldVersion<114) {
			if (oldVersion < newVersion) { 
				db.execSQL(new AssProdottoRicambi().getSQL_create()); 
			}
		}

		if (oldVersion<115) {
			if (oldVersion < newVersion) {
				db.execSQL(new ListaFGAS().getSQL_create());
				db.execSQL("Alter table ScadenziarioSoggetti add column CognomeNomeReferenteFGAS TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column CodiceFiscaleReferenteFGAS TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column MatricolaFGAS TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column MarcaFGAS TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column ModelloFGAS TEXT");
				db.execSQL("Alter table SediOperative add column CodiceComuneISTAT TEXT");
			}
		}
		if (oldVersion<116) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Ditte add column usaUltimoCostoMagInveceDelCostoMedioMag INTEGER");
				db.execSQL("Alter table Ditte add column idDeposito INTEGER");
			}
		}

		if (oldVersion<117) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table OrdiniPreventiviDettaglio add column listaMaterialeGestitaDaDettaglioOrdine INTEGER");

			}
		}

		if (oldVersion<118) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table ScadenziarioSoggetti add column TipoApparecchiatura TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column NumCircuiti INTEGER");
				db.execSQL("Alter table ScadenziarioSoggetti add column tipoFGASCarico1 TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column QtaFGASCarico1 NUMERIC");
				db.execSQL("Alter table ScadenziarioSoggetti add column tipoFGASCarico2 TEXT");
				db.execSQL("Alter table ScadenziarioSoggetti add column QtaFGASCarico2 NUMERIC");
				db.execSQL("Alter table Ditte add column certificatoFGAS TEXT");
				db.execSQL("Alter table Contatti add column CodiceFiscale TEXT");
				db.execSQL("Alter table Contatti add column certificatoFGAS TEXT");
				db.execSQL("Alter table ModelliDatiUlterioriDettaglio add column campoIdentificativoColonna TEXT");
			}
		}

		if (oldVersion<119) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table RapportiniDettaglio add column percentualeSvolgimento INTEGER");
			}
		}
		if (oldVersion<120) {
			if (oldVersion < newVersion) {
				db.execSQL(new CentriDiCosto().getSQL_create());
				db.execSQL("Alter table ListinoCorpo add column idCentroDiCosto INTEGER");

				db.execSQL("Alter table Prodotti add column idCentroDiCosto INTEGER");
				db.execSQL("Alter table RapportiniDettaglio add column idCentroDiCosto INTEGER");
			}
		}

		if (oldVersion<121) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table FileAttivita add column necessitaFirma INTEGER");
				db.execSQL("Alter table FileAttivita add column dataFirma NUMERIC");
			}
		}

		if (oldVersion<122) {
			if (oldVersion < newVersion) {
				db.execSQL("Alter table Ditte add column defaultRapportiniAppNonSincronizzare INTEGER");
			}
		}

		if (oldVersion<123) {
			if (oldVersion < newVersion) {
				db.execSQL(new AttivitaProduzione().getSQL_create());
				db.execSQL(new OrdiniProduzione().getSQL_create());
				db.execSQL(new OrdiniProduzioneDettaglio().getSQL_create());
				db.execSQL(new StatoProduzione().getSQL_create());
				db.execSQL(new ProduzioneMacchine().getSQL_create());
				db.execSQL(new ProduzioneReparti().getSQL_create());
				db.execSQL(new Lavorazioni().getSQL_create());
				// This block mixes unguarded CREATE statements, whose failure rolls back the whole
				// upgrade, with tried ALTERs, whose failure is silently skipped.
				try {
					db.execSQL("Alter table Prodotti add column criticoPerTracciabilita INTEGER");
				}catch(Exception e) {}
				try {
					db.execSQL("Alter table Attivita add column produzione INTEGER");
				}catch(Exception e) {}

				db.execSQL(new FileProduzioneProgettiAttivita().getSQL_create());
				db.execSQL(new FileProgettiDistintaAttivita().getSQL_create());
				db.execSQL(new AssDistintaAttivitaMateriali().getSQL_create());
				db.execSQL(new AssDistintaAttivitaUtensili().getSQL_create());
				try {
					db.execSQL("Alter table DatiUlterioriAttivita add column idAttivitaProduzione INTEGER");
					db.execSQL("Alter table DatiUlterioriAttivita add column idAssMatricolaProdotto INTEGER");
				}catch(Exception e) {}

				try {
					db.execSQL("Alter table AssModelliDatiUlterioriAttivita add column idAttivitaProduzione INTEGER");
				}catch(Exception e) {}
				try {
					db.execSQL("Alter table Depositi add column produzione INTEGER");
				}catch(Exception e) {}

				db.execSQL(new AssProduzioneAttivitaUtensili().getSQL_create());
				db.execSQL(new AssProduzioneAttivitaMateriali().getSQL_create());

				try {
					db.execSQL("Alter table AssMatricolaProdotto add column matricolaTemp TEXT");
					db.execSQL("Alter table AssMatricolaProdotto add column idAssMatricolaProdottoPadre INTEGER");
				}catch(Exception e) {}

				try {
					db.execSQL("Alter table AssDistintaBaseOrdiniPrevDett add column alternativa INTEGER");
					db.execSQL("Alter table AssDistintaBaseOrdiniPrevDett add column alternativaDefault INTEGER");
					db.execSQL("Alter table AssDistintaBaseOrdiniPrevDett add column alternativaEquivalente INTEGER");
					db.execSQL("Alter table AssDistintaBaseOrdiniPrevDett add column RaggAlternativa TEXT");
				}catch(Exception e) {}
				try {
					db.execSQL("Alter table AssDistintaBase add column alternativa INTEGER");
					db.execSQL("Alter table AssDistintaBase add column alternativaDefault INTEGER");
					db.execSQL("Alter table AssDistintaBase add column alternativaEquivalente INTEGER");
					db.execSQL("Alter table AssDistintaBase add column RaggAlternativa TEXT");
				}catch(Exception e) {}

				try {
					db.execSQL("Alter table Ditte add column insObblNumPezziStopLavorazione INTEGER");
					db.execSQL("Alter table Ditte add column OperatoreAppPuoConcludereProduzione INTEGER");
					db.execSQL("Alter table Ditte add column AvvisaRespChiusuraProduzione INTEGER");
				}catch(Exception e) {}
			} 
		}
		if (oldVersion<124) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Attivita add column idDistintaAttivita INTEGER");
				}catch(Exception e) {}
			} 
		}
		if (oldVersion<125) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table AttivitaProduzione add column posizione INTEGER");
				}catch(Exception e) {}
			} 
		}

		if (oldVersion<126) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column defaultInvioMailRapportiniApp INTEGER");
					db.execSQL("Alter table AssApprovigionamentoOrdiniPrevDett add column idAttivita INTEGER");
					db.execSQL("Alter table AssDistintaBaseOrdiniPrevDett add column idAttivita INTEGER");
				}catch(Exception e) {}
			} 
		}

		if (oldVersion<127) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table FileAttivita add column nomeOriginale TEXT");
				}catch(Exception e) {}
			} 
		}

		if (oldVersion<128) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column aggiuntaProdEquivalenteProduzione INTEGER");
					db.execSQL("Alter table Ditte add column nomeCaposquadra TEXT");				
				}catch(Exception e) {}
			} 
		}


		if (oldVersion<129) {
			if (oldVersion < newVersion) { 
				try { 
					db.execSQL("Alter table Ditte add column listaMaterialeGestitaDaDettaglioOrdine INTEGER");
					db.execSQL("Alter table AssDistintaBaseOrdiniPrevDett add column qtaSpeditaDB NUMERIC");
				}catch(Exception e) {}
			} 
		}

		if (oldVersion<130) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column sedePerRapportini INTEGER");
				}catch(Exception e) {}
			} 
		}

		if (oldVersion<131) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table AssDistintaBase add column daAutorizzare INTEGER");
					db.execSQL("Alter table AssDistintaBase add column idOrdiniProduzione INTEGER");
					db.execSQL("Alter table AssDistintaBase add column idCreatore INTEGER");
					db.execSQL("Alter table AssDistintaBase add column daSincronizzare INTEGER");
				}catch(Exception e) {}
			} 
		}

		if (oldVersion<132) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column permettiEliminazioneFileScaricatiApp INTEGER");
					db.execSQL("Alter table Ditte add column rimuoviAccettazioneRifiutoAttivita INTEGER");
					db.execSQL("Alter table Ditte add column associaDescAttivitaConTitoloRapp INTEGER");
				}catch(Exception e) {}
			} 
		}

		if (oldVersion<133) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table AssDistintaBase add column optional INTEGER");
					db.execSQL("Alter table AssDistintaBase add column optionalPresenteDiDefault INTEGER");
					db.execSQL("Alter table Prodotti add column prodottoCustomRigaOrdine INTEGER");
				}catch(Exception e) {}
			} 
		}

		if (oldVersion<134) {
			if (oldVersion < newVersion) { 
				try { 
					// Repeats block 126's three ALTERs, but each one has its own try. A column
					// that already exists therefore no longer prevents the other two from being
					// added.
					db.execSQL("Alter table Ditte add column defaultInvioMailRapportiniApp INTEGER");
				}catch(Exception e) {}

				try {
					db.execSQL("Alter table AssApprovigionamentoOrdiniPrevDett add column idAttivita INTEGER");
				}catch(Exception e) {}

				try { 
					db.execSQL("Alter table AssDistintaBaseOrdiniPrevDett add column idAttivita INTEGER");
				}catch(Exception e) {}
			} 
		}
		if (oldVersion<135) {
			if (oldVersion < newVersion) { 
				try { 
					db.execSQL("Alter table Ditte add column sottoLicenza TEXT");
				}catch(Exception e) {}
			} 
		}

		// This block tests only oldVersion. Given how onUpgrade is called, the result is the same
		// as for its neighbours. Each column has its own try.
		if (oldVersion<136) {
			try {
				db.execSQL("Alter table ScadenziarioSoggetti add column rilevatorePerditeFGAS TEXT");
			}catch(Exception e) {}
			try {
				db.execSQL("Alter table ScadenziarioSoggetti add column ProfiloOperatore TEXT");
			}catch(Exception e) {}
			try {
				db.execSQL("Alter table ScadenziarioSoggetti add column EsteroOperatore INTEGER");
			}catch(Exception e) {}
			try {
				db.execSQL("Alter table ScadenziarioSoggetti add column EmailOperatore TEXT");
			}catch(Exception e) {}
		}

		if (oldVersion<137) {
			if (oldVersion < newVersion) { 
				try { 
					db.execSQL("Alter table Contatti add column soloDocumentaleApp INTEGER");
				}catch(Exception e) {}
			} 
		}
		if (oldVersion<138) {
			if (oldVersion < newVersion) {
				try {
					db.execSQL("Alter table ModelliDatiUlterioriDettaglio add column scrittura INTEGER");

					db.execSQL("Alter table TipologiaSpese add column nascondiSuApp INTEGER");
				}catch(Exception e) {}
			}
		}
		if (oldVersion<139) {
			if (oldVersion < newVersion) { 
				try { 
					db.execSQL("Alter table Depositi add column idOrdinePreventivo INTEGER");
				}catch(Exception e) {}
			} 
		}
		if (oldVersion<140) {
			if (oldVersion < newVersion) { 
				try { 
					db.execSQL("Alter table Ditte add column LunghezzaMassimaCampoTestoReport INTEGER");
				}catch(Exception e) {}
			} 
		}

		if (oldVersion<141) {
			if (oldVersion < newVersion) { 
				try { 
					db.execSQL("Alter table AssMatricolaProdotto add column idOrdiniProduzione INTEGER");
				}catch(Exception e) {}
			} 
		}
		if (oldVersion<142) {
			if (oldVersion < newVersion) { 
				try { 
					db.execSQL("Alter table OrdiniPreventivi add column generaAutomatOrdPrevDettDopoInsAtt INTEGER");
				}catch(Exception e) {}

				try { 
					db.execSQL("Alter table ListinoCorpo add column usaOreViaggioCliente INTEGER");
				}catch(Exception e) {}
			} 
		}

		if (oldVersion<143) {
			if (oldVersion < newVersion) {
				try {
					// All three CREATE statements share one try, so if the first table already
					// exists, the other two are not created in this block.
					db.execSQL(new AssSoggettoAcquisto().getSQL_create());
					db.execSQL(new OrdiniFornitore().getSQL_create());
					db.execSQL(new OrdiniFornitoriDettagli().getSQL_create());
				}catch(Exception e) {}

				try { 
					db.execSQL("Alter table ScadenziarioSoggetti add column sincCompleta INTEGER");
				}catch(Exception e) {}
			}
		}

		if (oldVersion<144) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Attivita add column nuovaAnnotazione INTEGER");
				}catch(Exception e) {}
			} 
		}

		if (oldVersion<145) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table StartStop add column duplicato INTEGER");
				}catch(Exception e) {}
			}
		}

		if (oldVersion<146) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new Mansioni().getSQL_create());
					db.execSQL("Alter table OrdiniPreventivi add column tariffeBasateSuOperatore INTEGER");

					db.execSQL("Alter table Contatti add column idMansioni INTEGER");
				}catch(Exception e) {}
			}
		}
		if (oldVersion<147) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table StartStopViaggi add column andataRitorno INTEGER");
				}catch(Exception e) {}
			} 
		}
		if (oldVersion<148) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table StartStop add column idRapportino INTEGER");
				}catch(Exception e) {}
				try {
					db.execSQL("Alter table RegoleOrarieServiziTestate add column sommaOreEccezioni INTEGER");
				}catch(Exception e) {}
				try {
					db.execSQL("Alter table RegoleOrarieServiziRighe add column eccezione INTEGER");
				}catch(Exception e) {}
			}  
		}
		if (oldVersion<149) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table ListinoCorpo add column richiediUtilizzo INTEGER");
				}catch(Exception e) {}

				try {
					db.execSQL("Alter table RapportiniDettaglio add column richiediUtilizzo INTEGER");
				}catch(Exception e) {}
			}  
		}
		if (oldVersion<150) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column MaterialePrelevatoInListaMaterialeAPP INTEGER");
				}catch(Exception e) {}
				try {
					db.execSQL("Alter table OrdiniPreventivi add column defaultPerInserimentoRapidoDaApp INTEGER");
				}catch(Exception e) {}
				try {
					db.execSQL("Alter table OrdiniPreventivi add column SoggettoObbligatorioSuAttivitaAssociate INTEGER");
				}catch(Exception e) {}
				try {
					db.execSQL("Alter table OrdiniPreventiviDettaglio add column idCausale TEXT");
				}catch(Exception e) {}
			}  
		}

		if (oldVersion<151) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table OrdiniPreventivi add column cantiere INTEGER");
				}catch(Exception e) {}
				try {
					db.execSQL("Alter table MagazzinoArticoli add column checkResoTotale INTEGER");
				}catch(Exception e) {}
				try {
					db.execSQL("Alter table MagazzinoArticoli add column qtaResoApp NUMERIC");
				}catch(Exception e) {}
			}  
		}
		if (oldVersion<152) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new AssSoggettiFornitori().getSQL_create());
				}catch(Exception e) {}
			}  
		}
		if (oldVersion<153) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table RichiestaMaterialeDettaglio add column descrizione TEXT");
				}catch(Exception e) {} 
			}	  
		}	
		if (oldVersion<154) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column RaggrManodoperaSuNuovaStampaRapp INTEGER");
				}catch(Exception e) {} 
			}	  
		}	
		if (oldVersion<155) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table ScadenziarioSoggetti add column vediAncheProdottiSottonodi INTEGER");
				}catch(Exception e) {} 
			}	  
		}	
		if (oldVersion<156) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new FileOrdiniFornitore().getSQL_create());
				}catch(Exception e) {} 
			}	  
		}	

		if (oldVersion<157) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new AssScadenziarioSoggettiMappe().getSQL_create());
				}catch(Exception e) {} 
			}	  
		}	
		if (oldVersion<158) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table OrdiniProduzione add column idDistintaEquivalenteTestata INTEGER");
					db.execSQL(new DistintaEquivalente().getSQL_create());
				}catch(Exception e) {} 
			}	  
		}	

		if (oldVersion<159) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Prodotti add column escludiDaRicerca INTEGER");
				}catch(Exception e) {} 
			}	  
		}
		if (oldVersion<160) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new AssScadenzaParametroCampoAgg().getSQL_create());
				}catch(Exception e) {} 
				/*Se ho un modello che utilizza questo campo collego il parametro alla scadenza, se no verra' messo di default*/
				try {
					db.execSQL("Alter table CampiAggiuntivi add column idParametro INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("Alter table ScadenziarioSoggetti add column DataModificaCampoAgg1 DATE");
					db.execSQL("Alter table ScadenziarioSoggetti add column DataModificaCampoAgg2 DATE");
					db.execSQL("Alter table ScadenziarioSoggetti add column DataModificaCampoAgg3 DATE");
					db.execSQL("Alter table ScadenziarioSoggetti add column DataModificaCampoAgg4 DATE");
					db.execSQL("Alter table ScadenziarioSoggetti add column DataModificaCampoAgg5 DATE");
					db.execSQL("Alter table ScadenziarioSoggetti add column DataModificaCampoAgg6 DATE");
					db.execSQL("Alter table ScadenziarioSoggetti add column DataModificaCampoAgg7 DATE");
					db.execSQL("Alter table ScadenziarioSoggetti add column DataModificaCampoAgg8 DATE");
					db.execSQL("Alter table ScadenziarioSoggetti add column DataModificaCampoAgg9 DATE");
					db.execSQL("Alter table ScadenziarioSoggetti add column DataModificaCampoAgg10 DATE");
				}catch(Exception e) {} 
			}	  
		}

		if (oldVersion<161) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Rapportini add column oreViaggioTestata NUMERIC");
				}catch(Exception e) {} 
			}	  
		}
		if (oldVersion<162) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table RegoleOrarieServiziTestate add column idServizioOreViaggio INTEGER");
				}catch(Exception e) {} 
			}	  
		}
		if (oldVersion<163) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column azioneSuRicercaQRCodeAPP INTEGER");
				}catch(Exception e) {} 
			}	  
		}
		if (oldVersion<164) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column nascondiFirmaClienteRapp INTEGER");
					db.execSQL("Alter table Ditte add column nascondiRigheInterneRapp INTEGER");

					db.execSQL("Alter table Veicoli add column idGruppo INTEGER");
					db.execSQL("Alter table Veicoli add column idGruppoDettaglio INTEGER");

					db.execSQL("Alter table Attrezzature add column idGruppo INTEGER");
					db.execSQL("Alter table Attrezzature add column idGruppoDettaglio INTEGER");
					db.execSQL(new AssContrattoScadSogg().getSQL_create());
				}catch(Exception e) {} 
			}	  
		}
		if (oldVersion<165) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column popolaDescRappConDescProd INTEGER");
				}catch(Exception e) {} 
			}	  
		}
		if (oldVersion<166) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table ModelliDatiUlteriori add column tabCorrispondente TEXT");
					db.execSQL("Alter table ModelliDatiUlteriori add column campoTabCorrispondente TEXT");

					db.execSQL("Alter table Rapportini add column listaTestReport TEXT");

					db.execSQL("Alter table AssModelliDatiUlterioriAttivita add column daSincronizzare INTEGER");

					db.execSQL("Alter table Prodotti add column acquistabile INTEGER");
				}catch(Exception e) {} 
			}	  
		}

		if (oldVersion<167) {
			if (oldVersion < newVersion) { 
				try {
					// Same index names as onCreate. Because the statements share one try, the
					// first one that already exists stops the rest.
					db.execSQL("CREATE INDEX Prodotti_Documentale ON Prodotti(idProdotto, idCategoria, idSottocategoria)");
					db.execSQL("CREATE INDEX Scadenziario_Documentale ON Scadenziario(idSoggetto, idGruppo)");
					db.execSQL("CREATE INDEX ScadenziarioSoggetti_Documentale ON ScadenziarioSoggetti(idProdotto, stato, idAnagrafica, idDitta, idSoggettoPadre, idSoggetto)");
				}catch(Exception e) {} 
			}	  
		}

		if (oldVersion<168) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Rapportini add column indirizzoDest TEXT");
				}catch(Exception e) {} 
			}	  
		}

		if (oldVersion<169) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Depositi add column obsoleto INTEGER");
				}catch(Exception e) {} 
			}	  
		}
		if (oldVersion<170) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column gestIdAttivitaGolBancoSuDettOrdine INTEGER");
					db.execSQL("Alter table OrdiniPreventiviDettaglio add column gestIdAttivitaGolBancoSuDettOrdine INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<171) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table SediOperative add column MailRapportini TEXT");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<172) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column includiTestReportMailAPP INTEGER");
				}catch(Exception e) {} 
			}	  
		} 

		if (oldVersion<173) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table AssProdottoFornitore add column prezzoFornitoreOriginale NUMERIC");
				}catch(Exception e) {} 
			}	  
		} 			
		if (oldVersion<174) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table ListinoCorpo add column TipoStartStop TEXT");
				}catch(Exception e) {} 
			}	  
		} 		
		if (oldVersion<175) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new StartStopBackup().getSQL_create());
				}catch(Exception e) {} 
			}	  
		} 	
		if (oldVersion<176) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Ditte add column firmaTestReportConRapportini INTEGER");

					db.execSQL("Alter table Depositi add column idMagazzinoVerticale INTEGER");
				}catch(Exception e) {} 
			}	  
		} 	

		if (oldVersion<177) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new AssCampiAggiuntivi().getSQL_create());
					db.execSQL("Alter table ModelliDatiUlterioriDettaglio add column idCampoAggiuntivo INTEGER");
				}catch(Exception e) {} 
			}	  
		} 

		if (oldVersion<178) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Attrezzature add column idContatto INTEGER");
				}catch(Exception e) {} 
			}	  
		} 	
		if (oldVersion<179) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table NoteClienti add column idOrdinePreventivo INTEGER");
					db.execSQL("Alter table NoteClienti add column idAttivita INTEGER");
					db.execSQL("Alter table NoteClienti add column idSoggetto INTEGER");

					db.execSQL(new FileListaMateriale().getSQL_create());
				}catch(Exception e) {} 
			}	  
		} 	

		if (oldVersion<180) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table ProfiloUtenze add column AbilitatoImpostazioneParametriManutenzione INTEGER");

				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<181) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table ScadenziarioSoggetti add column idSoggettoRiferimento INTEGER");
					db.execSQL("Alter table RichiestaMateriale add column idDitta INTEGER");
				}catch(Exception e) {} 
			}	  
		} 	

		if (oldVersion<182) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table AssociazioneContattiADitte add column idDepositoMobile INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<183) {
			if (oldVersion < newVersion) { 
				try {
					// Rebuilds Anagrafica in place. The old table is renamed, a new table is
					// created from the current definition, every column named by a static field is
					// copied across, and the renamed table is dropped. Any failure is absorbed by
					// the empty catch and leaves the steps already done in place. For example, if
					// the INSERT fails, both Anagrafica_old and a new, empty Anagrafica remain.
					db.execSQL("ALTER TABLE Anagrafica RENAME TO Anagrafica_old;"); //rinomino vecchia tabella

					db.execSQL(new Anagrafica().getSQL_create());

					// i campi statici di Anagrafica sono i nomi delle colonne da copiare
					Field[] f = Anagrafica.class.getDeclaredFields();
					ArrayList<String> list = new ArrayList<String>();
					// getDeclaredFields covers only fields declared directly in Anagrafica. Every
					// static one among them is treated as a column, so each of them must exist in
					// both the old and the new table for the copy to succeed.
					for (Field n : f) {
						if (Modifier.isStatic( n.getModifiers()))
							list.add(n.getName());
					} 

					// Example: static fields colA and colB give INSERT INTO Anagrafica (colA,colB)
					// SELECT colA,colB FROM Anagrafica_old.
					String sql="INSERT INTO Anagrafica (" +TextUtils.join(",", list)+ ") SELECT "+TextUtils.join(",", list)+" FROM Anagrafica_old";
					db.execSQL(sql);
					db.execSQL("DROP TABLE Anagrafica_old;"); //rimuovo la tabella vecchia 
				}catch(Exception e) {} 
			}	  
		} 

		// The block numbers jump from 183 to 187, so installs at 184, 185 or 186 start here.
		if (oldVersion<187) {
			if (oldVersion < newVersion) {
				try {
					db.execSQL("ALTER TABLE Rapportini ADD COLUMN idAttivitaRaggruppateSelezionate TEXT");
				}catch(Exception e) {} 
			}	  
		} 

		if (oldVersion<188) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("Alter table Depositi add column cespite INTEGER");
					db.execSQL(new AssRigaRappDeposito().getSQL_create());
					db.execSQL("Alter table Attivita add column importante INTEGER");
					db.execSQL("Alter table Depositi add column idCategoriaDeposito INTEGER");
					db.execSQL(new CategoriaDepositi().getSQL_create());
					db.execSQL("Alter table OrdiniPreventivi add column DenominazioneConsegna TEXT");
					db.execSQL("Alter table OrdiniPreventivi add column IndirizzoConsegna TEXT");
					db.execSQL("Alter table OrdiniPreventivi add column LocalitaConsegna TEXT");
					db.execSQL("Alter table OrdiniPreventivi add column CapConsegna TEXT");
					db.execSQL("Alter table OrdiniPreventivi add column ProvinciaConsegna TEXT");
					db.execSQL("Alter table OrdiniPreventivi add column NazioneConsegna TEXT");
					db.execSQL("Alter table Ditte add column creazioneOrdiniAcqDaRappFornitore INTEGER");
					db.execSQL("Alter table AssociazioneContattiADitte add column idOrdineDefault INTEGER");
					db.execSQL(new AssScadenzarioSoggettiRicambi().getSQL_create());
					db.execSQL("Alter table OrdiniFornitore add column dataArrivo DATE");
					db.execSQL("Alter table OrdiniFornitore add column dataPresArrivo DATE");
					db.execSQL("Alter table OrdiniFornitore add column idStatoOrdine INTEGER");
					db.execSQL("Alter table Depositi add column mobile INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<189) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE OrdiniFornitore ADD COLUMN contratto INTEGER");
					db.execSQL("Alter table ProfiloUtenze add column AbilitatoAPartiEconomiche INTEGER");

					db.execSQL("Alter table ScadenziarioSoggetti add column Ordinamento INTEGER");
					db.execSQL("Alter table ScadenziarioSoggetti add column documentiComuni INTEGER");
				}catch(Exception e) {} 
			}	  
		} 

		// No block uses 190, so installs at 189 and 190 both enter here.
		if (oldVersion<191) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE RichiestaMateriale ADD COLUMN tassativamente INTEGER");
					db.execSQL("ALTER TABLE NoteClienti ADD COLUMN idSede INTEGER");
					db.execSQL("ALTER TABLE NoteClienti ADD COLUMN daRapportino INTEGER");
					db.execSQL("ALTER TABLE NoteClienti ADD COLUMN idRapportinoDettaglio INTEGER");
					db.execSQL("ALTER TABLE Ditte ADD COLUMN noteAttivitaDaRapportini INTEGER");
					db.execSQL("ALTER TABLE Ditte ADD COLUMN soggettiProdottoSuPercorsi INTEGER");
				}catch(Exception e) {} 
			}	  
		} 

		if (oldVersion<192) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE TipologiaNote ADD COLUMN tipologiaDefault INTEGER");
					db.execSQL("ALTER TABLE Attivita ADD COLUMN nonEvadibile INTEGER");
					db.execSQL("ALTER TABLE Attivita ADD COLUMN idAttivitaPadre INTEGER");
					db.execSQL("ALTER TABLE Prodotti ADD COLUMN generico INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<193) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Veicoli ADD COLUMN idDepositoMobile INTEGER");
				}catch(Exception e) {} 
			}	  
		} 

		if (oldVersion<194) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE VistaRigheDettaglioSoggetti ADD COLUMN numero TEXT");
					db.execSQL("ALTER TABLE VistaRigheDettaglioSoggetti ADD COLUMN anno TEXT");
					db.execSQL("ALTER TABLE MagazzinoArticoli ADD COLUMN dataPrelievo DATE");
					db.execSQL("ALTER TABLE AssApprovigionamentoOrdiniPrevDett ADD COLUMN idAssDistintaBaseOrdiniPrevDett INTEGER");
					db.execSQL("ALTER TABLE AssApprovigionamentoOrdiniPrevDett ADD COLUMN idAttivitaMaterialeEvadibilita INTEGER");
					db.execSQL("ALTER TABLE AssDistintaBaseOrdiniPrevDett ADD COLUMN idAttivitaMaterialeEvadibilita INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<195) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new ListinoMansioni().getSQL_create());
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<196) {
			if (oldVersion < newVersion) { 
				try {
					// Block 191 adds the same column as its first statement. Where that already
					// happened, this ALTER throws and the catch absorbs it, so only files still
					// lacking the column change.
					db.execSQL("ALTER TABLE RichiestaMateriale ADD COLUMN tassativamente INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<197) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new AttVelociDaApp().getSQL_create());
					db.execSQL("ALTER TABLE OrdiniPreventivi ADD COLUMN idAttVelociDaApp INTEGER");
					db.execSQL("ALTER TABLE OrdiniPreventivi ADD COLUMN contratto INTEGER");

				}catch(Exception e) {} 
			}	  
		} 

		if (oldVersion<198) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new AssScadenzarioGruppo().getSQL_create());
					db.execSQL(new OpDaAvvisareCambioAttivita().getSQL_create());

					db.execSQL("ALTER TABLE Attivita ADD COLUMN isAssistenza INTEGER");
					db.execSQL("ALTER TABLE Attivita ADD COLUMN idCreatore INTEGER");			
					db.execSQL(new OrdiniDettaglioLog().getSQL_create());
					// The trigger sits in the same try as OrdiniDettaglioLog and the Attivita
					// ALTERs. If any earlier statement in this block throws, the trigger is not
					// created in this run.
					String sql = "CREATE TRIGGER log_delete_ordini_dettagli "
	                        + "BEFORE DELETE ON OrdiniPreventiviDettaglio "
	                        + "FOR EACH ROW "
	                        + " BEGIN "
	                        + "INSERT INTO OrdiniDettaglioLog (idOrdineDettaglio, idOrdine, dataLog) VALUES (OLD.idOrdinePreventivoDettaglio, OLD.idOrdinePreventivo, datetime('now', 'localtime'));"
	                        + " END";
					db.execSQL(sql);
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<199) {
			if (oldVersion < newVersion) { 
				try {
					// From here on, most statements have their own try, so one existing table or
					// column no longer stops the later ones in the same block.
					db.execSQL(new StatoAttivita().getSQL_create());
				}catch(Exception e) {} 
				try {
					db.execSQL(new StatoOrdine().getSQL_create());	
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE ScadenziarioSoggetti ADD COLUMN nomeCompleto TEXT");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE Ditte ADD COLUMN abilitaControlloOrariClienteDuranteLaPianificazione INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<200) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new Assenze().getSQL_create());
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE Contatti ADD COLUMN confermaAssenze INTEGER");	
					db.execSQL("ALTER TABLE Contatti ADD COLUMN confermaAssenzeSecondoLivello INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<201) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Attivita ADD COLUMN presentiRapportini TEXT");	
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<202) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Ditte ADD COLUMN nomeAPP TEXT");	
				}catch(Exception e) {} 
			}	  
		} 

		if (oldVersion<203) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Attivita ADD COLUMN idCentroDiCosto INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE OrdiniPreventiviDettaglio ADD COLUMN idCentroDiCosto INTEGER");	
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<204) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE OrdiniPreventivi ADD COLUMN titoloSuAttivita INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<205) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE OrdiniPreventivi ADD COLUMN nascondiSuApp INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL(new AssRapportiniFornitoreSoggetti().getSQL_create());
				}catch(Exception e) {} 

				try {
					db.execSQL(new AssContrattoPrioritaAttivita().getSQL_create());
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<206) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE MotivazioniAssenza ADD COLUMN Riservata INTEGER");
					db.execSQL("ALTER TABLE MotivazioniAssenza ADD COLUMN defaultFerie INTEGER");
					db.execSQL("ALTER TABLE MotivazioniAssenza ADD COLUMN defaultPermessi INTEGER");

					db.execSQL("ALTER TABLE Assenze ADD COLUMN richiediEliminazione INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL(new SoggettiRicambi().getSQL_create());
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE AssProdottoRicambi ADD COLUMN idSoggettoRicambi INTEGER");
				}catch(Exception e) {} 
				try {
					// SQLite table names are case-insensitive, so ASsScadenzarioSoggettiRicambi
					// reaches the AssScadenzarioSoggettiRicambi table.
					db.execSQL("ALTER TABLE ASsScadenzarioSoggettiRicambi ADD COLUMN idSoggettoRicambi INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE NoteClienti ADD COLUMN idSoggettoRicambi INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE Attivita ADD COLUMN idSoggettoRicambi INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE Attivita ADD COLUMN idAssociazioneChiusuraDaRappFornSogg INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<207) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE AssScadenzarioSoggettiRicambi ADD COLUMN note TEXT");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE VistaRigheDettaglioSoggetti ADD COLUMN idAnagrafica INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE VistaRigheDettaglioSoggetti ADD COLUMN idOrdine INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE VistaRigheDettaglioSoggetti ADD COLUMN idOrdinePreventivo INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE VistaRigheDettaglioSoggetti ADD COLUMN idOrdinePreventivoDettaglio INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE RapportiniDettaglio ADD COLUMN daSincronizzare INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE Ditte ADD COLUMN tempoMinimoAttivitaOre INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE Ditte ADD COLUMN tempoMinimoAttivitaMinuti INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<208) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Ditte ADD COLUMN idCategoriaProdottiPerFiltroApp INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL(new CodiciProdottoAlternativi().getSQL_create());
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<209) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Contatti ADD COLUMN magazziniere INTEGER");
				}catch(Exception e) {} 
			}	  
		}
		
		if (oldVersion<210) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Attivita ADD COLUMN idAttivitaOrigineDuplicazione INTEGER");
				}catch(Exception e) {} 
			}	  
		}
		if (oldVersion<211) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Attivita ADD COLUMN idAttivitaPadreConcat INTEGER");
				}catch(Exception e) {} 
			}	  
		}
		if (oldVersion<212) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE FileAttivita ADD COLUMN idFileCopia INTEGER");
				}catch(Exception e) {} 
			}	  
		}
		if (oldVersion<213) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Attivita ADD COLUMN oreCantiere NUMERIC");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE Planner ADD COLUMN idPlannerPadre INTEGER");
				}catch(Exception e) {} 
			}	  
		} 

		if (oldVersion<214) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE ProfiloUtenze ADD COLUMN AbilitatoPrezziAPP INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<215) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Prodotti ADD COLUMN manodoperaStraordinaria INTEGER");
				}catch(Exception e) {} 
			}	  
		} 

		if (oldVersion<216) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL(new LogNotifichePush().getSQL_create());
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE Ditte ADD COLUMN notificheNuovePianificazioni INTEGER");
				}catch(Exception e) {} 
			}	  
		} 

		if (oldVersion<217) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Attivita ADD COLUMN iconaPlanner TEXT");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<218) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Attivita ADD COLUMN idContattoDiRiferimentoDelCliente INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<219) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE Ditte ADD COLUMN raggruppamentiTestReportEspandibili INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		if (oldVersion<220) {
			if (oldVersion < newVersion) { 
				try {
					// Data change rather than schema change: rows holding 0 in
					// idContattoDiRiferimentoDelCliente become NULL. The column comes from block
					// 218, which for older installs runs earlier in this same call.
					db.execSQL("UPDATE Attivita set idContattoDiRiferimentoDelCliente = null where idContattoDiRiferimentoDelCliente = 0");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE Ditte ADD COLUMN puliziaAttivitaAPP INTEGER");
				}catch(Exception e) {} 
			}	  
		} 
		
		if (oldVersion<221) {
			if (oldVersion < newVersion) { 
				try {
					db.execSQL("ALTER TABLE OrdiniPreventivi ADD COLUMN idSoggettoDefPerAttVeloci INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE Ditte ADD COLUMN sincronizzazioneAutomaticaGiornaliera INTEGER");
				}catch(Exception e) {} 
			}	  
		}
		if (oldVersion<222) {
			if (oldVersion < newVersion) { 
				try {
					// Fresh installs skip onUpgrade entirely. A column added in a new block must
					// therefore also be in that table class's create statement, or fresh files
					// will lack it.
					db.execSQL("ALTER TABLE FileListaMateriale ADD COLUMN idOperatore INTEGER");
				}catch(Exception e) {} 
				try {
					db.execSQL("ALTER TABLE AssSoggettoAcquisto ADD COLUMN idRigaDocumento INTEGER");
				}catch(Exception e) {} 
			}	  
		}

	}

	/**
	 * Returns each row of tabella whose columns equal every value in campiDaSelezionare, in
	 * orderby order, as one ContentValues per row. Example: {idAttivita=5} with ["DataInserimento
	 * desc"] runs "Select * from <table> where idAttivita=? order by DataInserimento desc" with
	 * the single argument "5". A null or empty filter selects all rows.
	 */
	public ArrayList<ContentValues> eseguiSelect(AbstractTable tabella, ContentValues campiDaSelezionare,String[] orderby) {
		ArrayList<ContentValues> list=new ArrayList<ContentValues>();
		String sql="Select * from "+tabella.getNomeTabella();
		String[] campi;

		if (campiDaSelezionare!=null && campiDaSelezionare.size()>0) {
			campi=new String[campiDaSelezionare.size()];
			sql+=" where ";
			int z=0;
			boolean primo=true;
			// keySet order is not insertion order, but the placeholders and the campi array are
			// filled in the same loop. The n-th ? therefore always gets the n-th value, bound as a
			// string.
			for (String a:campiDaSelezionare.keySet()) {
				if (primo) {
					sql+=a+"=?";
					primo=false;
				} else {
					sql+=" and "+a+"=?";
				}
				campi[z]=campiDaSelezionare.getAsString(a);
				z++;
			}
		} else {
			campi=null;
		}
		// Order terms are appended verbatim and separated by commas, so each one must already be
		// valid SQL such as a column name optionally followed by asc or desc.
		if (orderby!=null && orderby.length>0) {
			sql+=" order by ";
			boolean primo=true;
			for (int n=0;n<orderby.length;n++) {
				String ordinamento=orderby[n];
				if (primo) {
					sql+=ordinamento;
					primo=false;
				} else {
					sql+= ","+ordinamento;
				}
			}
		}
		// On the first call for this instance, opening the file here can run onCreate or onUpgrade
		// before the query executes.
		Cursor c=getReadableDatabase().rawQuery(sql, campi);
		// Rows are filled from the table's declared column list, not from the cursor's columns. A
		// column present in the file but absent from getNomiCampi is left out of the result.
		ArrayList<String> nomiCampi=tabella.getNomiCampi();
		if (c.getCount()>0) {
			while (c.moveToNext()) {
				ContentValues riga=new ContentValues();
				for (int z=0;z<nomiCampi.size();z++) {
					String colonna=nomiCampi.get(z);
					String tipoCampo=tabella.getTipoCampo(colonna);
					// Four independent type checks: INTEGER gives an int (NULL reads as 0), TEXT a
					// String (NULL stays null), NUMERIC a double (NULL reads as 0.0) and DATE a
					// long. A column whose declared type is none of these is left out of the row.
					if (tipoCampo.equals("INTEGER")) {
						riga.put(colonna, this.getInt(c, colonna));
					}  
					if (tipoCampo.equals("TEXT")) {
						riga.put(colonna, this.getString(c, colonna));
					}  
					if (tipoCampo.equals("NUMERIC")) {
						riga.put(colonna, this.getDouble(c, colonna));
					}  
					if (tipoCampo.equals("DATE")) {
						riga.put(colonna, this.getLong(c, colonna));
					}  
				}
				list.add(riga);
			} 
		}
		c.close();
		return list;
	}

	/**
	 * Sets the columns in campiDaInserire on every row whose columns equal all values in
	 * campiWhere, and returns the number of rows changed. Example: campiWhere {idRapportino=-3}
	 * gives the clause "idRapportino=? " with the argument "-3".
	 */
	public int update(AbstractTable tabella, ContentValues campiDaInserire,ContentValues campiWhere) {
		String value;
		ContentValues campiUpdate=new ContentValues();

		String whereClause="";
		boolean preimo=true;

		// Every value is copied as a string into campiUpdate. In the NUMERIC branch an empty
		// string becomes "0" before it is passed through Utility.formatNumeroDB.
		for (String a:campiDaInserire.keySet()) {
			value=campiDaInserire.getAsString(a);
			if (tabella.getTipoCampo(a)=="NUMERIC") {
				if (value.matches("")) {
					value="0";
				}
				campiUpdate.put(a, Utility.formatNumeroDB(value));
			} else {
				campiUpdate.put(a,value);
			}
		}
		// With an empty campiWhere, whereClause stays "" and the update applies to every row of
		// the table.
		String[] campi=new String[campiWhere.size()];
		int z=0;
		for (String d:campiWhere.keySet()) {
			if (preimo) {
				whereClause=d+"=? ";
				preimo=false;
			} else {
				whereClause+=" and "+d+"=? ";
			}
			campi[z]=campiWhere.getAsString(d);
			z++;
		}

		// getReadableDatabase normally hands back the same writable connection as
		// getWritableDatabase, so the update runs through it.
		return getReadableDatabase().update(tabella.getNomeTabella() , campiUpdate,whereClause , campi );
	}

	/**
	 * Empties a table. For Rapportini and RapportiniDettaglio only positive ids are deleted, so
	 * rows with ids of zero or below, including the negative ids inserisciRapportino assigns,
	 * survive.
	 */
	public void cancellaDatiTabella(AbstractTable tabella) {
		String sql="delete from "+tabella.getNomeTabella();
		if (tabella.getNomeTabella().equals("Rapportini")) {
			sql="delete from Rapportini where idRapportino>0";
		}
		if (tabella.getNomeTabella().equals("RapportiniDettaglio")) {
			sql="delete from RapportiniDettaglio where idRapportinoDettaglio>0";
		}
		getReadableDatabase().execSQL(sql);
	}

	/**
	 * Deletes every row whose idRapportino is above 0 from the given table. The table must have an
	 * idRapportino column, or execSQL throws.
	 */
	public void cancellaDatiTabellaAggiornamentoRapportini(AbstractTable tabella) {
		String sql="delete from "+tabella.getNomeTabella()+" where idRapportino > "+"0";
		getReadableDatabase().execSQL(sql);
	}

	/**
	 * sqlite_master also lists indexes, triggers and views, so a name that matches any of these
	 * returns true as well. A null cursor or any exception from the query gives false.
	 */
	public boolean tabellaEsistente(String nomeTabella,SQLiteDatabase db) {
		String query="select DISTINCT tbl_name from sqlite_master where name = ?";
		try{
			Cursor c=db.rawQuery(query,new String[]{nomeTabella});
			if(c!=null){
				int quante=c.getCount();
				c.close();
				if(quante > 0){
					return true;
				}
			}
		}catch(Exception e){
			return false;
		}
		return false;
	}

	/**
	 * The table is given by name. Columns in campi are joined with "and" as equality tests bound
	 * as strings, and the method returns the number of rows removed. An empty campi leaves the
	 * clause empty and deletes every row.
	 */
	public int delete(String tabella,ContentValues campi) {
		String whereClause="";
		String[] whereArgs=new String[campi.size()];
		boolean primo = true;
		int campoWhere=0;
		for (String a:campi.keySet()) {
			if (primo) {
				whereClause=a+"=? ";
				primo=false;
			} else {
				whereClause+=" and "+a+"=? ";
			}
			whereArgs[campoWhere]=campi.getAsString(a);
			campoWhere++;
		}
		return getReadableDatabase().delete(tabella, whereClause, whereArgs);
	}

	/**
	 * Copies values into a fresh ContentValues and inserts it. insertOrThrow returns the new rowid
	 * and throws on failure instead of returning -1.
	 */
	public long insert(AbstractTable table, ContentValues values) {
		ContentValues valoriDaInserire=new ContentValues();
		String nomeTabella = table.getNomeTabella();
		boolean prova = false;
		if(nomeTabella.equals("Planner"))
			prova = true;
		for (String a:values.keySet()) {
			String value=values.getAsString(a);
			// A NUMERIC value that is null or empty becomes "0" before Utility.formatNumeroDB, so
			// such columns never receive NULL through this method. Example: "" is stored through
			// formatNumeroDB("0").
			if (table.getTipoCampo(a)=="NUMERIC") {
				if (value==null || value.matches("")) {
					value="0";
				}
				valoriDaInserire.put(a, Utility.formatNumeroDB(value));
			} else {
				valoriDaInserire.put(a,value);
			}
		}
		// A constraint violation, such as a duplicate primary key, surfaces as an exception to the
		// caller.
		return this.getReadableDatabase().insertOrThrow(table.getNomeTabella(), null, valoriDaInserire);
	}

	/**
	 * getColumnIndex returns -1 when the name is not among the cursor's columns, so the caller
	 * must pass a column the query actually returns. A NULL cell reads as 0.
	 */
	public int getInt(Cursor cursor,String colonna) {
		int columnIndex = cursor.getColumnIndex(colonna);
		return cursor.getInt(columnIndex);
	}

	/**
	 * Unlike the numeric getters, a NULL cell comes back as null rather than a default value.
	 */
	public String getString(Cursor cursor,String colonna) {
		int columnIndex = cursor.getColumnIndex(colonna);
		return cursor.getString(columnIndex);
	}

	public float getFloat(Cursor cursor,String colonna) {
		int columnIndex = cursor.getColumnIndex(colonna);
		return cursor.getFloat(columnIndex);
	}

	public double getDouble(Cursor cursor,String colonna) {
		int columnIndex = cursor.getColumnIndex(colonna);
		return cursor.getDouble(columnIndex);
	}

	public long getLong(Cursor cursor,String colonna) {
		int columnIndex = cursor.getColumnIndex(colonna);
		return cursor.getLong(columnIndex);
	}

	/**
	 * Same as the two-argument form, with no bound arguments, so the query must not contain any ?
	 * placeholders.
	 */
	public ArrayList<ContentValues> eseguiQuery(String query) {
		return eseguiQuery(query,null);
	}

	/**
	 * Runs any SQL text and returns every row as ContentValues keyed by result column name. Values
	 * in where bind to the ? placeholders in order.
	 */
	public ArrayList<ContentValues> eseguiQuery(String query,String[] where) {
		ArrayList<ContentValues> list=new ArrayList<ContentValues>();
		Cursor c=this.getReadableDatabase().rawQuery(query, where);
		if (c.getCount()>0) {
			while (c.moveToNext()) {
				ContentValues valori=new ContentValues();
				for (int n=0;n<c.getColumnCount();n++) {
					// The mapping follows each cell's stored type, not a declared type. FLOAT
					// gives Double, STRING gives String, INTEGER gives Long and NULL gives an
					// explicit null entry. A BLOB cell matches no branch and is left out. If two
					// result columns share a name, the later one overwrites the earlier.
					int tipoCampo=c.getType(n);
					if (tipoCampo==Cursor.FIELD_TYPE_FLOAT) {
						valori.put(c.getColumnName(n), c.getDouble(n));
					}
					if (tipoCampo==Cursor.FIELD_TYPE_STRING) {
						valori.put(c.getColumnName(n), c.getString(n));
					}
					if (tipoCampo==Cursor.FIELD_TYPE_INTEGER) {
						valori.put(c.getColumnName(n), c.getLong(n));
					}
					if (tipoCampo==Cursor.FIELD_TYPE_NULL) {
						valori.putNull(c.getColumnName(n));
					}
				}
				list.add(valori);
			}
		}
		c.close();
		return list;
	} 

	/**
	 * Picks the next local key for a table as one below the current smallest key, never above -2.
	 * Example: keys 7, -2 and -4 give a minimum of -4, so -5 is returned. Keys that are all zero
	 * or positive give -2.
	 */
	public int getProssimoId(AbstractTable tabella) {
		String condizione=tabella.getCampoNumeratore()+"";
		String campoNumeratore=tabella.getCampoNumeratore();
		// MIN over an empty table still returns one row, holding NULL. getInt reads that NULL as
		// 0, which is not negative, so the result is -2.
		String sql="Select min("+condizione+") as numeratore from "+tabella.getNomeTabella()+" order by "+campoNumeratore+" asc ";
		Cursor c=this.getReadableDatabase().rawQuery(sql,null);
		// The starting value -2 means -1 is never handed out. The first local key is -2, the next
		// -3, and so on.
		int prossimoIdNegativo=-2;
		if (c.getCount()>0) {
			c.moveToNext();
			int numeratore=this.getInt(c, "numeratore");
			if (numeratore<0) {
				prossimoIdNegativo=numeratore-1;
			}
		}
		c.close();
		return prossimoIdNegativo;
	}

	/**
	 * Inserts a rapportino created on the device and returns its new negative id. dati is changed
	 * in place: missing fields get defaults, and several fields are overwritten unconditionally.
	 * insert throws if the row cannot be stored, in which case no id is returned.
	 */
	public int inserisciRapportino(ContentValues dati) {
		// Because the key is below every existing key, the new row does not collide with positive
		// ids, and cancellaDatiTabella's idRapportino>0 delete leaves it in place.
		int idNegativo=getProssimoId(new Rapportini());
		dati.put("idRapportino", idNegativo);

		if (!dati.containsKey("EsitoIntervento")) {
			dati.put("EsitoIntervento", 0);
		}
		if (!dati.containsKey("DataRapportino")) {
			dati.put("DataRapportino", Utility.dataToNumber(Calendar.getInstance()));
		}
		if (!dati.containsKey("idOperatoreRapportino")) {
			dati.put("idOperatoreRapportino", Sessione.getidContatto());
		}
		// Defaults to 1, marking the new row as pending synchronization unless the caller has
		// already set a value.
		if (!dati.containsKey("daSincronizzare")) {
			dati.put("daSincronizzare", 1);
		}
		// For idSediOperative, idSedePartenza and idVeicolo, the default placed here is the
		// four-character string "null", not a SQL NULL.
		if (!dati.containsKey("idSediOperative")) {
			dati.put("idSediOperative", "null");
		}

		if (!dati.containsKey("idSedePartenza")) {
			dati.put("idSedePartenza", "null");
		}

		if (!dati.containsKey("idVeicolo")) {
			dati.put("idVeicolo", "null");
		}
		if (!dati.containsKey("idDeposito")) {
			dati.put("idDeposito", 0);
		}
		// When idSediOperative holds the text "null", getAsInteger cannot parse it and returns
		// null. Comparing that with 0 throws on unboxing, and the empty catch absorbs it, so only
		// a real 0 is replaced.
		try {
			if (dati.getAsInteger("idSediOperative")==0) {
				dati.put("idSediOperative", "null");
			}
		}catch(Exception e) {}
		if (!dati.containsKey("PressoCliente")) {
			dati.put("PressoCliente", 0);
		}
		if (!dati.containsKey("Note")) {
			dati.put("Note", "");
		}

		// numero is always reset to 0, and anno is taken from the first four characters of
		// DataRapportino's string form. DataRapportino therefore needs at least four characters
		// with the year first, or substring throws.
		dati.put("numero", 0);
		dati.put("anno",dati.getAsString("DataRapportino").substring(0, 4));


		// DataInserimento, idOperatore and idDitta are overwritten whatever the caller passed,
		// using the current time and the session's contact and company.
		dati.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
		dati.put("idOperatore", Sessione.getidContatto());
		dati.put("idDitta",Sessione.getIdDitta());
		insert(new Rapportini(), dati);
		return idNegativo;
	}

	/**
	 * Reads table names from sqlite_master, sorted by name. Internal tables that are present, such
	 * as android_metadata, appear in the list too.
	 */
	public ArrayList<String> getNomiTabelle() {
		ArrayList<ContentValues> listTemp=this.eseguiQuery("SELECT name FROM sqlite_master WHERE type='table' order by name", null);
		ArrayList<String> list=new ArrayList<String>();
		for (int n=0;n<listTemp.size();n++) {
			list.add(listTemp.get(n).getAsString("name"));
		}
		return list;
	}


	/**
	 * Runs the whole query and keeps only the first row. It returns null when nothing matches, so
	 * callers must check for null.
	 */
	public ContentValues getRecord(String query) {
		ArrayList<ContentValues> array=eseguiQuery(query, null);
		if (array.size()>0) {
			return array.get(0);
		}
		return null;
	}



	/**
	 * Returns the same Context object that was passed to the constructor.
	 */
	public Context getContext() {
		return ctx;
	}
}
