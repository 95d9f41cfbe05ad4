package net.ixletro.android.filercupcake;

import android.os.Handler;
import android.os.Message;

class SyncHandler extends Handler {
	final Filer filer;

	SyncHandler(Filer f){
		filer = f;
	}
	
	@Override
	public void handleMessage(Message msg){
		synchronized(filer.slideshowRunning){
			filer.updateUiFlag(1);

			// Advances only while the slideshow runs. Flag 1 is updated either way.
			if (filer.slideshowRunning)	{
				filer.nextSlide();
			}
		}
	}
}
