/*
 * A LinearLayout that also holds a ListView reference, set through setListView and read back
 * through getListView. Its three constructors pass straight through, for creation in code or from
 * XML, and the layout behaves unchanged.
 */
package com.zalrebex.wispapp.extended.dragview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

public class LinearLayoutListView extends LinearLayout {
	ListView listView;

	public LinearLayoutListView(Context context) {
		super(context);
	}

	public LinearLayoutListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void  setListView(ListView listView) {
		this.listView = listView;
	}
	
	public ListView getListView() {
		return listView;
	}
	
}
