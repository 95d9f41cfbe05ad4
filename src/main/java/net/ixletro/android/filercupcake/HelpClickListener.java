/*
 * Dialog button handler that asks Filer to show the dialog with id 22.
 */
package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

class HelpClickListener implements DialogInterface.OnClickListener {
	final Filer filer;

	HelpClickListener(Filer f){
		filer = f;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		filer.showDialogId(22);
	}
}
