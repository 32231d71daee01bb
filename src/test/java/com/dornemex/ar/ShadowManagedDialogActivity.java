package com.dornemex.ar;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's showDialog skips the dialog's onCreate before onPrepareDialog, which Android runs,
 * so a dialog's own views can't be found there; this lets Android's showDialog run.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

	@ForType(Activity.class)
	interface ActivityShowDialog {
		@Direct
		boolean showDialog(int id, Bundle args);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityShowDialog.class, realActivity).showDialog(id, args);
	}
}
