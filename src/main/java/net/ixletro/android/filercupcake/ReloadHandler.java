package net.ixletro.android.filercupcake;

import android.os.Handler;
import android.os.Message;

class ReloadHandler extends Handler {
	final Filer filer;

	ReloadHandler(Filer f){
		filer = f;
	}
	
	@Override
	public void handleMessage(Message msg){
		synchronized(filer.tapPending){
			// Clears the pending-timer state before acting on the delayed tap at selectedPosition.
			filer.tapPending = false;
		
			filer.handleTap(filer.tapView, 0, filer.selectedPosition);
		}
	}
}
