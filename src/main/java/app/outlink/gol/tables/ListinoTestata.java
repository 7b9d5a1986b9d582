/*
 * Defines the columns of the ListinoTestata table and works out which price list applies to a
 * customer or document, and what cost, price, rule text and discount result for a product.
 * trovaIdListino picks a list by activity, order/quote, the customer's company association and
 * finally the company default. trovaValoriListino gathers the cost from stock or supplier, then
 * looks for the list holding a rule, first through the customer and customer-type hierarchy. It
 * hands that list to prendiPrezzoDaRegolaListino, which follows idListinoOrigine links recursively
 * and applies the percentage, fixed amount, rounding and a job-role adjustment. Rules are matched
 * by product code first, then by brand, category and subcategory in decreasing specificity, and
 * every query reads one row through DatabaseHandler.getRecord, whose null result means nothing was
 * found.
 */
package app.outlink.gol.tables;

import android.content.ContentValues;

import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;

import java.util.HashMap;

/**
 * AbstractTable class for the table "ListinoTestata" Contains methods to manage
 * table "ListinoTestata"
 */
public class ListinoTestata extends AbstractTable {
	/*
	 * TableName prefix is basically unuseful here but it is the standard
	 * practice to add it
	 */
	private final static String TableName = "ListinoTestata";

	// Keys name for column "idListino"
	public static final String idListino = "idListino";
	// Keys name for column "nome"
	public static final String nome = "nome";
	// Keys name for column "idAnagrafica"
	public static final String idAnagrafica = "idAnagrafica";
	// Keys name for column "idTipoCliente"
	public static final String idTipoCliente = "idTipoCliente";
	// Keys name for column "idListinoOrigine"
	public static final String idListinoOrigine = "idListinoOrigine";
	// Keys name for column "segnoVariazione"
	public static final String segnoVariazione = "segnoVariazione";
	// Keys name for column "valoreVariazionePerc"
	public static final String valoreVariazionePerc = "valoreVariazionePerc";
	// Keys name for column "importoFissoDaAgg"
	public static final String importoFissoDaAgg = "importoFissoDaAgg";
	// Keys name for column "arrotondamento"
	public static final String arrotondamento = "arrotondamento";
	// Keys name for column "idDitta"
	public static final String idDitta = "idDitta";
	// Keys name for column "DataInserimento"
	public static final String DataInserimento = "DataInserimento";
	// Keys name for column "DataModifica"
	public static final String DataModifica = "DataModifica";
	// Keys name for column "idOperatore"
	public static final String idOperatore = "idOperatore";
	/**
	 * Key for the column binding a list to an order/quote. Several methods read a non-zero value
	 * here or in idAttivita as a list tied to a document rather than to a customer.
	 */
	public static final String idOrdinePreventivo = "idOrdinePreventivo";
	public static final String idAttivita = "idAttivita";
	/**
	 * trovaIdListino falls back to the row with listinoDefault = 1 for the current company when
	 * every other step finds nothing.
	 */
	public static final String listinoDefault = "listinoDefault";

	/**
	 * Constructor for the table "ListinoTestata"
	 */
	public ListinoTestata() {
		// idListino serves both as the counter column set here and as the only key column
		// registered at the end of the constructor.
		setNomeTabella(TableName);
		setCampoNumeratore(idListino);

		// Each call registers one column name with its declared SQL type. The percentage, fixed
		// amount and rounding columns are NUMERIC and are later read back as strings to build rule
		// text.
		aggiungiCampo(idListino, "INTEGER");
		aggiungiCampo(nome, "TEXT");
		aggiungiCampo(idAnagrafica, "INTEGER");
		aggiungiCampo(idTipoCliente, "INTEGER");
		aggiungiCampo(idListinoOrigine, "INTEGER");
		aggiungiCampo(segnoVariazione, "TEXT");
		aggiungiCampo(valoreVariazionePerc, "NUMERIC");
		aggiungiCampo(importoFissoDaAgg, "NUMERIC");
		aggiungiCampo(arrotondamento, "NUMERIC");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(idOrdinePreventivo, "INTEGER");
		aggiungiCampo(idAnagrafica, "INTEGER");
		aggiungiCampo(idAttivita, "INTEGER");
		aggiungiCampo(listinoDefault, "INTEGER");

		aggiungiCampoChiave(idListino);
	}

