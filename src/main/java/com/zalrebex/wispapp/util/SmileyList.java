/*
 * Builds a fixed list of six smiley entries by pairing each drawable resource with the text code
 * at the same index in a second array. The lists are built once in the constructor, and items are
 * then read by position or as the whole list.
 */
package com.zalrebex.wispapp.util;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.SmileyItem;

import java.util.ArrayList;

public class SmileyList {

	private Integer[] smileyIcons;
	private String[] smileyCodes;

	private ArrayList<SmileyItem> smileys;

	public SmileyList() {
		smileyIcons = new Integer[] { R.drawable.hand_like_smile, R.drawable.hand_dislike_smile, R.drawable.question_smile, R.drawable.hehe_smile, R.drawable.kiss2_smile,
				R.drawable.cant_talk_smile };
		// This array must match smileyIcons index by index and have the same length. The loop is
		// bounded by smileyIcons.length, so a shorter codes array would throw
		// ArrayIndexOutOfBoundsException.
		smileyCodes = new String[] { "(LIKE)", "(DISLIKE)", "<?", "|D", "(LIPS)", ":X" };

		smileys = new ArrayList<SmileyItem>();
		for (int i = 0; i < smileyIcons.length; i++) {
			SmileyItem smileyItem = new SmileyItem();
			smileyItem.setIconResId(smileyIcons[i]);
			smileyItem.setCode(smileyCodes[i]);
			smileys.add(smileyItem);
		}
	}

	/**
	 * The position must be between 0 and 5; outside that range, ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public SmileyItem getSmiley(int position) {
		return smileys.get(position);
	}

	/**
	 * This returns the internal list itself, so any change a caller makes is seen by later
	 * getSmiley calls.
	 */
	public ArrayList<SmileyItem> getSmileys() {
		return smileys;
	}
}
