/*
 * Checks event reminders end to end. It reads every event through the provider and derives the
 * expected alarms: the event date minus three days, kept only when still in the future. It then
 * compares these with the alarms the shadow AlarmManager holds, keyed by trigger time and event
 * name. Finally it fires the first two alarms through AlarmReceiver and checks each notification's
 * texts and tap target, and that the NotifID of each alarm matches its notification's tap intent.
 */
package com.privelin.cartes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.privelin.cartes.database.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Event reminders: an alarm 3 days before each event further ahead, then its notification. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	/**
	 * 3 days × 24 h × 3600 s × 1000 ms = 259200000 ms.
	 */
	private static final long THREE_DAYS = 259200000L;

	@Test
	public void eventsFeedSetsAnAlarmPerEventWhoseNotificationOpensHome() throws Exception {
		HomeActivity home = Host.launchHome().get();
		Map<Long, String> expected = new HashMap<>();
		Cursor events = home.getContentResolver().query(Events.EVENTS_CONTENT_URI, Events._FULL_PROJECTION, null, null, null);
		while (events.moveToNext()) {
			// Column 1 is parsed as dd/MM/yyyy at local midnight, so an event on day D expects an
			// alarm at midnight three days before D.
			long at = new SimpleDateFormat("dd/MM/yyyy").parse(events.getString(1)).getTime() - THREE_DAYS;
			// Reminders whose time has passed get no alarm, so they are left out of the expected
			// map.
			if (at > System.currentTimeMillis()) {
				expected.put(at, events.getString(2));
			}
		}
		events.close();
		// At least two are needed because the second alarm is fired later through alarms.get(1).
		assertTrue(expected.size() > 1);

		AlarmManager am = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		Map<Long, String> scheduled = new HashMap<>();
		for (ScheduledAlarm alarm : alarms) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
			// Keyed by trigger time, so two events on the same date would merge into one entry
			// here and in the expected map alike.
			scheduled.put(alarm.getTriggerAtMs(), intent.getStringExtra("event"));
		}
		assertEquals(expected, scheduled);

		PendingIntent first = alarms.get(0).operation;
		String name = shadowOf(first).getSavedIntent().getStringExtra("event");
		// the alarm fires: the system hands its intent to the receiver that the manifest declares
		Intent fired = shadowOf(first).getSavedIntent();
		// getReceiverInfo throws NameNotFoundException when the receiver is not declared, so this
		// call checks the manifest declaration.
		home.getPackageManager().getReceiverInfo(fired.getComponent(), 0);
		new AlarmReceiver().onReceive(home, fired);
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(nm).getAllNotifications();
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		assertEquals("Mes Cartes", shadowOf(notification).getContentTitle().toString());
		assertEquals("L'événement " + name + " est dans 3 jours.", shadowOf(notification).getContentText().toString());
		assertEquals(HomeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// a second event's alarm fires: both notifications stay, and each one's tap carries its own id
		new AlarmReceiver().onReceive(home, shadowOf(alarms.get(1).operation).getSavedIntent());
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		for (ScheduledAlarm alarm : alarms.subList(0, 2)) {
			// The defaults -1 and -2 differ, so a missing extra on either intent makes the
			// equality fail.
			int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("NotifID", -1);
			assertEquals(id, shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent().getIntExtra("NotifID", -2));
		}
	}
}
