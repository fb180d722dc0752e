/*
 * Exercises InterContentProvider only through the ContentResolver, under the authority the
 * manifest registers. The count helper queries a URI and closes the cursor after counting. One
 * test runs insert, update and delete on each of the five tables. Another checks that row URIs and
 * unknown paths are refused with IllegalArgumentException for every operation. A third shows that
 * a failing applyBatch leaves none of its operations applied.
 */
package com.privelin.cartes.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** InterContentProvider, through the provider that the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class InterContentProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Null where with no args counts the whole table; the cursor is closed before returning.
	 */
	private int count(Uri uri, String where, String... args) {
		Cursor c = resolver.query(uri, null, where, args, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void eachTableTakesInsertQueryUpdateAndDelete() {
		Uri[] tables = {Events.EVENTS_CONTENT_URI, Catalogue.CATALOGUE_CONTENT_URI, Cards.CARDS_CONTENT_URI,
				Envois.ENVOIS_CONTENT_URI, Sent.SENT_CONTENT_URI};
		String[] columns = {Events.DATE, Catalogue.IDENTIFIER, Cards.IDENTIFIER, Envois.IDENTIFIER, Sent.IDENTIFIER};
		for (int t = 0; t < tables.length; t++) {
			for (String id : new String[] {"1", "2"}) {
				ContentValues values = new ContentValues();
				values.put(columns[t], id);
				Uri row = resolver.insert(tables[t], values);
				// The returned row id equals the row count after the insert: id 1 with 1 row, then
				// id 2 with 2 rows, so ids start at 1 in an empty table.
				assertEquals(count(tables[t], null), ContentUris.parseId(row));
			}
			ContentValues changed = new ContentValues();
			changed.put(columns[t], "3");
			// Changes the value "2" to "3", which must touch exactly one row.
			assertEquals(1, resolver.update(tables[t], changed, columns[t] + " = ?", new String[] {"2"}));
			assertEquals(1, count(tables[t], columns[t] + " = ?", "3"));
			// Removing "1" leaves the single row now holding "3".
			assertEquals(1, resolver.delete(tables[t], columns[t] + " = ?", new String[] {"1"}));
			assertEquals(1, count(tables[t], null));
		}
	}

	@Test
	public void unknownUrisAreRefused() {
		// A table URI with an id appended, such as cards/1, is not accepted; only bare table URIs
		// are.
		Uri row = ContentUris.withAppendedId(Cards.CARDS_CONTENT_URI, 1);
		Uri other = Uri.parse("content://" + InterContentProvider.AUTHORITY + "/users");
		for (Uri uri : new Uri[] {row, other}) {
			try {
				resolver.query(uri, null, null, null, null);
				fail("query " + uri);
			} catch (IllegalArgumentException expected) {
			}
			try {
				resolver.insert(uri, new ContentValues());
				fail("insert " + uri);
			} catch (IllegalArgumentException expected) {
			}
			try {
				resolver.update(uri, new ContentValues(), null, null);
				fail("update " + uri);
			} catch (IllegalArgumentException expected) {
			}
			try {
				resolver.delete(uri, null, null);
				fail("delete " + uri);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void applyBatchKeepsAllOrNothing() throws Exception {
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		batch.add(ContentProviderOperation.newInsert(Sent.SENT_CONTENT_URI).withValue(Sent.IDENTIFIER, "9").build());
		batch.add(ContentProviderOperation.newInsert(Envois.ENVOIS_CONTENT_URI).withValue(Envois.IDENTIFIER, "9").build());
		assertEquals(2, resolver.applyBatch(InterContentProvider.AUTHORITY, batch).length);

		// The batch keeps its two valid inserts, then adds a delete of all Sent rows and an insert
		// on a row URI, which is refused.
		batch.add(ContentProviderOperation.newDelete(Sent.SENT_CONTENT_URI).build());
		batch.add(ContentProviderOperation.newInsert(ContentUris.withAppendedId(Sent.SENT_CONTENT_URI, 1)).build());
		try {
			resolver.applyBatch(InterContentProvider.AUTHORITY, batch);
			fail("a batch with an unknown URI");
		} catch (IllegalArgumentException expected) {
		}
		// Without rollback, Sent would have 0 rows after the delete and Envois 2; 1 each means
		// none of the failed batch's steps were kept.
		assertEquals(1, count(Sent.SENT_CONTENT_URI, null));
		assertEquals(1, count(Envois.ENVOIS_CONTENT_URI, null));
	}
}
