package com.zalrebex.wispapp.callbacks;

import com.zalrebex.wispapp.actions.ResponseAction;

/**
 * Told which action the incoming-call swipe handle was released on.
 */
public interface SlideListener {

    void onActionSelected(ResponseAction action);
}
