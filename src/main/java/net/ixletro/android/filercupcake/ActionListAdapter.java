/*
 * Supplies the rows of an action list: each row shows one string from the owner's items array with
 * an icon chosen from the owner's params map. Row views are inflated once and reused later through
 * a holder stored in the view's tag.
 */
package net.ixletro.android.filercupcake;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ActionListAdapter extends BaseAdapter
{
	final ActionDialog owner;
	
	public ActionListAdapter(final ActionDialog owner) { this.owner = owner; }
	
	public final int getCount() { return(owner.items.length); }
	
	public final Object getItem(int position) { return(owner.items[position]); }
	
	public final long getItemId(int position) { return(position); }
	
	public View getView(final int position, View cv, final ViewGroup parent)
	{
		RowViewHolder holder = null;

		if (cv == null)
		{
			cv = owner.inflater.inflate(R.layout.actionlist_item, null);

			holder = new RowViewHolder(this);
			holder.titleView = (TextView)cv.findViewById(R.id.text1);
			holder.iconView = (ImageView)cv.findViewById(R.id.icon);

			cv.setTag(holder);
		}
		else
		{
			holder = (RowViewHolder)cv.getTag();
		}
		
		final String groupName = owner.items[position];

		// The item string is the key into params. Names with no entry of their own fall back to
		// the "default" entry. The value is cast to Integer and used as an icon resource id.
		final int iconId;
		if (owner.params.containsKey(groupName))
			iconId = ((Integer)owner.params.get(groupName)).intValue();
		else
			iconId = ((Integer)owner.params.get("default")).intValue();

		FilerUtils.setImageResourceSafe(holder.iconView, iconId);
		holder.titleView.setText(groupName);

		return(cv);
	}
}
