/*
 * Holds one list row's child views so FileListAdapter can refill a recycled row without looking
 * them up again.
 */
package net.ixletro.android.filercupcake;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class FileRowHolder {
		TextView nameView;
		ImageView icon, lockIcon, lockIconNoIcons;
		View spacer;
		TextView sizeView, sizeNoIconsView;
		LinearLayout labelLayout, rootLayout;

		final FileListAdapter owner;
		FileRowHolder(FileListAdapter owner) { this.owner = owner; }
	}
