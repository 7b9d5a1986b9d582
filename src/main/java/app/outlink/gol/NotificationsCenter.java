/*
 * Handles Firebase Cloud Messaging events. A new device token goes to the server's addDevice SOAP
 * method, and data messages are shown as system notifications that open MenuActivity with the
 * lanciaSincro flag. CallServerAsync runs the SOAP call on a background thread and reduces the
 * outcome to "OK" or "ERR|message". It posts that outcome to the main thread, where errors may be
 * toasted and writeLog records it in LogNotifichePush. sendTokenToServer lets other code start the
 * same registration.
 */
package app.outlink.gol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.LogNotifichePush;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NotificationsCenter extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        new CallServerAsync().execute(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only data payloads are handled; a missing "titolo" or "testo" key passes null for that
        // field.
        if (remoteMessage.getData().size() > 0)
            showNotification(remoteMessage.getData().get("titolo"), remoteMessage.getData().get("testo"));
    }

    private void showNotification(String title, String message) {
        // Creo l'intent che viene aperto quando la notifica viene premuta
        Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("lanciaSincro", true); // flag usato per scaricare i nuovi dati quando si preme sulla notifica
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // prendo il suono di default per le notifiche sul dispositivo in uso
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "fcm_default_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // dalla versione 8 in su serve definire un canale di notifica
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder. Creating a channel that
            // already exists with that id does not replace it, so repeating this on every message
            // changes nothing.
            NotificationChannel channel = new NotificationChannel("fcm_default_channel",
                    "Example default channel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the one still shown.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Each instance owns a single-thread executor and a main-looper Handler. Network work runs on
     * the executor, and the outcome is posted back so the Toast and the database log run on the
     * main thread. ctx is the context kept in Utility.contextApp.
     */
    private static class CallServerAsync {
        private final ExecutorService exec = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Context ctx = null;

        private CallServerAsync() {
            this.ctx = Utility.contextApp;
        }

        public void execute(String token) {
            exec.execute(() -> {
                // Without a logged-in contact nothing is sent and nothing is logged.
                if (Sessione.getidContatto() == 0)
                    return;

                if (!Utility.isOnline(ctx)) {
                    GetResponse("ERR|" + ctx.getString(R.string.connessione_non_disponibile), token);
                    return;
                }

                // inizializzo l'oggetto che andrò a restituire
                String result = null;
                String urlDest = "";

                try {
                    // gestione per prendere l'IP del server
                    SharedPreferences prefs = ctx.getSharedPreferences("GOL", MODE_PRIVATE);
                    String url = prefs.getString("URL", "");
                    String url2 = prefs.getString("URL2", "");

                    // Only "URL" forms the endpoint; "URL2" is read just for this check that at
                    // least one address is stored.
                    if (url.equals("") && url2.equals("")) {
                        // in caso di errore specifico che non è stato specificato l'url nel menù principale
                        GetResponse("ERR|" + ctx.getString(R.string.inserire_url), token);
                        return;
                    }

                    urlDest = url + "/Sincronizzatore.asmx";
                    String METHOD_NAME = "addDevice";
                    String NAMESPACE = "app.outlink.gol";
                    // SOAP_ACTION becomes "app.outlink.gol/addDevice".
                    String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;

                    SoapObject addDevice_request = new SoapObject(NAMESPACE, METHOD_NAME);
                    addDevice_request.addProperty("idOperatore", Sessione.getidContatto());
                    addDevice_request.addProperty("token", token);

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    // dotNet mode makes ksoap2 serialise the parameters in the form an ASP.NET web
                    // service expects.
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(addDevice_request);
                    HttpTransportSE ht = new HttpTransportSE(urlDest);

                    // chiede al server di chiudere la connessione dopo la risposta
                    List<HeaderProperty> headerList = new ArrayList<>();
                    headerList.add(new HeaderProperty("Connection", "close"));

                    ht.call(SOAP_ACTION, envelope, headerList);
                    Object info = envelope.bodyIn;

                    // A SOAP fault carries the server's own fault text into the error. A result
                    // starting with "ERR" and any thrown exception are reported with the generic
                    // app error string instead.
                    if (info instanceof SoapFault) {
                        GetResponse("ERR|" + ((SoapFault) info).faultstring, token);
                        return;
                    }

                    SoapObject response = (SoapObject) info;
                    result = response.getProperty("addDeviceResult").toString();

                    if (result.startsWith("ERR")) {
                        GetResponse("ERR|" + ctx.getString(R.string.errore_app), token);
                        return;
                    }
                } catch (Exception e) {
                    GetResponse("ERR|" + ctx.getString(R.string.errore_app), token);
                    return;
                }

                GetResponse("OK", token);
            });
            // shutdown only refuses new tasks; the task already submitted still runs, so each
            // instance makes a single call.
            exec.shutdown();
        }

        private void GetResponse(String result, String token) {
            // preparo la risposta e la ritorno alla chiamata

            handler.post(() -> postExecute(result, token));
        }

        private void postExecute(String result, String token) {

            if (result != null) {
                try (DatabaseHandler db = new DatabaseHandler(ctx)) {
                    String message = null;

                    if (result.startsWith("ERR")) {
                        // split takes a regex, hence the escaped pipe. For example, "ERR|no
                        // network" gives message "no network", while a fault text containing
                        // another pipe keeps only its first segment.
                        String[] arrayDati = result.split("\\|");

                        if (arrayDati.length > 1)
                            message = arrayDati[1];

                        // Errors whose text contains "intestazione HTTP" are logged but not
                        // toasted.
                        if (message != null && !message.contains("intestazione HTTP"))
                            Toast.makeText(ctx, "Errore notifiche push: " + message, Toast.LENGTH_LONG).show();
                    }

                    // The logged outcome is the part before the first pipe, "OK" or "ERR", and
                    // message stays null on success. The try-with-resources closes the database
                    // once the log is written.
                    writeLog("newToken", result.split("\\|")[0], token, message, db);
                }
            }
        }
    }

    private static void writeLog(String azione, String esito, String token, String err, DatabaseHandler dbHandler) {
        // The new id is the current maximum plus one. An empty table gives coalesce 0 and so id 1,
        // a maximum of 41 gives 42, and a null record also leaves 1.
        int id = 1;

        // estraggo l'ultimo id usato dal la tabella dei log per poterne aggiungere uno ancora più alto (tipico comportamento PK)
        ContentValues rec = dbHandler.getRecord("select coalesce(max(id), 0) as prossimoID from LogNotifichePush");

        if (rec != null)
            id = rec.getAsInteger("prossimoID") + 1;

        LogNotifichePush tabella = new LogNotifichePush();
        ContentValues campi = new ContentValues();
        campi.put("id", id);
        campi.put("azione", azione);
        campi.put("esito", esito);
        campi.put("token", token);
        campi.put("errore", err);
        campi.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));

        // The insert is serialised with any other code holding DatabaseHandler.lock.
        synchronized (DatabaseHandler.lock) {
            dbHandler.insert(tabella, campi);
        }

        Log.d("gollog", "scrittura log " + esito);
    }

    /**
     * Starts the same registration as onNewToken, for a token obtained elsewhere.
     */
    public static void sendTokenToServer(String token) {
        new CallServerAsync().execute(token);
    }
}
