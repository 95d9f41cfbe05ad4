package net.ixletro.android.filercupcake;

import android.content.DialogInterface;
import android.widget.EditText;

class CreateDirDialogListener implements DialogInterface.OnClickListener {
    final Filer filer;
    final EditText editText;

    CreateDirDialogListener(Filer filer, EditText editText) {
        this.filer = filer;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        // Runs the double tap on the locked entry once the code is right. The field is
        // emptied afterwards.
        filer.runTapAfterCode(1, editText.getText().toString());
        editText.setText("");
    }
}
