/*
 * Static helpers that read device and package facts from Android: a device id built from two
 * system identifiers, the app's version name and package name looked up through the package
 * manager, and the screen density. The version and package lookups return an empty string when the
 * package is not found.
 */
package com.torretia.http;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class Utils {

	/**
	 * Builds a UUID from the string hash codes of ANDROID_ID and the telephony device id, so the
	 * same pair always gives the same id; either value that is missing is replaced by the same
	 * fixed string before hashing.
	 */
	public static String getIdentifiantTerminal(final ContextWrapper contextWrapper, final ContentResolver contentResolver) {
		final TelephonyManager tm = (TelephonyManager) contextWrapper.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice, androidId;
		androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
		tmDevice = tm.getDeviceId();
		if (androidId == null) {
			androidId  = "123456789";
		}
		if (tmDevice == null) {
			tmDevice = "123456789";
		}

		// Each 32-bit hash code is sign-extended into one of the UUID's two 64-bit halves, so the
		// upper 32 bits of each half are all ones or all zeros, following the sign of the hash.
		UUID deviceUUID = new UUID(androidId.hashCode(), tmDevice.hashCode());
		return deviceUUID.toString();
	}

	public static String getApplicationVersion(final ContextWrapper contextWrapper) {
		String version = "";
		try {
			PackageInfo packageInfo = contextWrapper.getPackageManager().getPackageInfo(contextWrapper.getApplicationContext().getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();	
		}
		return version;
	}
	
	public static String getApplicationPackageName(final ContextWrapper contextWrapper) {
		String packageName = "";
		try {
			PackageInfo packageInfo = contextWrapper.getPackageManager().getPackageInfo(contextWrapper.getApplicationContext().getPackageName(), 0);
			packageName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();	
		}
		return packageName;
	}
	
	/**
	 * Display density scale factor, such as 2.0 on a screen at twice the baseline density;
	 * RestClient sends it as text.
	 */
	public static float getDensity(final ContextWrapper contextWrapper) {
		return contextWrapper.getResources().getDisplayMetrics().density;
	}

}
