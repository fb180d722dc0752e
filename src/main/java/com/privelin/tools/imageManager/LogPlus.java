package com.privelin.tools.imageManager;

import android.util.Log;

/**
 * Log helper with the application's tag.
 */
public final class LogPlus {

	private static final String TAG = "Cartes";

	private LogPlus() {
	}

	public static void w(String message) {
		Log.w(TAG, message);
	}
}
