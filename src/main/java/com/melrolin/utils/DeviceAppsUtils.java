/*
 * Asks Misc.isPackageInstalled whether the package named in PRO_PACKAGE is present, judging by
 * package name alone.
 */
package com.melrolin.utils;

import android.content.Context;

/**
 * Questions about other apps on the device.
 */
public class DeviceAppsUtils {

	private static final String PRO_PACKAGE = "com.melrolin";

	/**
	 * @return whether the paid app is installed (asked by the free app)
	 */
	public static boolean isMelrolinProInstalled(Context context) {
		return Misc.isPackageInstalled(PRO_PACKAGE, context);
	}
}
