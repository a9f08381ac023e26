/*
 * Builds the language list once per view and passes this screen to the adapter as its listener, so
 * each pick comes back as a position into that same list. A negative position or the
 * already-selected language is ignored; otherwise a persistent flag is saved before changeLanguage
 * is called with the picked code.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.adapter.LanguageAdapter;
import com.zalrebex.wispapp.model.LanguageAlertItem;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.core.util.AppConstants;

import java.util.List;

/**
 * Lists the app languages with a mark on the current one; picking another one switches the app to
 * it, which restarts the process.
 */
public class LanguageChooserScreen extends BaseActionFragment implements LanguageAdapter.LanguageListener {
    private final static String TAG = LanguageChooserScreen.class.getCanonicalName();
    /**
     * This is the same list instance given to the adapter, so positions reported to
     * onLanguageSelected index into it directly.
     */
    private List<LanguageAlertItem> languages;

    public LanguageChooserScreen() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.SETTINGS_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.language_chooser_screen, container, false);
        RecyclerView languageList = (RecyclerView) root.findViewById(R.id.language_list);
        languages = getLanguages();
        languageList.setLayoutManager(new LinearLayoutManager(getActivity()));
        languageList.setAdapter(new LanguageAdapter(this, languages));
        return root;
    }

    @Override
    public void onLanguageSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are rejected before the list
        // is indexed.
        if (position < 0 || languages.get(position).isSelected()) {
            return;
        }
        getPreferences().putBoolean(AppConstants.IS_LANGUAGE_CHANGE, true, true);
        changeLanguage(languages.get(position).getCode());
    }
}
