/*
 * Lets subclasses mark themselves changed and notify all observers in one call.
 */
package com.zalrebex.zangi.core.util;

import java.util.Observable;

public abstract class ChangeNotifier extends Observable {
    protected void notifyChanged(Object arg) {
        super.setChanged();
        super.notifyObservers(arg);
    }
}
