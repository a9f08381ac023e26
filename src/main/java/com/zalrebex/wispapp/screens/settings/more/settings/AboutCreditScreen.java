/*
 * Shows a static about-credit screen. The constructor tags the fragment with the ABOUT_CREDIT
 * screen type. onCreateView inflates about_credit_layout, keeps its three text views in fields,
 * and passes each one to UiUtils.setRtlTextDirection before returning the view.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.UiUtils;

public class AboutCreditScreen extends BaseActionFragment {
	
	TextView aboutCreditText;
	TextView aboutZangiOutText;
	TextView aboutCallbackText;
	
	public AboutCreditScreen() {
		super();
		// Setting the screen type in the constructor puts it in place before any view exists.
		this.setCurrentScreen(ScreenType.ABOUT_CREDIT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_credit_layout, container, false);
		aboutCreditText = (TextView) view.findViewById(R.id.about_credit_text);
		aboutZangiOutText = (TextView) view.findViewById(R.id.about_zangi_out_text);
		aboutCallbackText = (TextView) view.findViewById(R.id.about_callback_text);
		UiUtils.setRtlTextDirection(aboutCreditText);
		UiUtils.setRtlTextDirection(aboutZangiOutText);
		UiUtils.setRtlTextDirection(aboutCallbackText);
		return view;
	}

}
