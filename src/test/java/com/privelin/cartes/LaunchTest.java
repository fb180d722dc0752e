/*
 * Covers start-up under Robolectric. The first test checks the manifest's application, launches
 * the home screen through Host, then checks the row counts loaded during launch and the first
 * fragment shown. The second test leaves the splash while its delayed launch is still queued, then
 * checks that no activity is started afterwards.
 */
package com.privelin.cartes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.privelin.cartes.database.Cards;
import com.privelin.cartes.database.Catalogue;
import com.privelin.cartes.database.Events;
import com.privelin.cartes.utils.CardsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** Launch from the manifest's launcher, and the application that starts first. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherShowsSplashThenHomeWithItsFragment() throws Exception {
		// the manifest's application, which set up analytics from its string resources as it started
		assertTrue(RuntimeEnvironment.getApplication() instanceof CardsApplication);
		HomeActivity home = Host.launchHome().get();
		// Rows present once the home screen is up: 4 catalogue rows, 3 cards whose parent_id is
		// "selection", and 12 events.
		assertEquals(4, Host.count(Catalogue.CATALOGUE_CONTENT_URI, null));
		assertEquals(3, Host.count(Cards.CARDS_CONTENT_URI, "parent_id = ?", "selection"));
		assertEquals(12, Host.count(Events.EVENTS_CONTENT_URI, null));
		assertTrue(Host.shown(home) instanceof HomeFragment);
	}

	@Test
	public void leavingTheSplashDuringItsWaitOpensNoHomeScreen() throws Exception {
		Host.service();
		Host.freshProcess();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Idles the main looper in 10 ms steps until the splash's handler holds its launcher
		// callback, so the destroy below happens while that launch is still pending.
		Host.waitUntil("the wait before the home screen", () -> {
			Host.idleFor(10);
			return splash.get().myHandler.hasCallbacks(splash.get().launcher);
		});
		splash.pause().stop().destroy();
		// 11000 ms of idle time lets any queued launch run, and a start would then be recorded as
		// the next started activity.
		Host.idleFor(11000);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
