/*
 * Shows the call screen for a session's number: any matching contact's name and avatar, a hang-up
 * button, and a retry button revealed once the hang-up button's slide animation ends. The session
 * must be set before the view is built, because the number is read from it there. Retry places a
 * new call to the same number, and a CLOSE_ANSWERING_INCOMING event hides the retry button again.
 */
package com.zalrebex.wispapp.screens.phone;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.phone.listeners.UIEventListener;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.PhoneUtils;

public class CallingFragment extends BaseActionFragment implements UIEventListener {

    private static final String TAG = CallingFragment.class.getCanonicalName();
    private Drawable defaultAvatar;
    private TextView displayName;
    private TextView displayNumber;
    private ImageView avatarImage;
    private View rootView;
    private ImageView backgroundImage;
    private ImageView hangUpButton;
    private ImageView retryKeypadImage;
    private LinearLayout retryKeypadButton;
    private ZangiAVSessionUI session;


    /**
     * Registers this fragment's screen type as SCREEN_BUSY and its pending number as the class
     * tag, through base-class setters.
     */
    public CallingFragment() {
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.SCREEN_BUSY);
    }

    /**
     * Must be called before onCreateView, which dereferences the session to read the number.
     */
    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_answering_fragment, container, false);

        displayName = (TextView) rootView.findViewById(R.id.dial_display_name);
        displayNumber = (TextView) rootView.findViewById(R.id.dial_display_number);
        avatarImage = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        backgroundImage = (ImageView) rootView.findViewById(R.id.calling_screen_bg);


        // The contact lookup and the displayed formatted number use the raw number; only
        // afterwards is it stripped of its plus with the zip code for the avatar binding.
        String fromNumber = session.getConvJid();
        String zipCode = PhoneUtils.getZipCode();
        ZangiContact contact = getContactManager().findContactByNumber(fromNumber);
        displayNumber.setText(DisplayUtils.formatNumber(fromNumber));
        fromNumber = PhoneUtils.getNumberWithoutPlus(fromNumber, zipCode, true);

        // Returns whether a contact matched; a match hides the number line below, otherwise the
        // number stays visible.
        boolean isMatched = loadContactAvatar(contact, avatarImage, backgroundImage, rootView.findViewById(R.id.bg_layer_view), displayName, fromNumber, R.drawable.default_contact_avatar);

        UiUtils.setRtlTextDirection(displayName);
        // Text fitting is posted so it runs after layout, and isAdded covers the fragment having
        // been removed by the time the runnable runs.
        displayName.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    fitTextToWidth(displayName, displayName.getTextSize());
                }
            }
        });
        if (isMatched) {
            displayNumber.setVisibility(View.GONE);
        } else {
            displayNumber.setVisibility(View.VISIBLE);
        }

        hangUpButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryKeypadButton = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
        retryKeypadImage = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);

        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first stops a second tap from repeating the hang-up while it is
                // processed.
                hangUpButton.setEnabled(false);
                finishIfNoCalls();
            }
        });

        retryKeypadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled during the attempt and is re-enabled only if tryCall
                // reports failure, so a failed attempt can be retried while a successful one
                // leaves it off.
                retryKeypadImage.setEnabled(false);
                getPreferences().putBoolean("CALL_OUT_ACTION", false);
                boolean success = CallHelper.tryCall(getActivity(), session.getConvJid());
                if (!success) {
                    retryKeypadImage.setEnabled(true);
                }
            }
        });
        startSwipeAnimation();
        return rootView;
    }

    private void startSwipeAnimation() {
        // The listener is attached right after startAnimation, which is still in time because the
        // animation begins on a later frame.
        Animation swipeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        hangUpButton.startAnimation(swipeAnim);
        swipeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The retry button stays hidden until the hang-up slide has finished, then fades
                // in through the alpha animation.
                Animation alphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_swipe);
                retryKeypadImage.startAnimation(alphaAnim);
                retryKeypadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        switch (args.getEventType()) {
            // Hides the retry button; every other event type is ignored.
            case CLOSE_ANSWERING_INCOMING:
                retryKeypadButton.setVisibility(View.GONE);
                break;
            default:
        }
    }
}
