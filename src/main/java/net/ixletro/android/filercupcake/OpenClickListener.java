package net.ixletro.android.filercupcake;

import android.content.DialogInterface;

class OpenClickListener implements DialogInterface.OnClickListener{
	final Filer filer;

	OpenClickListener(Filer f){
		filer = f;
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		// Items 7 and 8 confirm copying or moving the selection. Anything else confirms renaming
		// the tapped file to pendingDirFile.
		if ((filer.lastMenuItemHolder == 7) || (filer.lastMenuItemHolder == 8))
			filer.applyActionToSelection(filer.lastMenuItemHolder);
		else{
			ArchiveFile f = filer.getFileAt(filer.selectedPosition);
			if (filer.renameSafely(f, filer.pendingDirFile)){
				// reload if dir
				if (filer.pendingDirFile.isDirectory()){
					filer.stopDirStatsThread(true);
					filer.changeDirectory(filer.currentDir);
				}
				filer.sendMountBroadcast(filer.pendingDirFile.getParentFile());
			}
		}
	}
}
