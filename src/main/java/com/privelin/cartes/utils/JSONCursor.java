package com.privelin.cartes.utils;

import android.database.AbstractCursor;
import android.provider.BaseColumns;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only cursor over a JSONArray of objects. The "_id" column is the row's position; every
 * other column is the object's value under that name, or null when it has none.
 */
public class JSONCursor extends AbstractCursor {

	private final JSONArray mArray;
	private final String[] mColumns;

	public JSONCursor(JSONArray array, String[] columns) {
		mArray = array;
		mColumns = columns;
	}

	@Override
	public int getCount() {
		return mArray.length();
	}

	@Override
	public String[] getColumnNames() {
		return mColumns;
	}

	@Override
	public String getString(int column) {
		if (BaseColumns._ID.equals(mColumns[column])) {
			return String.valueOf(getPosition());
		}
		JSONObject row = mArray.optJSONObject(getPosition());
		return row == null || row.isNull(mColumns[column]) ? null : row.optString(mColumns[column]);
	}

	@Override
	public short getShort(int column) {
		return (short) getLong(column);
	}

	@Override
	public int getInt(int column) {
		return (int) getLong(column);
	}

	@Override
	public long getLong(int column) {
		String value = getString(column);
		return value == null ? 0 : Long.parseLong(value);
	}

	@Override
	public float getFloat(int column) {
		return (float) getDouble(column);
	}

	@Override
	public double getDouble(int column) {
		String value = getString(column);
		return value == null ? 0 : Double.parseDouble(value);
	}

	@Override
	public boolean isNull(int column) {
		return getString(column) == null;
	}
}
