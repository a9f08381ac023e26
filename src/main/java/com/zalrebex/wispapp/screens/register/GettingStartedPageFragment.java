/*
 * Inflates one introduction page, chosen by the index the pager adapter stores under
 * SELECTION_TAB_INFO, and hides that page's learn-more button.
 */
package com.zalrebex.wispapp.screens.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;

public class GettingStartedPageFragment extends BaseActionFragment {

    private View pageView;
    private TextView learnMoreButton;
    private int pageIndex;
    private static String TAG = GettingStartedPageFragment.class.getCanonicalName();

    /**
     * Sets the screen tag and screen type on BaseActionFragment when the fragment is constructed.
     */
    public GettingStartedPageFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.GETTING_STARTED_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set before the view is created, or getInt on a null bundle throws.
        Bundle bundle = this.getArguments();
        pageIndex = bundle.getInt("SELECTION_TAB_INFO");
        // Each of indices 0 to 4 has its own layout. Any other index leaves pageView as it was,
        // which is null on first creation, so no view is shown.
        switch (pageIndex) {
            case 0:
                pageView = inflater.inflate(R.layout.getting_started_first_page, container, false);
                learnMoreButton = (TextView) pageView.findViewById(R.id.learn_more_button);
                learnMoreButton.setVisibility(View.GONE);
                break;
            case 1:
                pageView = inflater.inflate(R.layout.getting_started_second_page, container, false);
                learnMoreButton = (TextView) pageView.findViewById(R.id.learn_more_button);
                learnMoreButton.setVisibility(View.GONE);
                break;
            case 2:
                pageView = inflater.inflate(R.layout.getting_started_third_page, container, false);
                learnMoreButton = (TextView) pageView.findViewById(R.id.learn_more_button);
                learnMoreButton.setVisibility(View.GONE);
                break;
            case 3:
                pageView = inflater.inflate(R.layout.getting_started_fourth_page, container, false);
                learnMoreButton = (TextView) pageView.findViewById(R.id.learn_more_button);
                learnMoreButton.setVisibility(View.GONE);
                break;
            case 4:
                pageView = inflater.inflate(R.layout.getting_started_fifth_page, container, false);
                learnMoreButton = (TextView) pageView.findViewById(R.id.learn_more_button);
                learnMoreButton.setVisibility(View.GONE);
                break;

        }

        return pageView;
    }

}
