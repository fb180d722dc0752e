/*
 * Serves five SQLite tables through a ContentProvider, with one URI per table. Each of query,
 * insert, update and delete maps the URI to a table with sUriMatcher and runs the call on the
 * database that DatabaseHelper opens. Changes are announced through the ContentResolver, and query
 * cursors watch their URI, so readers refresh after writes. applyBatch runs a list of operations
 * inside a single transaction.
 */
package com.privelin.cartes.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class InterContentProvider extends ContentProvider {
	public static final String AUTHORITY = "com.privelin.cartes.database.InterContentProvider";
	
	// Events table
	public static final String EVENT_TABLE_NAME = "events";
	/**
	 * Codes returned by sUriMatcher. Each table has exactly one code, and every switch below
	 * branches on these values.
	 */
	public static final int EVENT_ID = 1;
	
	// Catalogue table
	public static final String CATALOGUE_TABLE_NAME = "catalogue";
	public static final int CATALOGUE_ID = 2;
	
	// Cards table
	public static final String CARDS_TABLE_NAME = "cards";
	public static final int CARDS_ID = 3;
	
	// Envois table
	public static final String ENVOIS_TABLE_NAME = "envois";
	public static final int ENVOIS_ID = 4;
	
	// Sent table
	public static final String SENT_TABLE_NAME = "sent";
	public static final int SENT_ID = 5;
	
    private static final UriMatcher sUriMatcher;
    static {
        // Only the bare table paths are registered. A URI with a row id appended, like the one
        // insert returns, gives NO_MATCH, and every operation then throws
        // IllegalArgumentException.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, EVENT_TABLE_NAME, EVENT_ID);
        sUriMatcher.addURI(AUTHORITY, CATALOGUE_TABLE_NAME, CATALOGUE_ID);
        sUriMatcher.addURI(AUTHORITY, CARDS_TABLE_NAME, CARDS_ID);
        sUriMatcher.addURI(AUTHORITY, ENVOIS_TABLE_NAME, ENVOIS_ID);
        sUriMatcher.addURI(AUTHORITY, SENT_TABLE_NAME, SENT_ID);
    }

    private static final String DATABASE_NAME = "internaute.db";
    /**
     * Opening a database stored under a different version runs onUpgrade, which discards all
     * stored rows.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Creates the schema on first open and rebuilds it on version change. Column names come from
     * the Events, Catalogue, Cards, Envois and Sent constant classes.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION );
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Because Events.DATE is "id", this table gets a TEXT column named "id" that sits next
            // to the _ID key.
            db.execSQL(
            		"CREATE TABLE " + EVENT_TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            		Events.DATE + " TEXT," +
            		Events.NAME + " TEXT," +
            		Events.DATE_TEXT + " TEXT," +
            		Events.CATEGORY_ID + " TEXT," +
            		Events.NB_SUBCAT + " INTEGER" +
            		");"
            	);
            db.execSQL(
            		"CREATE TABLE " + CATALOGUE_TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            		Catalogue.IDENTIFIER + " TEXT," +
            		Catalogue.PARENT_ID + " TEXT," +
            		Catalogue.NAME + " TEXT," +
            		Catalogue.URL_MINI + " TEXT," +
            		Catalogue.NB_RESOURCE + " INTEGER," +
            		Catalogue.NB_SUBCAT + " INTEGER" +
            		");"
            	);
            db.execSQL(
            		"CREATE TABLE " + CARDS_TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            		Cards.IDENTIFIER + " TEXT," +
            		Cards.PARENT_ID + " TEXT," +
            		Cards.KEY + " TEXT," +
            		Cards.NAME + " TEXT," +
            		Cards.URL_MINI + " TEXT," +
            		Cards.URL_FICHE + " TEXT," +
            		Cards.URL_IMG + " TEXT," +
            		Cards.URL_VIDEO + " TEXT" +
            		");"
            	);
            db.execSQL(
            		"CREATE TABLE " + ENVOIS_TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            		Envois.IDENTIFIER + " TEXT," +
            		Envois.KEY + " TEXT," +
            		Envois.NAME + " TEXT," +
            		Envois.EMAIL + " TEXT," +
            		Envois.DATE + " TEXT" +
            		");"
            	);
            db.execSQL(
            		"CREATE TABLE " + SENT_TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            		Sent.IDENTIFIER + " TEXT," +
            		Sent.KEY + " TEXT," +
            		Sent.EMAIL + " TEXT" +
            		");"
            	);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration is done: all five tables and their rows are dropped, and onCreate then
            // builds them again empty.
            db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + CATALOGUE_TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + CARDS_TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + ENVOIS_TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + SENT_TABLE_NAME + ";");
            onCreate(db);
        }
    }

    // Provider specific code
    
    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here. The file is opened later, on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
		// Picks the table from the URI; selection, projection and sortOrder are passed on
		// unchanged.
		switch (sUriMatcher.match(uri)) {
			case EVENT_ID:
				qb.setTables(EVENT_TABLE_NAME);
				break;
			case CATALOGUE_ID:
				qb.setTables(CATALOGUE_TABLE_NAME);
				break;
			case CARDS_ID:
				qb.setTables(CARDS_TABLE_NAME);
				break;
			case ENVOIS_ID:
				qb.setTables(ENVOIS_TABLE_NAME);
				break;
			case SENT_ID:
				qb.setTables(SENT_TABLE_NAME);
				break;
			default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The two nulls mean no GROUP BY and no HAVING clause.
        Cursor c = qb.query(
        		db,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder
        );

        // The cursor watches this URI, so the notifyChange calls in insert, update and delete let
        // its observers requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        // Copies the caller's values so the insert works on its own instance; a null argument
        // becomes an empty set.
        if (initialValues != null) {
          values = new ContentValues(initialValues);
        } else {
          values = new ContentValues();
        }
        
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId;
        
		switch (sUriMatcher.match(uri)) {
			case EVENT_ID:
				// The second argument is SQLite's null-column hack: with empty values, the row is
				// inserted with NULL in that column instead of failing.
				rowId = db.insert(EVENT_TABLE_NAME, Events.DATE, values);
				break;
			case CATALOGUE_ID:
				rowId = db.insert(CATALOGUE_TABLE_NAME, Catalogue.IDENTIFIER, values);
				break;
			case CARDS_ID:
				rowId = db.insert(CARDS_TABLE_NAME, Cards.IDENTIFIER, values);
				break;
			case ENVOIS_ID:
				rowId = db.insert(ENVOIS_TABLE_NAME, Envois.IDENTIFIER, values);
				break;
			case SENT_ID:
				rowId = db.insert(SENT_TABLE_NAME, Sent.IDENTIFIER, values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
        // SQLiteDatabase.insert returns -1 on failure. A success gives a URI such as
        // ".../cards/7", and that URI is what gets notified.
        if (rowId > 0) {
	        Uri insertUri = ContentUris.withAppendedId(uri, rowId);
	        getContext().getContentResolver().notifyChange(insertUri, null);
	        return insertUri;
        }
        // Callers get an exception rather than a null URI when the row was not written.
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
    	// A null where deletes every row of the table.
    	int count;
		switch (sUriMatcher.match(uri)) {
			case EVENT_ID:
				count = db.delete(EVENT_TABLE_NAME, where, whereArgs);
				break;
			case CATALOGUE_ID:
				count = db.delete(CATALOGUE_TABLE_NAME, where, whereArgs);
				break;
			case CARDS_ID:
				count = db.delete(CARDS_TABLE_NAME, where, whereArgs);
				break;
			case ENVOIS_ID:
				count = db.delete(ENVOIS_TABLE_NAME, where, whereArgs);
				break;
			case SENT_ID:
				count = db.delete(SENT_TABLE_NAME, where, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
        
        // Observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
    	// A null where updates every row of the table.
    	int count;
		switch (sUriMatcher.match(uri)) {
			case EVENT_ID:
				count = db.update(EVENT_TABLE_NAME, values, where, whereArgs);
				break;
			case CATALOGUE_ID:
				count = db.update(CATALOGUE_TABLE_NAME, values, where, whereArgs);
				break;
			case CARDS_ID:
				count = db.update(CARDS_TABLE_NAME, values, where, whereArgs);
				break;
			case ENVOIS_ID:
				count = db.update(ENVOIS_TABLE_NAME, values, where, whereArgs);
				break;
			case SENT_ID:
				count = db.update(SENT_TABLE_NAME, values, where, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
        
        // As in delete, the notification goes out whatever the number of rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
      }
    
    
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Each operation's apply calls back into insert, update or delete. Those get the same
		// writable database from the helper, so every write joins this transaction.
		db.beginTransaction();
		
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// Passing results and i lets an operation use values from earlier results in this
				// batch, through back-references.
				results[i] = operations.get(i).apply(this, results, i);
			}
			// This is reached only if no operation threw. Otherwise endTransaction rolls back
			// every write in the batch, although notifications already sent by insert, update or
			// delete stay sent.
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
    


}
