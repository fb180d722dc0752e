/*
 * Drives the card-sending flows on the home screen. Before each test, the address book is filled
 * with four contacts and home is launched. Helpers open the send or plan form from the gallery's
 * second card, build the contact chooser from the intent home started for a result, and hand its
 * answer back. The recorded request lines are then checked for the posted parameters. The tests
 * cover an immediate send, the chooser's own checks, a planned send with date and time pickers,
 * the list of planned sends with modify and delete, and the account form that prefills the send
 * form.
 */
package com.privelin.cartes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.privelin.cartes.database.Sent;
import com.privelin.cartes.task.Task;
import com.privelin.cartes.task.TaskManager;
import com.privelin.cartes.utils.Card;
import com.privelin.cartes.view.CustomGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Sending by e-mail now or planned, the planned sends and the account. */
@RunWith(RobolectricTestRunner.class)
public class SendingJobsTest {

	/**
	 * Kept so a test can take home through pause, stop, restart and resume.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;

	@Before
	public void launch() throws Exception {
		// The chooser lists 3 of these four: the contact with an empty address is left out, so
		// index 2 is the invalid address.
		Contacts.install(new String[] {"Alice Dupont", "alice@exemple.fr"}, new String[] {"Bob Martin", "bob@exemple.fr"},
				new String[] {"Carla Sans Mail", ""}, new String[] {"Zed", "zed-invalide"});
		controller = Host.launchHome();
		home = controller.get();
	}

	/** Opens the send form of the selection's second card (103) with the detail's button. */
	private View openForm(int button) {
		// Gallery index 1 is the second card; the send made from it posts f_id_ressource=103.
		Host.tap((CustomGallery) Host.shown(home).getView().findViewById(R.id.gallery), 1);
		Host.shown(home).getView().findViewById(button).performClick();
		Host.idleFor(10);
		return Host.shown(home).getView();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/**
	 * Builds the chooser from the intent home started for a result, as the system would.
	 */
	private ContactChooserActivity chooser(IntentForResult request) {
		return Robolectric.buildActivity(ContactChooserActivity.class, request.intent).setup().get();
	}

	/** The chooser's answer handed back to the home screen, as the system does. */
	private void answer(IntentForResult request, ContactChooserActivity chooser) {
		// Passes the chooser's result code and intent back to home together with the original
		// request intent, which is what lets home match the answer to its request.
		shadowOf(home).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/**
	 * Polls because the confirmation toast appears only after the send runs in the background.
	 */
	private void waitForToast(int text) throws InterruptedException {
		String expected = home.getString(text);
		Host.waitUntil(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sendNowChecksTheFormPicksContactsAndSends() throws Exception {
		View form = openForm(R.id.btn_envoyer);
		Host.drain();
		// Opening the send form posts its own statistic, so it must sit later in the recorded
		// requests than the planning one.
		assertTrue(Host.position("/statistics/sending/") > Host.position("/statistics/planning/"));
		form.findViewById(R.id.btn_envoyer_mail).performClick();
		assertEquals(home.getString(R.string.veuillez_renseigner_tous_les_champs_obligatoires_), ShadowToast.getTextOfLatestToast());
		type(form, R.id.et_title, "Pour Bob");
		// An address without a dot part still yields the required-fields toast, and, as checked
		// below, no chooser is started.
		type(form, R.id.et_email, "moi@exemple");
		ShadowToast.reset();
		form.findViewById(R.id.btn_envoyer_mail).performClick();
		assertEquals(home.getString(R.string.veuillez_renseigner_tous_les_champs_obligatoires_), ShadowToast.getTextOfLatestToast());
		IntentForResult none = shadowOf(home).getNextStartedActivityForResult();
		// The message shows the started intent, if any, when the check fails.
		assertTrue(String.valueOf(none == null ? null : none.intent), none == null);

		type(form, R.id.et_email, "moi@exemple.fr");
		type(form, R.id.et_message, "Belle journée");
		form.findViewById(R.id.btn_envoyer_mail).performClick();
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		ContactChooserActivity chooser = chooser(request);
		ListView list = chooser.getListView();
		assertEquals(3, list.getAdapter().getCount());
		// Each tap toggles a contact's address, followed by ";", in the filter field: tapping
		// Alice, then Bob, then Alice again leaves only Bob's address.
		Host.tap(list, 0);
		Host.tap(list, 1);
		assertEquals("alice@exemple.fr;bob@exemple.fr;", Host.text(chooser.getWindow().getDecorView(), R.id.et_filter));
		Host.tap(list, 0);
		assertEquals("bob@exemple.fr;", Host.text(chooser.getWindow().getDecorView(), R.id.et_filter));
		chooser.findViewById(R.id.btn_validate).performClick();
		// Result code 2 marks an immediate send; the plan flow expects 3.
		assertEquals(2, shadowOf(chooser).getResultCode());
		assertEquals("bob@exemple.fr;", shadowOf(chooser).getResultIntent().getStringExtra("contacts"));

		answer(request, chooser);
		waitForToast(R.string.votre_carte_a_bien_t_envoy_e_);
		String send = Host.last("ecarte_coord.php");
		for (String param : new String[] {"f_envoi_immediat=1", "f_liste_email=bob@exemple.fr;", "f_id_ressource=103",
				"f_libelle_cartepostale=Pour Bob", "f_emetteur_email=moi@exemple.fr", "f_description_cartepostale=Belle journée"}) {
			assertTrue(send, send.contains(param));
		}
		// After the send, the card detail fragment is still shown.
		assertTrue(Host.shown(home) instanceof CardDetailFragment);
	}

	@Test
	public void chooserRefusesAnEmptySelectionAndAnInvalidAddress() {
		// Built from an empty intent, the chooser still shows the contact list and its validate
		// button.
		ContactChooserActivity chooser = Robolectric.buildActivity(ContactChooserActivity.class, new Intent()).setup().get();
		Button validate = chooser.findViewById(R.id.btn_validate);
		validate.performClick();
		assertEquals(chooser.getString(R.string.selectionner_au_moins_une_destinataire_), ShadowToast.getTextOfLatestToast());
		// Index 2 is the invalid address: validation names it in a toast, keeps the button enabled
		// and leaves the chooser open.
		Host.tap(chooser.getListView(), 2);
		validate.performClick();
		assertEquals("L'email zed-invalide est invalide.", ShadowToast.getTextOfLatestToast());
		assertTrue(validate.isEnabled());
		assertFalse(chooser.isFinishing());
	}

	@Test
	public void planPicksDateAndTimeThenContactsAndStoresTheQueuedSend() throws Exception {
		View form = openForm(R.id.btn_plannifier);
		Host.drain();
		assertTrue(Host.position("/statistics/planning/") > Host.position("/statistics/sending/"));
		type(form, R.id.et_title, "Pour Alice");
		type(form, R.id.et_email, "moi@exemple.fr");
		form.findViewById(R.id.btn_select_contacts).performClick();
		assertEquals(home.getString(R.string.veuillez_renseigner_tous_les_champs_obligatoires_), ShadowToast.getTextOfLatestToast());

		// Five days ahead keeps the planned time in the future.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 5);
		// The date field opens its picker on an ACTION_UP touch, not on a click.
		form.findViewById(R.id.et_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Host.idleFor(10);
		DatePickerDialog date = (DatePickerDialog) ((DateDialogFragment) home.getSupportFragmentManager()
				.findFragmentByTag("date picker dialog fragment")).getDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleFor(10);
		// The time dialog fragment is found under the same tag as the date dialog.
		TimePickerDialog time = (TimePickerDialog) ((TimeDialogFragment) home.getSupportFragmentManager()
				.findFragmentByTag("date picker dialog fragment")).getDialog();
		time.updateTime(9, 7);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleFor(10);
		// Calendar months are zero-based, hence +1; the field shows day and month unpadded and
		// minutes in two digits, so 9:07 reads "à 9h07".
		int d = day.get(Calendar.DAY_OF_MONTH), m = day.get(Calendar.MONTH) + 1, y = day.get(Calendar.YEAR);
		assertEquals(d + "/" + m + "/" + y + " à 9h07", Host.text(form, R.id.et_date));

		form.findViewById(R.id.btn_select_contacts).performClick();
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		ContactChooserActivity chooser = chooser(request);
		assertEquals(home.getString(R.string.valider_et_planifier), ((Button) chooser.findViewById(R.id.btn_validate)).getText().toString());
		Host.tap(chooser.getListView(), 0);
		chooser.findViewById(R.id.btn_validate).performClick();
		// Result code 3 marks a planned send.
		assertEquals(3, shadowOf(chooser).getResultCode());

		answer(request, chooser);
		waitForToast(R.string.enregistrement_de_votre_carte);
		String send = Host.last("ecarte_coord.php");
		for (String param : new String[] {"f_jour_cartepostale=" + d, "f_mois_cartepostale=" + m, "f_annee_cartepostale=" + y,
				"f_heure_cartepostale=9", "f_minute_cartepostale=7", "f_liste_email=alice@exemple.fr;"}) {
			assertTrue(send, send.contains(param));
		}
		// Planned sends post no f_envoi_immediat parameter.
		assertFalse(send.contains("f_envoi_immediat"));
		// The queued send is stored locally in Sent under the sender's address.
		assertEquals(1, Host.count(Sent.SENT_CONTENT_URI, "email = ?", "moi@exemple.fr"));
		Host.idleFor(10);
		assertTrue(Host.shown(home) instanceof SentFragment);
	}

	/** A planned send made by the app's own send task, as the plan form does. */
	private void plan(String title) throws InterruptedException {
		// Fills the card's fields the way the plan form would; the date is 10 days ahead, at
		// 86400000 ms per day.
		Card card = new Card();
		card.id = "101";
		card.key = "a7f3";
		card.title = title;
		card.email = "nadia.ferhat+cartes@famille.fr";
		card.destinataires = "alice@exemple.fr;";
		card.planifier = true;
		card.date = System.currentTimeMillis() + 86400000L * 10;
		// Runs the send task directly rather than through the UI, then drains the pending work so
		// the row is stored.
		TaskManager.getInstance(home).execute(new Task(null, TaskManager.TASK_SEND_CARD, card, null));
		Host.drain();
	}

	/**
	 * Checking another tab first forces a real tab change, so the sends fragment is shown anew and
	 * reloads its list.
	 */
	private ListView openEnvois() throws InterruptedException {
		((android.widget.RadioGroup) home.findViewById(R.id.drawer_radio_group)).check(R.id.btn_accueil);
		((android.widget.RadioGroup) home.findViewById(R.id.drawer_radio_group)).check(R.id.btn_envois);
		Host.idleFor(10);
		Host.drain();
		Host.idleFor(10);
		return (ListView) Host.shown(home).getView().findViewById(R.id.list_envois);
	}

	@Test
	public void plannedSendsListModifyAndCancelOrDeleteThem() throws Exception {
		ListView list = openEnvois();
		ToggleButton modify = Host.shown(home).getView().findViewById(R.id.toggle_modify);
		// With no planned sends, the modify toggle does not stay checked.
		modify.performClick();
		assertFalse(modify.isChecked());

		plan("anniversaire de paul");
		plan("fête de léa");
		list = openEnvois();
		ListView envois = list;
		Host.waitUntil("the planned sends", () -> envois.getAdapter().getCount() == 2);
		// the app goes to the background and comes back: the list is shown again
		controller.pause().stop().restart().start().resume();
		Host.waitUntil("the planned sends again", () -> envois.getAdapter().getCount() == 2);
		// Titles are shown in upper case.
		assertEquals("ANNIVERSAIRE DE PAUL", Host.text(Host.row(list, 0), R.id.primary));
		View root = Host.shown(home).getView();
		modify = root.findViewById(R.id.toggle_modify);
		modify.performClick();
		assertTrue(modify.isChecked());
		assertEquals(View.VISIBLE, root.findViewById(R.id.save_layout).getVisibility());
		// Modify mode shows the save bar and each row's checkbox; cancel hides both again.
		assertEquals(View.VISIBLE, Host.row(list, 0).findViewById(R.id.check).getVisibility());
		root.findViewById(R.id.btn_cancel).performClick();
		assertEquals(View.GONE, root.findViewById(R.id.save_layout).getVisibility());
		assertEquals(View.GONE, Host.row(list, 0).findViewById(R.id.check).getVisibility());

		modify.performClick();
		View first = Host.row(list, 0);
		((CheckBox) first.findViewById(R.id.check)).performClick();
		// The checkbox tag holds the row's send id, which is used later to check the deletion.
		String id = (String) first.findViewById(R.id.check).getTag();
		// the checked row's view, recycled for the other row, shows it unchecked, and back again checked
		View recycled = list.getAdapter().getView(1, first, list);
		assertFalse(((CheckBox) recycled.findViewById(R.id.check)).isChecked());
		assertTrue(((CheckBox) list.getAdapter().getView(0, recycled, list).findViewById(R.id.check)).isChecked());
		// Answer 0 taps No, so nothing is removed; answer 1 taps Yes, and only then is the checked
		// send deleted.
		for (int answer : new int[] {0, 1}) {
			root.findViewById(R.id.btn_validate_nexus).performClick();
			IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
			CustomPopupActivity popup = Robolectric.buildActivity(CustomPopupActivity.class, request.intent).setup().get();
			assertEquals(home.getString(R.string.confirm_delete), Host.text(popup.getWindow().getDecorView(), R.id.title));
			popup.findViewById(answer == 1 ? R.id.btn_yes : R.id.btn_no).performClick();
			assertTrue(popup.isFinishing());
			// The popup's result is handed to home with no data intent, as its answer is carried
			// in the result code alone.
			shadowOf(home).receiveResult(request.intent, shadowOf(popup).getResultCode(), null);
			Host.drain();
			Host.idleFor(10);
		}
		Host.waitUntil("the list without the deleted send", () -> envois.getAdapter().getCount() == 1);
		assertEquals("FÊTE DE LÉA", Host.text(Host.row(list, 0), R.id.primary));
		// The deleted id is gone locally, one row remains, and the remove request carries the id
		// as data[0][0].
		assertEquals(0, Host.count(Sent.SENT_CONTENT_URI, "id = ?", id));
		assertEquals(1, Host.count(Sent.SENT_CONTENT_URI, null));
		String remove = Host.last("send_remove.norevue.php");
		assertTrue(remove, remove.contains("data[0][0]=" + id));
	}

	@Test
	public void accountSavesOnlyAValidEmailAndPrefillsTheSendForm() throws Exception {
		home.findViewById(R.id.btn_profile).performClick();
		Host.idleFor(10);
		View account = Host.shown(home).getView();
		assertEquals(home.getString(R.string.enregistrer), Host.text(account, R.id.btn_save));
		type(account, R.id.et_name, "Camille");
		type(account, R.id.et_email, "camille");
		type(account, R.id.et_signature, "Bises, Camille");
		account.findViewById(R.id.btn_save).performClick();
		// An address without a domain is refused, and nothing is written to preferences.
		assertEquals("Adresse e-mail non valide.", ShadowToast.getTextOfLatestToast());
		assertFalse(home.getSharedPreferences("appSettings", Context.MODE_PRIVATE).contains("email"));

		type(account, R.id.et_email, "camille@exemple.fr");
		account.findViewById(R.id.btn_save).performClick();
		assertEquals("Vos informations ont bien été enregistrées", ShadowToast.getTextOfLatestToast());
		assertEquals("camille@exemple.fr", home.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getString("email", null));
		// Once saved, the button label switches from save to modify.
		assertEquals(home.getString(R.string.modifier), Host.text(account, R.id.btn_save));

		home.findViewById(R.id.btn_back).performClick();
		Host.idleFor(10);
		// The send form opened afterwards is prefilled from the saved account values.
		View form = openForm(R.id.btn_envoyer);
		assertEquals("camille@exemple.fr", Host.text(form, R.id.et_email));
		assertEquals("Bises, Camille", Host.text(form, R.id.et_signature));
	}
}
