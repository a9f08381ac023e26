/*
 * Plain holder for one contact list row's icon and two text views.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.widget.ImageView;
import android.widget.TextView;

public class ContactListHolder {
	public ImageView iconView;
	public TextView primaryText;
	public TextView secondaryText;
}
