package com.zalrebex.zangi.core.service;

/**
 * Sets and resets the badge counters, with a set and reset pair for each kind of item.
 */
public interface CounterManager extends ServiceStatus {
    void resetMessageCounter();
    /**
     * Paired with resetMessageCounter; every counter below follows the same set and reset pattern.
     */
    void setMessageCounter(int count);
    void setCallCounter(int count);
    void resetCallCounter();
    void setFileCounter(int size);
    void resetFileCounter();
    void resetRecentCounter();
    void setRecentCounter(int count);
    void resetProfileCounter();
    void setProfileCounter(int count);
    void setContactCounter(int count);
    void resetContactCounter();
    void resetGroupCounter();
    void setGroupCounter(int groupCount);
    void setChatCounter(int count);
    void resetChatCounter();
    void setMissedCounter(int count);
    void resetMissedCounter();
    void setNotificationCounter(int count);
    void resetNotificationCounter();
    void resetMediaCounter();
    void setMediaCounter(int count);
    void resetStickerCounter();
    void setStickerCounter(int count);
}
