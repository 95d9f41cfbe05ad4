/*
 * Saves the icon set picked in a list dialog as a skin preference, chosen by the clicked item's
 * index, then has the preferences screen refresh its samples.
 */
package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

class IconSetClickListener implements DialogInterface.OnClickListener
{
	final SkinPrefs prefs;
	final String[] iconSets;
	
	IconSetClickListener(final SkinPrefs prefs, final String[] iconSets)
		{ this.prefs = prefs; this.iconSets = iconSets; }
	
	public void onClick(DialogInterface dialog, int item)
	{
		final String iconSet = iconSets[item];
		prefs.putStringPref(R.string.prefs_key_skin_icon_set, iconSet);
		prefs.refreshSamples();
	}
}
