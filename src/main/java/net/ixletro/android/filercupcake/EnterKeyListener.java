/*
 * Starts a search with true when the keyboard's search action fires in the text view. Any other
 * action returns false, so the view keeps its default handling.
 */
package net.ixletro.android.filercupcake;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class EnterKeyListener implements TextView.OnEditorActionListener {
    final Filer filer;

    EnterKeyListener(Filer filer) {
        this.filer = filer;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean consumed = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            filer.startSearch(true);
            consumed = true;
        }
        return consumed;
    }
}
