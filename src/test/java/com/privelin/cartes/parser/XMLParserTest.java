/*
 * Feeds small inline XML documents to XMLParser, then reads back what it stored through the app's
 * content resolver. The events, queued sends, catalogue and cards tables are checked, as well as
 * the alarms scheduled on the shadow AlarmManager and the quota kept in shared preferences. Each
 * check joins one column of every row into a semicolon-separated string and compares it with the
 * expected list. Some tests reuse one parser for several documents, and others use a fresh parser
 * for each, because reuse is itself one of the rules under test.
 */
package com.privelin.cartes.parser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.privelin.cartes.database.Cards;
import com.privelin.cartes.database.Catalogue;
import com.privelin.cartes.database.Envois;
import com.privelin.cartes.database.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The rules of the feeds that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static ByteArrayInputStream xml(String text) {
		// XML without an encoding declaration is read as UTF-8, so accented text reaches the
		// parser as it would from a real feed.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Queries every row of uri, sorted by order (null leaves the order to the provider), and
	 * appends each value of column followed by ';'. StringBuilder appends a null value as the text
	 * "null", which is how a missing child shows up: "Un;null;".
	 */
	private String column(Uri uri, String column, String order) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, order);
		StringBuilder values = new StringBuilder();
		while (c.moveToNext()) {
			values.append(c.getString(c.getColumnIndex(column))).append(';');
		}
		c.close();
		return values.toString();
	}

	@Test
	public void eventsReplaceTheTableAndOnlyThoseMoreThanThreeDaysAheadGetAnAlarm() {
		// dd/MM/yyyy is the form the d attribute uses. The dates are set 2 and 10 days from now,
		// one on each side of the three-day limit in the test's name.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		String soon = format.format(new Date(System.currentTimeMillis() + 86400000L * 2));
		String later = format.format(new Date(System.currentTimeMillis() + 86400000L * 10));
		String event = "<e d=\"%s\" c=\"20\" nsc=\"0\"><l>%s</l><d>%s</d></e>";
		// This event in the past must not survive the next parse, which is expected to replace the
		// whole table.
		new XMLParser(app).parseEventsXML(xml("<events>" + String.format(event, "01/01/2000", "Ancien", "x") + "</events>"));
		// The event with an unparsable date is still stored but, like the one two days away, gets
		// no alarm, which leaves one alarm in all.
		new XMLParser(app).parseEventsXML(xml("<events>" + String.format(event, soon, "Bientôt", soon)
				+ String.format(event, later, "Jules &amp; Lou", later) + String.format(event, "pas une date", "Sans date", "?") + "</events>"));
		// The &amp; entity is stored decoded as &, and sorting by _id gives the rows back in
		// document order.
		assertEquals("Bientôt;Jules & Lou;Sans date;", column(Events.EVENTS_CONTENT_URI, Events.NAME, "_id"));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		// The alarm's PendingIntent wraps an intent whose "event" extra names the event it was set
		// for.
		assertEquals("Jules & Lou", shadowOf(shadowOf(am).getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("event"));

		// read again, with another event in the second place: its alarm carries that event
		new XMLParser(app).parseEventsXML(xml("<events>" + String.format(event, soon, "Bientôt", soon) + String.format(event, later, "Paul", later) + "</events>"));
		// Still one alarm after the re-read: the new schedule replaces the earlier one and its
		// event, rather than adding to it.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		assertEquals("Paul", shadowOf(shadowOf(am).getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("event"));
	}

	@Test
	public void anEntryWithoutAChildHasNoneOfThePreviousEntrysValue() {
		// Ten days ahead, so the date parses and both events are stored.
		String far = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 86400000L * 10));
		// The second e has no <l>, so its name must come out null rather than the "Un" left over
		// from the first entry.
		new XMLParser(app).parseEventsXML(xml("<events><e d=\"" + far + "\" c=\"1\" nsc=\"0\"><l>Un</l><d>x</d></e><e d=\""
				+ far + "\" c=\"2\" nsc=\"0\"><d>y</d></e></events>"));
		assertEquals("Un;null;", column(Events.EVENTS_CONTENT_URI, Events.NAME, "_id"));
		// The same rule is applied to the other feeds: a queued send without <e>, a category
		// without <p> and a selection card without <m>.
		new XMLParser(app).parseQueuedCardsXML(xml("<envois><c i=\"1\" k=\"a\"><l>Un</l><e>moi@exemple.fr</e></c><c i=\"2\" k=\"b\"><l>Deux</l></c></envois>"));
		assertEquals("moi@exemple.fr;null;", column(Envois.ENVOIS_CONTENT_URI, Envois.EMAIL, "_id"));
		new XMLParser(app).parseCatalogueXML(xml("<cs><c i=\"1\"><l>Un</l><p>un.png</p></c><c i=\"2\"><l>Deux</l></c></cs>"), null);
		assertEquals("un.png;null;", column(Catalogue.CATALOGUE_CONTENT_URI, "url_mini", "_id"));
		new XMLParser(app).parseSelectionXML(xml("<s><r i=\"1\" k=\"a\"><l>Un</l><m>un.mp4</m></r><r i=\"2\" k=\"b\"><l>Deux</l></r></s>"));
		assertEquals("un.mp4;null;", column(Cards.CARDS_CONTENT_URI, "url_video", "_id"));
	}

	@Test
	public void eachParseOfOneParserAppliesOnlyItsOwnDocument() {
		// One parser reused for two documents with different category ids. Each parse must store
		// only its own row, giving exactly "Un;Deux;" and no repeat of the first document.
		XMLParser parser = new XMLParser(app);
		parser.parseCardsXML(xml("<cards><r i=\"1\" k=\"a\"><l>Un</l></r></cards>"), "20");
		parser.parseCardsXML(xml("<cards><r i=\"2\" k=\"b\"><l>Deux</l></r></cards>"), "30");
		assertEquals("Un;Deux;", column(Cards.CARDS_CONTENT_URI, Cards.NAME, "_id"));
	}

	@Test
	public void catalogueLevelsAndQueuedSendsReplaceWhatWasStored() {
		// A lone <c> root with a null parent, then the children of category 1. Only the second
		// document's row must remain, with the parent id that was passed in.
		new XMLParser(app).parseCatalogueXML(xml("<c i=\"1\"><l>Racine</l><nr>3</nr><nsc>1</nsc></c>"), null);
		new XMLParser(app).parseCatalogueXML(xml("<cs><c i=\"2\"><l>Fille &amp; fils</l><nr>1</nr><nsc>0</nsc></c></cs>"), "1");
		assertEquals("Fille & fils;", column(Catalogue.CATALOGUE_CONTENT_URI, Catalogue.NAME, null));
		assertEquals("1;", column(Catalogue.CATALOGUE_CONTENT_URI, Catalogue.PARENT_ID, null));

		String queued = "<c i=\"%s\" k=\"k\"><l>%s</l><d>01/01/2030 10:00</d><e>moi@exemple.fr</e></c>";
		// Sends 7 and 8, then a list holding only 8. Send 7 must be gone, and 8 stored once with
		// its e-mail and decoded title.
		new XMLParser(app).parseQueuedCardsXML(xml("<envois>" + String.format(queued, "7", "Un") + String.format(queued, "8", "Paul &amp; Marie") + "</envois>"));
		new XMLParser(app).parseQueuedCardsXML(xml("<envois>" + String.format(queued, "8", "Paul &amp; Marie") + "</envois>"));
		assertEquals("8;", column(Envois.ENVOIS_CONTENT_URI, Envois.IDENTIFIER, null));
		assertEquals("moi@exemple.fr;", column(Envois.ENVOIS_CONTENT_URI, Envois.EMAIL, null));
		assertEquals("Paul & Marie;", column(Envois.ENVOIS_CONTENT_URI, Envois.NAME, null));
	}

	@Test
	public void aCardOfTheSelectionAndOfACategoryHasARowUnderEach() {
		// One card given once in the selection and once under category 20. The parent ids
		// "selection" and "20" show that it keeps a separate row under each.
		String card = "<r i=\"201\" k=\"e1b5\"><l>Chalet &amp; cheminée</l><t>t</t><p>p</p><u>u</u><m>m</m></r>";
		new XMLParser(app).parseSelectionXML(xml("<selection>" + card + "</selection>"));
		new XMLParser(app).parseCardsXML(xml("<cards>" + card + "</cards>"), "20");
		assertEquals("selection;20;", column(Cards.CARDS_CONTENT_URI, Cards.PARENT_ID, "_id"));
		assertEquals("Chalet & cheminée;Chalet & cheminée;", column(Cards.CARDS_CONTENT_URI, Cards.NAME, "_id"));
	}

	@Test
	public void remainingQuotaIsKeptUnlessTheAnswerHasNoNumber() {
		// The second answer has a non-numeric n, so the stored 7 must stay rather than fall back
		// to getInt's default of 0.
		new XMLParser(app).parseRemainingXML(xml("<p n=\"7\"/>"));
		new XMLParser(app).parseRemainingXML(xml("<p n=\"beaucoup\"/>"));
		assertEquals(7, app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getInt("facebook_remaining", 0));
	}
}
