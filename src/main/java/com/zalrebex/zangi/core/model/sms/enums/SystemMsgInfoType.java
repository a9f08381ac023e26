/*
 * Maps a string to its constant ignoring case, and returns null for null, empty or unmatched
 * input.
 */
package com.zalrebex.zangi.core.model.sms.enums;

public enum SystemMsgInfoType {
	INVITE;

	public static SystemMsgInfoType fromString(String str) {
		if (str == null || str.isEmpty()) {
			return null;
		}
		for (SystemMsgInfoType v : values()) {
			if (v.name().equalsIgnoreCase(str)) {
				return v;
			}
		}
		return null;
	}

}
