/*
 * Names the columns and content URI of the envois table in InterContentProvider, used as
 * projection names and ContentValues keys.
 */
package com.privelin.cartes.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Envois implements BaseColumns {
	private Envois() {}

	public static final Uri ENVOIS_CONTENT_URI = Uri.parse("content://com.privelin.cartes.database.InterContentProvider/envois");
	
	public static final String IDENTIFIER = "id";
	public static final String KEY = "key";
	public static final String NAME = "name";
	public static final String EMAIL = "email";
	public static final String DATE = "date";

	/**
	 * All envois columns with _ID first; the schema holds them in a different order.
	 */
	public static final String[] _FULL_PROJECTION = {_ID, IDENTIFIER, NAME, KEY, EMAIL, DATE};
}
