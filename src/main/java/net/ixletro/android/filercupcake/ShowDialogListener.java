package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

/**
 * Any button opens dialog 6 of the prefs activity.
 */
class ShowDialogListener implements DialogInterface.OnClickListener
{
	final SkinPrefs prefs;
	
	ShowDialogListener(final SkinPrefs prefs) { this.prefs = prefs; }
	
	public void onClick(DialogInterface dialog, int button)
	{
		prefs.showDialog(6);
	}
}
