/*
 * Launches the intent built by Intents.createLaunchIntent, retrying with the false variant if no
 * activity handles the true one.
 */
package net.ixletro.android.filercupcake;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;

class LaunchClickListener implements DialogInterface.OnClickListener {
	final Filer filer;

	LaunchClickListener(Filer f){
		filer = f;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try{
			// An ActivityNotFoundException from the fallback launch is not caught here.
			filer.launchIntent(Intents.createLaunchIntent(true));

		} catch (ActivityNotFoundException e) {
			// not handled, try the other variant
			filer.launchIntent(Intents.createLaunchIntent(false));
		}
	}
}
