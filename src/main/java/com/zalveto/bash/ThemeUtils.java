package com.zalveto.bash;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from a context's theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour a theme attribute holds, or 0 when the theme does not set it.
	 */
	static int getColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource id a theme attribute refers to, or 0 when the theme does not set it.
	 */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, false)
				&& value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour.
	 */
	static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The active colour faded by the theme's disabled alpha.
	 */
	static int getInactiveColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
				Color.green(activeColor), Color.blue(activeColor));
	}
}
