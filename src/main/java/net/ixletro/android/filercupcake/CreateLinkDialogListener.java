package net.ixletro.android.filercupcake;

import android.content.DialogInterface;
import android.widget.EditText;

class CreateLinkDialogListener implements DialogInterface.OnClickListener {
    final Filer filer;
    final EditText editText;

    CreateLinkDialogListener(Filer filer, EditText editText) {
        this.filer = filer;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        // Runs the long tap on the locked entry once the code is right. The field is
        // emptied afterwards.
        filer.runTapAfterCode(2,
                editText.getText().toString()
        );
        editText.setText("");
    }
}
