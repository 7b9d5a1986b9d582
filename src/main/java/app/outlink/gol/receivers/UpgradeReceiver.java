/*
 * Receives broadcasts and ignores them, since both the constructor and onReceive have empty
 * bodies.
 */
package app.outlink.gol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpgradeReceiver extends BroadcastReceiver {
	public UpgradeReceiver() {
	}
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
