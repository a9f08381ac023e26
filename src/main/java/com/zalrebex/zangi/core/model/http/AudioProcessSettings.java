/*
 * Holds the aecm, aec and agc levels and tails for the normal and speaker paths, a vadSpeakerMode,
 * an update timestamp and two off flags. Jackson binds it while ignoring unknown properties, and
 * it is stored as a comma-separated string through serialize and deserialize. The constructors
 * fill different subsets: the no-argument one sets off, the four- and five-argument ones zero the
 * aec fields, and the three-argument one sets only headsetOff and two speaker levels.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioProcessSettings {
	public boolean off = false;
	public boolean headsetOff = false;
	public int aecmLevel;
	public int speakerAecmLevel;
	public int aecLevel;
	public int speakerAecLevel;
	public int aecTail;
	public int maxAecTail;
	public int speakerAecTail;
	public int maxSpeakerAecTail;
	public int agcLevel;
	public int speakerAgcLevel;
	public int vadSpeakerMode;
	public long updateTs;

	/**
	 * off and headsetOff stay false, and vadSpeakerMode and updateTs stay 0.
	 */
	public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int aecLevel, int speakerAecLevel, int aecTail,
			int maxAecTail, int speakerAecTail, int maxSpeakerAecTail, int agcLevel, int speakerAgcLevel) {
		this.aecmLevel = aecmLevel;
		this.speakerAecmLevel = speakerAecmLevel;
		this.aecLevel = aecLevel;
		this.speakerAecLevel = speakerAecLevel;
		this.aecTail = aecTail;
		this.maxAecTail = maxAecTail;
		this.speakerAecTail = speakerAecTail;
		this.maxSpeakerAecTail = maxSpeakerAecTail;
		this.agcLevel = agcLevel;
		this.speakerAgcLevel = speakerAgcLevel;
	}

	/**
	 * The aec fields are set to 0 explicitly, the value they would hold anyway; vadSpeakerMode
	 * stays 0.
	 */
	public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int agcLevel, int speakerAgcLevel) {
		this.aecmLevel = aecmLevel;
		this.speakerAecmLevel = speakerAecmLevel;
		this.aecLevel = 0;
		this.speakerAecLevel = 0;
		this.aecTail = 0;
		this.maxAecTail = 0;
		this.speakerAecTail = 0;
		this.maxSpeakerAecTail = 0;
		this.agcLevel = agcLevel;
		this.speakerAgcLevel = speakerAgcLevel;
	}

	public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int agcLevel, int speakerAgcLevel, int vadMode) {
		this.aecmLevel = aecmLevel;
		this.speakerAecmLevel = speakerAecmLevel;
		this.aecLevel = 0;
		this.speakerAecLevel = 0;
		this.aecTail = 0;
		this.maxAecTail = 0;
		this.speakerAecTail = 0;
		this.maxSpeakerAecTail = 0;
		this.agcLevel = agcLevel;
		this.speakerAgcLevel = speakerAgcLevel;
		this.vadSpeakerMode = vadMode;
	}


    /**
     * The only constructor that sets off to true; Jackson instantiates through it, so JSON with no
     * off property yields off true, and deserialize starts from it before overwriting off.
     */
    public AudioProcessSettings() {
        this.off = true;
    }

	/**
	 * off stays false, and every int not passed here is 0.
	 */
	public AudioProcessSettings(boolean headsetOff, int speakerAecmLevel, int speakerAgcLevel) {
		this.headsetOff = headsetOff;
		this.speakerAecmLevel = speakerAecmLevel;
		this.speakerAgcLevel = speakerAgcLevel;
	}

	// Parses the comma-separated form written by serialize; the trailing headsetOff value is optional
	public static AudioProcessSettings deserialize(String str) {
		AudioProcessSettings ret = new AudioProcessSettings();
		// Needs at least 13 fields; fewer throw ArrayIndexOutOfBoundsException, and a non-numeric
		// field throws NumberFormatException. Boolean.parseBoolean returns false for anything but
		// "true", ignoring case.
		String[] data = str.split(",");
		ret.off = Boolean.parseBoolean(data[0]);
		ret.aecmLevel = Integer.parseInt(data[1]);
		ret.speakerAecmLevel = Integer.parseInt(data[2]);
		ret.aecLevel = Integer.parseInt(data[3]);
		ret.speakerAecLevel = Integer.parseInt(data[4]);
		ret.aecTail = Integer.parseInt(data[5]);
		ret.maxAecTail = Integer.parseInt(data[6]);
		ret.speakerAecTail = Integer.parseInt(data[7]);
		ret.maxSpeakerAecTail = Integer.parseInt(data[8]);
		ret.agcLevel = Integer.parseInt(data[9]);
		ret.speakerAgcLevel = Integer.parseInt(data[10]);
		ret.vadSpeakerMode = Integer.parseInt(data[11]);
		ret.updateTs = Long.parseLong(data[12]);
		// headsetOff is read only when there are exactly 14 fields; with 13 it keeps the
		// constructor's false. split drops trailing empty strings, so a string ending in a comma
		// counts one field fewer.
		if (data.length == 14) {
			ret.headsetOff = Boolean.parseBoolean(data[13]);
		}

		return ret;
	}

	public static String serialize(AudioProcessSettings ap) {
		// Writes all 14 fields in the order deserialize reads them, headsetOff last, so
		// deserialize(serialize(x)) restores every public field.
		StringBuilder sb = new StringBuilder();

		sb.append(ap.off).append(",");
		sb.append(ap.aecmLevel).append(",");
		sb.append(ap.speakerAecmLevel).append(",");
		sb.append(ap.aecLevel).append(",");
		sb.append(ap.speakerAecLevel).append(",");
		sb.append(ap.aecTail).append(",");
		sb.append(ap.maxAecTail).append(",");
		sb.append(ap.speakerAecTail).append(",");
		sb.append(ap.maxSpeakerAecTail).append(",");
		sb.append(ap.agcLevel).append(",");
		sb.append(ap.speakerAgcLevel).append(",");
		sb.append(ap.vadSpeakerMode).append(",");
		sb.append(ap.updateTs).append(",");
		sb.append(ap.headsetOff);

		return sb.toString();
	}

	@Override
	public String toString() {
		// Lists every field except headsetOff.
		return "AudioProcessSettings{" +
				"off=" + off +
				", aecmLevel=" + aecmLevel +
				", speakerAecmLevel=" + speakerAecmLevel +
				", aecLevel=" + aecLevel +
				", speakerAecLevel=" + speakerAecLevel +
				", aecTail=" + aecTail +
				", maxAecTail=" + maxAecTail +
				", speakerAecTail=" + speakerAecTail +
				", maxSpeakerAecTail=" + maxSpeakerAecTail +
				", agcLevel=" + agcLevel +
				", speakerAgcLevel=" + speakerAgcLevel +
				", vadSpeakerMode=" + vadSpeakerMode +
				", updateTs=" + updateTs +
				'}';
	}
}
