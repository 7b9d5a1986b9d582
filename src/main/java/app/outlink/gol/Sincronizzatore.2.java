package app.outlink.gol;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import app.outlink.gol.tables.DatabaseHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class Sincronizzatore extends AsyncTask<Void, Integer, String>
{
  private static String URLtxt = "";

  ProgressDialog progressDialog;

  Context context = null;

  DatabaseHandler myDatabaseHandler = null;

  private int idAttivitaAggiornamentoRapportini; //filtro per aggiornamento rapportini
  private int idSoggettoAttivitaMappa; //filtro per aggiornamento rilevazioni
  private final ArrayList<String> firmeTxt;
  private final ArrayList<String> rimborsiTxt;
  private final ArrayList<String> allegatiTxt;
  private final ArrayList<String> fileTxt;
  private final ArrayList<String> fileSoggTxt;
  private final ArrayList<String> mappeTxt;
  private final ArrayList<String> datiUlterioriUploadTxt;
  private ArrayList<String> firmeDaTenere;
  private File dirFimre;
  private File dirAllegati;
  private File dirRimborsi;
  private File dirFile;
  private File dirFileSogg;
  private String codiceUnivocoSessione;
  private String tabellaCorrente;

  @Override
  protected String doInBackground(Void... v)
  {
    String strErrore = "";

    if (!Utility.isOnline(context)) {
      return context.getString(R.string.connessione_non_disponibile);
    }

    //blocca la sincronizzazione se ci sono righe di rapportini nuovi che richiedono l'utilizzo
    DatabaseHandler handler = new DatabaseHandler(context);
    ContentValues riga = handler.getRecord("select idRapportinoDettaglio from RapportiniDettaglio inner join Rapportini on RapportiniDettaglio.idRapportino=Rapportini.idRapportino where Rapportini.idRapportino<0 and Rapportini.daSincronizzare=1 and richiediUtilizzo is not null and richiediUtilizzo = 1 limit 1");
    handler.close();
    if(riga != null && riga.size() > 0 && riga.containsKey("idRapportinoDettaglio")){
      strErrore = "errRappRigheDaUtilizzare";
      return strErrore;
    }

    try
    {
      String txtSincro = "";

      SharedPreferences mySharedPreferences = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);  
      URLtxt = mySharedPreferences.getString("URL", "");

      if(URLtxt.matches("")){
        strErrore = context.getString(R.string.inserire_url);
        return strErrore;
      }

      String URL2txt = mySharedPreferences.getString("URL2", "");

      URLtxt = Utility.testaConnessione(URLtxt, URL2txt);

      //carica settaggio formati JPG in SharedPreferences
      boolean isFormatoJPGEnabled = this._isFormatoJPGAllegatiAbilitato(URLtxt);
      {
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("isFormatoJPGAllegatiAbilitato", isFormatoJPGEnabled);
        editor.apply();
      }

      String versioneServer = this.getVersioneServer(URLtxt);
      if (!versioneServer.equals("9"))
      {
        strErrore = context.getString(R.string.versioni_non_allineate)+" APP:9 ,SERVER:"+versioneServer;
        return strErrore;
      }

      if(getIdAttivitaAggiornamentoRapportini()==0 && getIdSoggettoAttivitaMappa()==0)
      {
        //cerca se ci sono elementi da sincronizzare
        _preparaUploadFile(mySharedPreferences);

        if(firmeTxt.size() > 0 || allegatiTxt.size() > 0 || fileTxt.size() > 0
            || mappeTxt.size() > 0 || datiUlterioriUploadTxt.size() > 0 || fileSoggTxt.size() > 0
            || rimborsiTxt.size() > 0){
          //carica i vari files
          {
            String nomeUtente = mySharedPreferences.getString("mail", "");
            String password = mySharedPreferences.getString("password", "");

            String parametri = "nomeUtente=" + nomeUtente + "&password=" + password + "&idDitta=" + Sessione.getIdDitta();
            HttpURLConnection connessione = (HttpURLConnection) new URL( URLtxt + "/uploadFile.aspx" ).openConnection();
            connessione.setRequestMethod( "POST" );
            connessione.setDoInput( true );
            connessione.setDoOutput( true );
            OutputStream stream = connessione.getOutputStream();
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( stream, StandardCharsets.UTF_8 ) );
            writer.write( parametri );

            //firme
            for(int i=0; i<firmeTxt.size(); i++) {
              writer.write(firmeTxt.get(i));
            }
            //allegati
            for(int i=0; i<allegatiTxt.size(); i++) {
              writer.write(allegatiTxt.get(i));
            }
            //file
            for(int i=0; i<fileTxt.size(); i++) {
              writer.write(fileTxt.get(i));
            }
            //file sogg.
            for(int i=0; i<fileSoggTxt.size(); i++) {
              writer.write(fileSoggTxt.get(i));
            }
            //mappe
            for(int i=0; i<mappeTxt.size(); i++) {
              writer.write(mappeTxt.get(i));
            }
            //vari dati ulteriori
            for(int i=0; i<datiUlterioriUploadTxt.size(); i++) {
              writer.write(datiUlterioriUploadTxt.get(i));
            }
            //rimborsi
            for(int i=0; i<rimborsiTxt.size(); i++) {
              writer.write(rimborsiTxt.get(i));
            }

            writer.flush();
            writer.close();
            stream.close();

            int risposta = connessione.getResponseCode();

            if(risposta != HttpURLConnection.HTTP_OK){
              return connessione.getResponseMessage() + " " + risposta + " " + connessione.getURL().toString();
            }
          }
        }
      }

      //esegue la sincronizzazione
      codiceUnivocoSessione=Utility.creaIdUnivoco();

      SoapObject objRichiesta = new SoapObject("app.outlink.gol","sincronizza");
      objRichiesta.addProperty("nomeUtente",mySharedPreferences.getString("mail", ""));
      objRichiesta.addProperty("password",mySharedPreferences.getString("password", ""));
          objRichiesta.addProperty("dataUltimaSinc", mySharedPreferences.getString("dataUltimaSinc", "19000101000000"));
      if(idAttivitaAggiornamentoRapportini!=0){
          objRichiesta.addProperty("parametri", "");
          objRichiesta.addProperty("idAttivitaAggiornamentoRapportini",idAttivitaAggiornamentoRapportini+"");
      }
      if(idSoggettoAttivitaMappa!=0){
          objRichiesta.addProperty("parametri", "");
          objRichiesta.addProperty("idSoggettoAttivitaMappa",idSoggettoAttivitaMappa+"");
      }else{

        scriviTabellaLog_Sincro(codiceUnivocoSessione);

        String sJSONObject = _getDatiNuoviModificati(codiceUnivocoSessione).toString();
        objRichiesta.addProperty("parametri", Utility.comprimi(sJSONObject));
      }

      objRichiesta.addProperty("idDitta", Sessione.getIdDitta()+"");
      objRichiesta.addProperty("lingua", Sessione.getLingua());
      objRichiesta.addProperty("versione", "9");
      objRichiesta.addProperty("codiceUnivocoSessione",codiceUnivocoSessione);

      //invia l'id della versione installata
      String version ="";
      int verCode = 0;
      try {
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        verCode = pInfo.versionCode;
        version = pInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) { }

      if(!version.equals("") && verCode!=0){
        objRichiesta.addProperty("versioneApp", version+" - "+verCode);
      }


      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      envelope.dotNet = true;

      envelope.setOutputSoapObject(objRichiesta);

      ProgressHttpTransportSE trasporto = new ProgressHttpTransportSE(URLtxt+"/Sincronizzatore.asmx", 180000);

      trasporto.setProgress(progressDialog);

      List<HeaderProperty> listHeader = new ArrayList<>();
      listHeader.add(new HeaderProperty("Connection", "close"));

      trasporto.call("app.outlink.gol/sincronizza", envelope, listHeader);

      Object rispostaServer = envelope.bodyIn;

      publishProgress( 2 );
      if(rispostaServer instanceof SoapFault)
      {
        SoapFault errore = (SoapFault)rispostaServer;
        strErrore = errore.faultstring;
      }
      else
      {
        SoapObject oggRisposta = (SoapObject)rispostaServer;
        String nomeFileRisposta = Utility.decomprimi(oggRisposta.getProperty("sincronizzaResult").toString());

        FileReader lettore = new FileReader(nomeFileRisposta);

        try
        {
          int totLettoCaratteri;
          char[] buffer = new char[1024];
          totLettoCaratteri = lettore.read(buffer);

          for (int h = 0; h < totLettoCaratteri; h++)
            txtSincro = txtSincro + buffer[h];
        }
        catch (Exception e2)
        {
        }
        finally
        {
          lettore.close();
        }

        if(txtSincro.startsWith("Er"))
        {
          lettore = new FileReader(nomeFileRisposta);

          try
          {
            int totLettoCaratteri;
            char[] buffer = new char[2048];
            totLettoCaratteri = lettore.read(buffer);

            do
            {
              for (int h = 0; h < totLettoCaratteri; h++)
                strErrore = strErrore + buffer[h];
              totLettoCaratteri = lettore.read(buffer);
            } while (totLettoCaratteri == 2048);

            for (int h = 0; h < totLettoCaratteri; h++)
              strErrore = strErrore + buffer[h];
          }
          catch (Exception e2)
          {
          }
          finally
          {
            lettore.close();
          }

          //errore dal server: non scrive i dati ricevuti
          return strErrore;
        }
        else if(txtSincro.startsWith("MAIL_RAPP_ERR")){

              String res = "";
              //leggi il file di risposta
              try (BufferedReader br = new BufferedReader(new FileReader(nomeFileRisposta))) {
                String line;
                while ((line = br.readLine()) != null) {
                  res += line;
                }
              }

              //estrai dalla risposta il messaggio di errore da dare all'utente
              int idx = res.indexOf("|");
              int idx2 = res.indexOf("|", idx + 1);
              String errore = res.substring(idx + 1, idx2);
              errore = errore.replace("\\n","\n");
              errore = context.getResources().getString(R.string.errori_invio_rapportini) + "\n\n" + errore;
              res = res.substring(idx2+1);

              //formatta l'errore
              {
                while (true) {
                  if (errore.endsWith("\n"))
                    errore = errore.substring(0, errore.length() - 2);
                  else
                    break;
                }
              }

              //riscrive il file di risposta con i soli dati da caricare
              try (FileWriter fw = new FileWriter(nomeFileRisposta, false)) {
                fw.append(res);
                fw.flush();
              }

          strErrore = errore + "\n";

        }

        publishProgress( 5 );

        if(myDatabaseHandler==null)
        {
          myDatabaseHandler = new DatabaseHandler(context);
          myDatabaseHandler.getReadableDatabase().beginTransaction();
        }
            
        //azzera le nuove annotazioni delle attività
        myDatabaseHandler.getReadableDatabase().execSQL("update Attivita set nuovaAnnotazione=0");

        if(idAttivitaAggiornamentoRapportini==0 && idSoggettoAttivitaMappa==0)
        {
          //mette le attività come allineate
          myDatabaseHandler.getReadableDatabase().execSQL("update Attivita set daSincronizzare=0 where idAttivita>0 and daSincronizzare=1");

          scriviDati(nomeFileRisposta, mySharedPreferences.getString("dataUltimaSinc", "19000101000000"));

          eliminaRecordTablet(myDatabaseHandler,"Anagrafica");
          eliminaRecordTablet(myDatabaseHandler,"Planner");
          eliminaRecordTablet(myDatabaseHandler,"Attivita");
          eliminaRecordTablet(myDatabaseHandler,"OrdiniPreventivi");
          eliminaRecordTablet(myDatabaseHandler, "OrdiniPreventiviDettaglio");
          eliminaRecordTablet(myDatabaseHandler, "StartStopViaggi");
          eliminaRecordTablet(myDatabaseHandler, "StartStop");
          eliminaRecordTablet(myDatabaseHandler, "NoteClienti");
          eliminaRecordTablet(myDatabaseHandler, "RapportiniDettaglio");
          eliminaRecordTablet(myDatabaseHandler, "Rapportini");
          eliminaRecordTablet(myDatabaseHandler, "ScadenziarioSoggetti");
          eliminaRecordTablet(myDatabaseHandler, "Scadenziario");
          eliminaRecordTablet(myDatabaseHandler, "AssModelliDatiUlterioriAttivita");
          eliminaRecordTablet(myDatabaseHandler, "FileRimborsiRapportini");

          eliminaRecordTablet(myDatabaseHandler,"SediOperative");
          eliminaRecordTablet(myDatabaseHandler,"AssDittaAnagrafica");
          eliminaRecordTablet(myDatabaseHandler, "NoteClienti");
          eliminaRecordTablet(myDatabaseHandler, "AllegatiNote");
            
          eliminaRecordTablet(myDatabaseHandler, "FileAttivita");
          eliminaRecordTablet(myDatabaseHandler, "DatiUlterioriAttivita");
          eliminaRecordTablet(myDatabaseHandler, "FileSoggetti");

          eliminaRecordTablet(myDatabaseHandler, "VarchiAccesso");
          eliminaRecordTablet(myDatabaseHandler, "VarchiAccesso_Contatti");

          eliminaRecordTablet(myDatabaseHandler, "AssMatricolaProdotto");
          eliminaRecordTablet(myDatabaseHandler, "ValoriInterventi");
          eliminaRecordTablet(myDatabaseHandler, "AttivitaProduzione");
          eliminaRecordTablet(myDatabaseHandler, "OrdiniProduzione");
          eliminaRecordTablet(myDatabaseHandler, "AssDistintaBase");
          eliminaRecordTablet(myDatabaseHandler, "AssScadenziarioSoggettiMappe");

          eliminaRecordTablet(myDatabaseHandler, "AssCampiAggiuntivi");
          eliminaRecordTablet(myDatabaseHandler, "AssRigaRappDeposito");
          eliminaRecordTablet(myDatabaseHandler, "CategoriaDepositi");
          eliminaRecordTablet(myDatabaseHandler, "AssScadenzarioSoggettiRicambi");
          eliminaRecordTablet(myDatabaseHandler, "ModelliDatiUlterioriDettaglio");
          eliminaRecordTablet(myDatabaseHandler, "ModelliDatiUlteriori");

          eliminaRecordTablet(myDatabaseHandler, "OpDaAvvisareCambioAttivita");
          eliminaRecordTablet(myDatabaseHandler, "NotificheContatti");
          eliminaRecordTablet(myDatabaseHandler, "Assenze");
          eliminaRecordTablet(myDatabaseHandler, "SoggettiRicambi");

          if(dirAllegati!=null && dirAllegati.exists()) {
            File f[] = dirAllegati.listFiles();
            if(f!=null)
              for(int nf=0; nf<f.length; nf++)
                f[nf].delete();
          }

          if(dirFile!=null && dirFile.exists()) {
            File f[] = dirFile.listFiles();
            if(f!=null)
              for(int nf=0; nf<f.length; nf++)
                f[nf].delete();
          }

          if(dirRimborsi!=null && dirRimborsi.exists()) {
            File f[] = dirRimborsi.listFiles();
            if(f!=null)
              for(int nf=0; nf<f.length; nf++)
                f[nf].delete();
          }

          if(dirFimre!=null && dirFimre.exists()) {
            File f[] = dirFimre.listFiles();
            if(f!=null)
              for(int nf=0; nf<f.length; nf++){
                if(firmeDaTenere==null || !firmeDaTenere.contains(f[nf].getName())){
                  f[nf].delete();
                }
              }
          }

          if(dirFileSogg!=null && dirFileSogg.exists()) {
            File f[] = dirFileSogg.listFiles();
            if(f!=null)
              for(int nf=0; nf<f.length; nf++)
                f[nf].delete();
          }

        }
        else {
          scriviDati(nomeFileRisposta, mySharedPreferences.getString("dataUltimaSinc", "19000101000000"));
        }

        myDatabaseHandler.getReadableDatabase().setTransactionSuccessful();

        try
        {
          File file=new File(nomeFileRisposta);
          if(file.exists()) file.delete();
        }
        catch (Exception e1)
        {
        }

        //nessun errore da segnalare
        if(strErrore.equals("")) {
          strErrore = "OK";
        }
      }
    }catch (Exception e) {
      if(e instanceof SocketTimeoutException){
        strErrore = context.getString(R.string.errore_timeout_sincronizzazione);
      }
      else{
        strErrore ="err_sincro|"+tabellaCorrente+" " + Log.getStackTraceString(e);
      }
    }
    finally 
    {
      if(myDatabaseHandler!=null)
      {
        myDatabaseHandler.getReadableDatabase().endTransaction();
        myDatabaseHandler.close();
      }
    }

    return strErrore;      
  }
}
