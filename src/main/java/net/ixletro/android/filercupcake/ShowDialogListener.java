package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

/**
 * Any button opens the prefs activity's about dialog.
 */
class ShowDialogListener implements DialogInterface.OnClickListener
{
	final SkinPrefs prefs;
	
	ShowDialogListener(final SkinPrefs prefs) { this.prefs = prefs; }
	
	public void onClick(DialogInterface dialog, int button)
	{
		prefs.showDialog(SkinPrefs.DIALOG_ABOUT);
	}
}
