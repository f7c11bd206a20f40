/*
 * Gives static facts about the installed app, read from its application info; the class is never
 * instantiated.
 */
package com.dalrovik.sinach;

import android.content.Context;

// Facts about the app.
final class AppInfo {

	private AppInfo() {
	}

	// the app's name, as the launcher shows it; activityIndex names the screen asking
	static String getAppName(Context context, int activityIndex) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
