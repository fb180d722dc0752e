package com.privelin.cartes.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column contract for the sent table. Unlike envois, a row holds no name or date.
 */
public final class Sent implements BaseColumns {
	private Sent() {}

	public static final Uri SENT_CONTENT_URI = Uri.parse("content://com.privelin.cartes.database.InterContentProvider/sent");
	
	public static final String IDENTIFIER = "id";
	public static final String KEY = "key";
	public static final String EMAIL = "email";

	public static final String[] _FULL_PROJECTION = {_ID, IDENTIFIER, KEY, EMAIL};
}
