/*
 * Binds drawer menu rows: each new row is inflated from the layout passed in, a recycled row is
 * reused as it is, and the row's icon and label views are then filled from the item at that
 * position.
 */
package com.zennora.nation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each drawer menu item in the given row layout, its icon beside its label.
 */
public class NavDrawerAdapter extends ArrayAdapter<NavMenuItem> {
	/**
	 * Kept so getView can inflate the same layout itself; the layout needs views with ids icon and
	 * label, or the calls that fill them fail.
	 */
	private final int layout;

	public NavDrawerAdapter(Context context, int layout, List<NavMenuItem> items) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A new row is inflated only when the list has none to recycle; false leaves attaching it
		// to the list.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		NavMenuItem item = getItem(position);
		((ImageView) row.findViewById(R.id.icon)).setImageResource(item.icon);
		((TextView) row.findViewById(R.id.label)).setText(item.label);
		return row;
	}
}
