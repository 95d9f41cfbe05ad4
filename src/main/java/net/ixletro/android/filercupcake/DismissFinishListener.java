/*
 * Calls finish on the filer when any button of the attached dialog is pressed, whichever button it
 * is.
 */
package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

// listener for dismiss
class DismissFinishListener implements DialogInterface.OnClickListener {
    final Filer filer;

    DismissFinishListener(Filer filer) {
        this.filer = filer;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        filer.finish();
    }
}
