/*
 * Reports when the app as a whole moves between foreground and background, judged only by
 * activities that subclass a notifier activity class found by name in the app's package. It
 * registers itself once with the Application as lifecycle callbacks and keeps a count of started
 * minus stopped activities of that kind. It notifies every listener when the count steps from zero
 * to one (foreground) and from one to zero (background). An exception from a listener is logged
 * and does not stop the other listeners.
 */
package com.zalrebex.zangi.core.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
	
	public static final String TAG = ForegroundTracker.class.getName();

    private static ForegroundTracker instance;

    /**
     * CopyOnWriteArrayList lets addListener run while a notification loop is iterating, with no
     * ConcurrentModificationException; the loop sees the list as it was when iteration began.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();

    /**
     * Registration happens only on the first call; later calls return the same instance and ignore
     * their argument, and only activity starts and stops after that first call are counted.
     */
    public static ForegroundTracker install(Application application) {
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    private int startedActivityCount;

    public static ForegroundTracker getInstance(Application application) {
        if (instance == null) {
            install(application);
        }

        return instance;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isNotifierActivity(activity)) {
        	Logger.info(TAG, "! no notifier activity");
            return;
        }

        // For example, starting two counted activities moves the count to 1 and then 2, and only
        // the first start notifies; the count returns to 0, and onBackground fires, only after
        // both have stopped.
        if (++startedActivityCount == 1) {
            for (ForegroundListener listener : listeners) {
            	try {
            		listener.onForeground(activity);
            	} catch (Exception e) {
            		Logger.error(TAG, "Listener threw exception!", e);
            	}
            }
            Logger.info(TAG, "became foreground");
        } else {
        	Logger.info(TAG, "still foreground");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    	if (!isNotifierActivity(activity)) {
    		Logger.info(TAG, "! no notifier activity");
            return;
        }

        if (--startedActivityCount == 0) {
            for (ForegroundListener listener : listeners) {
            	try {
            		listener.onBackground(activity);
            	} catch (Exception e) {
            		Logger.error(TAG, "Listener threw exception!", e);
            	}
            }
            Logger.info(TAG, "became background");
        } else {
        	Logger.info(TAG, "still foreground");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    // Only activities extending the app's AppModeNotifierActivity are counted.
    private boolean isNotifierActivity(Activity activity) {
    	try {
    		// If the class is absent, forName throws, and if the activity is not a subclass,
    		// asSubclass throws ClassCastException; both cases end as false.
    		Class<?> notifierClass = Class.forName(activity.getPackageName() + ".screens.sms.AppModeNotifierActivity");
			activity.getClass().asSubclass(notifierClass);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

    	return false;
    }

    public static interface ForegroundListener {
        public void onForeground(Activity activity);
        public void onBackground(Activity activity);
    }
}
