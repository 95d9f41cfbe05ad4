/*
 * Hands the name typed in the dialog to the filer's createEntry with true as the second argument
 * whenever a dialog button is pressed.
 */
package net.ixletro.android.filercupcake;

import android.content.DialogInterface;
import android.widget.EditText;

class CreateDirListener implements DialogInterface.OnClickListener {
    final Filer filer;
    final EditText editText;

    CreateDirListener(Filer filer, EditText editText) {
        this.filer = filer;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        String fileName = editText.getText().toString();
        // The boolean that createEntry returns is ignored here, and the field keeps its text
        // afterwards.
        filer.createEntry(fileName, true);
    }
}
