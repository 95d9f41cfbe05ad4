/*
 * Runs the Delete file action only when the user confirms with the positive button; other buttons
 * do nothing.
 */
package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

class DeleteClickListener implements DialogInterface.OnClickListener {
	final Filer filer;

	DeleteClickListener(Filer f){
		filer = f;
	}

	 @Override
	 public void onClick(DialogInterface dialog, int which) {
		 if (which == DialogInterface.BUTTON_POSITIVE)
			 filer.runFileAction("Delete", true);
	 }
}
