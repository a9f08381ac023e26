/*
 * Delivers UI event arguments; UnavailableCallFragment implements it to switch its action rows.
 */
package com.zalrebex.wispapp.screens.phone.listeners;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

public interface UIEventListener {

    void processUIEvent(ZangiUIEventArgs zangiUIEventArgs);
}
