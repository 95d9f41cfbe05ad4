/*
 * Advances the slideshow by one image for each message.
 */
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
			// The step happens even if the slideshow stopped after this message was queued.
			filer.stepImage(1);

			// Re-arms the timer only while the slideshow runs.
			if (filer.slideshowRunning)	{
				filer.scheduleSlideshow();
			}
		}
	}
}
