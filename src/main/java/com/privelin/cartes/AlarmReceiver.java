/*
 * Turns an alarm broadcast into a status-bar notification saying an event is three days away. The
 * "event" and "NotifID" extras become the text and the id. The id serves as both the notification
 * id and the PendingIntent request code, so a later alarm with the same id replaces the earlier
 * notification. Tapping the notification opens HomeActivity with that NotifID.
 */
package com.privelin.cartes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		System.out.println("GOT THE INTENT");

		String event_name = "";
		// Without extras the event name stays "" and every such alarm shares id -1.
		int notifID = -1;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			event_name = extras.getString("event");
			notifID = extras.getInt("NotifID");
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.ic_launcher, event_name, System.currentTimeMillis());
		CharSequence contentTitle = "Mes Cartes";
		CharSequence contentText = "L'événement " + event_name + " est dans 3 jours.";
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.putExtra("NotifID", notifID);
		// One PendingIntent per NotifID, so each notification's tap carries its own extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notifID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		nm.notify(notifID, notification);
	}
}
