/*
 * Builds a screen with three expandable rows (rate, share and send gift), each with a drop-down
 * panel and a button. The buttons open RateGetFragment or SendGiftFragment through the screen
 * service, or start ShareFacebookActivity. Tapping a row runs its toggle listener, which works
 * with collapseDropDownMenus so that toggling keeps one panel open at a time. The share row is
 * shown and wired only when AppConstants.IS_SHARE_ENABLED is set. onDetach cancels countDownTask
 * if one is set, and onPause clears timerRunning.
 */
package com.zalrebex.wispapp.screens.settings.free.minutes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.core.audio.StubService;
import com.zalrebex.zangi.core.util.AppConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FreeMinutesFragment extends BaseActionFragment {
	/**
	 * Passed to setScreenTag in the constructor as this screen's identifier.
	 */
	private static final String tag = FreeMinutesFragment.class.getCanonicalName();
	StubService minutesModel;

	private Button rateGetButton;
	private Button sendGiftButton;

	private ImageView rateGetArrow;
	private ImageView shareGetArrow;
	private ImageView sendGiftArrow;

	private TextView rateGateText;
	private TextView shareGetText;
	private TextView sendGiftText;
	private TextView sendGiftTextViewId;
	private ImageView sendGiftDivider;

	private TextView timerMils;
	private TextView timerSec;
	private TextView timerMin;
	private TextView timerHour;

	private RelativeLayout rateGet;
	private RelativeLayout shareGetDropDownMenu;
	private RelativeLayout sendGift;
	private RelativeLayout rateGetDropDownMenu;
	private RelativeLayout sendGiftDropDownMenu;
	/**
	 * Cancelled in onDetach only when non-null.
	 */
	private AsyncTask countDownTask;
	private long lastUpdateTime = 0;
	/**
	 * Cleared in onPause once the screen stops being in the foreground.
	 */
	private boolean timerRunning;
	private Handler handler = new Handler();
	private RelativeLayout freeMinutesProgressLayout;
	long rateGateMillis = 0;
	long shareGetMillis = 0;
	long sendGiftMillis = 0;

	/**
	 * Registers the tag and screen type with the base class at construction, before any view
	 * exists.
	 */
	public FreeMinutesFragment() {
		setScreenTag(tag);
		setCurrentScreen(ScreenType.USER_PROMOTIONS);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.get_free_minutes_fragment, container, false);
		minutesModel = new StubService();

		freeMinutesProgressLayout = ((RelativeLayout)view.findViewById(R.id.free_minutes_progress_layout));

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd:MMMM:yyyy");
		String today = df.format(calendar.getTime());

		//get texts
		rateGateText = (TextView) view.findViewById(R.id.rate_gate_text_view);
		shareGetText = (TextView) view.findViewById(R.id.share_get_text_view_id);
		sendGiftTextViewId = (TextView) view.findViewById(R.id.send_gift_text_view_id);
		sendGiftText = (TextView) view.findViewById(R.id.send_gift_text);
		sendGiftDivider = (ImageView) view.findViewById(R.id.send_gift_divider_line);

		//timer view
		timerMils = (TextView) view.findViewById(R.id.timer_value_mils);
		timerSec = (TextView) view.findViewById(R.id.timer_value_sec);
		timerMin = (TextView) view.findViewById(R.id.timer_value_min);
		timerHour = (TextView) view.findViewById(R.id.timer_value_hour);

		//drop-down arrow images
		rateGetArrow = (ImageView) view.findViewById(R.id.rate_get_item_image);
		shareGetArrow = (ImageView) view.findViewById(R.id.share_get_item_image);
		sendGiftArrow = (ImageView) view.findViewById(R.id.send_gift_item_image);

		rateGetButton = (Button) view.findViewById(R.id.rate_get_button);
		// Kept local because it is only needed here, to set its visibility and listener.
		Button shareGetButton = (Button) view.findViewById(R.id.share_get_btn);
		sendGiftButton = (Button) view.findViewById(R.id.send_gift_btn);
		rateGetButton.setOnClickListener(rateGetClickListener);

		sendGiftButton.setOnClickListener(sendGiftClickListener);

		rateGet = (RelativeLayout) view.findViewById(R.id.rate_get);
		rateGetDropDownMenu = (RelativeLayout) view.findViewById(R.id.rate_get_drop_down_menu);

		// Tapping anywhere on the row toggles its panel, which is separate from the button inside
		// it.
		rateGet.setOnClickListener(rateGetToggleListener);

		RelativeLayout shareGet = (RelativeLayout) view.findViewById(R.id.share_get);
		shareGetDropDownMenu = (RelativeLayout) view.findViewById(R.id.share_get_drop_down_menu);

		sendGift = (RelativeLayout) view.findViewById(R.id.send_gift);
		sendGiftDropDownMenu = (RelativeLayout) view.findViewById(R.id.send_gift_drop_down_menu);

		sendGift.setOnClickListener(sendGiftToggleListener);

		// When the flag is off, the button and the row become GONE, so they take no space. No
		// listeners are attached, so shareGetToggleListener and the share activity can't be
		// reached from this screen.
		if (AppConstants.IS_SHARE_ENABLED) {
			shareGetButton.setVisibility(View.VISIBLE);
			shareGet.setVisibility(View.VISIBLE);
			shareGetButton.setOnClickListener(shareFacebookClickListener);
			shareGet.setOnClickListener(shareGetToggleListener);
		} else {
			shareGetButton.setVisibility(View.GONE);
			shareGet.setVisibility(View.GONE);
		}

		return view;
	}
	
	private View.OnClickListener rateGetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getScreenService().showFragment(RateGetFragment.class);
        }
    };
	
	/**
	 * Uses an explicit intent built from the hosting activity, so it needs the fragment to be
	 * attached when clicked.
	 */
	private View.OnClickListener shareFacebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ShareFacebookActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener sendGiftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getScreenService().showFragment(SendGiftFragment.class);
        }
    };

    /**
     * Each toggle collapses the open panel and then, unless its own panel was the one open,
     * flips its own arrow and shows its own panel.
     */
    private View.OnClickListener rateGetToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Visibility must be read before collapsing, because collapseDropDownMenus hides this
            // panel and a later check would always see it closed. Example: rate panel open, so
            // wasOpen is true; the collapse hides it and nothing reopens, so the tap closes it. If
            // share is open instead, the collapse hides share, wasOpen is false and rate opens.
            boolean wasOpen = rateGetDropDownMenu.getVisibility() == View.VISIBLE;
            collapseDropDownMenus();
            if (!wasOpen) {
                rateGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
                showView(rateGetDropDownMenu);
            }
        }
    };
	
	private View.OnClickListener shareGetToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same open-state capture as the rate toggle, taken before the collapse can hide this
            // panel.
            boolean wasOpen = shareGetDropDownMenu.getVisibility() == View.VISIBLE;
            collapseDropDownMenus();
            if (!wasOpen) {
                shareGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
                showView(shareGetDropDownMenu);
            }
        }
    };

    private View.OnClickListener sendGiftToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same open-state capture as the other toggles, so a second tap on an open gift panel
            // only closes it.
            boolean wasOpen = sendGiftDropDownMenu.getVisibility() == View.VISIBLE;
            collapseDropDownMenus();
            if (!wasOpen) {
                sendGiftArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
                showView(sendGiftDropDownMenu);
            }
        }
    };

	/**
	 * The else-if chain hides only the first visible panel, in the order rate, share, gift, and
	 * restores its unflipped arrow. It depends on the toggles never leaving more than one panel
	 * open.
	 */
	private void collapseDropDownMenus() {
		if(rateGetDropDownMenu.getVisibility() == View.VISIBLE) {
			rateGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey);
			hideView(rateGetDropDownMenu);
		} else if (shareGetDropDownMenu.getVisibility() == View.VISIBLE) {
			shareGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey);
			hideView(shareGetDropDownMenu);
		} else if (sendGiftDropDownMenu.getVisibility() == View.VISIBLE) {
			sendGiftArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey);
			hideView(sendGiftDropDownMenu);
		}
	}

	@Override
	public void onDetach() {
		if (countDownTask != null) {
			// Passing true lets the task's running thread be interrupted, not just stopped before
			// it starts.
			countDownTask.cancel(true);
		}
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared after super.onPause, on every pause, whether or not a timer was running.
		timerRunning = false;
	}

}
