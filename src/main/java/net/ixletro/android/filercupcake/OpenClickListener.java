package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

class OpenClickListener implements DialogInterface.OnClickListener{
	final Filer filer;

	OpenClickListener(Filer f){
		filer = f;
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		// Items 7 and 8 confirm an image action. Anything else confirms renaming the tapped file
		// to renameTarget.
		if ((filer.lastMenuItem == 7) || (filer.lastMenuItem == 8))
			filer.doImageAction(filer.lastMenuItem);
		else{
			FileEntry f = filer.getFileAt(filer.scheduleTap);
			if (filer.renameSafely(f, filer.renameTarget)){
				// reload if dir
				if (filer.renameTarget.isDirectory()){
					filer.startSearchThread(true);
					filer.startListing(filer.currentDir);
				}
				filer.removeFromDirList(filer.renameTarget.getParentFile());
			}
		}
	}
}