	/**
	 * Raddoppia gli apici per poter usare il valore dentro una stringa SQL
	 */
	private static String sqlString(String value) {
		// Doubling each single quote lets the value sit inside a '...' SQL literal, e.g. d'oro
		// becomes d''oro. A null value passes through as null, and string concatenation then
		// writes it as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Sfrutta l'altro metodo con idAttivita = 0
	 */
	public int trovaIdListino(DatabaseHandler database, int idOrdinePreventivo, int idAnagrafica) {
		// Passing 0 as idAttivita disables the activity step, so the search starts from the
		// order/quote.
		return trovaIdListino(database, idOrdinePreventivo, idAnagrafica, 0);
	}

	/**
	 * Prende l'idListino legato all'idAttivita, all'idOrdinepreventivo o all'idAnagrafica
	 * 
	 * @param database
	 * @param idOrdinePreventivo
	 * @param idAnagrafica
	 * @param idAttivita
	 * @return
	 */
	public int trovaIdListino(DatabaseHandler database, int idOrdinePreventivo, int idAnagrafica, int idAttivita) {
		// Trova listino
		ContentValues testataRecord;
		// 0 means "not found" both for the result and for every id parameter. Each later step runs
		// only while the result is still 0, except the order step, which depends on trovato.
		int idListinoToReturn = 0;
		boolean trovato = false;
		
		// Step 1 is the list bound to the activity. trovato is set whenever a row comes back, and
		// that suppresses the order/quote step even though the customer and default steps still
		// check the value.
		if(idAttivita != 0){
			testataRecord = database.getRecord("SELECT idListino from ListinoTestata where idAttivita=" + idAttivita);
			if (testataRecord != null) {
				idListinoToReturn = testataRecord.getAsInteger(ListinoTestata.idListino);
				trovato = true;
			}
		}	
		
		// Step 2 is the list bound to the order/quote, then the list selected on the
		// OrdiniPreventivi row itself. Null columns are checked before getAsInteger so an empty
		// column leaves the result at 0.
		if (idOrdinePreventivo != 0) {
			if (!trovato) {
				testataRecord = database.getRecord("SELECT idListino from ListinoTestata where idOrdinePreventivo=" + idOrdinePreventivo);
				if (testataRecord != null) {
					if (testataRecord.get(ListinoTestata.idListino) != null) {
						idListinoToReturn = testataRecord.getAsInteger(ListinoTestata.idListino);
					}
				}
				if (idListinoToReturn == 0) {
					// Ceck idListinoSelezionato a livello di OrdiniPreventivi
					testataRecord = database.getRecord("SELECT idListinoSelezionato FROM OrdiniPreventivi WHERE idOrdinePreventivo = " + idOrdinePreventivo);
					if (testataRecord != null) {
						if (testataRecord.get("idListinoSelezionato") != null) {
							idListinoToReturn = testataRecord.getAsInteger("idListinoSelezionato");
						}
					}
				}
			}
		}
		
		// Step 3 is the list assigned to this customer for the current company in
		// AssDittaAnagrafica, limited to rows with tipo 'C'.
		if (idListinoToReturn == 0 && idAnagrafica != 0) {
			// Listino del cliente per la ditta corrente
			testataRecord = database.getRecord("SELECT idListino from AssDittaAnagrafica where idAnagrafica=" + idAnagrafica + " and idDitta=" + Sessione.getIdDitta() + " and tipo='C'");
			if (testataRecord != null) {
				if (testataRecord.get(ListinoTestata.idListino) != null) {
					idListinoToReturn = testataRecord.getAsInteger(ListinoTestata.idListino);
				}
			}
		}

		// Step 4 is the company default. Example: activity 0, order 15 with no list and no
		// idListinoSelezionato, customer 7 with no association; this query decides, and without a
		// default row the method returns 0.
		if (idListinoToReturn == 0) {
			testataRecord = database.getRecord("select ListinoTestata.idListino,* from ListinoTestata  where listinoDefault = 1 and ListinoTestata.idDitta = " + Sessione.getIdDitta());
			if (testataRecord != null) {
				idListinoToReturn = testataRecord.getAsInteger(ListinoTestata.idListino);
			}
		}

		return idListinoToReturn;
	}

	/**
	 * Prende il prezzo dalla regola per quel prodotto, andando sempre dietro
	 * all'idListinoOrigine dei vari listini
	 * 
	 * @param database
	 * @param idAnagrafica
	 * @param idProdotto
	 * @param idListino
	 * @return
	 */
	public HashMap<String, String> trovaValoriListino(DatabaseHandler database, int idAnagrafica, int idProdotto, int idListino, int paramIdDeposito, boolean usaSoloCodiciPrincipali, double costoMedio, int idContatto) {
		// The map holds COSTO, COSTOFINITO, PREZZO, REGOLA and SCONTO as strings built by
		// concatenation, so 0 is written as 0.0. The two flags are written as "1" or "0".
		HashMap<String, String> values = new HashMap<String, String>();
		double finalCostFinito = 0;
		double finalPrice = 0;
		double totalDiscount = 0;
		String finalRegola = "";
		// Flags copied from the product row of a list bound to an order/quote or activity. They
		// stay 0 for customer lists.
		int nonInserireCostiSuiRapportini = 0;
		int noRigaInStampa = 0;
		// Parametri
		int idDeposito = paramIdDeposito;

		// Recupero COSTO
		if (!usaSoloCodiciPrincipali) {
			// The cost comes first from the warehouse average or last cost for this deposit and
			// the current company, and finalCostFinito starts equal to it.
			RapportiniDettaglio rapportiniDettaglio = new RapportiniDettaglio();
			costoMedio = rapportiniDettaglio.trovaCostoMedioOUltimoMagazzinoArticoli(database, idProdotto, idDeposito, Sessione.getIdDitta());
			if (costoMedio == 0) {
				costoMedio = 0;
			}

			finalCostFinito = costoMedio;
			// Senza costo medio prendo il costo dal fornitore
			if (costoMedio == 0) {
				// With no warehouse cost, the default supplier row gives the plain and finished
				// purchase prices, and a finished price of 0 falls back to the plain one.
				// Exceptions from these reads are swallowed, keeping whatever was assigned before
				// the failing read.
				ContentValues prodottoFornitore = database
						.getRecord("SELECT AssProdottoFornitore.prezzoFornitore,AssProdottoFornitore.prezzoDiAcquistoFinito FROM AssProdottoFornitore WHERE idProdotto=" + idProdotto + " order by FornDefault DESC");
				if (prodottoFornitore != null) {
					try {
						costoMedio = prodottoFornitore.getAsDouble("prezzoFornitore");
						finalCostFinito = prodottoFornitore.getAsDouble("prezzoDiAcquistoFinito");
						if (finalCostFinito == 0)
							finalCostFinito = costoMedio;
					} catch (Exception e) {
					}
				}
			}
		} else {
			// When only principal codes are used, costoMedio stays as passed in and the finished
			// cost is 0.
			finalCostFinito = 0;
		}

		// Recupero PREZZO
		ContentValues listinoValues = null;
		// A price is computed only when list, customer and product are all non-zero. Otherwise
		// PREZZO is just costoMedio and no discount row is looked up.
		if (idListino != 0 && idAnagrafica != 0 && idProdotto != 0) {
			int idOrdinePreventivoFromListino = 0; 
			int idAttivitaFromListino = 0; 
			// The list header tells whether the list is bound to an order/quote or activity. The
			// comparison with the text "null" treats a column holding that string like a SQL NULL.
			ContentValues testata = database.getRecord("Select * from " + TableName + " where " + ListinoTestata.idListino + "=" + idListino);
			if(testata != null){
				if(testata.get(ListinoTestata.idOrdinePreventivo) != null && !testata.getAsString(ListinoTestata.idOrdinePreventivo).equals("null")){
					idOrdinePreventivoFromListino = testata.getAsInteger(ListinoTestata.idOrdinePreventivo);				
				} else {
					idOrdinePreventivoFromListino = 0;
				}
				if(testata.get(ListinoTestata.idAttivita) != null && !testata.getAsString(ListinoTestata.idAttivita).equals("null")){
					idAttivitaFromListino = testata.getAsInteger(ListinoTestata.idAttivita);				
				} else {
					idAttivitaFromListino = 0;
				}
			}

			// Dati prodotto
			ContentValues prodotto = database.getRecord("Select * from Prodotti where idProdotto=" + idProdotto);
			String codiceProdotto = "";
			String codiceMarca = "";

			int idCategoria = 0;
			int idSottocategoria = 0;
			if (prodotto != null) {
				codiceProdotto = prodotto.getAsString("CodiceProdotto");
				// categorie
				if (prodotto.get("idCategoria") != null && !prodotto.getAsString("idCategoria").equals("null")) {
					idCategoria = prodotto.getAsInteger("idCategoria");
				}
				if (prodotto.get("idSottocategoria") != null && !prodotto.getAsString("idSottocategoria").equals("null")) {
					idSottocategoria = prodotto.getAsInteger("idSottocategoria");
				}
				if (prodotto.get("codiceMarca") != null && !prodotto.getAsString("codiceMarca").equals("null")) {
					codiceMarca = prodotto.getAsString("codiceMarca");
				}
			}		
			
			// This stays 0 for document-bound lists, whose own body is read directly below instead
			// of the customer hierarchy.
			int idListinoInGerarchia = 0;
			// se listino preventivo o attivià non c'è corpo e non lo considero
			if(idOrdinePreventivoFromListino == 0 && idAttivitaFromListino == 0){
				// Cerco nella gerarchia in quale listino è presente il corpo
				idListinoInGerarchia = prendiListinoCorpoOListinoTipoCorpo(idAnagrafica, codiceProdotto, Sessione.getIdDitta(), idCategoria, idSottocategoria, codiceMarca, database);
			}
			
			// For a document-bound list, the product's row in that list supplies the two flags. A
			// value of 1 sets a flag, any other non-null value clears it, and a null column leaves
			// it at 0.
			if(idOrdinePreventivoFromListino != 0 || idAttivitaFromListino != 0){
				ContentValues valoriListino = database.getRecord("SELECT * FROM ListinoCorpo where CodiceProdotto='" + sqlString(codiceProdotto) + "' AND idListino =" + idListino);
				if (valoriListino != null) {
					if (valoriListino.get("nonInserireCostiSuiRapportini") != null) {
						if (valoriListino.getAsInteger("nonInserireCostiSuiRapportini") == 1) {
							nonInserireCostiSuiRapportini = 1;
						} else {
							nonInserireCostiSuiRapportini = 0;
						}
					}
					if (valoriListino.get("noRigaInStampa") != null) {
						if (valoriListino.getAsInteger("noRigaInStampa") == 1) {
							noRigaInStampa = 1;
						} else {
							noRigaInStampa = 0;
						}
					}
				}				
			}
			
			// For document-bound lists, the discount row is the product's row in that list, or
			// else that list's brand or category row.
			if(idOrdinePreventivoFromListino != 0 || idAttivitaFromListino != 0){			
				listinoValues = database.getRecord("SELECT * FROM ListinoCorpo where CodiceProdotto='" + sqlString(codiceProdotto) + "' AND idListino =" + idListino);
				if (listinoValues == null) {
					listinoValues = prendiRegolaCategoriaMarcaPerSconti(database, idCategoria, idSottocategoria, codiceMarca, idListino);
				}
			}
			// Lists not bound to a document, and document-bound lists with no match, fall back to
			// the product's row in the hierarchy list.
			if (listinoValues == null) {
				listinoValues = database.getRecord("SELECT * FROM ListinoCorpo where CodiceProdotto='" + sqlString(codiceProdotto) + "' AND idListino =" + idListinoInGerarchia);
			}
			
			//cerco le regole per le categorie in modo da prendere lo sconto corretto
			if(listinoValues == null){
				// prendiRegolaCategoriaMarcaPerSconti differs from prendiRegolaCategoriaMarca by
				// not requiring an origin list or fixed price, so a row that carries only
				// discounts qualifies here.
				listinoValues = prendiRegolaCategoriaMarcaPerSconti(database, idCategoria, idSottocategoria, codiceMarca, idListinoInGerarchia);
			}

			//prendo il prezzo dal fornitore principale
			double prezzoFornitore = 0;
			double prezzoFornitoreFinito = 0;
			// The default supplier is read again so the price path has supplier values even when
			// the cost path skipped that query. A failing read keeps the values assigned before
			// it.
			ContentValues record = database.getRecord("SELECT AssProdottoFornitore.prezzoFornitore,AssProdottoFornitore.prezzoDiAcquistoFinito FROM AssProdottoFornitore"
			+ " WHERE idProdotto=" + idProdotto + " order by FornDefault DESC");
			if(record != null){
				try {
					prezzoFornitore = record.getAsDouble("prezzoFornitore");
					prezzoFornitoreFinito = record.getAsDouble("prezzoDiAcquistoFinito");
					if(prezzoFornitoreFinito == 0){
						prezzoFornitoreFinito = prezzoFornitore;
					}
				} catch (Exception ex) {}
			}
			
			//scelgo il prezzo del fornitore se esiste e altrimenti prendo il costoMedio dal magazzino, sia per quello di acquisto normale che quello di acquisto finito
			prezzoFornitore = (prezzoFornitore != 0) ? prezzoFornitore : costoMedio;
			// Example: supplier price 0 and costoMedio 8.4 give a prezzoFornitore of 8.4. A
			// finished supplier price of 0 falls back to finalCostFinito, which is 0 on the
			// principal-codes path.
			prezzoFornitoreFinito = (prezzoFornitoreFinito != 0) ? prezzoFornitoreFinito : finalCostFinito;

			//se esiste una regola per il corpo allora devo prendere il prezzo di quella
			if(idListinoInGerarchia != 0){
				// When the hierarchy holds a rule for this product, the price is taken from that
				// list, and the caller's list serves as the alternative used only when no rule
				// text is found there. The supplier price lands in the costoMedio parameter and
				// the finished supplier price in prezzoFornitore.
				finalPrice = prendiPrezzoDaRegolaListino(database, idProdotto, idListinoInGerarchia, false, idListino, prezzoFornitore, prezzoFornitoreFinito, idContatto);
				finalRegola = prendiRegolaListinoOrigine(database, idProdotto, idListinoInGerarchia, false, idListino, prezzoFornitore);
			} else {
				//se non c'é prendo la regola trovata nella gerarchia normale e se ancora non c'é prendo quella del cliente
				int idListinoCalcolatoSenzaCorpo = idListino;
				// Without a hierarchy rule, the caller's list is tried first. Its alternative is
				// the hierarchy result, which for document-bound lists is computed only here, or
				// else the customer's AssDittaAnagrafica list.
				int idListinoRegolaInGerarchia = prendiListinoCorpoOListinoTipoCorpo(idAnagrafica, codiceProdotto, Sessione.getIdDitta(), idCategoria, idSottocategoria, codiceMarca, database);
				if(idListinoRegolaInGerarchia == 0){
					ContentValues recordCliente = database.getRecord("Select idListino  FROM AssDittaAnagrafica WHERE idAnagrafica = " + idAnagrafica + " AND idDitta= " + Sessione.getIdDitta() + " AND tipo='C'");
					if(recordCliente != null){
						if(recordCliente.get("idListino") != null){
							idListinoRegolaInGerarchia = recordCliente.getAsInteger("idListino");
						}
					}
				}
				
				// REGOLA comes from the same list pair and the same lookups, so it is the rule
				// text found before any recursion through origin lists.
				finalPrice = prendiPrezzoDaRegolaListino(database, idProdotto, idListinoCalcolatoSenzaCorpo, false, idListinoRegolaInGerarchia, prezzoFornitore, prezzoFornitoreFinito, idContatto);
				finalRegola = prendiRegolaListinoOrigine(database, idProdotto, idListinoCalcolatoSenzaCorpo, false, idListinoRegolaInGerarchia, prezzoFornitore);
			}
		} else {
			// If list, customer or product is 0, the price equals the cost.
			finalPrice = costoMedio;
		}

		// Recupero sconto
		if (listinoValues != null) {
			// The discount is read from whichever row listinoValues ended up holding, whether a
			// product row or a brand or category row. When no row was found, SCONTO stays 0.
			totalDiscount = Utility.getScontoTotale(listinoValues);
		}

		values.put("COSTO", "" + costoMedio);
		values.put("COSTOFINITO", "" + finalCostFinito);
		values.put("PREZZO", "" + finalPrice);
		values.put("REGOLA", "" + finalRegola);
		values.put("SCONTO", "" + totalDiscount);
		// The flags are written as the strings "1" or "0", whatever raw values the columns held.
		if (nonInserireCostiSuiRapportini != 0) {
			values.put("NONINSERIRECOSTISUIRAPPORTINI", "1");
		} else {
			values.put("NONINSERIRECOSTISUIRAPPORTINI", "0");
		}
		if (noRigaInStampa != 0) {
			values.put("NORIGAINSTAMPA", "1");
		} else {
			values.put("NORIGAINSTAMPA", "0");
		}
		return values;
	}

	/**
	 * Finds a generic body row of the list (no product code) that has an origin list or a fixed
	 * price. It tries brand with category and subcategory, brand with category, brand alone,
	 * category with subcategory, then category alone, and the first hit wins. The last two steps
	 * match only rows whose codiceMarca is the empty string. Example: brand B1, category 3 and
	 * subcategory 0 skip the first and fourth queries.
	 */
	public ContentValues prendiRegolaCategoriaMarca(DatabaseHandler database, int idCategoria, int idSottocategoria, String codiceMarca, int idListino){
		ContentValues returnValues = null;

		// Check automatic values
		if (!codiceMarca.equals("") && idCategoria != 0 && idSottocategoria != 0) {
			returnValues = database.getRecord("Select * from ListinoCorpo where (idListinoOrigine is not null OR prezzoFisso is not null) and (CodiceProdotto is null or CodiceProdotto='') and codiceMarca='" + sqlString(codiceMarca)
					+ "' and idCategoriaProdotto=" + idCategoria + " AND  idSottoCategoriaProdotto=" + idSottocategoria + " and idListino = " + idListino);
		}
		if (returnValues == null && !codiceMarca.equals("") && idCategoria != 0) {
			returnValues = database.getRecord("Select * from ListinoCorpo where (idListinoOrigine is not null OR prezzoFisso is not null) and (CodiceProdotto is null or CodiceProdotto='') and codiceMarca='" + sqlString(codiceMarca) + "' and idCategoriaProdotto=" + idCategoria + "  and idSottoCategoriaProdotto is null and idListino = " + idListino);
		}
		if (returnValues == null && !codiceMarca.equals("")) {
			returnValues = database.getRecord("Select * from ListinoCorpo where (idListinoOrigine is not null OR prezzoFisso is not null) and (CodiceProdotto is null or CodiceProdotto='') and codiceMarca='" + sqlString(codiceMarca) + "' and idCategoriaProdotto is null and idSottoCategoriaProdotto is null  and idListino = " + idListino);
		}
		if (returnValues == null && idCategoria != 0 && idSottocategoria != 0) {
			returnValues = database.getRecord("Select * from ListinoCorpo where (idListinoOrigine is not null OR prezzoFisso is not null) and (CodiceProdotto is null or CodiceProdotto='') and codiceMarca = '' and idCategoriaProdotto=" + idCategoria + " AND  idSottoCategoriaProdotto=" + idSottocategoria + "  and idListino = " + idListino);
		}
		if (returnValues == null && idCategoria != 0) {
			returnValues = database.getRecord("Select * from ListinoCorpo where (idListinoOrigine is not null OR prezzoFisso is not null) and (CodiceProdotto is null or CodiceProdotto='') and codiceMarca = '' and idCategoriaProdotto=" + idCategoria + " and idSottoCategoriaProdotto is null AND  idListino = " + idListino);
		}
		
		return returnValues;
	}

	/**
	 * Builds the rule text stored as REGOLA with the same lookup order as the price method,
	 * without turning it into a number. Body rules carry six fields ending in prezzoFisso, and
	 * header rules carry five. costoMedio is only passed on to the recursive call.
	 */
	public String prendiRegolaListinoOrigine(DatabaseHandler database, int idProdotto, int idListino, boolean isPrezzoFornitore, int idListinoAlt, double costoMedio) {
		String regola = "";
		ContentValues listinoValues = null;
		
		// When isPrezzoFornitore is true the body lookups are skipped, leaving only the header
		// rule or the alternative list.
		if (isPrezzoFornitore == false) {
			ContentValues prodottoValues = database.getRecord("Select CodiceProdotto,idCategoria,idSottocategoria,codiceMarca from Prodotti where idProdotto=" + idProdotto);
			String codiceProdotto = "";
			String codiceMarca = "";
			int idCategoria = 0;
			int idSottocategoria = 0;
			if (prodottoValues != null) {
				codiceProdotto = prodottoValues.getAsString("CodiceProdotto");
				// categorie
				if (prodottoValues.get("idCategoria") != null && !prodottoValues.getAsString("idCategoria").equals("null")) {
					idCategoria = prodottoValues.getAsInteger("idCategoria");
				}
				if (prodottoValues.get("idSottocategoria") != null && !prodottoValues.getAsString("idSottocategoria").equals("null")) {
					idSottocategoria = prodottoValues.getAsInteger("idSottocategoria");
				}
				if (prodottoValues.get("codiceMarca") != null && !prodottoValues.getAsString("codiceMarca").equals("null")) {
					codiceMarca = prodottoValues.getAsString("codiceMarca");
				}
			}
			listinoValues = database.getRecord("SELECT * FROM ListinoCorpo where (idListinoOrigine is not null OR prezzoFisso is not null) and CodiceProdotto='" + sqlString(codiceProdotto) + "' AND idListino = " + idListino);
			
			if (listinoValues == null) {
				listinoValues = prendiRegolaCategoriaMarca(database, idCategoria, idSottocategoria, codiceMarca, idListino);
			} 
		}
		// Fields are joined with "|" and null columns become the text null. For example, a
		// supplier-based rule with +10% and 0.05 rounding gives "-2|+|10|null|0.05|null".
		if (listinoValues != null) {
			//metto il prezzo per l'ultimo elemento dello split che poi recupero
			regola = listinoValues.getAsString("idListinoOrigine") + "|" + listinoValues.getAsString("segnoVariazione") + "|" + listinoValues.getAsString("valoreVariazionePerc") + "|" + listinoValues.getAsString("importoFissoDaAgg") + "|" + listinoValues.getAsString("arrotondamento") + "|" + listinoValues.getAsString("prezzoFisso");
		} else if(idListinoAlt == 0){
			// The header rule is read only when there is no alternative list. It makes the whole
			// list inherit from another list with one header-level variation.
			listinoValues = database.getRecord("Select * from " + TableName + " where " + ListinoTestata.idListinoOrigine + " is not null  and " + ListinoTestata.idListino + "=" + idListino);
			if (listinoValues != null) {
				regola = listinoValues.getAsString(ListinoTestata.idListinoOrigine) + "|" + listinoValues.getAsString(ListinoTestata.segnoVariazione) + "|" + listinoValues.getAsString(ListinoTestata.valoreVariazionePerc) + "|" + listinoValues.getAsString(ListinoTestata.importoFissoDaAgg) + "|" + listinoValues.getAsString(ListinoTestata.arrotondamento);
			} 
		} else {
			regola = "";
		}

		// Recursion goes one level deep: the alternative is called with idListinoAlt 0, so it
		// stops after its own body and header checks.
		if(regola.equals("") && idListinoAlt != 0){
			regola = prendiRegolaListinoOrigine(database, idProdotto, idListinoAlt, false, 0, costoMedio);
		}
		return regola;
	}

	/**
	 * Prende il prezzo dalla regola per quel prodotto, andando sempre dietro
	 * all'idListinoOrigine dei vari listini
	 * 
	 * @param database
	 * @param idProdotto
	 * @param idListino
	 * @param isPrezzoFornitore
	 * @param idListinoAlt
	 * @param costoMedio
	 * @param prezzoFornitore
	 * @param idContatto
	 *            Indica il contatto a cui bisogna associare il calcolo della
	 *            maggiorazione per mansione
	 * @return
	 */
	public double prendiPrezzoDaRegolaListino(DatabaseHandler database, int idProdotto, int idListino, boolean isPrezzoFornitore, int idListinoAlt, double costoMedio, double prezzoFornitore, int idContatto) {
		// Shorthand that passes 0 for prezzoFornitoreFinito and costoFinito, so origin code -1 on
		// an expense product returns 0 on this path.
		return prendiPrezzoDaRegolaListino(database, idProdotto, idListino, isPrezzoFornitore, idListinoAlt, costoMedio, prezzoFornitore, 0, 0, idContatto);
	}

	/**
	 * Prende il prezzo dalla regola per quel prodotto, andando sempre dietro
	 * all'idListinoOrigine dei vari listini
	 * 
	 * @param database
	 * @param idProdotto
	 * @param idListino
	 * @param isPrezzoFornitore
	 * @param idListinoAlt
	 * @param costoMedio
	 * @param prezzoFornitore
	 * @param prezzoFornitoreFinito
	 * @param costoFinito
	 * @param idContatto
	 *            Indica il contatto a cui bisogna associare il calcolo della
	 *            maggiorazione per mansione
	 * @return
	 */
	public double prendiPrezzoDaRegolaListino(DatabaseHandler database, int idProdotto, int idListino, boolean isPrezzoFornitore, int idListinoAlt, double costoMedio, double prezzoFornitore, double prezzoFornitoreFinito, double costoFinito, int idContatto) {
		// isSpesa reflects the product's spesa column and enables origin code -1. A missing or
		// unreadable value leaves it at 0.
		int isSpesa = 0;
		ContentValues listinoValues = null;
		if (isPrezzoFornitore == false) {
			// The product's own row in this list is used if it has an origin or a fixed price,
			// otherwise the most specific brand or category rule. Both lookups are skipped when
			// isPrezzoFornitore is true.
			ContentValues prodottoValues = database.getRecord("Select CodiceProdotto,idCategoria,idSottocategoria,codiceMarca,spesa from Prodotti where idProdotto=" + idProdotto);
			String codiceProdotto = "";
			String codiceMarca = "";
			int idCategoria = 0;
			int idSottocategoria = 0;
			if (prodottoValues != null) {
				codiceProdotto = prodottoValues.getAsString("CodiceProdotto");
				if (prodottoValues.get("idCategoria") != null && !prodottoValues.getAsString("idCategoria").equals("null")) {
					idCategoria = prodottoValues.getAsInteger("idCategoria");
				}
				if (prodottoValues.get("idSottocategoria") != null && !prodottoValues.getAsString("idSottocategoria").equals("null")) {
					idSottocategoria = prodottoValues.getAsInteger("idSottocategoria");
				}
				if (prodottoValues.get("codiceMarca") != null && !prodottoValues.getAsString("codiceMarca").equals("null")) {
					codiceMarca = prodottoValues.getAsString("codiceMarca");
				}
				try {
					isSpesa = prodottoValues.getAsBoolean("spesa") ? 1 : 0;
				} catch (Exception ex) {
				}
			}
			listinoValues = database.getRecord("SELECT * FROM ListinoCorpo where (idListinoOrigine is not null OR prezzoFisso is not null) and CodiceProdotto='" + sqlString(codiceProdotto) + "' AND idListino = " + idListino);

			if (listinoValues == null) {
				listinoValues = prendiRegolaCategoriaMarca(database, idCategoria, idSottocategoria, codiceMarca, idListino);
			} 
		}	
		
		String regola = "";
		if (listinoValues != null) {
			//metto il prezzo per l'ultimo elemento dello split che poi recupero
			regola = listinoValues.getAsString("idListinoOrigine") + "|" + listinoValues.getAsString("segnoVariazione") + "|" + listinoValues.getAsString("valoreVariazionePerc") + "|" + listinoValues.getAsString("importoFissoDaAgg") + "|" + listinoValues.getAsString("arrotondamento") + "|" + listinoValues.getAsString("prezzoFisso");
		} else if(idListinoAlt == 0){
			// The header-level rule is consulted only without an alternative list. It has five
			// fields, so no fixed price can apply from it.
			listinoValues = database.getRecord("Select * from " + TableName + " where " + ListinoTestata.idListinoOrigine + " is not null  and " + ListinoTestata.idListino + "=" + idListino);
			if (listinoValues != null) {
				regola = listinoValues.getAsString(ListinoTestata.idListinoOrigine) + "|" + listinoValues.getAsString(ListinoTestata.segnoVariazione) + "|" + listinoValues.getAsString(ListinoTestata.valoreVariazionePerc) + "|" + listinoValues.getAsString(ListinoTestata.importoFissoDaAgg) + "|" + listinoValues.getAsString(ListinoTestata.arrotondamento);
			}
		} else {
			regola = "";
		}
		// A price of 0 means "no price": it is returned unchanged and skips the job-role
		// adjustment.
		double prezzo = 0;
		
		if(regola.equals("") && idListinoAlt != 0){
			// With no rule on this list, pricing restarts on the alternative list with no further
			// alternative and the same cost arguments.
			return prendiPrezzoDaRegolaListino(database, idProdotto, idListinoAlt, false, 0, costoMedio, prezzoFornitore, prezzoFornitoreFinito, costoFinito, idContatto);
		} else if (!regola.equals("")) {
			// Positions follow the join order: origin list, sign, percentage, fixed amount,
			// rounding and, for body rules only, the fixed price.
			String[] regolaSplitted = regola.split("\\|");
			String idListinoOrigine = regolaSplitted[0];
			String segnoVariazione = regolaSplitted[1];
			String valoreVariazionePerc = regolaSplitted[2];
			String importoFissoDaAgg = regolaSplitted[3];
			String arrotondamento = regolaSplitted[4];

			//prendo il prezzo fisso che potrebbe essere presente la priorità è rispetto al resto (non ci sono regole)
			boolean priceNotFound = true;
			// A fixed price wins outright. Origin, variation, fixed amount and rounding are all
			// skipped, but the job-role step still runs.
			if (regolaSplitted.length == 6 && !regolaSplitted[5].equals("") && !regolaSplitted[5].equals("null")) {
				prezzo = Double.parseDouble(regolaSplitted[5]);
				priceNotFound = false;
			} else {
				prezzo = 0;
			}

			// Origin codes: -2 uses the supplier price, 0 uses prendiPrezzoFornitore, and -1 on an
			// expense product uses the finished supplier price. Any other value names a parent
			// list that is priced recursively. A zero base returns 0 at once, skipping variation,
			// rounding and the job-role step.
			if (priceNotFound) {
				// Costo Medio
				if (idListinoOrigine.equals("0") || idListinoOrigine.equals("-2") || (isSpesa == 1 && idListinoOrigine.equals("-1"))) {
					// -2: prezzo del fornitore
					if (idListinoOrigine.equals("-2")) {
						if(prezzoFornitore == 0) {
							return prezzoFornitore;
						} else {
							prezzo = prezzoFornitore;
						}
					} else {
						prezzo = 0;
					}

					if (idListinoOrigine.equals("0")) {
						if(costoMedio == 0) {
							return costoMedio;
						} else {
							// For origin 0, costoMedio is only checked for zero. The value used
							// comes from prendiPrezzoFornitore for the current company, with the
							// average cost and purchase mode on.
							prezzo = prendiPrezzoFornitore(idProdotto, true, Sessione.getIdDitta(), 0, true, database);
						}
					}

					if (isSpesa == 1 && idListinoOrigine.equals("-1")) {
						if(prezzoFornitoreFinito == 0) {
							return prezzoFornitoreFinito;
						} else {
							prezzo = prezzoFornitoreFinito;
						}
					}
				} else if (!idListinoOrigine.equals("")  && !idListinoOrigine.equals("null")) {
					// A questo giro controllo il parametro saltaRegolaGerarchia == true ossia
					// saltare la regola relativa solo al listino se è presente senza andare a prendere la regola dal "padre"
					boolean saltaRegolaGerarchia = idListino == Integer.parseInt(idListinoOrigine);
					// When the parent is this same list, isPrezzoFornitore true skips its body
					// rows and reads only its header rule, so the same body row is not matched
					// again without end. The eight-argument form resets the finished price and
					// finished cost to 0.
					prezzo = prendiPrezzoDaRegolaListino(database, idProdotto, Integer.parseInt(idListinoOrigine), saltaRegolaGerarchia, 0, costoMedio, prezzoFornitore, idContatto);
					if (prezzo == 0) {
						return prezzo;
					}
				}

				// Percentage variation on the base: "+" raises it and any other non-empty sign
				// lowers it. Example: base 100 with "+" and 10 gives 110.
				if (!segnoVariazione.equals("") && !valoreVariazionePerc.equals("") && !valoreVariazionePerc.equals("null")) {
					if (segnoVariazione.equals("+")) {
						prezzo += ((Double.parseDouble(valoreVariazionePerc) * prezzo) / 100);
					} else {
						prezzo -= ((Double.parseDouble(valoreVariazionePerc) * prezzo) / 100);
					}
				}
	
				if (!importoFissoDaAgg.equals("") && !importoFissoDaAgg.equals("null")) {
					// The fixed amount is added after the percentage, so 110 plus 5 gives 115.
					prezzo += Double.parseDouble(importoFissoDaAgg);
				}
	
				// Arrotondamento
				if (!arrotondamento.equals("") && !arrotondamento.equals("0") && !arrotondamento.equals("null")) {
					// A step below 1 rounds to a multiple of the step, using as many decimals as
					// the step's text has after the dot. For example, 0.05 on 12.37 gives
					// 12.37/0.05 = 247.4, then 247 × 0.05 = 12.35. A step above 1 rounds to the
					// nearest multiple, so 5 on 117 gives 115, and exactly 1 rounds to a whole
					// number.
					double arrotondamentoDouble = Double.parseDouble(arrotondamento);
					if (arrotondamentoDouble < 1) {
						String[] arrotondamentoDoubleSplitted = arrotondamento.split("\\.");
						int digits = 0;
						if (arrotondamentoDoubleSplitted.length > 1) {
							digits = arrotondamentoDoubleSplitted[1].length();
						}
						prezzo = Utility.arrotonda((Utility.arrotonda(prezzo / arrotondamentoDouble, 0)) * arrotondamentoDouble, digits);
					}
					if (arrotondamentoDouble > 1) {
						prezzo = Utility.arrotonda(prezzo / arrotondamentoDouble, 0) * arrotondamentoDouble;
					}
					if (arrotondamentoDouble == 1) {
						prezzo = Utility.arrotonda(prezzo, 0);
					}
				} else {
					// Without a rounding step the price keeps two decimals.
					prezzo = Utility.arrotonda(prezzo, 2);
				}
			}
		}

		// The job-role adjustment applies only to a non-zero price when a contact is given.
		if (prezzo != 0.0){
			if(idContatto != 0){
				prezzo =  calcolaPrezzoMansione(idContatto, idProdotto, idListino, prezzo, database);
			}
		}

		return prezzo;
	}

	/**
	 * Uses the same five-step order as prendiRegolaCategoriaMarca, but any generic row qualifies,
	 * with or without an origin or fixed price. The brand-less steps match codiceMarca is null
	 * instead of the empty string. The row found is the one discounts are read from.
	 */
	public ContentValues prendiRegolaCategoriaMarcaPerSconti(DatabaseHandler database, int idCategoria, int idSottocategoria, String codiceMarca, int idListino) {
		ContentValues returnValues = null;

		// Check automatic values
		if (!codiceMarca.equals("") && idCategoria != 0 && idSottocategoria != 0) {
			returnValues = database.getRecord("Select * from ListinoCorpo where (" 
						+ "CodiceProdotto is null or CodiceProdotto='') and " 
						+ "codiceMarca='" + sqlString(codiceMarca)
						+ "' and idCategoriaProdotto=" + idCategoria + " AND  idSottoCategoriaProdotto=" + idSottocategoria + " and idListino = " + idListino);
		}
		if (returnValues == null && !codiceMarca.equals("") && idCategoria != 0) {
			returnValues = database.getRecord("Select * from ListinoCorpo where  (CodiceProdotto is null or CodiceProdotto='') and codiceMarca='" + sqlString(codiceMarca) + "' and idCategoriaProdotto=" + idCategoria + " and idSottoCategoriaProdotto"
					+ " is null and idListino = " + idListino);
		}
		if (returnValues == null && !codiceMarca.equals("")) {
			returnValues = database.getRecord("Select * from ListinoCorpo where (CodiceProdotto is null or CodiceProdotto='') and codiceMarca='" + sqlString(codiceMarca) + "' and idCategoriaProdotto is null and idSottoCategoriaProdotto is null  and idListino = " + idListino);
		}
		if (returnValues == null && idCategoria != 0 && idSottocategoria != 0) {
			returnValues = database.getRecord("Select * from ListinoCorpo where (CodiceProdotto is null or CodiceProdotto='') and codiceMarca is null and " 
								+ "idCategoriaProdotto=" + idCategoria + " AND  idSottoCategoriaProdotto=" + idSottocategoria + "  and idListino = " + idListino);
		}
		if (returnValues == null && idCategoria != 0) {
			returnValues = database.getRecord("Select * from ListinoCorpo where " + "(CodiceProdotto is null or CodiceProdotto='') and codiceMarca is null and idCategoriaProdotto=" + idCategoria + " and idSottoCategoriaProdotto"
					+ " is null AND  idListino = " + idListino);
		}
		
		return returnValues;
	}

	/**
	 * Returns true when the list has a row for this product (joined on product code) and is bound
	 * to the given non-zero activity or, failing that, to the given non-zero order/quote. Zero
	 * arguments never match.
	 */
	public boolean isProdottoListinoContratto(DatabaseHandler database, int idListino, int idProdotto, int idOrdinePreventivo, int idAttivita) {
		boolean returnBoolean = false;
		ContentValues testataRecord = database
				.getRecord("select ListinoTestata.idListino,idOrdinePreventivo,idAttivita,idProdotto from ListinoTestata inner join ListinoCorpo on ListinoTestata.idListino=ListinoCorpo.idListino inner join Prodotti on ListinoCorpo.CodiceProdotto=Prodotti.CodiceProdotto where Prodotti.idProdotto=" + idProdotto + " and ListinoTestata.idListino=" + idListino);
		if (testataRecord != null) {
			int idAttivitaListino = 0;
			int idOrdinePreventivoListino = 0;
			if (testataRecord.get(ListinoTestata.idAttivita) != null) {
				idAttivitaListino = testataRecord.getAsInteger(ListinoTestata.idAttivita);
			}
			if (testataRecord.get(ListinoTestata.idOrdinePreventivo) != null) {
				idOrdinePreventivoListino = testataRecord.getAsInteger(ListinoTestata.idOrdinePreventivo);
			}

			if (idAttivita != 0 && idAttivita == idAttivitaListino) {
				returnBoolean = true;
			}
			if (returnBoolean == false) {
				if (idOrdinePreventivo != 0 && idOrdinePreventivo == idOrdinePreventivoListino) {
					returnBoolean = true;
				}
			}
		}
		return returnBoolean;
	}
	
	/**
	 * The warehouse cost with deposit 0 comes first, when requested and a company is given. Next
	 * comes the default or given supplier's finished price (purchases only), then its original
	 * price, then its plain price, taking the first non-zero one. Last comes the stock-weighted
	 * average over the company's warehouses. idProdotto 0 returns 0.
	 */
	public static double prendiPrezzoFornitore(int idProdotto, boolean considerareCostoMedio, int paramIdDitta, int idFornitore, boolean isAcquisto, DatabaseHandler database){
		double prezzoFornitore = 0;
		//retrieve the prezzo fornitore
		if(idProdotto != 0){
			if(considerareCostoMedio && paramIdDitta != 0){
				//check the prezzo medio come prima scelta
				prezzoFornitore = RapportiniDettaglio.trovaCostoMedioOUltimoMagazzinoArticoli(database, idProdotto, 0, paramIdDitta);
			}
			
			if(prezzoFornitore == 0){
				//controllo il prezzo fornitore solo quando non c'è stato successo con il prezzo medio
				// recupero la lista dei fornitori che si occupano del prodotto inserito
				String query = "select prezzoDiAcquistoFinito, prezzoFornitore, prezzoFornitoreOriginale from AssProdottoFornitore where idProdotto = " + idProdotto;
				if(idFornitore != 0){
					//se specificato anche il fornitore lo considero fisso
					query += " and AssProdottoFornitore.idFornitore = " + idFornitore;
				}
				//se gli fornisce più di un prodotto prendo quello di default
				query += " order by FornDefault desc limit 1";
				// Ordering by FornDefault descending with limit 1 picks the default supplier when
				// several supply the product. A given idFornitore restricts the query to that
				// supplier.
				ContentValues prezzo = database.getRecord(query);
				if(prezzo != null){
					//controllo se il prezzo e diverso da zero e se si tratta di acquisto
					if(prezzo.get("prezzoDiAcquistoFinito") != null && 
						prezzo.getAsDouble("prezzoDiAcquistoFinito") != 0 && isAcquisto){
						prezzoFornitore = prezzo.getAsDouble("prezzoDiAcquistoFinito");
					} else if(prezzo.get("prezzoFornitoreOriginale") != null && 
								prezzo.getAsDouble("prezzoFornitoreOriginale") != 0){
						prezzoFornitore = prezzo.getAsDouble("prezzoFornitoreOriginale");
					} else if(prezzo.get("prezzoFornitore") != null &&
								prezzo.getAsDouble("prezzoFornitore") != 0){
						prezzoFornitore = prezzo.getAsDouble("prezzoFornitore");
					}
				}
				
				if(prezzoFornitore == 0){
					// Last resort when every supplier price is 0 or missing.
					prezzoFornitore = prendiCostoMedioTuttiMagazziniDitta(idProdotto, paramIdDitta, database);
				}
			}
		}
		return prezzoFornitore;
	}
	
	private static double prendiCostoMedioTuttiMagazziniDitta(int idProdotto, int idDitta, DatabaseHandler database){
		// Stock-weighted mean over the company's deposits: sum(cost × stock) / sum(stock), with a
		// null cost counted as 0 and a non-positive total stock giving 0. Example: 10 units at 4
		// and 30 at 6 give (40 + 180) / 40 = 5.5.
		String query = "SELECT CASE WHEN SUM(MagazzinoArticoli.giacenzaAttuale)>0 THEN SUM(COALESCE(MagazzinoArticoli."
						+"costoMedio,0)*MagazzinoArticoli."
						+"giacenzaAttuale)/SUM(MagazzinoArticoli.giacenzaAttuale) ELSE 0 END as avgCost"
				+" FROM Prodotti"
				+" INNER JOIN MagazzinoArticoli ON MagazzinoArticoli.idProdotto = Prodotti.idProdotto"
				+" INNER JOIN Depositi on Depositi.idDeposito = MagazzinoArticoli.idDeposito"
				+" WHERE Prodotti.idProdotto="+idProdotto+" AND Depositi.idDitta="+idDitta;
		ContentValues prezzo = database.getRecord(query);
		if(prezzo != null && prezzo.get("avgCost") != null && prezzo.getAsDouble("avgCost") != 0){
			return prezzo.getAsDouble("avgCost");
		} else {
			return 0;
		}
	}
	
	/**
	 * Controlla dato l'idAnagrafica ed il codice prodotto se il listino cliente contiene una regola per il codice prodotto.
	 * Se non c'è controlla i listini per tipo cliente.
	 * @param idAnagrafica
	 * @param codiceProdotto
	 * @param idDitta
	 * @param idCategoria
	 * @param idSottocategoria
	 * @param codiceMarca
	 * @param database
	 * @return idListino per le regole sul listino altrimenti 0 
	 */
	public int prendiListinoCorpoOListinoTipoCorpo(int idAnagrafica, String codiceProdotto, int idDitta, int idCategoria, int idSottocategoria, String codiceMarca, DatabaseHandler database){
		// The customer's own list comes first: a list for this customer and company that is not
		// bound to an order/quote or activity. It is kept only if esisteRegolaCorpo finds a rule
		// for the product in it.
		int idListino = 0;
		
		//Listino cliente
		ContentValues clienteRecord = database.getRecord("SELECT idListino FROM " + TableName + " where (" + ListinoTestata.idOrdinePreventivo + " is NULL or " + ListinoTestata.idOrdinePreventivo + "=0) AND (" + ListinoTestata.idAttivita + " is null or " + ListinoTestata.idAttivita + " = 0) AND " + ListinoTestata.idAnagrafica + " = " + idAnagrafica + " AND " + ListinoTestata.idDitta + " = " + idDitta);
		if (clienteRecord != null) {
			idListino = clienteRecord.getAsInteger(ListinoTestata.idListino);
		}
		
		// Verifico che ci sia la regola nel caso ritorno il listino cliente altrimenti continuo con gli altri listini
		if (idListino != 0 && esisteRegolaCorpo(idListino, codiceProdotto, idCategoria, idSottocategoria, codiceMarca, database) != 0) { 
			return idListino;
		}
		// Reset so a customer list without a rule does not carry over into the customer-type step.
		idListino = 0;
		
		//Prendo il tipo cliente
		ContentValues tipoCliente = database.getRecord("Select idTipoCliente from AssAnagraficaTipo where idAnagrafica=" + idAnagrafica + " and principale = 1");
		// Next is the list of the customer's principal type, which must have no customer,
		// order/quote or activity and must also contain a rule for the product. Otherwise the
		// result is 0.
		if(tipoCliente != null){
			//prendo il listino legato al tipo cliente
			ContentValues clienteTipoRecord = database.getRecord("SELECT idListino FROM " + TableName + " where (" + ListinoTestata.idOrdinePreventivo + " is NULL or " + ListinoTestata.idOrdinePreventivo + "=0) AND (" + ListinoTestata.idAttivita + " is null or " + ListinoTestata.idAttivita + " = 0) AND (" + ListinoTestata.idAnagrafica + " is null or " + ListinoTestata.idAnagrafica + "=0) and " + ListinoTestata.idTipoCliente + "=" + tipoCliente.getAsInteger("idTipoCliente"));
			//controllo se è stato trovato, poi se è diverso da zero e poi vedo se c'è la regola, se c'è ritorno il listino altrimenti rimane 0
			if(clienteTipoRecord != null){
				idListino = clienteTipoRecord.getAsInteger(ListinoTestata.idListino);
				if(idListino != 0 && esisteRegolaCorpo(idListino, codiceProdotto, idCategoria, idSottocategoria, codiceMarca, database) == 0){
					idListino = 0;
				}
			}
		}
		return idListino;
	}
	
	/**
	 * Controlla la presenza della regola per il prodotto.
	 * @param idListino
	 * @param codiceProdotto
	 * @param idCategoria
	 * @param idSottocategoria
	 * @param codiceMarca
	 * @param database
	 * @return il numero corrispondente all'id della regola se è presente altrimenti viene ritornato lo zero
	 */
	private int esisteRegolaCorpo(int idListino, String codiceProdotto, int idCategoria, int idSottocategoria, String codiceMarca, DatabaseHandler database){
		int idRegola = 0;
		// A product-code row counts only if it has no category, no subcategory and an empty brand.
		// A null product code skips straight to the brand and category search.
		if(codiceProdotto != null){
			ContentValues record = database.getRecord("SELECT id FROM ListinoCorpo WHERE CodiceProdotto = '" + sqlString(codiceProdotto) + "'" +
					" and idCategoriaProdotto is null and idSottoCategoriaProdotto is null and codiceMarca = '' AND "
							+ "idListino = " + idListino);
			if(record != null){
				idRegola = record.getAsInteger("id");
			}
		}
		
		if(idRegola == 0){
			// The fallback search uses prendiRegolaCategoriaMarca, so a brand or category row
			// counts only if it has an origin list or a fixed price. Its id is returned.
			ContentValues validRegola = prendiRegolaCategoriaMarca(database, idCategoria, idSottocategoria, codiceMarca, idListino);
			if(validRegola != null){
				idRegola = validRegola.getAsInteger("id");
			}
		}
		return idRegola;
	}
	
	/**
	 * Ritorna il prezzo calcolato in base alle mansioni del contatto
	 * 
	 * @param idContatto
	 *            Indica il contatto a cui bisogna associare il calcolo della
	 *            maggiorazione per mansione
	 * @param idProdotto
	 * @param idListino
	 * @param prezzo
	 * @param database
	 * @return
	 */
	public static double calcolaPrezzoMansione(int idContatto, int idProdotto, int idListino, double prezzo, DatabaseHandler database) {
		// Reads the variation for the contact's job role on this product and list. With a sign
		// present, a non-zero fixed amount is added (negated for "-"), and otherwise a non-zero
		// percentage is applied, e.g. 100 with "-" and 20 gives 80. prezzoFisso replaces the price
		// only when there is no sign, and with no row the price is unchanged.
		String query = "SELECT LM.segnoVariazione,  LM.valoreVariazionePerc"
				+ ", LM.prezzoFisso, LM.importoFissoDaAgg"
				+ "  FROM ListinoMansioni AS LM"
				+ "  INNER JOIN Contatti AS C ON C.idMansioni=LM.idMansione"
				+ "  WHERE C.idContatto=" + idContatto + " AND LM.idProdotto=" + idProdotto + " AND "
				+ "idListino=" + idListino;
		ContentValues record = database.getRecord(query);
		if (record != null) {
			if (record.get("segnoVariazione") != null) {
				String segnoVariazione = record.getAsString("segnoVariazione");
				if (record.get("importoFissoDaAgg") != null && record.getAsDouble("importoFissoDaAgg") != 0){
					double importoFissoDaAgg = record.getAsDouble("importoFissoDaAgg");
					if(segnoVariazione.equals("-")){
						importoFissoDaAgg = -1.0 * importoFissoDaAgg;
					} 
					prezzo += importoFissoDaAgg;
				} else if(record.get("valoreVariazionePerc") != null && record.getAsDouble("valoreVariazionePerc") != 0){
					double valoreVariazione = record.getAsDouble("valoreVariazionePerc") / 100;
					if(segnoVariazione.equals("-")){
						valoreVariazione = -1.0 * valoreVariazione;
					}
					prezzo *= (1 + valoreVariazione);
				}
			} else if (record.get("prezzoFisso") != null) {
				prezzo = record.getAsDouble("prezzoFisso");
			}
		}
		return prezzo;
	}
}
