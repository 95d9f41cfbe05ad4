/*
 * Invalidates the browse adapter when a message arrives, but only while a thumbnail thread is set,
 * checked under thumbnailLock.
 */
package net.ixletro.android.filercupcake;

import android.os.Handler;
import android.os.Message;

class ListRefreshHandler extends Handler {
	final Filer filer;

	ListRefreshHandler(Filer f){
		filer = f;
	}
	
	@Override
	public void handleMessage(Message msg){
		synchronized(filer.thumbnailLock){
			if (filer.thumbnailThread != null)
				filer.browseAdapter.notifyDataSetInvalidated();
		}
	}
}
