/*
 * Names the columns and content URI of the events table kept by InterContentProvider.
 */
package com.privelin.cartes.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Events implements BaseColumns {
	private Events() {}

	public static final Uri EVENTS_CONTENT_URI = Uri.parse("content://com.privelin.cartes.database.InterContentProvider/events");

	public static final String NAME = "name";
	/**
	 * DATE refers to the TEXT column named "id", and insert passes it as the null-column hack for
	 * this table.
	 */
	public static final String DATE = "id";
	public static final String DATE_TEXT = "date";
	public static final String CATEGORY_ID = "cat_id";
	public static final String NB_SUBCAT = "nb_subcat";

	public static final String[] _FULL_PROJECTION = {_ID, DATE, NAME, DATE_TEXT, CATEGORY_ID, NB_SUBCAT};
}
