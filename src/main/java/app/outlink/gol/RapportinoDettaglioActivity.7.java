package app.outlink.gol;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import app.outlink.gol.tables.AssRigaRappDeposito;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileRimborsiRapportini;
import app.outlink.gol.tables.NoteClienti;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.tables.StartStopViaggi;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Screen for one RapportiniDettaglio row of a rapportino. _eseguisalva inserts the row when
 * idRapportinoDettaglio is 0 and updates it otherwise, then rewrites the linked matricole,
 * StartStop, deposit and attachment rows.
 */
public class RapportinoDettaglioActivity extends GOLActivity {

    CheckBox checkBoxConclusa;
    CheckBox checkBoxEsito;
    CheckBox checkBoxResponsabili;
    CheckBox checkBoxRimborso;
    private boolean daRaggruppata;
    private String depositiRiga;
    private double distanza;
    EditText editTextCosto;
    EditText editTextDescrizione;
    EditText editTextMinuti;
    EditText editTextNote;
    EditText editTextOre;
    EditText editTextPercSvolgimento;
    EditText editTextPrezzo;
    EditText editTextQuantita;
    AutoCompleteTextView editTextTitolo;
    private int idAttivita;
    private int idCommessa;
    private int idDettaglioCommessa;
    private int idRapportino;
    private int idRapportinoDettaglio;
    private int idTipologia;
    private int idUnitaMisura;
    LinearLayout linearOreMinuti;
    private boolean noteModificate;
    private double oreViaggio;
    ArrayList<Integer> listaMatricole = new ArrayList<>();
    ArrayList<ContentValues> arrayListAttivita = new ArrayList<>();
    ArrayList<ContentValues> arrayListTipologia = new ArrayList<>();
    /**
     * StartStop ids to link to this rapportino on save. They are linked after the allInseriti ids
     * are unlinked.
     */
    private ArrayList<Integer> checkInseriti = new ArrayList<>();
    /**
     * Subset of allInseriti whose StartStopViaggi row gets andataRitorno = 1. Every other id in
     * allInseriti gets 0.
     */
    private ArrayList<Integer> checkAndataRitorno = new ArrayList<>();
    /**
     * StartStop ids that are unlinked from this rapportino before checkInseriti is applied. An id
     * in both lists therefore ends up linked.
     */
    private ArrayList<Integer> allInseriti = new ArrayList<>();
    /**
     * When non-zero, saving a new row first creates an activity through _inserisciNuovaAttivita
     * and puts that id on the row.
     */
    private int idSoggettoPerAttivitaNuova = 0;
    private int idProdotto = 0;
    private int positionTipologia = 0;
    private int rappRiferimento = 0;
    private double costoManodopera = 0.0;
    private String codProdotto = "";
    private boolean nascosta = false;
    private double sconti = 0.0;
    private double prezzoListino = 0.0;

    private int idCentroDiCosto = 0;

    private LinearLayout linearNuovaAtt = null;

    /**
     * Each entry is inserted as-is into FileRimborsiRapportini at the end of a save.
     */
    ArrayList<ContentValues> contenitoreAllegatiSalvati = new ArrayList<>();

