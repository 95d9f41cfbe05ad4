package net.ixletro.android.filercupcake;

import android.content.DialogInterface;
import android.widget.EditText;

class CreateFileDialogListener implements DialogInterface.OnClickListener {
    final Filer filer;
    final EditText editText;

    CreateFileDialogListener(Filer filer, EditText editText) {
        this.filer = filer;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        // Runs the single tap on the locked entry once the code is right. The field is
        // emptied afterwards.
        filer.runTapAfterCode(0, editText.getText().toString());
        editText.setText("");
    }
}
