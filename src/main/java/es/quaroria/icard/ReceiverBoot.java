/*
 * Schedules the ServicioiCard service to start again and again through AlarmManager whenever this
 * receiver gets a broadcast. The alarm uses the update interval held by Global.
 */
package es.quaroria.icard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent intentServicio = new Intent(context, ServicioiCard.class);
		PendingIntent pintent = PendingIntent.getService(context, 0, intentServicio, 0);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// Cancelling the equal PendingIntent first leaves a single repeating schedule; a trigger
		// time of 0 elapsed milliseconds is already past, so the first start comes at once.
		alarm.cancel(pintent);
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,0,Global.getInstance().getUpdateInterval(),pintent);
		
	}

}
