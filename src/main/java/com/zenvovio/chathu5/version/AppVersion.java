/*
 * Reads the installed package's version name and code as "name#code", then keeps the first three
 * characters of the name as versionPrefix and the code as buildNumber. The other fields keep their
 * initial values.
 */
package com.zenvovio.chathu5.version;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersion {

	public static String versionPrefix = "";
	public static String codeName = "ApplePie";
	public static int buildNumber = 0;
	public static int spare = 0;
	public static String releaseDate = "2015.05.25";

	public static void load(Context context) {

		String bldVerString = buildVersionString(context);
		// The name needs at least three characters and no '#'; "5.2.1" with code 42 gives prefix
		// "5.2" and build 42.
		versionPrefix = bldVerString.split("#")[0].substring(0, 3);

		buildNumber = Integer.parseInt(bldVerString.split("#")[1]);

	}

	private static String buildVersionString(Context context) {
		String versionName;
		// Stays 10 when the package is not found, which gives "1.0#10".
		int versionCode = 10;

		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "1.0";
		}
		return versionName + "#" + versionCode;
	}

}
