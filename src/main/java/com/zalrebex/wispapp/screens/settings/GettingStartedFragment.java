/*
 * Shows one page of the getting-started walkthrough, picked by the integer argument
 * "SELECTION_TAB_INFO" that the pager adapter sets for each position. onCreateView inflates the
 * layout for that index and wires the page's learn-more button to open a web page under the
 * application link. The same index chooses both the layout and the link path, so the two stay
 * paired by position.
 */
package com.zalrebex.wispapp.screens.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;

public class GettingStartedFragment extends BaseActionFragment {

    private View pageView;
    private TextView learnMoreButton;
    private int tabIndex;

    private static String TAG = GettingStartedFragment.class.getCanonicalName();

    /**
     * Registers the screen tag and screen type with the base class at construction, before any
     * view exists.
     */
    public GettingStartedFragment() {
        super();
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.GETTING_STARTED_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The index is read from the arguments, so the fragment must be created with a Bundle
        // carrying this key; each of the values 0 through 4 has its own layout.
        tabIndex = getArguments().getInt("SELECTION_TAB_INFO");
        switch (tabIndex){
            case 0: pageView = inflater.inflate(R.layout.getting_started_first_page, container, false); break;
            case 1: pageView = inflater.inflate(R.layout.getting_started_second_page, container, false); break;
            case 2: pageView = inflater.inflate(R.layout.getting_started_third_page, container, false); break;
            case 3: pageView = inflater.inflate(R.layout.getting_started_fourth_page, container, false); break;
            case 4: pageView = inflater.inflate(R.layout.getting_started_fifth_page, container, false); break;
        }
        learnMoreButton = (TextView) pageView.findViewById(R.id.learn_more_button);

        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = null;
                // The path suffix follows the page index, for example index 2 opens the
                // application link plus "/features/bandwidth-usage"; pages 0 and 1 share the
                // "/advantages" path.
                switch (tabIndex) {
                    case 0:
                        uri = Uri.parse(getActivity().getString(R.string.application_link) + "/advantages");
                        break;
                    case 1:
                        uri = Uri.parse(getActivity().getString(R.string.application_link) + "/advantages");
                        break;
                    case 2:
                        uri = Uri.parse(getActivity().getString(R.string.application_link) + "/features/bandwidth-usage");
                        break;
                    case 3:
                        uri = Uri.parse(getActivity().getString(R.string.application_link) + "/features/security");
                        break;
                    case 4:
                        uri = Uri.parse(getActivity().getString(R.string.application_link) + "/features/free-voice-and-video-chat");
                        break;

                }
                // ACTION_VIEW lets the system pick an app that can display the URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });
        return pageView;
    }

}
