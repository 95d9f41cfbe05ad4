package net.ixletro.android.filercupcake;

import android.os.Handler;
import android.os.Message;

class FlagResetHandler extends Handler {
	final Filer filer;

	FlagResetHandler(Filer f){
		filer = f;
	}
	
	@Override
	public void handleMessage(Message msg){
		synchronized(filer.keyLock){
			// Clears keyPending, then gives the long-press feedback on fileGrid.
			filer.keyPending = false;

			filer.hapticFeedback(filer.fileGrid);
		}
	}
}
