/*
 * Names the columns and content URI of the catalogue table kept by InterContentProvider, for use
 * as projection names and ContentValues keys.
 */
package com.privelin.cartes.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Catalogue implements BaseColumns {
	private Catalogue() {}

	public static final Uri CATALOGUE_CONTENT_URI = Uri.parse("content://com.privelin.cartes.database.InterContentProvider/catalogue");

	public static final String IDENTIFIER = "id";
	public static final String NAME = "name";
	public static final String URL_MINI = "url_mini";
	/**
	 * NB_RESOURCE and NB_SUBCAT map to INTEGER columns in the schema; every other named column is
	 * TEXT.
	 */
	public static final String NB_RESOURCE = "nb_res";
	public static final String NB_SUBCAT = "nb_cat";
	public static final String PARENT_ID = "parent_id";

	public static final String[] _FULL_PROJECTION = {_ID, IDENTIFIER, NAME, URL_MINI, NB_RESOURCE, NB_SUBCAT, PARENT_ID};

}
