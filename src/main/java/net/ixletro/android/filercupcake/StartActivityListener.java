/*
 * A dialog click handler that keeps the preferences screen it launches from; the value of the
 * clicked button is ignored.
 */
package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

/**
 * Any button starts the intent built by Intents.createLaunchIntent(true).
 */
class StartActivityListener implements DialogInterface.OnClickListener
{
	final SkinPrefs prefs;
	
	StartActivityListener(final SkinPrefs prefs) { this.prefs = prefs; }
	
	public void onClick(DialogInterface dialog, int button)
	{
		prefs.startActivity(Intents.createLaunchIntent(true));
	}
}
