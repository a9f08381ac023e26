/*
 * The incoming call: who calls, and the swipe handle that SwipeAnswerController drives. Released
 * on accept it answers the call, on decline it declines it, and on message it declines and opens
 * a chat with the caller.
 */
package com.zalrebex.wispapp.screens.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.actions.ResponseAction;
import com.zalrebex.wispapp.callbacks.SlideListener;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.PhoneUtils;

public class IncomingCallScreen extends BaseActionFragment implements SlideListener {
    private SwipeAnswerController answerController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_incoming_call, container, false);
        String number = getCurrentSession().getLocalNumber();
        TextView displayNumber = (TextView) view.findViewById(R.id.dial_display_number);
        displayNumber.setText(DisplayUtils.formatNumber(number));
        loadContactAvatar(getContactManager().findContactByNumber(number), (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar),
                (ImageView) view.findViewById(R.id.calling_screen_bg), view.findViewById(R.id.bg_layer_view),
                (TextView) view.findViewById(R.id.dial_display_name), PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), true),
                R.drawable.default_contact_avatar);
        answerController = new SwipeAnswerController(view, this);
        answerController.start();
        return view;
    }

    @Override
    public void onActionSelected(ResponseAction action) {
        AvSession session = getCurrentSession();
        if (session == null) {
            return;
        }
        switch (action) {
            case ACCEPT:
                session.acceptCall();
                break;
            case DECLINE:
                hangUpCall();
                break;
            case MESSAGE:
                hangUpCall();
                startConversation(session.getRemoteNumber(), session.getRemoteNumber(), null, false);
                break;
            default:
                break;
        }
    }
}
