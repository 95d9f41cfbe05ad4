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
		// the tapped file to renameTarget.
		if ((filer.lastMenuItem == 7) || (filer.lastMenuItem == 8))
			filer.applyActionToSelection(filer.lastMenuItem);
		else{
			ArchiveFile f = filer.getFileAt(filer.selectedPosition);
			if (filer.renameSafely(f, filer.renameTarget)){
				// reload if dir
				if (filer.renameTarget.isDirectory()){
					filer.stopDirStatsThread(true);
					filer.changeDirectory(filer.currentDir);
				}
				filer.sendMountBroadcast(filer.renameTarget.getParentFile());
			}
		}
	}
}
