/*
 * Runs the Facebook features from the home screen and reads their effects back from the graph:
 * sign-in and sign-out on the account screen, recommending a card to the user's own feed, sending
 * to chosen friends with the quota they use up, the error paths, the feed dialog, and the user
 * lookups. Feeds are read through a client that is authorized separately. Waits cover the tasks
 * and threads that call the graph.
 */
package com.privelin.cartes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FacebookManager;
import com.facebook.android.Util;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskListener;
import com.privelin.cartes.task.TaskManager;
import com.privelin.cartes.utils.Card;
import com.privelin.cartes.view.CustomGallery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The Facebook jobs through the sign-in stand-in: connect, recommend, friends, the other calls. */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {

	private HomeActivity home;

	@Before
	public void launch() throws Exception {
		home = Host.launchHome().get();
	}

	@After
	public void signInAsTheUser() {
		// Runs after every test, so an account chosen with signInAs, as in
		// noFriendsShowsTheNoContactDialog, is not kept for the next one.
		Facebook.signInAs(null);
	}

	/** The posts on an id's feed, as the graph holds them. */
	private static JSONArray feed(String id) throws Exception {
		// Authorizes a client of its own, with no activity, no permissions and callbacks that
		// ignore the outcome, only so that request can read the feed.
		Facebook facebook = new Facebook(FacebookManager.APP_ID);
		facebook.authorize(null, new String[0], new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
			}

			public void onFacebookError(FacebookError e) {
			}

			public void onError(DialogError e) {
			}

			public void onCancel() {
			}
		});
		return new JSONObject(facebook.request(id + "/feed")).getJSONArray("data");
	}

	private static JSONObject lastPost(String id) throws Exception {
		JSONArray posts = feed(id);
		// An empty feed gives an empty object, so optString on it reads "" while getString still
		// throws.
		return posts.length() == 0 ? new JSONObject() : posts.getJSONObject(posts.length() - 1);
	}

	private static String latestAlertMessage() {
		// Gives null when no alert has been shown or the alert has no message, so a waitUntil on
		// it keeps polling instead of failing.
		ShadowAlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return dialog == null || dialog.getMessage() == null ? null : dialog.getMessage().toString();
	}

	private static int createdFrom(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void accountConnectsAndDisconnects() {
		home.findViewById(R.id.btn_profile).performClick();
		Host.idleFor(10);
		View account = Host.shown(home).getView();
		View button = account.findViewById(R.id.btn_connect_fb);
		// The first click signs in, and the second one, below, signs out.
		button.performClick();
		assertTrue(FacebookManager.getInstance().isSessionValid());
		assertEquals(R.drawable.bouton_facebook_valide, createdFrom(button.getBackground()));
		assertEquals(home.getString(R.string.facebook_connected), Host.text(account, R.id.tv_connect_fb));
		// the sign-in's callbacks call the graph on the main thread, which a device allows only
		// to apps that target SDK 10 or less
		assertTrue(home.getApplicationInfo().targetSdkVersion <= 10);

		button.performClick();
		assertTrue(!FacebookManager.getInstance().isSessionValid());
		assertEquals(R.drawable.bouton_facebook_croix, createdFrom(button.getBackground()));
		assertEquals(home.getString(R.string.facebook_disconnected), Host.text(account, R.id.tv_connect_fb));
	}

	@Test
	public void recommendPostsTheCardToTheOwnFeedAndShowsSuccess() throws Exception {
		// Gallery item 1 is card 103, whose link and picture the post must carry.
		Host.tap((CustomGallery) Host.shown(home).getView().findViewById(R.id.gallery), 1);
		Host.shown(home).getView().findViewById(R.id.btn_recommander).performClick();
		String success = home.getString(R.string.facebook_event_sharing_succeeded);
		// The post is made in the background, and the success alert shows it has ended before the
		// feed is read.
		Host.waitUntil("the success dialog", () -> success.equals(latestAlertMessage()));
		JSONObject post = lastPost("1001");
		assertEquals("Envoyer la carte \"Bon anniversaire\"", post.getString("name"));
		assertEquals("http://mobile-cards.example/carte/103", post.getString("link"));
		assertEquals("http://mobile-cards.example/images/vert.png", post.getString("picture"));
		assertEquals("aime la carte \"Bon anniversaire\"", post.getString("message"));
	}

	@Test
	public void aSendThatTheServiceRefusesIsReportedAsAnError() throws Exception {
		// Card 999 with a single recipient, 2001, is run straight through TaskManager, so the
		// service's refusal has to reach notifyTaskError.
		Card card = new Card();
		card.id = "999";
		card.destinataires = "2001;";
		final String[] failed = {null};
		TaskManager.getInstance(home).execute(new Task(new TaskListener() {
			@Override
			public void notifyTaskCompleted(Task task) {
			}

			@Override
			public void notifyTaskError(String type) {
				failed[0] = type;
			}
		}, TaskManager.TASK_SEND_FACEBOOK_CARD, card, null));
		Host.waitUntil("the error", () -> failed[0] != null);
		assertEquals(TaskManager.TASK_SEND_FACEBOOK_CARD, failed[0]);
	}

	@Test
	public void anErrorAnswerShowsTheErrorToast() throws Exception {
		// A post to 9999 gets an error answer, which must come out as the sharing-error toast.
		FacebookManager.getInstance().postToWallFriend(home, "9999", Util.getBundleForFacebook(home, "n", "c", "d", "m", "l", "p"));
		String error = home.getString(R.string.facebook_event_sharing_error);
		Host.waitUntil("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static int quota() throws IOException {
		// Asks the service for user 1001's quota. Every non-digit is stripped before parsing, so a
		// body such as {"quota":12} reads as 12, and a body with no digits throws
		// NumberFormatException.
		try (InputStream in = new URL("http://mobile-cards.example/cgi/flux/mobile/authorization_socialapi.norevue.php?external_id=1001").openStream()) {
			String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return Integer.parseInt(answer.replaceAll("\\D", ""));
		}
	}

	/**
	 * Opens the send form for gallery card 1, fills the title and an e-mail, and presses the
	 * Facebook send button. Callers then check what that click started.
	 */
	private View facebookForm() {
		Host.tap((CustomGallery) Host.shown(home).getView().findViewById(R.id.gallery), 1);
		Host.shown(home).getView().findViewById(R.id.btn_envoyer).performClick();
		Host.idleFor(10);
		View form = Host.shown(home).getView();
		((EditText) form.findViewById(R.id.et_title)).setText("Pour mes amis");
		((EditText) form.findViewById(R.id.et_email)).setText("camille@exemple.fr");
		form.findViewById(R.id.btn_envoyer_fb).performClick();
		return form;
	}

	@Test
	public void sendToFriendsPostsTheCardOnEachChosenFriendsFeed() throws Exception {
		int quota = quota();
		facebookForm();
		// By now the send has signed in, and the id saved here is the user the quota URL asks
		// about.
		assertEquals("1001", home.getSharedPreferences("facebook_prefs", Context.MODE_PRIVATE).getString("user_id", null));
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		// The chooser was only requested. Building it from the recorded intent runs it as the
		// system would, and once loaded it shows the quota dialog.
		ContactChooserActivity chooser = Robolectric.buildActivity(ContactChooserActivity.class, request.intent).setup().get();
		String quotaText = home.getString(R.string.quota_msg, quota);
		Host.waitUntil("the quota dialog", () -> quotaText.equals(latestAlertMessage()));

		ListView list = chooser.getListView();
		// Three friends are listed. Tapping rows 0 and 2 picks two of them: the filter shows their
		// names joined by ";", and the result carries their ids joined the same way.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Amélie Durand", ((TextView) Host.row(list, 0).findViewById(android.R.id.text1)).getText().toString());
		Host.tap(list, 0);
		Host.tap(list, 2);
		assertEquals("Amélie Durand;Zoé Bernard", Host.text(chooser.getWindow().getDecorView(), R.id.et_filter));
		chooser.findViewById(R.id.btn_validate).performClick();
		assertEquals(4, shadowOf(chooser).getResultCode());
		assertEquals("2003;2001", shadowOf(chooser).getResultIntent().getStringExtra("contacts"));

		shadowOf(home).receiveResult(request.intent, 4, shadowOf(chooser).getResultIntent());
		// Both feeds must end with the same link under /carte/envoi/, so a single sending link
		// serves both friends.
		Host.waitUntil("the posts on both feeds", () -> {
			try {
				return lastPost("2003").optString("link").contains("/carte/envoi/")
						&& lastPost("2001").optString("link").equals(lastPost("2003").optString("link"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("Pour mes amis (cliquer pour voir l'animation)", lastPost("2001").getString("name"));
		Host.waitUntil("the statistics per friend", () -> {
			try {
				// Each friend counts once against the quota, so it falls by two, floored at zero.
				return quota() == Math.max(0, quota - 2);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void noFriendsShowsTheNoContactDialog() throws Exception {
		// This account has no friends, so the form must stop at the no-contact alert and never
		// start the chooser.
		Facebook.signInAs("3001");
		facebookForm();
		assertEquals(home.getString(R.string.no_contact_fb), latestAlertMessage());
		assertTrue(shadowOf(home).getNextStartedActivityForResult() == null);
	}

	@Test
	public void feedDialogPublishesTheTypedMessageAndUserDetailIsRead() throws Exception {
		FacebookManager.getInstance().connectAndFeedToFacebookWithDialog(home,
				Util.getBundleForFacebook(home, "Une carte", "www.cards.example", "Pour toi", null, "http://mobile-cards.example/carte/101", "http://mobile-cards.example/images/rouge.png"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's preview is HTML in a WebView, and the picture, name, caption and
		// description must all appear in it.
		String html = shadowOf((WebView) dialog.findViewById(R.id.description)).getLastLoadDataWithBaseURL().data;
		for (String part : new String[] {"rouge.png", "Une carte", "www.cards.example", "Pour toi"}) {
			assertTrue(html, html.contains(part));
		}
		((EditText) dialog.findViewById(R.id.message)).setText("Regardez cette carte");
		dialog.findViewById(R.id.publish).performClick();
		String title = home.getString(R.string.facebook_event_post_succeeded_title);
		Host.waitUntil("the posted dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertEquals("Regardez cette carte", lastPost("1001").getString("message"));

		// One lookup is made without an id and one for 2002, and the listener stores each answer
		// by index.
		final String[] detail = new String[2];
		for (int i = 0; i < 2; i++) {
			final int index = i;
			FacebookManager.getInstance().getUserDetail(home, i == 0 ? null : "2002", new RequestListener() {
				public void onComplete(String response, Object state) {
					detail[index] = response;
				}

				public void onIOException(IOException e, Object state) {
				}

				public void onFileNotFoundException(FileNotFoundException e, Object state) {
				}

				public void onMalformedURLException(MalformedURLException e, Object state) {
				}

				public void onFacebookError(FacebookError e, Object state) {
				}
			});
		}
		// These asserts run without a wait, so they hold only if getUserDetail calls onComplete
		// before it returns.
		assertEquals("Camille Martin", new JSONObject(detail[0]).getString("name"));
		assertEquals("Bruno Petit", new JSONObject(detail[1]).getString("name"));
	}
}
