/*
 * Dialog button handler that discards the viewed file by clearing viewFile without saving
 * anything.
 */
package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener{
	final Filer filer;

	CancelClickListener(Filer f){
		filer = f;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		filer.clearViewFile();
	}
}
