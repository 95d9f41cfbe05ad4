package net.ixletro.android.filercupcake;

import android.content.DialogInterface;
import android.widget.EditText;

class GoToPathListener implements DialogInterface.OnClickListener {
    final Filer filer;
    final EditText editText;

    GoToPathListener(Filer filer, EditText editText) {
        this.filer = filer;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // The entered text is resolved against currentDir.
        ArchiveFile dirTo = new ArchiveFile(filer.currentDir, editText.getText().toString());
        ArchiveFile fileFrom = filer.getFileAt(filer.selectedPosition);
        // An existing target is never renamed onto. Dialog 25 is shown instead, with renameTarget
        // set to the target.
        if(dirTo.exists())
        {
            filer.showDialogId(25);
            filer.renameTarget = dirTo;
        }
        else
        {
            if(filer.renameSafely(fileFrom, dirTo))
            {
                // A directory target restarts the folder count and relists currentDir. The
                // target's parent is announced in both cases.
                if(dirTo.isDirectory())
                {
                    filer.stopDirStatsThread(true);
                    filer.changeDirectory(filer.currentDir);
                }
                filer.sendMountBroadcast(dirTo.getParentFile());
            }
        }
    }
}
