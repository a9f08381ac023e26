/*
 * Helpers that attach an int tag and a shared click listener to a view, either given directly or
 * found by id, so one listener can tell clicks apart by reading the tag.
 */
package com.zalrebex.wispapp.util;

import android.view.View;

public class ViewUtils {

	/**
	 * The text and subtext arguments are not read here.
	 */
	public static void bindClickTag(View view, String text, String subtext, int tag, View.OnClickListener listener) {
		view.setTag(tag);
		view.setOnClickListener(listener);
	}

	public static void bindClickTagById(View view, int id, String text, String subtext, int tag, View.OnClickListener listener) {
		bindClickTag(view.findViewById(id), text, subtext, tag, listener);
	}

	public static void bindClickTagByIdInt(View view, int id, int tag, View.OnClickListener listener) {
		// findViewById returns null when no view has this id, and the next line would then throw a
		// NullPointerException.
		View clickView = view.findViewById(id);
		clickView.setTag(tag);
		clickView.setOnClickListener(listener);
	}
}
