package com.dornemex.ar.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dornemex.ar.R;
import com.dornemex.ar.activity.LoginActivity;

/**
 * Builds the alerts the screens show: a plain message, and the session timeout that leads back
 * to the login screen.
 */
public class AlertFactory {

	public static Dialog makeDilaog(Context context, String title, String message) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null).create();
	}

	// Result 10: the server session has timed out, so the user has to log in again.
	public static Dialog makeTimeoutDilaog(final Context context) {
		return new AlertDialog.Builder(context).setTitle(R.string.timeout_title)
				.setMessage(R.string.timeout_message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(context, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(intent);
					}
				}).create();
	}
}
