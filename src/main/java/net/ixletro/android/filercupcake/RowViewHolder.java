/*
 * Keeps a row's icon and title views together with the ActionListAdapter it belongs to.
 */
package net.ixletro.android.filercupcake;

import android.widget.ImageView;
import android.widget.TextView;

class RowViewHolder
{
    final ActionListAdapter parent;
	ImageView iconView;
	TextView titleView;

	RowViewHolder(ActionListAdapter parent)
    {
        this.parent = parent;
    }
}
