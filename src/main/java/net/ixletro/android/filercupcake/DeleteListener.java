package net.ixletro.android.filercupcake;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

class DeleteListener implements DialogInterface.OnClickListener {
    final Filer filer;
    final EditText editText;

    DeleteListener(Filer filer, EditText editText) {
        this.filer = filer;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        String fileName = editText.getText().toString();
        // Passes false as the second argument. The search match for that path is rechecked only
        // when createEntry returns true.
        if (filer.createEntry(fileName, false)) {
            filer.checkSearchMatch(new File(filer.currentDir, fileName), true);
        }
    }
}
