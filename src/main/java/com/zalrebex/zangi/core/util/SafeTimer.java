/*
 * Named java.util.Timer for scheduling tasks. If a schedule call or cancel throws
 * IllegalStateException, which Timer does when the timer is already cancelled or the task was
 * already scheduled or cancelled, it logs a warning through Logger instead of throwing. The task
 * is then not scheduled, and the caller gets no return value or exception that says so.
 */
package com.zalrebex.zangi.core.util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer whose cancel() and schedule(...) log an IllegalStateException instead of throwing it.
 */
public class SafeTimer extends Timer {
    private static final String logTag = SafeTimer.class.getCanonicalName();

    /**
     * The name is passed to Timer, which gives it to the worker thread.
     */
    public SafeTimer(String name) {
        super(name);
    }

    @Override
    public void cancel() {
        try {
            super.cancel();
        } catch (IllegalStateException e) {
            Logger.warn(logTag, e.toString());
        }
    }

    @Override
    public void schedule(TimerTask task, Date when, long period) {
        // Only IllegalStateException is caught; Timer's argument checks, such as a period of zero
        // or less, still throw IllegalArgumentException.
        try {
            super.schedule(task, when, period);
        } catch (IllegalStateException e) {
            Logger.warn(logTag, e.toString());
        }
    }

    @Override
    public void schedule(TimerTask task, Date when) {
        try {
            super.schedule(task, when);
        } catch (IllegalStateException e) {
            Logger.warn(logTag, e.toString());
        }
    }

    @Override
    public void schedule(TimerTask task, long when, long period) {
        // Delay and period are in milliseconds; a negative delay or a non-positive period still
        // throws IllegalArgumentException.
        try {
            super.schedule(task, when, period);
        } catch (IllegalStateException e) {
            Logger.warn(logTag, e.toString());
        }
    }

    @Override
    public void schedule(TimerTask task, long when) {
        try {
            super.schedule(task, when);
        } catch (IllegalStateException e) {
            Logger.warn(logTag, e.toString());
        }
    }
}
