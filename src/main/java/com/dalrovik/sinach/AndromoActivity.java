/*
 * Gives every screen the same start: onCreate lets the subclass set its layout, then searches the
 * whole window for a Toolbar and makes it the action bar. The up arrow shows when the subclass
 * says a parent is reachable. After creation, onPostCreate reads the theme's toolbar_theme
 * attribute and, when it is set and the toolbar is on, passes that swatch's colour and matching
 * text colour to onToolbarSwatchReady. Subclasses supply the layout and the yes/no answers through
 * the abstract methods, and NavigationHelper decides reachability from getParentClassNamesArray.
 */
package com.dalrovik.sinach;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the app's screens: sets the subclass's layout and its toolbar as the action bar, and
 * reports the toolbar's colours through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before the window's views are searched for a toolbar below.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findToolbar(getWindow().getDecorView());
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	// the toolbar's colours are handed on once the subclass has built its views
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
		// A zero attribute means the theme sets no toolbar theme, so no colours are reported.
		if (isToolbarEnabled() && toolbarTheme != 0) {
			Palette.Swatch swatch = ThemeUtils.getSwatch(this, toolbarTheme);
			onToolbarSwatchReady(swatch.getRgb(), ThemeUtils.getTextColor(swatch));
		}
	}

	// the first Toolbar in the layout
	private static Toolbar findToolbar(View view) {
		if (view instanceof Toolbar) {
			return (Toolbar) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			// Depth first in child order, so a toolbar nested in an earlier child wins over one in
			// a later sibling.
			for (int i = 0; i < group.getChildCount(); i++) {
				Toolbar toolbar = findToolbar(group.getChildAt(i));
				if (toolbar != null) {
					return toolbar;
				}
			}
		}
		return null;
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Lets a subclass finish its own menu; returning true shows it.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
		return true;
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/**
	 * Tells whether a screen has a parent screen to go up to.
	 */
	public static class NavigationHelper {

		public boolean isReachable(AndromoActivity activity, String style) {
			// Reachable when any parent name differs from this activity's own simple class name,
			// so an empty array, or one holding only that name, gives false. For example, parents
			// {"MainActivity"} asked from MainActivity give false, and asked from DetailActivity
			// give true.
			String own = activity.getClass().getSimpleName();
			for (String name : activity.getParentClassNamesArray()) {
				if (!name.equals(own)) {
					return true;
				}
			}
			return false;
		}
	}
}
