/*
 * Checks the typed code against the passcode of blockedDir. A match remembers the code, shows the
 * file grid and clears blockedDir. Any other result finishes the activity.
 */
package net.ixletro.android.filercupcake;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class PasswordConfirmListener implements DialogInterface.OnClickListener {
    final Filer filer;
    final EditText editText;

    PasswordConfirmListener(Filer filer, EditText editText) {
        this.filer = filer;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        String enteredCode = editText.getText().toString();
        if (filer.checkPasscode(filer.blockedDir, enteredCode)) {
            // correct code given
            filer.addEnteredCode(enteredCode);
            filer.fileGrid.setVisibility(View.VISIBLE);
            // blockedDir is cleared only after checkPasscode has read it.
            filer.blockedDir = null;
        } else {
            // no code or wrong code
            filer.finish();
        }
    }
}
