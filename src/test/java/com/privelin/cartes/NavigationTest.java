/*
 * Covers launches from a notification and navigation on the home screen. openStatistics counts the
 * recorded request lines for the notification-open statistic. The first test uses that count to
 * show that a plain launch adds no post, and that a launch with fromNotification adds exactly one
 * POST carrying the app version, screen density and app identifier. The second test drives the
 * drawer, which closes by itself after 3 s and reopens from the title, menu key or handle. Its
 * tabs, the profile button and the back button switch the shown fragment, the checked tab and the
 * visibility of both buttons.
 */
package com.privelin.cartes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Launch from a notification, and the drawer and navigation of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * Returns a count rather than a flag because the request list also holds earlier lines;
	 * comparing with the count taken before a launch isolates that launch's posts.
	 */
	private static int openStatistics() {
		int count = 0;
		for (String line : Host.service().requests()) {
			count += line.contains("statistique_ouverture_notification.php") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void launchFromANotificationPostsTheOpenStatistic() throws Exception {
		Host.freshProcess();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		int before = openStatistics();
		Robolectric.buildActivity(SplashActivity.class, new Intent(launch)).setup();
		// Runs pending work first, so a post from the plain launch would already be counted before
		// the comparison.
		Host.drain();
		assertEquals(before, openStatistics());

		Robolectric.buildActivity(SplashActivity.class, new Intent(launch).putExtra("fromNotification", true)).setup();
		Host.waitUntil("the open statistic", () -> openStatistics() == before + 1);
		String line = Host.last("statistique_ouverture_notification.php");
		assertTrue(line, line.startsWith("POST notify-stats.example /cgi/statistique/statistique_ouverture_notification.php"));
		// Density is read from the same resources the app reads, so the expected f_ecran_echelle
		// value matches whatever the test screen reports.
		float density = context.getResources().getDisplayMetrics().density;
		for (String param : new String[] {"f_application_version=1.0", "f_ecran_echelle=" + density,
				"f_application_identifiant=com.privelin.cartes.android"}) {
			assertTrue(line, line.contains(param));
		}
	}

	@Test
	public void drawerTabsProfileAndBack() throws Exception {
		HomeActivity home = Host.launchHome().get();
		RadioGroup drawer = home.findViewById(R.id.drawer_radio_group);
		assertEquals(View.VISIBLE, drawer.getVisibility());
		// 3000 ms of idle time lets the drawer's delayed close run.
		Host.idleFor(3000);
		assertEquals(View.GONE, drawer.getVisibility());
		home.findViewById(R.id.img_title).performClick();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		// With the drawer open, the menu key closes it.
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, drawer.getVisibility());
		home.findViewById(R.id.handler_drawer).performClick();
		assertEquals(View.VISIBLE, drawer.getVisibility());

		home.findViewById(R.id.btn_envois).performClick();
		Host.idleFor(10);
		assertTrue(Host.shown(home) instanceof SentFragment);
		home.findViewById(R.id.btn_catalogue).performClick();
		Host.idleFor(10);
		Fragment catalogue = Host.shown(home);
		assertTrue(catalogue instanceof CatalogFragment);
		ListView list = catalogue.getView().findViewById(R.id.list_catalogue);
		// Categories load asynchronously, so the test waits for the 4 root rows before tapping the
		// fourth one (index 3), which opens a card list.
		Host.waitUntil("the root categories", () -> list.getAdapter().getCount() == 4);
		Host.tap(list, 3);
		assertTrue(Host.shown(home) instanceof CardsFragment);
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_back).getVisibility());

		home.findViewById(R.id.btn_profile).performClick();
		Host.idleFor(10);
		assertTrue(Host.shown(home) instanceof AccountFragment);
		assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_profile).getVisibility());
		// -1 is RadioGroup's value for no checked button: the account screen belongs to no tab.
		assertEquals(-1, drawer.getCheckedRadioButtonId());

		// The first back returns from the account screen to the cards and restores the catalogue
		// tab; the second back returns to the same catalogue instance, and the back button then
		// hides.
		home.findViewById(R.id.btn_back).performClick();
		Host.idleFor(10);
		assertTrue(Host.shown(home) instanceof CardsFragment);
		assertEquals(R.id.btn_catalogue, drawer.getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_profile).getVisibility());
		home.findViewById(R.id.btn_back).performClick();
		Host.idleFor(10);
		assertSame(catalogue, Host.shown(home));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_back).getVisibility());

		// from the account screen to a tab: that tab is the base, so the system's back leaves the app
		home.findViewById(R.id.btn_profile).performClick();
		Host.idleFor(10);
		home.findViewById(R.id.btn_accueil).performClick();
		Host.idleFor(10);
		assertTrue(Host.shown(home) instanceof HomeFragment);
		// The tab chosen from the account screen is the base, so the system back finishes the
		// activity instead of popping a screen.
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
