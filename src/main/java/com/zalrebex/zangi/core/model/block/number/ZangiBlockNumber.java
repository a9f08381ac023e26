/*
 * Holds one blocked-number record: a numeric id, the blocked number string and an extra string
 * field, each read and written through plain getters and setters.
 */
package com.zalrebex.zangi.core.model.block.number;

public class ZangiBlockNumber {
	private long id;
	String blockedNumber;
	String blockedExField;

	public String getBlockedNumber() {
		return blockedNumber;
	}

	public void setBlockedNumber(String blockedNumber) {
		this.blockedNumber = blockedNumber;
	}

	public String getBlockedExField() {
		return blockedExField;
	}

	public void setBlockedExField(String blockedExField) {
		this.blockedExField = blockedExField;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
