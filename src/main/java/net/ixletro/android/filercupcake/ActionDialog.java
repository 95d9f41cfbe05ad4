/*
 * Shows a file's size, read and write state and modification time above a list of action strings,
 * and records which action the user taps. Callers call populate before showing the dialog. A tap
 * stores the position and dismisses, after which getSelectedItem returns that string. Title, items
 * and file path are saved to the instance-state bundle and fed back through populate on restore.
 */
package net.ixletro.android.filercupcake;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

public class ActionDialog extends Dialog implements 
	AdapterView.OnItemClickListener {

	LayoutInflater inflater;
	private Context context;
	Map params;

	private TextView sizeView, readableView, writeableView, dateView;
	private ListView listView;
	// kept to restore the dialog state
	private String title;
	private ArchiveFile file;

	String items[];

	/**
	 * -1 means no item has been chosen since the last populate; getSelectedItem then logs an error
	 * and returns an empty string.
	 */
	private int selectedIndex = -1;

    public ActionDialog(Context c, Map p) {

        super(c);

		context = c;
		params = p;

        this.inflater = LayoutInflater.from(c);

        setCanceledOnTouchOutside(true);
		setContentView(R.layout.actiondialog);

		sizeView     = (TextView)findViewById(R.id.text_filesize);	
		readableView = (TextView)findViewById(R.id.text_readable);	
		writeableView= (TextView)findViewById(R.id.text_writeable);	
		dateView     = (TextView)findViewById(R.id.text_filedate);	

		listView = (ListView) findViewById(R.id.list);

		listView.setOnItemClickListener(this);
    }

	public String getSelectedItem(){
		if (selectedIndex == -1){
			Log.e("ActionDialog", "requested string without ID");
			return "";
		}else
			return items[selectedIndex];
	}

	public void populate(String title, String[] items, ArchiveFile file){

		// Reset so that a choice made against earlier items is not reported for the new ones.
		selectedIndex = -1;

		this.items = items;
		this.title = title;
		this.file  = file;

		// title
		setTitle(title);

		// Directories show a dash; a file inside a zip shows its length and its entry size, each
		// formatted, joined by " / ".
		if (file.isFile()){
			String sizeLabel = FilerUtils.formatSize(file.length());
			if (file.isInZip())
				sizeLabel = sizeLabel + " / " + FilerUtils.formatSize(file.getEntrySize());

			sizeView.setText(sizeLabel);
		}else
			sizeView.setText("-");

		Resources res = context.getResources();
		Drawable ok     = res.getDrawable(R.drawable.background_enabled);
		Drawable notOk  = res.getDrawable(R.drawable.background_disabled);

		FilerUtils.setBackgroundDrawableSafe(readableView,  file.canRead()  ? ok : notOk);
		FilerUtils.setBackgroundDrawableSafe(writeableView, file.canWrite() ? ok : notOk);

		dateView.setText(FilerUtils.formatDateTime(context, file.lastModified()));

		// A new adapter is built on each populate, replacing the list's previous one.
		ActionListAdapter adapter = new ActionListAdapter(this);

		listView.setAdapter(adapter);
	}

	// ---- AdapterView.OnItemClickListener ----------

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The position is stored before dismissing so that getSelectedItem returns it after the
		// dialog closes.
		selectedIndex = position;
		dismiss();
	}

	// ---- state handling ----------------------

	@Override
	public void onRestoreInstanceState(Bundle b){
		super.onRestoreInstanceState(b);
		// Keys match those written in onSaveInstanceState; the file is rebuilt from its saved path
		// string.
		title    = b.getString("tit");
		file     = new ArchiveFile(b.getString("fp"));
		populate(title, b.getStringArray("itr"), file);
	}

	@Override
	public Bundle onSaveInstanceState(){
		Bundle b = super.onSaveInstanceState();
		// populate must have run first, since file is dereferenced below.
		b.putStringArray("itr", items);
		b.putString("tit", title);
		b.putString("fp", file.toString());
		return b;
	}

}
