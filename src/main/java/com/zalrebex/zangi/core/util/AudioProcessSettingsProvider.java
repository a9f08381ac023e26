/*
 * Picks audio processing parameters for the running device, and a stored configuration value takes
 * precedence. getAudioSettings first asks the configuration service for a serialized settings
 * string and deserializes it when one is present. Otherwise it falls back to
 * getDeviceAudioSettings, which compares the build's device codename, model name and brand against
 * fixed strings and returns the settings of the first branch that matches. Devices that match none
 * of the strings get a value chosen by platform level. Neither method keeps state, so each call
 * builds a fresh result.
 */
package com.zalrebex.zangi.core.util;

import android.os.Build;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;

public class AudioProcessSettingsProvider {
	
	/**
	 * The checks run top to bottom and return at the first match, so a device whose codename
	 * matches an early entry never reaches the model, brand or version checks. Every comparison
	 * uses equalsIgnoreCase, so lowercasing the Build values beforehand changes no outcome.
	 * Branches that use the no-argument constructor get whatever defaults AudioProcessSettings
	 * sets, and the numeric arguments in the other branches are passed through unchanged.
	 */
	public static AudioProcessSettings getDeviceAudioSettings() {
		String model_name = Build.MODEL.toLowerCase();
		String device = Build.DEVICE.toLowerCase();
		String brand = Build.BRAND.toLowerCase();
		
		if ("GT-S7562".equalsIgnoreCase(device)/*s duos*/) {
			return new AudioProcessSettings();
        } else if ("SCH-I415".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("GT-S5300".equalsIgnoreCase(device)/*galaxy pocket*/) {
        	return new AudioProcessSettings();
        } else if ("GT-S6102".equalsIgnoreCase(device)/*galaxy y dous*/) {
        	return new AudioProcessSettings();
        } else if ("GT-I9070".equalsIgnoreCase(device)/*galaxy s advance*/) {
        	return new AudioProcessSettings();
        } else if ("GT-I9100".equalsIgnoreCase(device)/*s2*/) {
        	return new AudioProcessSettings();
        } else if ("SCH-I415".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("SCH-I425".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("SCH-I535".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("SPH-D710".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("GT-I9300".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("SAMSUNG-SGH-I747".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("SPH-L710".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("SPH-D710".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("SGH-T999".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("GT-I8190".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("SAMSUNG-SGH-I337".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("GT-N7000".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("GT-N7100".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("GT-N7105".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("SGH-T889".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("GT-P3100".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("GT-P7500".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("GT-P7510".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("GT-I915".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        }else if ("C6903".equalsIgnoreCase(model_name)/*xperia*/) {
        	return new AudioProcessSettings();
        }else if ("HTC One".equalsIgnoreCase(model_name)/*htc one*/) {
        	return new AudioProcessSettings();
        }else if ("MI 4W".equalsIgnoreCase(model_name)/*xiaomi*/) {
        	return new AudioProcessSettings();
        }else if ("huawei p7-l10".equalsIgnoreCase(model_name)/*huawei 7*/) {
        	return new AudioProcessSettings();
        }else if ("sm-g900h".equalsIgnoreCase(model_name)/*samsung galaxyS5*/) {
        	return new AudioProcessSettings();
        }else if ("sm-n900".equalsIgnoreCase(model_name)/*samsung note 3*/) {
        	return new AudioProcessSettings();
        }else if ("D6633".equalsIgnoreCase(model_name)/*sony*/) {
        	return new AudioProcessSettings();
        }else if ("D6603".equalsIgnoreCase(model_name)/*sony*/) {
        	return new AudioProcessSettings();
        }else if ("D6503".equalsIgnoreCase(model_name)/*sony*/) {
        	return new AudioProcessSettings();
        }else if ("kingdom_row".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings();
        } else if ("hammerhead".equalsIgnoreCase(device)) { /* Nexus 5 */
        	return new AudioProcessSettings(true, 5, 3);
        } else if ("Nexus 4".equalsIgnoreCase(model_name)) { /* Nexus 4 */
        	return new AudioProcessSettings(3, 5, 2, 2, 167, 25, 0, 0, 3, 3);
        } else if ("nexus 6".equalsIgnoreCase(model_name)) { /* nexus 6 */
        	return new AudioProcessSettings();
        } else if ("6037K".equalsIgnoreCase(model_name)) {
        	return new AudioProcessSettings(true, 5, 3);
        }else if ("LGE".equalsIgnoreCase(brand)) { 
        	return new AudioProcessSettings(3, 5, 7, 3);
        }else if ("Q391".equalsIgnoreCase(device)) {
        	return new AudioProcessSettings(3, 5, 3, 3);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        	return new AudioProcessSettings(2, 4, 2, 2);
        }
        return new AudioProcessSettings(3, 5, 3, 3);
	}
	
	public static AudioProcessSettings getAudioSettings() {
		// A stored string under this key replaces the device table entirely; when nothing is
		// stored, the null default sends the call on to the device table.
		String res = AppServices.getInstance().getConfigurationService().getString("AUDIO_SETTINGScom.beint.zangi.core.c.b", null);
		if (res != null) {
			return AudioProcessSettings.deserialize(res);
		}
		return getDeviceAudioSettings();
	}
}
