package com.zalveto.bash;

import android.content.Context;

/**
 * The titles of the app's entries: entry i of activity_000_classes is titled by the string
 * resource named after it, "<entry>_activity_title".
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The title of entry index, or "" for an index outside the entries.
	 */
	static String getTitle(Context context, int index) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= names.length) {
			return "";
		}
		int resId = context.getResources().getIdentifier(names[index] + "_activity_title", "string",
				context.getPackageName());
		return resId != 0 ? context.getString(resId) : names[index];
	}
}
