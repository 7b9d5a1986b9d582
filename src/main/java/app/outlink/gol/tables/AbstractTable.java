/*
 * Describes one SQLite table as a name, a column-to-type map, an ordered list of column names, key
 * columns and a numbering column. It turns that description into CREATE, INSERT and UPDATE SQL,
 * and binds a JSON record's values to the matching placeholders. Subclasses fill in the
 * description in their constructors, and getIstanzaTabella picks a subclass by table name. The
 * statement builders and the binders all walk campi.keySet(), so placeholder positions line up
 * with binding positions only because they iterate the same unchanged map. getRecordNuovi reads
 * rows whose numbering column is negative and stamps them with a sync session id, adding that
 * column the first time it is needed.
 */
package app.outlink.gol.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import app.outlink.gol.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractTable {
	/**
	 * Column type tags. DATE is written as NUMERIC in CREATE TABLE and bound as the number
	 * returned by Utility.dataOraToNumber.
	 */
	public static final String INTEGER = "INTEGER";
	public static final String TEXT = "TEXT";
	public static final String DATE = "DATE";
	public static final String NUMERIC = "NUMERIC";
	
	private String nomeTabella = "";
	/**
	 * Column name to type tag. It is a HashMap, so keySet order is not declaration order, yet it
	 * fixes the column order of every generated statement and binding.
	 */
	private HashMap<String,String> campi = null;
	private ArrayList<String> campiChiavi = null;
	/**
	 * Column names in the order aggiungiCampo was called, duplicates included.
	 */
	private ArrayList<String> campiOrdinati = null;
	/**
	 * Unqualified column name used in the "<0" filters of getRecordNuovi and the session update.
	 */
	private String campoNumeratore = null;
	/**
	 * For example, on table AllegatiNote, "idNota" gives "AllegatiNote.idNota", and getAlias gives
	 * "AllegatiNote_idNota".
	 */
	public final String getNomeCampoTabella(String nomeCampo) {
		return this.nomeTabella + "." + nomeCampo;
	}
	public final String getAlias(String nomeCampo) {
		return this.nomeTabella + "_" + nomeCampo;
	}
	public String getNomeTabella() {
		return nomeTabella;
	}
	public void setNomeTabella(String nomeTabella) {
		this.nomeTabella = nomeTabella;
	}
	/**
	 * Creates both collections on first use. Adding a name twice lists it twice in campiOrdinati
	 * but keeps only the last type in campi.
	 */
	public void aggiungiCampo(String nome, String tipo ) {
		if ( this.campi == null ) { 
			this.campi = new HashMap<String,String>();
		}
		if ( this.campiOrdinati == null ) {
			this.campiOrdinati = new ArrayList<String>();
		}
		this.campiOrdinati.add(nome);
		
		this.campi.put(nome, tipo);
	}
	/**
	 * Returns the live list itself, or null if no column has been added.
	 */
	public ArrayList<String> getNomiCampi() {
		return this.campiOrdinati;
	}
	public String getTipoCampo(String nomeCampo) {
		return this.campi.get( nomeCampo );
	}
    
	public final void aggiungiCampoChiave(String nome) {
		if ( this.campiChiavi == null ) {
			this.campiChiavi = new ArrayList<String>();
		}
		this.campiChiavi.add(nome);
	}
	
	/**
	 * Needs at least one column added first. The key columns are appended as a table constraint.
	 * For a table with id INTEGER key and nome TEXT, this gives something like "CREATE TABLE T (id
	 * INTEGER,nome TEXT, PRIMARY KEY (id))", with the column order taken from the map.
	 */
	public final String getSQL_create() {
		StringBuffer sqlStr = new StringBuffer();
		sqlStr.append("CREATE TABLE " + this.nomeTabella );
		sqlStr.append(" (");
		String tipo = "";
		boolean primo = true;
		for (String nomeCampo : this.campi.keySet()) {
			tipo = this.campi.get(nomeCampo);
			// DATE is not used as a stored type; such columns are declared NUMERIC.
			if ( tipo.equals(AbstractTable.DATE)) {
				tipo = AbstractTable.NUMERIC;
			}
			// TEXT key columns compare case-insensitively, so key lookups and uniqueness ignore
			// letter case.
			if ( tipo.equals(AbstractTable.TEXT) && isChiave(nomeCampo)) 
				tipo += " COLLATE NOCASE";
			// The primo flag keeps a comma out of the front of the list.
			if ( primo ) {
				sqlStr.append(nomeCampo + " " + tipo );
				primo = false;
			} else {
				sqlStr.append("," + nomeCampo + " " + tipo );
			}
		}
		// costruisco l'elenco dei campi chiavi
		if ( this.campiChiavi != null ) {
			sqlStr.append(", PRIMARY KEY (");
			primo = true;
			for(int i=0 ; i< this.campiChiavi.size(); i++) {
				if ( primo ) {
					sqlStr.append(this.campiChiavi.get(i));
					primo = false;
				} else {
					sqlStr.append("," + this.campiChiavi.get(i));
				}
			}
			sqlStr.append(")");
		}
		
		sqlStr.append(")");
		return sqlStr.toString();
	}
	/**
	 * False when no key was ever added.
	 */
	public final boolean isChiave( String nomeCampo ) {
		if ( this.campiChiavi == null ) {
			return false;
		}
		return ( this.campiChiavi.contains(nomeCampo) );
	}
	public ArrayList<String> getChiavi() {
		return this.campiChiavi;
	}
	
	/**
	 * Needs at least one column, since the trailing comma is cut with substring. Columns {a,b}
	 * give "insert into  T (a,b)  values (?,?) ", in keySet order, matching
	 * costruisciInsertParametri.
	 */
	public String costruisciInsertStatement() {
		String sql = "insert into  " + this.getNomeTabella();
		String elencoCampi = "";
		String elencoValori = "";
		for (String nomeCampo : this.campi.keySet()) {
			elencoCampi += nomeCampo + ",";
			elencoValori += "?,";
		}
		elencoCampi = " (" + elencoCampi.substring(0, elencoCampi.length()-1) + ") ";
		elencoValori = " values (" + elencoValori.substring(0, elencoValori.length()-1) + ") ";
		sql += elencoCampi + elencoValori;
		return sql;
	}
	/**
	 * Each column present in the record becomes "col=?": key columns go in WHERE and the rest in
	 * SET. Each absent column becomes "col= COALESCE(?, col)". For example, keys {id}, columns
	 * {id,nome,prezzo} and record {id,nome} give "update T set nome=?,prezzo= COALESCE(?, prezzo)
	 * where id=? ", ordered by keySet.
	 */
	public String costruisciUpdateStatement(JSONObject record) {
		String sql = "update " + this.getNomeTabella() + " set ";
		String clausolaSet = "";
		String clausolaWhere = " where ";
		String elencoSet = "";
		for (String nomeCampo : this.campi.keySet()) {
			if ( record.has(nomeCampo)) {
				if ( isChiave(nomeCampo) ) {
					clausolaWhere += nomeCampo + "=? and ";
				} else {
					elencoSet += nomeCampo + "=?,";
				}
			} else {
				// i campi assenti dal record mantengono il valore attuale se il parametro e' null
				elencoSet += nomeCampo + "= COALESCE(?, " + nomeCampo + "),";
			}
		}
		clausolaSet = elencoSet.substring(0, elencoSet.length()-1);
		// Cuts the trailing "and " left by the last key condition.
		clausolaWhere = clausolaWhere.substring(0, clausolaWhere.length()-4);
		sql += clausolaSet + clausolaWhere;
		return sql;
	}
	/**
	 * Binds positions from 1 in keySet order, one per placeholder of costruisciInsertStatement.
	 * Each present value is read with getString and trimmed before conversion.
	 */
	public void costruisciInsertParametri(SQLiteStatement stmt,JSONObject record, Context context) throws JSONException {
		int cursore = 1;
		for (String nomeCampo : this.campi.keySet()) {
			String tipo = this.campi.get(nomeCampo);
			if ( record.has(nomeCampo)) {
				String valoreStr = record.getString(nomeCampo).trim();
				if ( tipo.equals(AbstractTable.TEXT)) {
					stmt.bindString(cursore, valoreStr);
				} 
				// For INTEGER, "true" binds 1, "false" or "0" binds 0, "" binds NULL and "12"
				// binds 12.
				if ( tipo.equals(AbstractTable.INTEGER)) {
					if ( valoreStr.equalsIgnoreCase("true") ) {
						stmt.bindLong(cursore, 1);
					} else {
						if ( valoreStr.equals("") || valoreStr.equals("0") || valoreStr.equalsIgnoreCase("false")) {
							if ( valoreStr.equals("") ) {
								stmt.bindNull(cursore);
							} else {
								stmt.bindLong(cursore, 0);
							}
						} else {
							// Any other text must parse as a long; "1.5" or "yes" throws
							// NumberFormatException.
							stmt.bindLong(cursore, Long.parseLong(valoreStr));
						}
					}
				}
				// For DATE, "" and "0" bind 0; anything else goes through Utility.dataOraToNumber.
				if ( tipo.equals(AbstractTable.DATE)) {
					if ( ! (valoreStr.equals("") || valoreStr.equals("0")) ) {
						stmt.bindLong(cursore, Utility.dataOraToNumber(valoreStr));
					} else {
						stmt.bindLong(cursore, 0);
					}
				} 
				if ( tipo.equals(AbstractTable.NUMERIC)) {
					// For NUMERIC, "", "0" and "0,0000" bind 0.0. Other values have their decimal
					// comma turned into a point, so "12,50" binds 12.5.
					if ( ((valoreStr.equals("") || valoreStr.equals("0") ) ) || valoreStr.equals("0,0000") ) {
						// Only table ListinoCorpo keeps an empty numeric value as NULL instead of
						// 0.
						if ( valoreStr.equals("") && this.getNomeTabella().equals("ListinoCorpo")) {
							stmt.bindNull(cursore);
						} else {
							stmt.bindDouble(cursore, 0);
						}
					} else {
						valoreStr = Utility.replaceAll(valoreStr, ",", ".");
						stmt.bindDouble(cursore, Double.parseDouble(valoreStr));
					}
				}
			} else {
				// Absent columns get defaults: INTEGER 0, TEXT "" and NUMERIC 0.0. An absent DATE
				// binds nothing.
				if ( tipo.equals(AbstractTable.INTEGER)) {
					stmt.bindLong(cursore,0);	
				} 
				if ( tipo.equals(AbstractTable.TEXT)) {
					stmt.bindString(cursore, "");
				}
				if ( tipo.equals(AbstractTable.NUMERIC)) {
					stmt.bindDouble(cursore,0);	
				}
			}
			// Advances even when nothing was bound, so positions stay aligned with the
			// placeholders.
			cursore++;
		}
	}
	
	/**
	 * Binds in the same order that costruisciUpdateStatement emits placeholders. The first pass
	 * covers SET columns in keySet order, and the second covers key columns present in the record,
	 * for WHERE.
	 */
	public void costruisciUpdateParametri(SQLiteStatement stmt,JSONObject record, Context context) throws JSONException {
		int cursore = 1;
		for (String nomeCampo : this.campi.keySet()) {
			String tipo = this.campi.get(nomeCampo);
			// Key columns present in the record belong to WHERE and are bound in the second pass.
			if ( isChiave(nomeCampo) && record.has(nomeCampo) ) {
				continue;
			}
			// Absent columns are left unbound. SQLite reads an unbound parameter as NULL, so their
			// COALESCE(?, col) keeps the stored value.
			if ( record.has(nomeCampo)) {
				String valoreStr = record.getString(nomeCampo).trim();
				if ( tipo.equals(AbstractTable.TEXT)) {
					stmt.bindString(cursore, valoreStr);
				} 
				if ( tipo.equals(AbstractTable.INTEGER)) {
					if ( valoreStr.equalsIgnoreCase("true") ) {
						stmt.bindLong(cursore, 1);
					} else {
						if ( valoreStr.equals("") || valoreStr.equals("0") || valoreStr.equalsIgnoreCase("false")) {
							if ( valoreStr.equals("") ) {
								stmt.bindNull(cursore);
							} else {
								stmt.bindLong(cursore, 0);
							}
						} else {
							stmt.bindLong(cursore, Long.parseLong(valoreStr));
						}
					}
				}
				if ( tipo.equals(AbstractTable.DATE)) {
					if ( ! (valoreStr.equals("") || valoreStr.equals("0")) ) {
						stmt.bindLong(cursore, Utility.dataOraToNumber(valoreStr));
					} else {
						stmt.bindLong(cursore, 0);
					}
				} 
				if ( tipo.equals(AbstractTable.NUMERIC)) {
					if ( ((valoreStr.equals("") || valoreStr.equals("0") ) ) || valoreStr.equals("0,0000") ) {
						if ( valoreStr.equals("") && this.getNomeTabella().equals("ListinoCorpo")) {
							stmt.bindNull(cursore);
						} else {
							stmt.bindDouble(cursore, 0);
						}
					} else {
						valoreStr = Utility.replaceAll(valoreStr, ",", ".");
						stmt.bindDouble(cursore, Double.parseDouble(valoreStr));
					}
				}
			} 
			cursore++;
		}
		// Second pass for the WHERE parameters, which follow all SET parameters.
		for (String nomeCampo : this.campi.keySet()) {
			String tipo = this.campi.get(nomeCampo);
			if ( !isChiave(nomeCampo) || !record.has(nomeCampo) ) {
				continue;
			}
			if ( record.has(nomeCampo)) {
				String valoreStr = record.getString(nomeCampo).trim();
				if ( tipo.equals(AbstractTable.TEXT)) {
					stmt.bindString(cursore, valoreStr);
				} 
				if ( tipo.equals(AbstractTable.INTEGER)) {
					// Key INTEGER values are parsed directly, so "" or "true" throw
					// NumberFormatException. Key columns of other types than TEXT and INTEGER bind
					// nothing.
					stmt.bindLong(cursore, Long.parseLong(valoreStr));
				}
			} else {
				if ( tipo.equals(AbstractTable.INTEGER)) {
					stmt.bindLong(cursore,0);	
				} 
				if ( tipo.equals(AbstractTable.TEXT)) {
					stmt.bindString(cursore, "");
				}
			}
			cursore++;
		}
	}
	public String getCampoNumeratore() {
		return this.campoNumeratore;
	}
	public void setCampoNumeratore(String campoNumeratore) {
		this.campoNumeratore = campoNumeratore;
	}
	
    /**
     * Maps a table name, ignoring case, to a new instance of the matching subclass.
     */
    public static AbstractTable getIstanzaTabella(String nomeTabella) {
    	if ( nomeTabella.equalsIgnoreCase("Anagrafica") ) {
    		return new Anagrafica();
    	} else if ( nomeTabella.equalsIgnoreCase("Attivita")) {
    		return new Attivita();
    	} else if ( nomeTabella.equalsIgnoreCase("OrdiniPreventivi")) {
    		return new OrdiniPreventivi();
    	} else if ( nomeTabella.equalsIgnoreCase("OrdiniPreventiviDettaglio")) {
    		return new OrdiniPreventiviDettaglio();
    	} else if ( nomeTabella.equalsIgnoreCase("Rapportini")) {
    		return new Rapportini();
    	} else if ( nomeTabella.equalsIgnoreCase("RapportiniDettaglio")) {
    		return new RapportiniDettaglio();
    	} else if ( nomeTabella.equalsIgnoreCase("SediOperative")) {
    		return new SediOperative();
    	} else if ( nomeTabella.equalsIgnoreCase("AssDittaAnagrafica")) {
    		return new AssDittaAnagrafica();
    	} else if ( nomeTabella.equalsIgnoreCase("NoteClienti")) {
    		return new NoteClienti();
    	} else if ( nomeTabella.equalsIgnoreCase("AllegatiNote")) {
    		return new AllegatiNote();
    	} else if ( nomeTabella.equalsIgnoreCase("FileAttivita")) {
    		return new FileAttivita();
    	} else if ( nomeTabella.equalsIgnoreCase("FileSoggetti")) {
    		return new FileSoggetti();
    	} else if ( nomeTabella.equalsIgnoreCase("Depositi")) {
    		return new Depositi();
    	} else if ( nomeTabella.equalsIgnoreCase("ScadenziarioSoggetti")) {
    		return new ScadenziarioSoggetti();
    	} else if ( nomeTabella.equalsIgnoreCase("Scadenziario")) {
    		return new Scadenziario();
    	} else if ( nomeTabella.equalsIgnoreCase("ScadenziarioDocumenti")) {
    		return new ScadenziarioDocumenti();
    	} else if ( nomeTabella.equalsIgnoreCase("DatiUlterioriAttivita")) {
    		return new DatiUlterioriAttivita();
    	} else if ( nomeTabella.equalsIgnoreCase("ListinoCorpo")) {
    		return new ListinoCorpo();
    	} else if ( nomeTabella.equalsIgnoreCase("ListinoTestata")) {
    		return new ListinoTestata();
    	} else if ( nomeTabella.equalsIgnoreCase("Planner")) {
    		return new Planner();
    	} else if ( nomeTabella.equalsIgnoreCase("StartStop")) {
    		return new StartStop();
    	} else if ( nomeTabella.equalsIgnoreCase("AssModelliDatiUlterioriAttivita")) {
    		return new AssModelliDatiUlterioriAttivita();
    	} else if ( nomeTabella.equalsIgnoreCase("VarchiAccesso")) {
    		return new VarchiAccesso();
    	} else if ( nomeTabella.equalsIgnoreCase("VarchiAccesso_Contatti")) {
    		return new VarchiAccesso_Contatti();	
    	} else if ( nomeTabella.equalsIgnoreCase("VistaRigheDettaglioSoggetti")) {
    		return new VistaRigheDettaglioSoggetti();	
    	} else if ( nomeTabella.equalsIgnoreCase("AssMatricolaProdotto")) {
    		return new AssMatricolaProdotto();
    	} else if ( nomeTabella.equalsIgnoreCase("ValoriInterventi")) {
    		return new ValoriInterventi();
    	} else if ( nomeTabella.equalsIgnoreCase("StartStopViaggi")) {
    		return new StartStopViaggi();
    	} else if ( nomeTabella.equalsIgnoreCase("FileRimborsiRapportini")) {
    		return new FileRimborsiRapportini();
    	} else if ( nomeTabella.equalsIgnoreCase("Log_Sincro")) {
    		return new Log_Sincro();
    	} else if ( nomeTabella.equalsIgnoreCase("Prodotti")) {
    		return new Prodotti();
    	} else if ( nomeTabella.equalsIgnoreCase("AttivitaProduzione")) {
    		return new AttivitaProduzione();
    	} else if ( nomeTabella.equalsIgnoreCase("OrdiniProduzione")) {
    		return new OrdiniProduzione();
    	} else if ( nomeTabella.equalsIgnoreCase("AssDistintaBase")) {
    		return new AssDistintaBase();
    	} else if ( nomeTabella.equalsIgnoreCase("RegoleOrarieServiziRighe")) {
    		return new RegoleOrarieServiziRighe();
    	} else if ( nomeTabella.equalsIgnoreCase("RegoleOrarieServiziTestate")) {
    		return new RegoleOrarieServiziTestate();
    	} else if ( nomeTabella.equalsIgnoreCase("AssSoggettiFornitori")) {
    		return new AssSoggettiFornitori();
    	} else if ( nomeTabella.equalsIgnoreCase("AssApprovigionamentoOrdiniPrevDett")) {
    		return new AssApprovigionamentoOrdiniPrevDett();
    	} else if ( nomeTabella.equalsIgnoreCase("AssDistintaBaseOrdiniPrevDett")) {
    		return new AssDistintaBaseOrdiniPrevDett();
    	} else if ( nomeTabella.equalsIgnoreCase("AttivitaMaterialeEvadibilita")) {
    		return new AttivitaMaterialeEvadibilita();
    	} else if ( nomeTabella.equalsIgnoreCase("FileOrdiniFornitore")) {
    		return new FileOrdiniFornitore();
    	} else if ( nomeTabella.equalsIgnoreCase("AssScadenziarioSoggettiMappe")) {
    		return new AssScadenziarioSoggettiMappe();
    	} else if ( nomeTabella.equalsIgnoreCase("DistintaEquivalente")) {
    		return new DistintaEquivalente();
    	} else if ( nomeTabella.equalsIgnoreCase("AssScadenzaParametroCampoAgg")) {
    		return new AssScadenzaParametroCampoAgg();
    	} else if ( nomeTabella.equalsIgnoreCase("Distanze")) {
    		return new Distanze();
    	} else if ( nomeTabella.equalsIgnoreCase("OreViaggi")) {
    		return new OreViaggi();
    	} else if ( nomeTabella.equalsIgnoreCase("AssCampiAggiuntivi")) {
    		return new AssCampiAggiuntivi();
    	} else if ( nomeTabella.equalsIgnoreCase("AssRigaRappDeposito")) {
    		return new AssRigaRappDeposito();
    	} else if ( nomeTabella.equalsIgnoreCase("ModelliDatiUlterioriDettaglio")) {
    		return new ModelliDatiUlterioriDettaglio();
    	} else if ( nomeTabella.equalsIgnoreCase("ModelliDatiUlteriori")) {
    		return new ModelliDatiUlteriori();
        } else if ( nomeTabella.equalsIgnoreCase("OpDaAvvisareCambioAttivita")) {
        	return new OpDaAvvisareCambioAttivita();
        } else if ( nomeTabella.equalsIgnoreCase("Assenze")) {
        	return new Assenze();
        } else if ( nomeTabella.equalsIgnoreCase("NotificheContatti")) {
        	return new NotificheContatti();
        } else if ( nomeTabella.equalsIgnoreCase("AssScadenzarioGruppo")) {
        	return new AssScadenzarioGruppo();
    	}
    	// Unrecognized names return null, so callers must check the result.
    	return null;
    }
    /**
     * @return Ottiene la lista dei record da sincronizzare per questa tabella
     */
    protected ArrayList<JSONObject> getRecordNuovi(DatabaseHandler db) throws JSONException {
    	// Selects the rows whose numbering column is negative.
    	String sql = "Select * from " + this.getNomeTabella() + " where " + this.getCampoNumeratore() + "<0 ";
		// These two tables also take idAnagrafica, idOrdinePreventivo and
		// idOrdinePreventivoDettaglio from the linked Attivita row. LEFT JOIN keeps rows with no
		// match and leaves those columns null.
		if ( this.getNomeTabella().equals("FileAttivita") || this.getNomeTabella().equals("AssModelliDatiUlterioriAttivita")) {
			sql = "Select " + this.getNomeTabella() +".*, Attivita.idAnagrafica, Attivita.idOrdinePreventivo, Attivita.idOrdinePreventivoDettaglio from " + this.getNomeTabella() +
					" LEFT JOIN Attivita on " +
					this.getNomeTabella() + ".idAttivita = Attivita.idAttivita where " + this.getCampoNumeratore() + "<0 "; 
		}
		// Each row comes back as a ContentValues and is converted to a JSONObject.
		ArrayList<ContentValues> righe = db.eseguiQuery(sql, null);
		return Utility.toJSONArrayList(righe);
		
    }
    /**
     * Ottiene la lista dei record da sincronizzare per questa tabella
     */
    public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler db,String idSessioneSincro) throws JSONException {
    	String sql;
    	ArrayList<JSONObject> righe = null;
    	// Log_Sincro rows are picked by session id instead of by a negative numbering column.
    	if ( this.getNomeTabella().equals("Log_Sincro") ) {
    		sql = "Select * from " + this.getNomeTabella() + " where idSessioneSincro = '" + idSessioneSincro + "'";
    		righe = Utility.toJSONArrayList(db.eseguiQuery(sql, null));
    	} else {
    		righe  = getRecordNuovi(db);
    	}
		
		// Tagging runs after the rows are read. Any exception is swallowed, so the rows are
		// returned even if tagging fails.
		try {
			 this.aggiornaCodiceUnivocoSessione(db,idSessioneSincro);
		} catch (Exception e) {
		}
		
		return righe;
    }
    private void aggiornaCodiceUnivocoSessione(DatabaseHandler db,String idSessioneSincro) {
    	// An empty session id changes nothing and adds no column.
    	if ( idSessioneSincro.equals("") ) {
    		return;
    	}
    	
    	// The session column is added on the first tagging of a table that lacks it.
    	if ( ! this.esisteColonna(db, this.getNomeTabella(), "idSessioneSincro") ) {
    		String sqlAggiorna = "Alter table '" + this.getNomeTabella() + "' add column idSessioneSincro TEXT";
    		db.eseguiQuery(sqlAggiorna);
    	} 
    	
		String sqlUpdate = this.getQueryAggiornamentoCodiceUnivocoSessione(idSessioneSincro);
		db.eseguiQuery(sqlUpdate);
		
    }
    protected String getQueryAggiornamentoCodiceUnivocoSessione(String idSessioneSincro) {
    	// For example, session "S1" on AllegatiNote gives "update 'AllegatiNote' set
    	// idSessioneSincro = 'S1' where idAllegato<0". Subclasses may override it.
    	return "update '" + this.getNomeTabella() + "' set idSessioneSincro = '" + idSessioneSincro + "' where " + this.getCampoNumeratore() + "<0";
    }
    public boolean esisteColonna(DatabaseHandler db,String nomeVista,String nomeCampo) {
    	boolean trovato = false;
    	ArrayList<ContentValues> righe = db.eseguiQuery("PRAGMA table_info('" + nomeVista + "')");
    	for(int i=0 ;i<righe.size(); i++) {
    		// Column names match regardless of case.
    		if ( righe.get(i).getAsString("name").equalsIgnoreCase(nomeCampo)) {
    			trovato = true;
    			break;
    		}
    	}
    	return trovato;
    }
	
}