    /**
     * Validates the form, checks the listino maximum, writes the row and its links, then
     * navigates. A failed validation returns with a toast before the row is written. The
     * maximum-quantity check never blocks the write; it only changes where the user is sent
     * afterwards.
     */
    private void _eseguisalva() {
        if (editTextTitolo.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.inserisci_titolo), Toast.LENGTH_SHORT).show();
            return;
        }
        if (editTextQuantita.getVisibility() == View.VISIBLE) {
            if (editTextQuantita.getText().toString().equals("")) {
                Toast.makeText(this, getString(R.string.inserisci_quantita), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if ( linearOreMinuti.getVisibility() == View.VISIBLE) {
            if (editTextOre.getText().toString().equals("") && editTextMinuti.getText().toString().equals(""))  {
                Toast.makeText(this, getString(R.string.inserisci_quantita), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (this.idCommessa == 0) {
            Toast.makeText(this, getString(R.string.errore_commessa), Toast.LENGTH_SHORT).show();
            return;
        }
        if (idDettaglioCommessa == 0) {
            Toast.makeText(this, getString(R.string.errore_dett_commessa), Toast.LENGTH_SHORT).show();
            return;
        }
        if (arrayListTipologia.size() == 0) {
            Toast.makeText(this, getString(R.string.seleziona_tipologia_rapportino), Toast.LENGTH_SHORT).show();
            return;
        }
        if (idUnitaMisura == 0) {
            Toast.makeText(this, getString(R.string.seleziona_unita_di_misura), Toast.LENGTH_SHORT).show();
            return;
        }
        // positionTipologia must index arrayListTipologia, which was checked non-empty above. The
        // "Materiale" and "Servizi" flags must be present in each entry, because unboxing a
        // missing Boolean throws NullPointerException.
        ContentValues CV = arrayListTipologia.get(positionTipologia);
        if (idProdotto == 0 && (CV.getAsBoolean("Materiale") || CV.getAsBoolean("Servizi"))) {
            Toast.makeText(this, getString(R.string.seleziona_prodotto), Toast.LENGTH_SHORT).show();
            return;
        }
        double quantita;
        // When the hours/minutes row is visible, the quantity comes from those two fields.
        // Otherwise it comes from the quantity field.
        if (linearOreMinuti.getVisibility() == View.VISIBLE) {
            quantita = Utility.trasformaInDecimale(editTextOre.getText().toString(), editTextMinuti.getText().toString());
        } else {
            String questa;
            // The comma is turned into a dot so that Italian-style input such as "2,5" parses to
            // 2.5.
            questa = editTextQuantita.getText().toString().trim().replace(",", ".");

            quantita = Double.parseDouble(questa);
        }
        int quantitaMax = 0;
        boolean proseguiConSalvataggio = true;
        DatabaseHandler dbTessera = new DatabaseHandler(this);
        // CodiceProdotto is needed because ListinoCorpo is matched by product code, not by id.
        // With no product row, codProdotto keeps its previous value.
        ContentValues CVProd = dbTessera.getRecord("Select * from Prodotti where idProdotto=" + idProdotto);
        dbTessera.close();
        if (CVProd != null) {
            codProdotto = CVProd.getAsString("CodiceProdotto");
        }
        int idListino = 0;
        DatabaseHandler db = new DatabaseHandler(this);
        ContentValues CV2 = null;
        // A listino attached to the selected activity takes precedence. The listino of the
        // commessa is the fallback. idListino 0 skips the maximum check.
        if (idAttivita != 0) {
            CV2 = db.getRecord("SELECT idListino from ListinoTestata where idAttivita=" + idAttivita);
        }
        if (CV2 == null) {
            CV2 = db.getRecord("SELECT idListino from ListinoTestata where idOrdinePreventivo=" + idCommessa);
        }
        if (CV2 != null) {
            idListino = CV2.getAsInteger("idListino");
        }
        // Controllo della quantita massima prevista dal listino
        if (idListino != 0) {
            // There are four variants: material or service, each scoped to the selected activity
            // when there is one, otherwise to the whole commessa. Material is compared with
            // quantitaMax and services with oreMax.
            if (CV.getAsBoolean("Materiale")) {
                if (arrayListAttivita.size() > 0 && idAttivita != 0) {
                    ArrayList<ContentValues> righeQuantita;
                    try {
                        // When an existing row is edited, it is excluded from the sum so its old
                        // quantity isn't counted along with the new one.
                        if (idRapportinoDettaglio == 0) {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idAttivita = " + idAttivita, null);
                        } else {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idAttivita = " + idAttivita + " and idRapportinoDettaglio<>" + idRapportinoDettaglio, null);
                        }

                        int quantitaRapportino = 0;

                        if (righeQuantita.size() > 0) {
                            for (int i = 0; i < righeQuantita.size(); i++) {
                                ContentValues CV3 = righeQuantita.get(i);

                                // Example: other rows hold 3 and 4 and the new quantity is 5. The
                                // total is 12, which exceeds a quantitaMax of 10.
                                quantitaRapportino += CV3.getAsInteger("Quantita");
                            }
                        }

                        ContentValues CV4 = db.getRecord("select quantita,quantitaMax From ListinoCorpo where CodiceProdotto = '" + codProdotto + "' and idListino = " + idListino);

                        if (CV4 != null) {
                            quantitaMax = CV4.getAsInteger("quantitaMax");

                            // A maximum of 0 means no limit.
                            if (quantitaRapportino + quantita > quantitaMax && quantitaMax != 0) {
                                // This only switches the final navigation to a confirmation
                                // dialog. The row below is still saved.
                                proseguiConSalvataggio = false;
                                Toast.makeText(this, "La quantit\u00e0 di materiale inserita eccede la quantit\u00e0 massima", Toast.LENGTH_LONG).show();
                            } else {
                                proseguiConSalvataggio = true;
                            }
                        } else {
                            proseguiConSalvataggio = true;
                        }
                    } catch (Exception e) {
                        // Any failure in the check lets the save go on as if the maximum was
                        // respected.
                        proseguiConSalvataggio = true;
                    }
                } else {
                    ArrayList<ContentValues> righeQuantita;
                    try {
                        if (idRapportinoDettaglio != 0) {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idOrdinePreventivo = " + idCommessa + " and idRapportinoDettaglio<>" + idRapportinoDettaglio, null);
                        } else {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idOrdinePreventivo = " + idCommessa, null);
                        }

                        int quantitaRapportino = 0;

                        if (righeQuantita.size() > 0) {
                            for (int i = 0; i < righeQuantita.size(); i++) {
                                ContentValues CV3 = righeQuantita.get(i);

                                quantitaRapportino += CV3.getAsInteger("Quantita");
                            }
                        }

                        ContentValues CV4 = db.getRecord("select quantita,quantitaMax From ListinoCorpo where CodiceProdotto = '" + codProdotto + "' and idListino = " + idListino);

                        if (CV4 != null) {
                            quantitaMax = CV4.getAsInteger("quantitaMax");

                            if (quantitaRapportino + quantita > quantitaMax && quantitaMax != 0) {
                                proseguiConSalvataggio = false;
                                Toast.makeText(this, "La quantit\u00e0 di materiale inserita eccede la quantit\u00e0 massima", Toast.LENGTH_SHORT).show();
                            } else {
                                proseguiConSalvataggio = true;
                            }
                        } else {
                            proseguiConSalvataggio = true;
                        }
                    } catch (Exception e) {
                        proseguiConSalvataggio = true;
                    }

                }
            } else if (CV.getAsBoolean("Servizi")) {
                if (arrayListAttivita.size() > 0 && idAttivita != 0) {
                    ArrayList<ContentValues> righeQuantita;
                    try {
                        if (idRapportinoDettaglio != 0) {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idAttivita = " + idAttivita + " and idRapportinoDettaglio<>" + idRapportinoDettaglio, null);
                        } else {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idAttivita = " + idAttivita, null);
                        }

                        int quantitaRapportino = 0;

                        if (righeQuantita.size() > 0) {
                            for (int i = 0; i < righeQuantita.size(); i++) {
                                ContentValues CV3 = righeQuantita.get(i);

                                quantitaRapportino += CV3.getAsInteger("Quantita");
                            }
                        }

                        ContentValues CV4 = db.getRecord("select ore,oreMax From ListinoCorpo where CodiceProdotto = '" + codProdotto + "' and idListino = " + idListino);

                        if (CV4 != null) {
                            quantitaMax = CV4.getAsInteger("oreMax");

                            if (quantitaRapportino + quantita > quantitaMax && quantitaMax != 0) {
                                proseguiConSalvataggio = false;
                                Toast.makeText(this, "La quantit\u00e0 di ore inserita eccede la quantit\u00e0 massima", Toast.LENGTH_SHORT).show();
                            } else {
                                proseguiConSalvataggio = true;
                            }
                        } else {
                            proseguiConSalvataggio = true;
                        }
                    } catch (Exception e) {
                        proseguiConSalvataggio = true;
                    }
                } else {
                    ArrayList<ContentValues> righeQuantita;
                    try {
                        if (idRapportinoDettaglio != 0) {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idOrdinePreventivo = " + idCommessa + " and idRapportinoDettaglio<>" + idRapportinoDettaglio, null);
                        } else {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idOrdinePreventivo = " + idCommessa, null);
                        }

                        int quantitaRapportino = 0;

                        if (righeQuantita.size() > 0) {
                            for (int i = 0; i < righeQuantita.size(); i++) {
                                ContentValues CV3 = righeQuantita.get(i);

                                quantitaRapportino += CV3.getAsInteger("Quantita");
                            }
                        }

                        ContentValues CV4 = db.getRecord("select ore,oreMax From ListinoCorpo where CodiceProdotto = '" + codProdotto + "' and idListino = " + idListino);

                        if (CV4 != null) {
                            quantitaMax = CV4.getAsInteger("oreMax");

                            if (quantitaRapportino + quantita > quantitaMax && quantitaMax != 0) {
                                proseguiConSalvataggio = false;
                                Toast.makeText(this, "La quantit\u00e0 di ore inserita eccede la quantit\u00e0 massima", Toast.LENGTH_SHORT).show();
                            } else {
                                proseguiConSalvataggio = true;
                            }
                        } else {
                            proseguiConSalvataggio = true;
                        }
                    } catch (Exception e) {
                        proseguiConSalvataggio = true;
                    }
                }
            }
        }
        db.close();
        // Copies the commessa's intestazione onto the rapportino header when it is set and
        // non-zero. This update runs before the percentage check below, so a rejected percentage
        // leaves it in place.
        if (this.idCommessa != 0) {
            ContentValues CV2Int = db.getRecord("select idIntestazioniRapportino from OrdiniPreventivi where idOrdinePreventivo = " + this.idCommessa);
            if (CV2Int != null) {
                if (CV2Int.get("idIntestazioniRapportino") != null) {
                    if (CV2Int.getAsInteger("idIntestazioniRapportino") != 0) {
                        db.eseguiQuery("update Rapportini set idIntestazioniRapportino = " + CV2Int.getAsInteger("idIntestazioniRapportino") + " where idRapportino = " + idRapportino, null);
                    }
                }
            }
        }

        // An empty percentage is allowed and stored only when filled. Otherwise it must be an
        // integer from 0 to 100 inclusive.
        String perc = editTextPercSvolgimento.getText().toString();
        if (perc.equals("") == false) {
            try {
                int numCorretto = Integer.parseInt(perc);

                if (numCorretto < 0 | numCorretto > 100) {
                    Toast.makeText(this, getString(R.string.errore_campi_percentuale), Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException nfe) {
                Toast.makeText(this, getString(R.string.errore_intero_valido), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Runs before the insert branch, which reads idSoggettoPerAttivitaNuova.
        if (linearNuovaAtt.getVisibility() == View.VISIBLE) {
            nuovaAttivita();
        }
        // An id of 0 means the row doesn't exist yet and is inserted. Any other id is updated in
        // place.
        if (idRapportinoDettaglio == 0) {

            ContentValues CVRiga = new ContentValues();

            DatabaseHandler db1 = new DatabaseHandler(this);

            if (idSoggettoPerAttivitaNuova != 0) {
                // The activity is created before the row so the row can carry its id.
                idAttivita = _inserisciNuovaAttivita(db1);
                CVRiga.put("idAttivita", idAttivita);
            }

            // The id is taken before the insert so the matricole and StartStop updates below can
            // already reference it.
            idRapportinoDettaglio = db1.getProssimoId(new RapportiniDettaglio());
            CVRiga.put("idRapportinoDettaglio", idRapportinoDettaglio);
            CVRiga.put("idRapportino", idRapportino);
            CVRiga.put("idOrdinePreventivo", idCommessa);
            CVRiga.put("idOrdinePreventivoDettaglio", idDettaglioCommessa);
            // Clears every matricola pointing at this id before linking the current selection. The
            // saved selection therefore replaces the previous one rather than adding to it.
            db1.getReadableDatabase().execSQL("update AssMatricolaProdotto set idRapportinoDettaglio = null where idRapportinoDettaglio = " + idRapportinoDettaglio);
            if (listaMatricole.size() > 0) {
                for (int i = 0; i < listaMatricole.size(); i++) {
                    db1.getReadableDatabase().execSQL("update AssMatricolaProdotto set idRapportinoDettaglio = " + idRapportinoDettaglio + ",daSincronizzare = 1 " + " where idAssMatricolaProdotto = " + String.valueOf(listaMatricole.get(i)));
                }
            }

            if (allInseriti.size() > 0) {
                for (int i = 0; i < allInseriti.size(); i++) {
                    int idStartStop = allInseriti.get(i);
                    // Only unlinks start/stops that still belong to this rapportino.
                    db1.getReadableDatabase().execSQL("Update StartStop set idRapportino=null where idStartStop = " + idStartStop + " and idRapportino = " + idRapportino);
                }
            }
            if (checkInseriti.size() > 0) {
                for (int i = 0; i < checkInseriti.size(); i++) {
                    int idStartStop = checkInseriti.get(i);
                    db1.getReadableDatabase().execSQL("Update StartStop set idRapportino=" + idRapportino + " where idStartStop = " + idStartStop);
                }
            }

            // Updates an existing activity only. A freshly created one is skipped here.
            if (arrayListAttivita.size() > 0 && idAttivita != 0 && idSoggettoPerAttivitaNuova == 0) {
                CVRiga.put("idAttivita", idAttivita);
                ContentValues valoriDaInserire = new ContentValues();
                valoriDaInserire.put("daSincronizzare", 1);
                ContentValues diQuale = new ContentValues();
                diQuale.put("idAttivita", idAttivita);
                // A concluded activity gets evasione now, with stato "H" on positive esito and "I"
                // otherwise. An open one gets EsitoAttivita 1 here, while the update branch writes
                // 0.
                if (checkBoxConclusa.isChecked()) {
                    valoriDaInserire.put("Conclusa", 1);
                    valoriDaInserire.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
                    if (checkBoxEsito.isChecked()) {
                        valoriDaInserire.put("EsitoAttivita", 1);
                        valoriDaInserire.put("statoAttivita", "H");
                    } else {
                        valoriDaInserire.put("EsitoAttivita", 0);
                        valoriDaInserire.put("statoAttivita", "I");
                    }
                    if (checkBoxResponsabili.isChecked()) {
                        valoriDaInserire.put("avvisoResponsabili", 1);
                    } else {
                        valoriDaInserire.put("avvisoResponsabili", 0);
                    }
                } else {
                    valoriDaInserire.put("Conclusa", 0);
                    valoriDaInserire.put("EsitoAttivita", 1);
                    valoriDaInserire.put("avvisoResponsabili", 0);
                }
                valoriDaInserire.put("Annotazioni", editTextNote.getText().toString());

                // A note is written to NoteClienti only when the company setting
                // noteAttivitaDaRapportini is on.
                ContentValues CV1 = db1.getRecord("SELECT noteAttivitaDaRapportini FROM Ditte WHERE idDitta =" + Sessione.getIdDitta());

                if (CV1 != null) {
                    if (CV1.get("noteAttivitaDaRapportini") != null) {
                        if (CV1.getAsBoolean("noteAttivitaDaRapportini") == true) {
                            inserisciNota(db, idRapportinoDettaglio);
                        }
                    }
                }
                db1.update(new Attivita(), valoriDaInserire, diQuale);
            }


            CVRiga.put("idTipologiaSpese", idTipologia);
            CVRiga.put("Titolo", editTextTitolo.getText().toString().trim());
            CVRiga.put("Dettaglio", editTextDescrizione.getText().toString().trim());
            CVRiga.put("idUDM", idUnitaMisura);
            CVRiga.put("Quantita", quantita);

            // Prices are stored as the raw field text, and only for descriptive, material or
            // service types. A product id is stored only for material and service types.
            if (CV.getAsBoolean("Descrittivo") == true) {
                CVRiga.put("prezzoVendita", editTextPrezzo.getText().toString());
                CVRiga.put("prezzoAcquisto", editTextCosto.getText().toString());
            }
            if (CV.getAsBoolean("Materiale") == true || CV.getAsBoolean("Servizi") == true) {
                CVRiga.put("prezzoVendita", editTextPrezzo.getText().toString());
                CVRiga.put("prezzoAcquisto", editTextCosto.getText().toString());
                CVRiga.put("idProdotto", idProdotto);
            }


            if (checkBoxRimborso.isChecked()) {
                CVRiga.put("rimborso", 1);
            } else {
                CVRiga.put("rimborso", 0);
            }

            if (nascosta == true) {
                CVRiga.put("noRigaInStampa", 1);
            } else {
                CVRiga.put("noRigaInStampa", 0);
            }


            CVRiga.put("prezzoListino", prezzoListino);
            CVRiga.put("sconti", sconti);
            CVRiga.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            CVRiga.put("idOperatore", Sessione.getidContatto());

            if (idAttivita != 0) {
                CVRiga.put("idAttivita", idAttivita);
            }

            if (perc.equals("") == false) {
                CVRiga.put("percentualeSvolgimento", perc);
            }

            // The cost centre is stored only when the optional section "CENCO" is active and a
            // centre was chosen.
            if (Utility.verificaSezioneOpzionaleAttiva("CENCO", RapportinoDettaglioActivity.this) == true) {
                if (idCentroDiCosto != 0) {
                    CVRiga.put("idCentroDiCosto", idCentroDiCosto);
                }
            }

            RapportiniDettaglio VRT = new RapportiniDettaglio();
            db1.insert(VRT, CVRiga);

            // Automatic rows are added unless the rapportino's inserimentoAutomaticoRigheEseguito
            // flag is non-zero. A missing rapportino row or a null flag also triggers them.
            ContentValues CVRapportino = db.getRecord("select inserimentoAutomaticoRigheEseguito from Rapportini where idRapportino = " + idRapportino);
            if (CVRapportino != null) {
                if (CVRapportino.get("inserimentoAutomaticoRigheEseguito") != null) {
                    if (CVRapportino.getAsInteger("inserimentoAutomaticoRigheEseguito") == 0) {
                        VRT.inserisciRigheAutomatiche(db1, CVRiga, costoManodopera, distanza, oreViaggio, false);
                    }
                } else {
                    VRT.inserisciRigheAutomatiche(db1, CVRiga, costoManodopera, distanza, oreViaggio, false);
                }
            } else {
                VRT.inserisciRigheAutomatiche(db1, CVRiga, costoManodopera, distanza, oreViaggio, false);
            }

            db1.close();

            // FLAG_ACTIVITY_CLEAR_TOP brings back the report view already on the stack instead of
            // stacking a new one.
            if (proseguiConSalvataggio) {
                Intent myIntent = new Intent(this, VistaRapportinoActivity.class);
                myIntent.putExtra("idRapportino", idRapportino);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                finish();
            } else {
                // The row is already saved when this dialog shows. The negative button goes back
                // to the report. The positive button reopens this screen on the saved row so the
                // quantity can be changed.
                Utility.mostraConfermaDialog(this, getString(R.string.attenzione),
                        getString(R.string.avviso_quantita_max), getString(R.string.si), getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int button = which;
                                if (button == DialogInterface.BUTTON_NEGATIVE) {
                                    Intent myIntent = new Intent(RapportinoDettaglioActivity.this, VistaRapportinoActivity.class);
                                    myIntent.putExtra("idRapportino", idRapportino);
                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(myIntent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(RapportinoDettaglioActivity.this, RapportinoDettaglioActivity.class);
                                    intent.putExtra("idRapportino", idRapportino);
                                    intent.putExtra("idRapportinoDettaglio", idRapportinoDettaglio);
                                    startActivity(intent);
                                }
                            }
                        });
            }
        } else {
            // Update branch. richiediUtilizzo is reset to 0 on every edit.
            ContentValues CVRiga = new ContentValues();

            DatabaseHandler db1 = new DatabaseHandler(this);

            CVRiga.put("idOrdinePreventivo", idCommessa);
            CVRiga.put("idOrdinePreventivoDettaglio", idDettaglioCommessa);
            CVRiga.put("richiediUtilizzo", 0);
            // Same replace-not-add rule for matricole as on insert.
            db1.getReadableDatabase().execSQL("update AssMatricolaProdotto set idRapportinoDettaglio = null where idRapportinoDettaglio = " + idRapportinoDettaglio);
            if (listaMatricole.size() > 0) {
                for (int i = 0; i < listaMatricole.size(); i++) {
                    db1.getReadableDatabase().execSQL("update AssMatricolaProdotto set idRapportinoDettaglio = " + idRapportinoDettaglio + ",daSincronizzare = 1" + " where idAssMatricolaProdotto = " + String.valueOf(listaMatricole.get(i)));
                }
            }

            if (allInseriti.size() > 0) {
                for (int i = 0; i < allInseriti.size(); i++) {
                    int idStartStop = allInseriti.get(i);
                    db1.getReadableDatabase().execSQL("Update StartStop set idRapportino=null where idStartStop = " + idStartStop + " and idRapportino = " + idRapportino);
                }
            }
            if (checkInseriti.size() > 0) {
                for (int i = 0; i < checkInseriti.size(); i++) {
                    int idStartStop = checkInseriti.get(i);
                    db1.getReadableDatabase().execSQL("Update StartStop set idRapportino=" + idRapportino + " where idStartStop = " + idStartStop);
                }
            }

            if (arrayListAttivita.size() > 0 && idAttivita != 0) {
                CVRiga.put("idAttivita", idAttivita);
                ContentValues valoriDaInserire = new ContentValues();
                ContentValues diQuale = new ContentValues();
                valoriDaInserire.put("daSincronizzare", 1);
                diQuale.put("idAttivita", idAttivita);
                if (checkBoxConclusa.isChecked()) {
                    valoriDaInserire.put("Conclusa", 1);
                    valoriDaInserire.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
                    if (checkBoxEsito.isChecked()) {
                        valoriDaInserire.put("EsitoAttivita", 1);
                        valoriDaInserire.put("statoAttivita", "H");
                    } else {
                        valoriDaInserire.put("EsitoAttivita", 0);
                        valoriDaInserire.put("statoAttivita", "I");
                    }
                    if (checkBoxResponsabili.isChecked()) {
                        valoriDaInserire.put("avvisoResponsabili", 1);
                    } else {
                        valoriDaInserire.put("avvisoResponsabili", 0);
                    }
                } else {
                    // An open activity gets EsitoAttivita 0 and dataEvasione as the text "null".
                    valoriDaInserire.put("Conclusa", 0);
                    valoriDaInserire.put("dataEvasione", "null");
                    valoriDaInserire.put("EsitoAttivita", 0);
                    valoriDaInserire.put("avvisoResponsabili", 0);
                }
                valoriDaInserire.put("Annotazioni", editTextNote.getText().toString());

                db1.update(new Attivita(), valoriDaInserire, diQuale);
            } else {
                // With no activity selected, idAttivita is written as the text "null".
                CVRiga.put("idAttivita", "null");
            }

            CVRiga.put("idTipologiaSpese", idTipologia);
            CVRiga.put("Titolo", editTextTitolo.getText().toString().trim());
            CVRiga.put("Dettaglio", editTextDescrizione.getText().toString().trim());
            CVRiga.put("idUDM", idUnitaMisura);
            CVRiga.put("Quantita", quantita);

            if (CV.getAsBoolean("Descrittivo") == true) {
                CVRiga.put("prezzoVendita", editTextPrezzo.getText().toString());
                CVRiga.put("prezzoAcquisto", editTextCosto.getText().toString());
            }
            if (CV.getAsBoolean("Materiale") == true || CV.getAsBoolean("Servizi") == true) {
                CVRiga.put("prezzoVendita", editTextPrezzo.getText().toString());
                CVRiga.put("prezzoAcquisto", editTextCosto.getText().toString());
                CVRiga.put("idProdotto", idProdotto);
            }

            if (checkBoxRimborso.isChecked()) {
                CVRiga.put("rimborso", 1);
            } else {
                CVRiga.put("rimborso", 0);
            }

            CVRiga.put("prezzoListino", prezzoListino);
            CVRiga.put("sconti", sconti);
            // DataModifica is set here, while the insert branch sets DataInserimento.
            CVRiga.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
            CVRiga.put("idOperatore", Sessione.getidContatto());

            if (perc.equals("") == false) {
                CVRiga.put("percentualeSvolgimento", perc);
            } else {
                CVRiga.put("percentualeSvolgimento", "null");
            }

            if (Utility.verificaSezioneOpzionaleAttiva("CENCO", RapportinoDettaglioActivity.this) == true && idCentroDiCosto != 0) {
                CVRiga.put("idCentroDiCosto", idCentroDiCosto);
            } else {
                CVRiga.put("idCentroDiCosto", "null");
            }

            ContentValues condizioniUpdate = new ContentValues();
            condizioniUpdate.put("idRapportinoDettaglio", idRapportinoDettaglio);

            ContentValues CVDitta = db.getRecord("SELECT noteAttivitaDaRapportini from Ditte where idDitta = " + Sessione.getIdDitta());
            // The note is written only if the user changed it and the company setting is on. It
            // updates the NoteClienti row tied to this detail row, or inserts one when none
            // exists.
            if (noteModificate == true) {
                if (CVDitta != null) {
                    if (CVDitta.get("noteAttivitaDaRapportini") != null) {
                        if (CVDitta.getAsBoolean("noteAttivitaDaRapportini") == true) {
                            // Salva la nota come per le attivita
                            ContentValues CV3 = db.getRecord(" SELECT * FROM NoteClienti WHERE idRapportinoDettaglio = " + idRapportinoDettaglio);
                            if (CV3 != null) {
                                ContentValues CVUP = new ContentValues();
                                ContentValues condizioniUpdateNota = new ContentValues();
                                CVUP.put("nota", editTextNote.getText().toString());
                                CVUP.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                                condizioniUpdateNota.put("idRapportinoDettaglio", idRapportinoDettaglio);
                                db1.update(new NoteClienti(), CVUP, condizioniUpdateNota);
                            } else {
                                inserisciNota(db, idRapportinoDettaglio);
                            }
                        }
                    }
                }
            }


            db1.update(new RapportiniDettaglio(), CVRiga, condizioniUpdate);

            db1.close();

            if (proseguiConSalvataggio) {
                Intent myIntent = new Intent(this, VistaRapportinoActivity.class);
                myIntent.putExtra("idRapportino", idRapportino);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                // The split screen opens on top of the report view, so closing it returns to the
                // report.
                if (daRaggruppata == true) {
                    Intent intent1 = new Intent(this.getApplicationContext(), RipartizioneStartStop.class);

                    intent1.putExtra("idRapportino", idRapportino);
                    // The original total is passed only when rappRiferimento is set. It is read
                    // back from the row just saved and converted by qtaToLong.
                    if (rappRiferimento != 0) {
                        ContentValues CV4 = db.getRecord("SELECT * FROM RapportiniDettaglio where idRapportinoDettaglio = " + idRapportinoDettaglio);
                        if (CV4 != null) {
                            String g = CV4.getAsString("Quantita");
                            intent1.putExtra("totalStartStopOriginal", qtaToLong(g));
                        }
                    }
                    intent1.putExtra("daAttivitaRaggruppata", true);
                    intent1.putExtra("attRaggr", true);
                    intent1.putExtra("idProdotto", idProdotto);
                    startActivity(intent1);
                }
                finish();
            } else {
                Utility.mostraConfermaDialog(this, getString(R.string.attenzione),
                        getString(R.string.avviso_quantita_max), getString(R.string.si), getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int button = which;
                                if (button == DialogInterface.BUTTON_NEGATIVE) {
                                    Intent myIntent = new Intent(RapportinoDettaglioActivity.this, VistaRapportinoActivity.class);
                                    myIntent.putExtra("idRapportino", idRapportino);
                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(myIntent);
                                    if (daRaggruppata == true) {
                                        Intent intent1 = new Intent(RapportinoDettaglioActivity.this.getApplicationContext(), RipartizioneStartStop.class);

                                        intent1.putExtra("idRapportino", idRapportino);
                                        if (rappRiferimento != 0) {
                                            DatabaseHandler db2 = new DatabaseHandler(RapportinoDettaglioActivity.this.getApplicationContext());
                                            ContentValues CV4 = db2.getRecord("SELECT * FROM RapportiniDettaglio where idRapportinoDettaglio = " + idRapportinoDettaglio);
                                            if (CV4 != null) {
                                                String g = CV4.getAsString("Quantita");
                                                intent1.putExtra("totalStartStopOriginal", qtaToLong(g));
                                            }
                                        }
                                        intent1.putExtra("daAttivitaRaggruppata", true);
                                        intent1.putExtra("attRaggr", true);
                                        intent1.putExtra("idProdotto", idProdotto);
                                        startActivity(intent1);
                                    }
                                    finish();
                                } else {
                                    Intent intent = new Intent(RapportinoDettaglioActivity.this, RapportinoDettaglioActivity.class);
                                    intent.putExtra("idRapportino", idRapportino);
                                    intent.putExtra("idRapportinoDettaglio", idRapportinoDettaglio);
                                    startActivity(intent);
                                }
                            }
                        });
            }
        }

        // startActivity and finish above don't return from this method, and the dialog doesn't
        // wait for an answer. All writes from here on still run, before the user answers any
        // dialog.
        if (depositiRiga != null) {

            // The existing deposit rows of this detail row are deleted first, so the saved list
            // replaces them.
            if (idRapportinoDettaglio != 0) {
                // Cancello quelli gia presenti
                try (DatabaseHandler dbDepositi = new DatabaseHandler(getApplicationContext())) {
                    ContentValues CVDelete = new ContentValues();
                    CVDelete.put("idRapportinoDettaglio", idRapportinoDettaglio);

                    dbDepositi.delete("AssRigaRappDeposito", CVDelete);
                }
            }

            for (String voce : depositiRiga.split(";")) {
                // Salva quelli correnti
                ContentValues CVDeposito = new ContentValues();
                try (DatabaseHandler dbDepositi = new DatabaseHandler(getApplicationContext())) {
                    CVDeposito.put("idAssRigaRappDeposito", dbDepositi.getProssimoId(new AssRigaRappDeposito()));
                    // Each entry must contain "_" followed by a quantity, otherwise indexing [1]
                    // throws ArrayIndexOutOfBoundsException.
                    CVDeposito.put("idDeposito", voce.split("_")[0]);
                    CVDeposito.put("idRapportinoDettaglio", idRapportinoDettaglio);
                    CVDeposito.put("qta", voce.split("_")[1]);
                    CVDeposito.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                    CVDeposito.put("idOperatore", Sessione.getidContatto());
                    CVDeposito.put("daSincronizzare", 1);

                    dbDepositi.insert(new AssRigaRappDeposito(), CVDeposito);
                }
            }
        }
        DatabaseHandler db3 = new DatabaseHandler(RapportinoDettaglioActivity.this);
        // Unlinks start/stops with a negative id whose activity no longer appears on any row of
        // this rapportino. Start/stops without an activity are left alone.
        db3.eseguiQuery("update StartStop set idRapportino = null where idRapportino = " + idRapportino + " and idAttivita is not null and idStartStop < 0 and idAttivita NOT IN (select distinct idAttivita from RapportiniDettaglio where idRapportino = " + idRapportino + ") ");
        db3.close();

        if (contenitoreAllegatiSalvati.size() > 0) {
            DatabaseHandler db1 = new DatabaseHandler(this);

            for (int i = 0; i < contenitoreAllegatiSalvati.size(); i++) {

                db1.insert(new FileRimborsiRapportini(), contenitoreAllegatiSalvati.get(i));
                db1.close();
            }
            db.close();
        }

        DatabaseHandler db1 = new DatabaseHandler(RapportinoDettaglioActivity.this);
        StartStopViaggi SSV = new StartStopViaggi();
        // Every id in allInseriti gets its andataRitorno rewritten, to 1 when it is also in
        // checkAndataRitorno and to 0 otherwise.
        for (int i = 0; i < allInseriti.size(); i++) {
            Integer ss = allInseriti.get(i);
            ContentValues CVViaggio = new ContentValues();
            ContentValues CV1 = new ContentValues();
            CV1.put("idStartStop", ss);
            if (checkAndataRitorno.contains(ss)) {
                CVViaggio.put("andataRitorno", 1);
            } else {
                CVViaggio.put("andataRitorno", 0);
            }
            db.update(SSV, CVViaggio, CV1);
        }
        db1.close();
    }
}
