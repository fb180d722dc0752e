/*
 * Names the columns and content URI of the cards table that InterContentProvider creates and
 * serves. Callers use these constants as projection names and ContentValues keys so that they
 * match the table's schema.
 */
package com.privelin.cartes.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Cards implements BaseColumns {
	private Cards() {}

	public static final Uri CARDS_CONTENT_URI = Uri.parse("content://com.privelin.cartes.database.InterContentProvider/cards");

	public static final String IDENTIFIER = "id";
	public static final String NAME = "name";
	public static final String KEY = "key";
	public static final String URL_MINI = "url_mini";
	public static final String URL_FICHE = "url_fiche";
	public static final String URL_IMG = "url_img";
	public static final String URL_VIDEO = "url_video";
	public static final String PARENT_ID = "parent_id";
	
	/**
	 * Every column of the cards table, with the BaseColumns _ID row key first, in the order a
	 * cursor built from it returns them.
	 */
	public static final String[] _FULL_PROJECTION = {_ID, IDENTIFIER, NAME, KEY, URL_MINI, URL_FICHE, URL_IMG, URL_VIDEO, PARENT_ID};
}
