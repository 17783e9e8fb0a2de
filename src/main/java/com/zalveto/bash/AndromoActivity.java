package com.zalveto.bash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the content view through the setContentView() hook, sets up
 * the toolbar and hands its colours to onToolbarSwatchReady, and offers the app's entries
 * (activity_000_classes) in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Group id of the navigation entries in the options menu; their item ids are entry indexes.
	 */
	static final int NAVIGATION_GROUP = 1000;

	/**
	 * Ads are loaded this long after the screen is created, once its content is shown.
	 */
	private static final long AD_LOAD_DELAY = 1000L;

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen's parent, the first other entry of its parent classes that is an
	 * activity, can be reached with Up. The answer is kept per screen class and style.
	 */
	public static class ParentChecker {
		private String checkedKey;
		private boolean reachable;

		public boolean isReachable(AndromoActivity activity, String style) {
			String key = activity.getClass().getName() + "/" + style;
			if (!key.equals(checkedKey)) {
				reachable = activity.getParentActivityClass() != null;
				checkedKey = key;
			}
			return reachable;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			}
		}
		getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY);
	}

	/**
	 * The toolbar's colours are handed on once the screen's own onCreate has built its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		int color = -1;
		int foreColor = -1;
		if (toolbar != null && isToolbarEnabled()) {
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable) {
				color = ((ColorDrawable) background).getColor();
			}
			foreColor = ThemeUtils.getTextColor(toolbar.getContext());
		}
		if (getHandleCustomWindowColor() && color != -1) {
			getWindow().setStatusBarColor(color);
		}
		onToolbarSwatchReady(color, foreColor);
	}

	@Override
	protected void onDestroy() {
		getWindow().getDecorView().removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Sets this screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * Receives the toolbar's background and text colours; -1 is no colour.
	 */
	protected void onToolbarSwatchReady(int color, int foreColor) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The app's entries as class names relative to the package; the first other entry that is an
	 * activity is this screen's parent.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the screen has been shown for a moment; screens load their ads here.
	 */
	public void onDelayedAdLoad() {
	}

	private Class<?> getParentActivityClass() {
		String[] names = getParentClassNamesArray();
		for (String name : names) {
			Class<?> cls = entryClass(name);
			if (cls != null && cls != getClass() && Activity.class.isAssignableFrom(cls)) {
				return cls;
			}
		}
		return null;
	}

	private Class<?> entryClass(String name) {
		try {
			return Class.forName(getPackageName() + "." + name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Adds the app's other entries to the options menu, unless hideNavigation is set.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideNavigation) {
		if (!hideNavigation) {
			String[] names = getParentClassNamesArray();
			for (int index = 0; index < names.length; index++) {
				if (entryClass(names[index]) != getClass()) {
					menu.add(NAVIGATION_GROUP, index, Menu.NONE, ActivityTitles.getTitle(this, index));
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getGroupId() == NAVIGATION_GROUP) {
			return openEntry(getParentClassNamesArray()[item.getItemId()]);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An activity entry is started; any other entry is an action with runIntent(Context).
	 */
	private boolean openEntry(String name) {
		Class<?> cls = entryClass(name);
		if (cls == null) {
			return false;
		}
		if (Activity.class.isAssignableFrom(cls)) {
			startActivity(new Intent(this, cls));
			return true;
		}
		try {
			cls.getMethod("runIntent", Context.class).invoke(cls.newInstance(), this);
			return true;
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}
}
