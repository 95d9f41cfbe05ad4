/*
 * Saves the edited text back to viewFile, then clears viewFile; the save runs first because it
 * reads that field.
 */
package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

class ActionClickListener implements DialogInterface.OnClickListener {
	final Filer filer;

	ActionClickListener(Filer f){
		filer = f;
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		filer.saveTextFile(filer.viewFile);
		filer.clearViewFile();
	}
}
