/*
 * Turns a received broadcast into a status bar notification that opens the maintenance parameters
 * screen. onReceive copies the incoming extras into an activity intent and wraps that intent, with
 * its parent back stack, in a PendingIntent. It then builds the notification and posts it. On API
 * 26 and above it first registers a notification channel and builds against that channel; older
 * devices build without one.
 */
package app.outlink.gol.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.outlink.gol.CompilaParametriManutenzione;
import app.outlink.gol.R;

public class NotificationReceiver  extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent notifyIntent = new Intent(context, CompilaParametriManutenzione.class);
		// The string extras are copied as they arrive, so any that the broadcast lacks become
		// null. A missing idRapportino becomes 0.
		notifyIntent.putExtra("IDSA", intent.getStringExtra("IDSA"));
		notifyIntent.putExtra("IDSV", intent.getStringExtra("IDSV"));
		notifyIntent.putExtra("IDPR", intent.getStringExtra("IDPR"));
		notifyIntent.putExtra("idRapportino", intent.getIntExtra("idRapportino",0));
		// Marks the activity launch as coming from this notification, with the fixed value 1.
		notifyIntent.putExtra("daNotifica", 1);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the Intent together with its parent back stack
		stackBuilder.addNextIntentWithParentStack(notifyIntent);
		PendingIntent pendingIntent;
		// Gets a PendingIntent containing the entire back stack
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntent =
					stackBuilder.getPendingIntent(0,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else{
			pendingIntent =
					stackBuilder.getPendingIntent(0,
							PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// From API 26 a notification is not shown unless it is posted to a registered channel.
		// Calling createNotificationChannel again with the same "ch1" id does not reset an
		// existing channel.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			String CHANNEL_ID = "ch1";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "chname", NotificationManager.IMPORTANCE_DEFAULT);
			String description = "chdescription";
			channel.setDescription(description);
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setSmallIcon(R.drawable.golicona_curva)
					.setContentTitle("Parametri manutenzione")
					.setContentText("Tocca per aggiornare i parametri di manutenzione")
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(pendingIntent);
			NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(context);
			// The fixed id 1 makes each new notification replace the previous one instead of
			// stacking.
			notificationManager2.notify(1, mBuilder.build());
		}
		else{
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.golicona_curva)
					.setContentTitle("Parametri manutenzione")
					.setContentText("Tocca per aggiornare i parametri di manutenzione")
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(pendingIntent);
			NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(context);
			notificationManager2.notify(1, mBuilder.build());
		}

	}
}
