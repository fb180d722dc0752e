/*
 * Drives the app through Robolectric, from a fresh launch to the home screen, and checks the
 * catalogue paths: the home gallery and events, the category levels and card grids, the card
 * detail with its video and send forms, and the video screen. Each test gets a new HomeActivity
 * controller from Host.launchHome. Asserts that depend on loaded data sit behind Host.waitUntil or
 * Host.drain, which run the main looper while the background work posts back to it.
 */
package com.privelin.cartes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.privelin.cartes.database.Cards;
import com.privelin.cartes.view.CustomGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** The catalogue jobs, from the app's start: home, catalogue, cards, detail, video. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

	/**
	 * Kept so that a test can pause and resume the home screen.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;

	@Before
	public void launch() throws Exception {
		controller = Host.launchHome();
		home = controller.get();
	}

	private View view(int id) {
		// Looks the id up in whatever fragment fills the container now, so the lookup has to be
		// repeated after each navigation.
		return Host.shown(home).getView().findViewById(id);
	}

	@Test
	public void homeShowsSelectionAndFirstTenEventsAndOpensThem() throws Exception {
		CustomGallery gallery = (CustomGallery) view(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		// The name under the gallery is filled in after a background load, so it is polled rather
		// than asserted directly.
		Host.waitUntil("the selected card's name", () -> "Bon anniversaire".equals(Host.text(Host.shown(home).getView(), R.id.card_name)));
		ListView events = (ListView) view(R.id.list_events);
		assertEquals(10, events.getAdapter().getCount());

		// Position 0 is not the selected card: its detail title differs from the name shown under
		// the gallery.
		Host.tap(gallery, 0);
		assertTrue(Host.shown(home) instanceof CardDetailFragment);
		assertEquals("Joyeux anniversaire", Host.text(Host.shown(home).getView(), R.id.title));

		// Each pass goes back to home, finds the first event whose cursor column 5 equals the pass
		// value, and taps it. A value of 0 must open CardsFragment, and 2 must open a
		// CatalogFragment.
		for (int nbSubcat : new int[] {0, 2}) {
			home.findViewById(R.id.btn_back).performClick();
			// Gives the back-stack pop time to commit before the list is read again.
			Host.idleFor(10);
			events = (ListView) view(R.id.list_events);
			int position = 0;
			while (((android.database.Cursor) events.getAdapter().getItem(position)).getInt(5) != nbSubcat) {
				position++;
			}
			Host.tap(events, position);
			assertTrue(nbSubcat > 0 ? Host.shown(home) instanceof CatalogFragment : Host.shown(home) instanceof CardsFragment);
		}
	}

	@Test
	public void catalogueListsOneLevelWithCountsAndThumbnailsAndOpensTheNext() throws Exception {
		home.findViewById(R.id.btn_catalogue).performClick();
		Host.idleFor(10);
		assertTrue(Host.shown(home) instanceof CatalogFragment);
		ListView list = (ListView) view(R.id.list_catalogue);
		Host.waitUntil("the root categories", () -> list.getAdapter().getCount() == 4);
		// drain queues one more task and waits for it, so the tasks already queued, including the
		// load, have run before the spinner is checked.
		Host.drain();
		assertEquals(View.GONE, view(R.id.spinner).getVisibility());

		View anniversaire = Host.row(list, 0);
		assertEquals("ANNIVERSAIRE", Host.text(anniversaire, R.id.primary));
		assertEquals("4 cartes disponibles", Host.text(anniversaire, R.id.secondary));
		// Row 3 checks the singular wording for a count of one.
		assertEquals("1 carte disponible", Host.text(Host.row(list, 3), R.id.secondary));
		ImageView thumbnail = anniversaire.findViewById(R.id.image);
		// The thumbnail is fetched in the background, so the drawable appears only after a wait.
		Host.waitUntil("the thumbnail", () -> thumbnail.getDrawable() != null);

		Host.tap(list, 0);
		assertTrue(Host.shown(home) instanceof CatalogFragment);
		ListView sub = (ListView) view(R.id.list_catalogue);
		Host.waitUntil("the subcategories", () -> sub.getAdapter().getCount() == 3);
		assertEquals("ENFANTS", Host.text(Host.row(sub, 0), R.id.primary));
		// A count of zero still takes the plural.
		assertEquals("0 cartes disponibles", Host.text(Host.row(sub, 2), R.id.secondary));
		Host.tap(sub, 0);
		assertTrue(Host.shown(home) instanceof CardsFragment);
	}

	@Test
	public void cardsOfACategoryShowAndAreUpdatedRatherThanDoubled() throws Exception {
		home.findViewById(R.id.btn_catalogue).performClick();
		Host.idleFor(10);
		ListView list = (ListView) view(R.id.list_catalogue);
		Host.waitUntil("the root categories", () -> list.getAdapter().getCount() == 4);
		Host.tap(list, 2);
		GridView grid = (GridView) view(R.id.list_cards);
		Host.waitUntil("the cards", () -> grid.getAdapter().getCount() == 1);
		assertEquals("MERCI MON AMI", Host.text(Host.row(grid, 0), R.id.primary));

		// Pausing and resuming loads the cards again. Card 301 must still have one row in the
		// provider and one grid entry, so the reload updates the row rather than adding another.
		controller.pause().resume();
		Host.drain();
		Host.idleFor(10);
		assertEquals(1, Host.count(Cards.CARDS_CONTENT_URI, "id = ?", "301"));
		assertEquals(1, grid.getAdapter().getCount());

		Host.tap(grid, 0);
		assertTrue(Host.shown(home) instanceof CardDetailFragment);
	}

	@Test
	public void detailShowsTheCardAndItsActionsOpenVideoAndSendForms() throws Exception {
		Host.tap((CustomGallery) view(R.id.gallery), 1);
		View detail = Host.shown(home).getView();
		assertEquals("Bon anniversaire", Host.text(detail, R.id.title));
		ImageView image = detail.findViewById(R.id.image);
		Host.waitUntil("the card's image", () -> image.getDrawable() != null);

		detail.findViewById(R.id.btn_play).performClick();
		// The play button starts VideoActivity with the URL in "video-path". The shadow records
		// the intent instead of launching the activity.
		Intent video = shadowOf(home).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://mobile-cards.example/videos/bon-anniversaire.mp4", video.getStringExtra("video-path"));

		// Send, then plan, on the same card. Both open SendingPlanningFragment with parentId 103,
		// but only plan sets "planifier" and shows the planning layout. Going back between the two
		// returns to the detail.
		for (int button : new int[] {R.id.btn_envoyer, R.id.btn_plannifier}) {
			if (button == R.id.btn_plannifier) {
				home.findViewById(R.id.btn_back).performClick();
				Host.idleFor(10);
			}
			Host.shown(home).getView().findViewById(button).performClick();
			Host.idleFor(10);
			SendingPlanningFragment send = (SendingPlanningFragment) Host.shown(home);
			assertEquals("103", send.getArguments().getString("parentId"));
			assertEquals(button == R.id.btn_plannifier, send.getArguments().getBoolean("planifier"));
			assertEquals(button == R.id.btn_plannifier, send.getView().findViewById(R.id.layout_plannifier).getVisibility() == View.VISIBLE);
		}

		// the detail of a card that has no row: send, plan and recommend do nothing
		CardDetailFragment gone = new CardDetailFragment();
		Bundle args = new Bundle();
		args.putString("parentId", "999");
		gone.setArguments(args);
		// Pushed straight onto the stack through the activity's own method, without the gallery,
		// then given time to commit.
		home.addFragmentToStack(R.id.fragment_container, gone);
		Host.idleFor(10);
		for (int button : new int[] {R.id.btn_envoyer, R.id.btn_plannifier, R.id.btn_recommander}) {
			gone.getView().findViewById(button).performClick();
			Host.idleFor(10);
			// assertSame checks identity, so even a new CardDetailFragment put in its place would
			// fail.
			assertSame(gone, Host.shown(home));
		}
	}

	@Test
	public void videoPlaysThePathAndHidesTheSpinnerOncePrepared() {
		Intent intent = new Intent(home, VideoActivity.class).putExtra("video-path", "http://mobile-cards.example/videos/noel.mp4");
		// setup runs create, start and resume, so the path is already on the VideoView when the
		// shadow is read.
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView view = video.findViewById(R.id.surface_view);
		ShadowVideoView shadow = shadowOf(view);
		assertEquals("http://mobile-cards.example/videos/noel.mp4", shadow.getVideoPath());
		assertEquals(View.VISIBLE, video.findViewById(R.id.spinner).getVisibility());
		assertNotNull(shadow.getOnPreparedListener());
		// Calling the recorded prepared listener by hand plays the part of the player finishing
		// its preparation. After that, the spinner must no longer be visible.
		shadow.getOnPreparedListener().onPrepared(null);
		assertFalse(video.findViewById(R.id.spinner).getVisibility() == View.VISIBLE);
	}
}
