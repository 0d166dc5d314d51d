package com.zennora.nation;

import android.content.Context;

/**
 * One row of Main's drawer menu: its label and the drawable that its icon name names.
 */
public class NavMenuItem {
	String label;
	int icon;

	public static NavMenuItem create(String label, String icon, Context context) {
		NavMenuItem item = new NavMenuItem();
		item.label = label;
		item.icon = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
		return item;
	}
}
