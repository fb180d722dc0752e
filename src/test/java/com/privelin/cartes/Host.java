package com.privelin.cartes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cardservice.CardServer;

/**
 * What the tests share: the stand-in card service, and waiting for the app's background work
 * (AsyncTasks and threads that post back to the main looper).
 */
final class Host {

	private Host() {
	}

	static CardServer service() throws Exception {
		return CardServer.start();
	}

	/** Runs the main looper until the condition holds, failing after 10 s. */
	static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Lets the main looper's clock run on, so delayed messages are handled. */
	static void idleFor(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Starts the activity that the last one asked for, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		Class<? extends Activity> started = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		assertTrue(started.getName(), expected == started);
		ActivityController<T> controller = Robolectric.buildActivity((Class<T>) started, intent);
		return controller.setup().get();
	}
}
