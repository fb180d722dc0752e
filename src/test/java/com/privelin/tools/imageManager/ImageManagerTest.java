/*
 * Loads images through ImageManager from the CardServer started in the test, idling the main
 * looper while it waits. A view given two URLs must end up showing the image of the last one. With
 * no active network, an image already cached must be shown at once, while an uncached one throws
 * NotInCacheException and leaves the view empty.
 */
package com.privelin.tools.imageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cardservice.CardServer;

import com.privelin.cartes.Host;

/** ImageManager's rules, with the images of the stand-in card service. */
@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

	private static final String RED = "http://mobile-cards.example/images/rouge.png";
	private static final String BLUE = "http://mobile-cards.example/images/bleu.png";

	private static Bitmap shown(ImageView view) {
		// Null while nothing is shown; otherwise the bitmap behind the view's BitmapDrawable.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/**
	 * Waits about five seconds at most, idling the main looper so that posted results reach the
	 * view. On timeout it returns quietly and leaves the failure to the assertions.
	 */
	private static void waitFor(ImageView view) throws InterruptedException {
		for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void aViewShowsTheLastUrlItWasGivenAndCachedImagesNeedNoNetwork() throws Exception {
		CardServer.start();
		Host.freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		ImageManager images = ImageManager.getInstance(app);
		ImageView first = new ImageView(app);
		ImageView view = new ImageView(app);
		images.download(RED, first);
		// view is given red and then blue, and only blue must be shown in the end, even if red's
		// download finishes later.
		images.download(RED, view);
		images.download(BLUE, view);
		waitFor(first);
		// An extra pause and idle give any late result for the earlier URL time to land before the
		// checks.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap red = shown(first);
		assertEquals(100, red.getHeight());
		waitFor(view);
		assertEquals(false, red.sameAs(shown(view)));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ImageView cached = new ImageView(app);
		// With no active network, the cached red image must be set at once, with no waiting.
		images.download(RED, cached);
		assertEquals(true, red.sameAs(shown(cached)));
		ImageView missing = new ImageView(app);
		try {
			images.download("http://mobile-cards.example/images/vert.png", missing);
			fail("no network and nothing cached");
		} catch (NotInCacheException expected) {
		}
		assertNull(missing.getDrawable());
	}
}
