/*
 * Locks entries with the code typed in the dialog. If the tapped entry belongs to the selection,
 * every selected entry is locked. Otherwise only the tapped entry is locked. The code is then
 * remembered, the field is emptied, and a tip may be shown.
 */
package net.ixletro.android.filercupcake;

import android.content.DialogInterface;
import android.widget.EditText;

class LockSelectionListener implements DialogInterface.OnClickListener {
    final Filer filer;
    final EditText editText;

    LockSelectionListener(Filer filer, EditText editText) {
        this.filer = filer;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        ArchiveFile file = filer.getFileAt(filer.selectedPosition);

        String code = editText.getText().toString();

        if(filer.selection.contains(file))
        {
            // lock every selected file
            for (ArchiveFile f : filer.selection)
            {
                filer.setFileLocked(true, f, code);
            }
            // The selection is cleared after the loop rather than inside it, so the collection is
            // not changed while it is being iterated.
            filer.clearSelection();
        }
        else
        {
            filer.setFileLocked(true, file, code);
        }

        filer.addEnteredCode(code);
        editText.setText("");
        FilerUtils.showTipIfNeeded(filer, R.string.tip_hide_after_lock, 1);
    }
}
