/*
 * Supplies the rows of a file list view and a fast-scroll section index over the entries held by
 * the Filer. getView inflates one of two row layouts, depending on fileMode, and keeps the row's
 * child views in a FileRowHolder stored as the view's tag. On every call it reapplies the name,
 * size, icon, background and lock state from the Filer's preferences, selection and directory
 * statistics. The section lists are built by the first SectionIndexer call and kept until reset()
 * clears them.
 */
package net.ixletro.android.filercupcake;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * fileMode picks the file-select row layout or the search row layout; some holder views exist only
 * in one of them, so every access to those is guarded by fileMode.
 */
class FileListAdapter extends BaseAdapter implements SectionIndexer {
		boolean fileMode;
		final Filer filer;
		public FileListAdapter(Filer filer, boolean fileMode) {
			super();
			this.filer = filer;
			this.fileMode = fileMode;
			iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
													   LinearLayout.LayoutParams.WRAP_CONTENT);
			fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
													   LinearLayout.LayoutParams.WRAP_CONTENT);
			fillParams.gravity = Gravity.CENTER;
			iconParams.gravity = Gravity.CENTER;

		}

		LinearLayout.LayoutParams iconParams;
		LinearLayout.LayoutParams fillParams;
		
		/**
		 * sections, sectionStarts and sectionIndexes are parallel lists with one entry per
		 * section: its title, its first list position and its index. All three are null before
		 * buildSections runs and after reset.
		 */
		Object[] sections;
        List sectionStarts; // Integer, indexes in filelist
		List<Integer> sectionIndexes;


		/**
		 * Walks the list once and opens a section whenever a file's lowercased first character
		 * (name sort) or its extension (extension sort) differs from the current section's key;
		 * directories are skipped and never open a section. Example by name: [dir, "apple",
		 * "Avocado", "banana"] gives sections {"a","b"}, starts {1,3}, indexes {0,1}.
		 */
		private void buildSections() {
			int sort = filer.getSortType();
			sectionStarts = new ArrayList();
			sectionIndexes = new ArrayList<Integer>();

			// 1 and 5 are folded onto 0 (by name) and 4 (by extension)
			if(sort == 1)
				sort = 0;
			else if(sort == 5)
				sort = 4;
			else if(!(sort == 0 || 
				      sort == 4)) {
				// Any other sort type is only logged; neither branch below matches it, so
				// getSections returns an empty array.
				Log.e("Filer", "FileListAdapter: unhandled sort type: " + sort);
			}

			List sectionList = new ArrayList();
			String lastExt = null;
			
			int secInd = 0;
			// Each key is compared only with the previous section's key, so a letter that
			// reappears after another starts a second section.
			char newFirstChar = 0, firstChar = 0;
			int sz = filer.getListCount();
			for(int p = 0; p < sz; p++) {
				ArchiveFile f = filer.getFileAt(p);
				if(f.isFile()) {
					if(sort == 0) {
						newFirstChar = f.getName().toLowerCase().charAt(0);
						if(newFirstChar != firstChar) {
							firstChar = newFirstChar;
							sectionList.add(new String(new char[] {firstChar}));
							sectionStarts.add(new Integer(p));
							sectionIndexes.add(secInd);
							secInd++;
						}
					}
					else if(sort == 4) {
						String ext = f.getExtension();
						if(lastExt == null || !ext.equals(lastExt)) {
							sectionList.add(ext);
							sectionStarts.add(new Integer(p));
							sectionIndexes.add(secInd);
							lastExt = ext;
							secInd++;
						}
					}
				}
			}

			sections = sectionList.toArray();
		}

		/**
		 * After this, the next SectionIndexer call rebuilds the sections from the current list and
		 * sort type.
		 */
		public void reset() {
			sections = null;
			sectionStarts = null;
			sectionIndexes = null;
		}

		public final int getCount() { return filer.getActiveList().size(); }
		public final Object getItem(int position) { return filer.getFileAt(position); }
		public final long getItemId(int position) { return position; }

		public int getPositionForSection(int sectionIndex) {
			if (sections == null)
				buildSections();

			// sectionIndex indexes sectionStarts directly, so it must be below the length of the
			// array from getSections.
			return ((Integer)sectionStarts.get(sectionIndex)).intValue();
		}

		// section index to return for each file position
		// not section title
		public int getSectionForPosition(int position) {
			if (sections == null)
				buildSections();

			// last section starting at or before this position
			int section = 0;
			// With starts {1,3}, position 0 returns 0 because the loop stops at once, position 2
			// returns 0, and position 5 returns 1.
			for(int s = 0; s < sectionStarts.size() && ((Integer)sectionStarts.get(s)).intValue() <= position; s++)
				section = sectionIndexes.get(s);

			return section;
		}
			
		public Object [] getSections() {
			if(sections == null)
				buildSections();

			return sections;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			
			FileRowHolder fileRowHolder;
			// Only a fresh row is inflated and looked up; a recycled row already carries its
			// holder as its tag.
			if(convertView == null) {

				int layoutId;
				if(fileMode)
					layoutId = R.layout.fileselect_item;
				else
					layoutId = R.layout.search_item;

				v = filer.layoutInflater.inflate(layoutId, null);
				fileRowHolder = new FileRowHolder(this);

				fileRowHolder.nameView = (TextView)v.findViewById(R.id.name);
				fileRowHolder.icon = (ImageView)v.findViewById(R.id.icon);
				fileRowHolder.lockIcon = (ImageView)v.findViewById(R.id.lockicon);
				// lockIconNoIcons and sizeNoIconsView are set only in file mode and spacer only in
				// search mode; the others stay null.
				if(fileMode)
					fileRowHolder.lockIconNoIcons = (ImageView)v.findViewById(R.id.lockicon_noicons);
				else
					fileRowHolder.spacer = v.findViewById(R.id.spacer);

				fileRowHolder.sizeView = (TextView)v.findViewById(R.id.size);
				if(fileMode)
					fileRowHolder.sizeNoIconsView = (TextView)v.findViewById(R.id.size_no_icons);
				fileRowHolder.labelLayout = (LinearLayout)v.findViewById(R.id.label_layout);
				fileRowHolder.rootLayout = (LinearLayout)v.findViewById(R.id.root_layout);
				v.setTag(fileRowHolder);
			}
			else {
				v = convertView;
				fileRowHolder = (FileRowHolder)v.getTag();
			}

			ArchiveFile file = filer.getFileAt(position);
			String text = file.getName();

			// The default background colour is stored as a string resource and parsed to an
			// Integer for the lookup.
			int cellBackColour = filer.defaultPrefs.getInt(filer.getString(R.string.prefs_key_skin_cell_back_colour),
															new Integer(filer.getString(R.string.prefs_default_skin_cell_back_colour)));
			float cellTextSize = filer.getIntPref(R.string.prefs_key_textsize, R.string.prefs_default_textsize);
			int ellipsize = filer.getIntPref(R.string.prefs_key_ellipse, R.string.prefs_default_ellipse);
			
			// Search rows always show icons, size and name; only file mode reads those settings.
			boolean showIcons = true;
			if(fileMode)
				showIcons = filer.isShowIcons();

			boolean showSizeInUI, showNameInUI;
			showSizeInUI = true; showNameInUI = true;

			if(fileMode) {
				showSizeInUI = filer.getFlagForKey(1, 
						R.string.prefs_key_filesize, R.string.prefs_default_filesize);
				showNameInUI = filer.getFlagForKey(16,
						R.string.prefs_key_filename, R.string.prefs_default_filename);
			}

			boolean isSelected = filer.selection.contains(file);
			boolean isHidden = file.isHidden();
			boolean isDirectory = file.isDirectory();
			boolean isInZip = file.isInZip();

			fileRowHolder.rootLayout.setBackgroundColor(cellBackColour);

			if(!fileMode)
				fileRowHolder.spacer.setVisibility(isDirectory ? View.GONE : View.VISIBLE);

			// -1 means "no size shown". Directories only get a size in file mode with subdirectory
			// sizes enabled and an entry present in dirStats.
			long size = -1;
			if(showSizeInUI) {
				if(isDirectory) {
					if(fileMode && 
							filer.getBoolPref(R.string.prefs_key_subdir_sizes, R.string.prefs_default_subdir_sizes)) {
					
						// dirStats is shared with another thread and is only read under
						// dirStatsLock.
						synchronized(filer.dirStatsLock) {
							if(filer.dirStats != null) {
					
								HistoryEntry he = (HistoryEntry)filer.dirStats.get(file);
								if(he != null) {
									size = he.totalSize;
								}
							}
						}
					}
				}
				else
					size = file.length();
			}

			int sizeVis, sizeNoIconsVis;
			sizeVis = View.GONE;
			sizeNoIconsVis = View.GONE;
			if(size != -1) {

				String st = FilerUtils.formatSize(size);
				float sizeTextSize;
				// Size text is the name size minus 2 below 18 and 14 from 18 on: 16 gives 14, 12
				// gives 10, 24 gives 14.
				if(cellTextSize < 18)
					sizeTextSize = cellTextSize - 2;
				else
					sizeTextSize = 14;

				if(showIcons) {
					sizeVis = View.VISIBLE;

					if(fileMode) {
					
						// With icons in file mode, a directory size is centred with a 10 px top
						// margin and no background, and a file size sits bottom-left on a size
						// background.
						FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)fileRowHolder.sizeView.getLayoutParams();
						flp.gravity = isDirectory ? Gravity.CENTER : (Gravity.BOTTOM | Gravity.LEFT);

						if(isDirectory) {
							fileRowHolder.sizeView.setBackgroundColor(Color.TRANSPARENT);
							flp.topMargin = 10;
						}
						else {
							FilerUtils.setBackgroundResourceSafe(fileRowHolder.sizeView, R.drawable.background_size_file);		
							flp.topMargin = 0;
						}
					}

					fileRowHolder.sizeView.setText(st);
					fileRowHolder.sizeView.setTextSize(sizeTextSize);
				}
				else {
					sizeNoIconsVis = View.VISIBLE;
					if(fileMode) {
						fileRowHolder.sizeNoIconsView.setText(st);
						fileRowHolder.sizeNoIconsView.setTextSize(sizeTextSize);
					}
				}
			}
			// Both size views get a visibility on every call, GONE included, so a recycled row
			// never shows a previous file's size.
			fileRowHolder.sizeView.setVisibility(sizeVis);

			if(fileMode)
				fileRowHolder.sizeNoIconsView.setVisibility(sizeNoIconsVis);


			// name
			int nameVis;

			if(showNameInUI) {

				nameVis = View.VISIBLE;
				// With the extension setting off, the extension is stripped first; a hidden name
				// then also loses its first character.
				if(!filer.getFlagForKey(32,
						R.string.prefs_key_extension, R.string.prefs_default_extension))
					text = ArchiveFile.stripExtension(text);

				if(isHidden)
					text = text.substring(1);

				if(fileMode) {
					if(showIcons) {
						fileRowHolder.nameView.setGravity(Gravity.CENTER);
						fileRowHolder.nameView.setPadding(0, 0, 0, 0);
					}
					else {
						fileRowHolder.nameView.setGravity(Gravity.LEFT);
						fileRowHolder.nameView.setPadding(2, 0, 0, 0);
					}
				}

				fileRowHolder.nameView.setText(text);
				fileRowHolder.nameView.setTextSize(cellTextSize);

				TextUtils.TruncateAt ellipsizeMode = null;
				boolean horzFading = false;
				// Setting 1 truncates in the middle, 2 at the end, and 3 scrolls as a marquee with
				// a fading edge; any other value turns truncation and the fading edge off.
				switch(ellipsize) {
				case 1: ellipsizeMode = TextUtils.TruncateAt.MIDDLE; break;
				case 2: ellipsizeMode = TextUtils.TruncateAt.END; break;
				case 3: ellipsizeMode = TextUtils.TruncateAt.MARQUEE; horzFading = true; break;
				}
				fileRowHolder.nameView.setHorizontalFadingEdgeEnabled(horzFading);
				fileRowHolder.nameView.setEllipsize(ellipsizeMode);
				
			}
			else
				nameVis = View.GONE;

			fileRowHolder.nameView.setVisibility(nameVis);

			if(showSizeInUI || showNameInUI) {
				int backgroundResId;
				// The first matching case wins: selected without icons, hidden, directory without
				// icons, else normal. With icons, selection is shown on the icon background
				// instead.
				if(isSelected && !showIcons)
					backgroundResId = R.drawable.background_name_selected;
				else if(isHidden)
					backgroundResId = R.drawable.background_name_hidden;
				else if(!showIcons && isDirectory)
					backgroundResId = R.drawable.background_name_dir_no_icons;
				else
					backgroundResId = R.drawable.background_name_normal;
				
				// The drawable comes from the Filer's drawableCache, keyed by resource id. It goes
				// on the label layout in file mode and on the name view in search mode.
				if(fileMode)
					FilerUtils.setBackgroundDrawableSafe(fileRowHolder.labelLayout, 
							(Drawable)filer.drawableCache.get(new Integer(backgroundResId)));
				else
					FilerUtils.setBackgroundDrawableSafe(fileRowHolder.nameView, 
							(Drawable)filer.drawableCache.get(new Integer(backgroundResId)));

			}

			// icons
			if(showIcons) {

				int iconSize = filer.getColumnWidth();

				fileRowHolder.icon.setVisibility(View.VISIBLE);
				if(fileMode)
					fileRowHolder.icon.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, iconSize));

				if(isDirectory) {

					// set directory icon

					int directoryIconId = R.drawable.icon_folder_cyan;
					// grey if no active stat and not inzip

					if(!isInZip) {
						// Only when statistics exist but have no entry for this folder does it
						// turn grey; while dirStats is null the icon stays cyan.
						synchronized(filer.dirStatsLock) {
							if(filer.dirStats != null && !filer.dirStats.containsKey(file))
								directoryIconId = R.drawable.icon_folder_grey;
						}
					}

					FilerUtils.setImageResourceSafe(fileRowHolder.icon, directoryIconId);
					if(fileMode)
						fileRowHolder.icon.setScaleType(ScaleType.CENTER);
				}
				else { // file 


					Bitmap outBmp = null;
					// Only images below the Filer's maximum size get a thumbnail. With no
					// thumbnail thread the image is decoded here at iconSize square; otherwise the
					// thread is asked for it, and a null result falls back to a type icon.
					if(file.isImage() && file.length() < filer.getMaxImageSize()) {
						synchronized(filer.thumbnailLock) {
							if(filer.thumbnailThread == null)
								outBmp = FilerUtils.decodeSampledBitmap(file.toString(), iconSize, iconSize, null);
							else
								outBmp = filer.thumbnailThread.getBitmap(file);
						}
					}

					if(outBmp == null) { // none from thumbnail thread

						// set file type icon

						int typeIconId = 0;
						if(file.isImage())
							typeIconId = R.drawable.icon_image_file;
						else if(file.isText())
							typeIconId = R.drawable.icon_text_file;
						else {
							String mt = file.getMimeType();
							if(mt != null) {
								if(mt.startsWith("audio"))
									typeIconId = R.drawable.icon_sound;
								else if(mt.startsWith("video"))
									typeIconId = R.drawable.icon_play;
								else if(mt.endsWith("html"))
									typeIconId = R.drawable.icon_html_file;
							}
						}
						if(typeIconId == 0) {

							if(file.isTec())
								typeIconId = R.drawable.icon_file_locked;
							else if(file.isZip())
								typeIconId = R.drawable.icon_zip;
							else if(file.isApk())
								typeIconId = R.drawable.icon_apk;
						}

						if(typeIconId == 0)
							typeIconId = R.drawable.icon_new;

						FilerUtils.setImageResourceSafe(fileRowHolder.icon, typeIconId);
						if(fileMode)
							fileRowHolder.icon.setScaleType(ScaleType.CENTER);
					}
					else { // set bitmap thumbnail
						FilerUtils.setImageBitmapSafe(fileRowHolder.icon, outBmp);
						if(fileMode)
							fileRowHolder.icon.setScaleType(ScaleType.FIT_CENTER);
					}
				}


				// Unselected rows reset the icon background to transparent, so a recycled view
				// loses any selection highlight.
				if(isSelected)
					FilerUtils.setBackgroundDrawableSafe(fileRowHolder.icon, 
							(Drawable)filer.drawableCache.get(new Integer(R.drawable.background_name_selected)));
				else 
					fileRowHolder.icon.setBackgroundColor(Color.TRANSPARENT);
			}
			else
				fileRowHolder.icon.setVisibility(View.GONE);

			int lockVis, lockNoIconsVis;
			lockVis = View.GONE;
			lockNoIconsVis = View.GONE;

			// A lock shows on the icon layout when icons are on, and otherwise in the no-icon lock
			// view, which exists only in file mode.
			if(filer.isLocked(file)) {
				if(showIcons)
					lockVis = View.VISIBLE;
				else
					lockNoIconsVis = View.VISIBLE;
			}

			fileRowHolder.lockIcon.setVisibility(lockVis);

			if(fileMode)
				fileRowHolder.lockIconNoIcons.setVisibility(lockNoIconsVis);

			return v;
		}

	}
