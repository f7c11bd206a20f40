/*
 * Static helpers that read colours and resource ids out of the current theme, or out of a toolbar
 * theme laid over it, and derive text and dimmed colours from a Palette swatch.
 */
package com.dalrovik.sinach;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.graphics.Palette;
import android.util.TypedValue;

// Colours of the app's themes.
final class ThemeUtils {

	private ThemeUtils() {
	}

	// the resource id a theme attribute points to, or 0
	static int getResourceAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	// the swatch of a toolbar theme: its colorPrimary
	static Palette.Swatch getSwatch(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// The new theme starts as a copy of the context's theme, so the toolbar style only
		// overrides what it sets.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		TypedValue value = new TypedValue();
		// Dark grey is used when colorPrimary does not resolve.
		int color = theme.resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : Color.DKGRAY;
		return new Palette.Swatch(color, 1);
	}

	static int getTextColor(Palette.Swatch swatch) {
		return swatch.getBodyTextColor();
	}

	// the text colour dimmed, for a mode that is off
	static int getActiveColor(Palette.Swatch swatch, int textColor) {
		// Only alpha is halved: opaque 0xFF becomes 0x7F (255 / 2 = 127), while red, green and
		// blue stay as they are.
		return Color.argb(Color.alpha(textColor) / 2, Color.red(textColor), Color.green(textColor),
				Color.blue(textColor));
	}

	static int getColorAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The result of resolveAttribute is ignored, so an unresolved attribute returns the fresh
		// TypedValue's data, 0.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
