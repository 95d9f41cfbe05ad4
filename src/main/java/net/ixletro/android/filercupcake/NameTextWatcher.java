/*
 * Watches edits to the text and marks it as changed through UI flag 32.
 */
package net.ixletro.android.filercupcake;

import android.text.Editable;
import android.text.TextWatcher;

class NameTextWatcher implements TextWatcher {
	final Filer filer;

	NameTextWatcher(Filer f){
		filer = f;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Nothing is marked when no file is being viewed.
		if ((s != null) && (filer.viewFile != null)){
			// Flag 8 is set after the warning so that later edits do not repeat it.
			if (!filer.viewFile.canWrite() && !filer.isUiFlagSet(8)){
				FilerUtils.showWarning(filer, R.string.warn_file_not_writeable);
				filer.setUiFlag(8);
			}
			filer.setUiFlag(32);
		}
	}

	// ---- TextWatcher ------
	public void onTextChanged   (CharSequence s, int start, int before, int count){
	}
	public void beforeTextChanged(CharSequence s, int start, int count, int after){
	}
}
