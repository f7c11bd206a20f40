/*
 * Robolectric shadow of Activity that routes showDialog, dismissDialog and removeDialog to
 * Activity's real code through a reflector, and reads managed dialogs straight from the activity's
 * fields.
 */
package com.dalrovik.sinach;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's managed dialogs as a device runs them: Robolectric's ShadowActivity prepares a dialog
 * only when it creates it, does not dismiss a removed one, and keeps them out of the activity's
 * saved state. This runs Activity's own showDialog and removeDialog instead.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Real.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Real.class, realActivity).removeDialog(id);
	}

	// the managed dialog with this id, or null
	@Override
	public Dialog getDialogById(int id) {
		// mManagedDialogs can be null before any dialog has been shown, hence the check.
		SparseArray<?> dialogs = ReflectionHelpers.getField(realActivity, "mManagedDialogs");
		Object managed = dialogs == null ? null : dialogs.get(id);
		// Each entry wraps its dialog in the field mDialog; an unknown id gives null.
		return managed == null ? null : ReflectionHelpers.getField(managed, "mDialog");
	}

	@ForType(Activity.class)
	interface Real {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
