package com.privelin.cartes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import cardservice.CardServer;

/**
 * What the tests share: the stand-in card service, and waiting for the app's background work
 * (AsyncTasks and threads that post back to the main looper).
 */
public final class Host {

	private Host() {
	}

	static CardServer service() {
		try {
			return CardServer.start();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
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

	/**
	 * Each test is a new process for the app: the singletons that a process would start without
	 * are dropped (a task still running from an earlier test would otherwise hold TaskManager's pool).
	 */
	public static void freshProcess() throws Exception {
		for (String[] singleton : new String[][] {{"com.privelin.cartes.task.TaskManager", "_instance"},
				{"com.facebook.android.FacebookManager", "_instance"},
				{"com.privelin.tools.imageManager.ImageManager", "sInstance"}}) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Starts the app from its launcher and lets the splash open the home screen. */
	static ActivityController<HomeActivity> launchHome() throws Exception {
		service();
		freshProcess();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		waitUntil("the splash to finish", () -> {
			idleFor(1000);
			return splash.isFinishing();
		});
		ActivityController<HomeActivity> home = nextController(splash, HomeActivity.class);
		while (shadowOf(splash).getNextStartedActivityForResult() != null) {
			// the splash's start of the home screen is kept in this list too
		}
		return home;
	}

	/** Waits until the tasks given to TaskManager so far have all run. */
	static void drain() throws InterruptedException {
		final boolean[] done = {false};
		TaskManager.getInstance(RuntimeEnvironment.getApplication()).execute(new Task(new TaskListener() {
			@Override
			public void notifyTaskCompleted(Task task) {
				done[0] = true;
			}

			@Override
			public void notifyTaskError(String type) {
			}
		}, TaskManager.TASK_TRACK, "http://stats.example/mobile/statistics/drain/", null));
		waitUntil("the tasks to run", () -> done[0]);
	}

	/** The fragment shown in the home screen's container. */
	static Fragment shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Builds a row of an adapter view, as the view would. */
	static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a row of an adapter view. */
	static void tap(AdapterView<?> list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		idleFor(10);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int count(Uri uri, String selection, String... args) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** The place of the service's last request that holds part, or -1. */
	static int position(String part) {
		List<String> requests = service().requests();
		int i = requests.size() - 1;
		while (i >= 0 && !requests.get(i).contains(part)) {
			i--;
		}
		return i;
	}

	/** The service's last request that holds part, or "". */
	static String last(String part) {
		int i = position(part);
		return i < 0 ? "" : service().requests().get(i);
	}

	/** Starts the activity that the last one asked for, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		Class<? extends Activity> started = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		assertTrue(started.getName(), expected == started);
		return Robolectric.buildActivity((Class<T>) started, intent).setup();
	}
}
