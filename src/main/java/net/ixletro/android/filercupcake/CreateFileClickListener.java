/*
 * Creates or overwrites a file in the current directory, named by the text field, by saving the
 * text into it.
 */
package net.ixletro.android.filercupcake;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

class CreateFileClickListener implements DialogInterface.OnClickListener {
	final Filer filer;
	final EditText nameField;

	CreateFileClickListener(Filer f, EditText nf){
		filer = f;
		nameField = nf;
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		// An empty name does nothing.
		if (nameField.getText().toString().length() <= 0) // no filename entered
			return;

		File f = new File(filer.currentDir, nameField.getText().toString());
		// Existence is checked before saving, since the save creates the file; only a newly
		// created file gets a search-match check and a relisting.
		boolean actionDone, fileExisted = f.exists();
		actionDone = filer.saveTextFile(f);
		if (actionDone){
			FilerUtils.showMessageWithPeriod(filer, R.string.message_done);
			if (!fileExisted){
				filer.checkSearchMatch(f, true);
				filer.startListing(filer.currentDir);
			}
		}
	}
}
