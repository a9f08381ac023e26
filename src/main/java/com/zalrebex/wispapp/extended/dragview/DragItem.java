/*
 * One entry of a draggable list: a bitmap and a string key, plus a highlight flag and a position
 * set later. ItemDragListener parses the key as an integer sticker package id.
 */
package com.zalrebex.wispapp.extended.dragview;

import android.graphics.Bitmap;

public class DragItem {

	Bitmap bitmap;
	boolean highlighted;
	int position;
	String key;

	public DragItem(Bitmap bitmap, String key) {
		this.bitmap = bitmap;
		this.key = key;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void setPosition(int position) {
		this.position = position;

	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public int getPosition() {
		return position;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getKey() {
		return key;
	}
}
