package app.outlink.gol;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.JsonReader;

import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.DatabaseHandler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class Sincronizzatore extends AsyncTask<Void, Integer, String> {

    private static String URLtxt = "";
    Context context = null;

    private static String _identificatoreSql(String nome) {
        return "\"" + nome.replace("\"", "\"\"") + "\"";
    }

    private static ContentValues _primoRecord(DatabaseHandler db, String sql, String[] parametri) throws Exception {
        ArrayList<ContentValues> risultato = db.eseguiQuery(sql, parametri);
        return (risultato != null && !risultato.isEmpty()) ? risultato.get(0) : null;
    }

    private String _creaTestoDettaglioVincoli(String nomeFileDaErrore) throws Exception {
        JsonReader reader;
        reader = new JsonReader(new StringReader(nomeFileDaErrore));
        reader.beginArray();
        ArrayList<HashMap<String, String>> righe = new ArrayList<HashMap<String, String>>();
        while (reader.hasNext()) {
            reader.beginObject();
            HashMap<String, String> o = new HashMap<String, String>();
            while (reader.hasNext()) {
                String key = reader.nextName();
                String valore = reader.nextString();
                o.put(key, valore);
            }
            reader.endObject();
            righe.add(o);
        }
        reader.endArray();
        DatabaseHandler db = new DatabaseHandler(context);
        String testo = "";
        for (int i = 0; i < righe.size(); i++) {
            HashMap<String, String> record = righe.get(i);
            String tabella = record.get("TABELLA").toString();
            String colonna = record.get("COLONNA_TABELLA").toString();
            String tabellaChiave = record.get("TABELLA_CHIAVE").toString();
            record.get("COLONNA_CHIAVE").toString();
            String idRecordKey = record.get("CHIAVE_VIOLATA").toString();
            String messaggio = "";
            if (tabellaChiave.equalsIgnoreCase("Prodotti")) {
                ContentValues prodottoScorta = _primoRecord(db, "Select * from Prodotti where idProdotto=?", new String[]{idRecordKey});
                if (prodottoScorta != null) {
                    String idprodotto = prodottoScorta.getAsString("CodiceProdotto") + " (" + prodottoScorta.getAsString("Prodotto") + ")";
                    messaggio = " Articolo eliminato: '" + idprodotto + "'.";
                }
            }
            if (tabellaChiave.equalsIgnoreCase("Attivita")) {
                ContentValues tt = _primoRecord(db, "Select * from Attivita where idAttivita=?", new String[]{idRecordKey});
                if (tt != null) {
                    String idprodotto = tt.getAsString("codTicket");
                    messaggio = " Codice attività eliminata: '" + idprodotto + "'.";
                }
            }
            if (tabellaChiave.equalsIgnoreCase("OrdiniPreventivi")) {
                ContentValues tt = _primoRecord(db, "Select * from OrdiniPreventivi where idOrdinePreventivo=?", new String[]{idRecordKey});
                if (tt != null) {
                    String idprodotto = tt.getAsString("OrdinePreventivo");
                    messaggio = " Ordine eliminato: '" + idprodotto + "'.";
                }
            }
            if (tabellaChiave.equalsIgnoreCase("OrdiniPreventiviDettaglio")) {
                ContentValues tt = _primoRecord(db, "Select * from OrdiniPreventiviDettaglio where idOrdinePreventivoDettaglio=?", new String[]{idRecordKey});
                if (tt != null) {
                    String idprodotto = tt.getAsString("Titolo");
                    messaggio = " Dettaglio ordine eliminato: '" + idprodotto + "'.";
                }
            }
            if (tabellaChiave.equalsIgnoreCase("Anagrafica")) {
                ContentValues tt = _primoRecord(db, "Select * from Anagrafica where idAnagrafica=?", new String[]{idRecordKey});
                if (tt != null) {
                    String idprodotto = tt.getAsString("RagioneSociale");
                    messaggio = " Anagrafica eliminata: '" + idprodotto + "'.";
                }
            }
            AbstractTable tabellaDettaglio = AbstractTable.getIstanzaTabella(tabella);
            ArrayList<ContentValues> query = db.eseguiQuery("Select * from " + _identificatoreSql(tabella) + " where " + _identificatoreSql(colonna) + "=?", new String[]{idRecordKey});
            for (int y = 0; y < query.size(); y++) {
                boolean alert = false;
                if (tabella.equalsIgnoreCase("RapportiniDettaglio")) {
                    String sql = "Select * from Rapportini inner join RapportiniDettaglio on Rapportini.idRapportino=RapportiniDettaglio.idRapportino left join Anagrafica on Rapportini.idAnagrafica=Anagrafica.idAnagrafica where idRapportinoDettaglio = " + query.get(y).getAsInteger("idRapportinoDettaglio");
                    ContentValues valori = db.getRecord(sql);
                    if (valori != null) {
                        alert = true;
                        String dettaglioRapp = valori.getAsString("Titolo") + " " + valori.getAsString("Dettaglio");
                        if (dettaglioRapp.length() > 200)
                            dettaglioRapp = dettaglioRapp.substring(0, 200) + "...";
                        if (!messaggio.equals(""))
                            testo += "\n- La riga con descrizione '" + dettaglioRapp + "' del rapportino del " + Utility.numberToData(valori.getAsLong("DataRapportino")) + ", cliente " + valori.getAsString("RagioneSociale") + " contiene un riferimento che è stato eliminato dal server." + messaggio;
                        else
                            testo += "\n- La riga con descrizione '" + dettaglioRapp + "' del rapportino del " + Utility.numberToData(valori.getAsLong("DataRapportino")) + ", cliente " + valori.getAsString("RagioneSociale") + " contiene il riferimento alla tabella " + tabellaChiave + " che è stato eliminato dal server.";
                    }
                }
                if (tabella.equalsIgnoreCase("Attivita")) {
                    String sql = "Select * from Attivita left join Anagrafica on Attivita.idAnagrafica = Anagrafica.idAnagrafica where idAttivita=" + query.get(y).getAsInteger("idAttivita");
                    ContentValues valori = db.getRecord(sql);
                    if (valori != null) {
                        alert = true;
                        String dettaglioRapp = valori.getAsString("Descrizione");
                        String codTicket = valori.getAsString("codTicket");
                        if (dettaglioRapp.length() > 200)
                            dettaglioRapp = dettaglioRapp.substring(0, 200) + "...";
                        if (!messaggio.equals(""))
                            testo += "\n- L'attività " + codTicket + " del cliente " + valori.getAsString("RagioneSociale") + ",[" + dettaglioRapp + "] contiene un riferimento che è stato eliminato dal server." + messaggio;
                        else
                            testo += "\n- L'attività " + codTicket + " del cliente " + valori.getAsString("RagioneSociale") + ",[" + dettaglioRapp + "] contiene il riferimento alla tabella " + tabellaChiave + " che è stato eliminato dal server.";
                    }
                }
                if (tabella.equalsIgnoreCase("Rapportini")) {
                    String sql = "Select * from Rapportini left join Anagrafica on Rapportini.idAnagrafica=Anagrafica.idAnagrafica where idRapportino = " + query.get(y).getAsInteger("idRapportino");
                    ContentValues valori = db.getRecord(sql);
                    if (valori != null) {
                        alert = true;
                        if (!messaggio.equals(""))
                            testo += "\n- Il rapportino del " + Utility.numberToData(valori.getAsLong("DataRapportino")) + ", cliente " + valori.getAsString("RagioneSociale") + " contiene un riferimento che è stato eliminato dal server." + messaggio;
                        else
                            testo += "\n- Il rapportino del " + Utility.numberToData(valori.getAsLong("DataRapportino")) + ", cliente " + valori.getAsString("RagioneSociale") + " contiene il riferimento alla tabella " + tabellaChiave + " che è stato eliminato dal server.";
                    }
                }
                // Generic message when no specific description was built for this record
                if (!alert)
                    testo += "\n- La tabella con problemi è " + tabella + ". Il record con problemi è quello con chiave id " + (tabellaDettaglio != null ? query.get(y).getAsString((String) tabellaDettaglio.getChiavi().get(0)) : "") + ". L'elemento che è stato eliminato sul server è quello con id " + idRecordKey + " della tabella " + tabellaChiave + "." + messaggio;
            }
        }
        db.close();
        return testo;
    }

    private void scaricaAllegatoSoggetto(String file, File fileLoc, ContentValues f) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            String u = sharedPref.getString("mail", "");
            String p = sharedPref.getString("password", "");

            URL url;
            url = new URL(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=FileSoggetti&idFile=" + f.getAsInteger("idFile") + "&f=" + f.getAsString("nomeFile") + "&idDitta=" + Sessione.getIdDitta() + "&idSoggetto=" + f.getAsInteger("idSoggetto"));
            fileLoc.createNewFile();
            FileOutputStream output = new FileOutputStream(fileLoc);
            InputStream inpStream = url.openStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            while ((size = inpStream.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            output.close();
            inpStream.close();
        } catch (Exception e) {
            System.out.println("" + e);
        }
    }

    private void scaricaFirmeTestReport(String file, File fileLoc) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            String u = sharedPref.getString("mail", "");
            String p = sharedPref.getString("password", "");

            URL url;
            url = new URL(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=AssModelliDatiUlterioriAttivita&nomeFirma=" + file + "&idDitta=" + Sessione.getIdDitta());
            fileLoc.createNewFile();
            FileOutputStream output = new FileOutputStream(fileLoc);
            InputStream inpStream = url.openStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            while ((size = inpStream.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            output.close();
            inpStream.close();
        } catch (Exception e) {
            System.out.println("" + e);
        }
    }

    private String controllaMappeDaAggiornare(String dataUltimaSinc) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = sharedPref.getString("mail", "");
            String p = sharedPref.getString("password", "");

            String stringa = Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=mappaCheckAll&dataUltimaSinc=" + dataUltimaSinc);
            if (stringa.startsWith("MAPPEDASCARICARE"))
                return stringa;
            else
                return "ERR";
        } catch (Exception e) {
            System.out.println("" + e);
            return "ERR";
        }
    }

    private String controllaIconeDaAggiornare(String dataUltimaSinc) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = sharedPref.getString("mail", "");
            String p = sharedPref.getString("password", "");

            String stringa = Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=iconaCheckAll&dataUltimaSinc=" + dataUltimaSinc);
            if (stringa.startsWith("ICONEDASCARICARE"))
                return stringa;
            else
                return "ERR";
        } catch (Exception e) {
            System.out.println("" + e);
            return "ERR";
        }
    }

    private String controllaIconePlannerDaAggiornare(String dataUltimaSinc) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = sharedPref.getString("mail", "");
            String p = sharedPref.getString("password", "");

            String stringa = Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=iconaPlanner&dataUltimaSinc=" + dataUltimaSinc);
            if (stringa.startsWith("ICONEDASCARICARE"))
                return stringa;
            else
                return "ERR";
        } catch (Exception e) {
            System.out.println("" + e);
            return "ERR";
        }
    }

    private void scaricaMappa(String icona, File fileLoc, String dataUltimaSinc, boolean saltaControllo) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = sharedPref.getString("mail", "");
            String p = sharedPref.getString("password", "");

            String stringa = (saltaControllo ? "SI" : Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=mappaCheck&nomeMappa=" + icona + "&dataUltimaSinc=" + dataUltimaSinc));
            if (stringa.equals("SI")) {
                URL url;
                url = new URL(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=Mappe&nomeMappa=" + icona + "&dataUltimaSinc=" + dataUltimaSinc);

                if (fileLoc.exists())
                    fileLoc.delete();
                fileLoc.createNewFile();
                FileOutputStream output = new FileOutputStream(fileLoc);
                InputStream inpStream = url.openStream();
                byte[] buffer = new byte[1024];
                int size = 0;
                while ((size = inpStream.read(buffer)) > 0) {
                    output.write(buffer, 0, size);
                }
                output.close();
                inpStream.close();
            }
        } catch (Exception e) {
            System.out.println("" + e);
        }
    }

    private void scaricaIcona(String icona, File fileLoc, String dataUltimaSinc, boolean saltaControllo) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = sharedPref.getString("mail", "");
            String p = sharedPref.getString("password", "");

            String stringa = (saltaControllo ? "SI" : Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=iconaCheck&icona=" + URLEncoder.encode(icona, "utf-8") + "&dataUltimaSinc=" + dataUltimaSinc));
            if (stringa.equals("SI")) {
                URL url;
                url = new URL(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=Icone&icona=" + URLEncoder.encode(icona, "utf-8") + "&dataUltimaSinc=" + dataUltimaSinc);

                if (fileLoc.exists())
                    fileLoc.delete();
                fileLoc.createNewFile();
                FileOutputStream output = new FileOutputStream(fileLoc);
                InputStream inpStream = url.openStream();
                byte[] buffer = new byte[1024];
                int size = 0;
                while ((size = inpStream.read(buffer)) > 0) {
                    output.write(buffer, 0, size);
                }
                output.close();
                inpStream.close();
            }
        } catch (Exception e) {
            System.out.println("" + e);
        }
    }

    private void scaricaIconaPlanner(String icona, File fileLoc, String dataUltimaSinc, boolean saltaControllo) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = sharedPref.getString("mail", "");
            String p = sharedPref.getString("password", "");

            String stringa = (saltaControllo ? "SI" : Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=iconaPlannerCheck&icona=" + URLEncoder.encode(icona, "utf-8") + "&dataUltimaSinc=" + dataUltimaSinc));
            if (stringa.equals("SI")) {
                URL url;
                url = new URL(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=IconePlanner&icona=" + URLEncoder.encode(icona, "utf-8") + "&dataUltimaSinc=" + dataUltimaSinc);

                if (fileLoc.exists())
                    fileLoc.delete();
                fileLoc.createNewFile();
                FileOutputStream output = new FileOutputStream(fileLoc);
                InputStream inpStream = url.openStream();
                byte[] buffer = new byte[1024];
                int size = 0;
                while ((size = inpStream.read(buffer)) > 0) {
                    output.write(buffer, 0, size);
                }
                output.close();
                inpStream.close();
            }
        } catch (Exception e) {
            System.out.println("" + e);
        }
    }
}
