package com.privelin.cartes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.privelin.cartes.database.Catalogue;
import com.privelin.cartes.utils.CardsApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@BeforeClass
	public static void startService() throws Exception {
		Host.service();
	}

	private static int rows(android.net.Uri uri) {
		Context context = RuntimeEnvironment.getApplication();
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void launcherShowsSplashThenHomeWithItsFragment() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the manifest's application, which set up analytics from its string resources as it started
		assertTrue(context instanceof CardsApplication);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

		Host.waitUntil("catalogue root", () -> rows(Catalogue.CATALOGUE_CONTENT_URI) > 0);
		Host.idleFor(11000);

		HomeActivity home = Host.next(splash, HomeActivity.class);
		assertTrue(splash.isFinishing());
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
		assertEquals(4, rows(Catalogue.CATALOGUE_CONTENT_URI));
	}
}
