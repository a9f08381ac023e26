/*
 * Base state for a media node: its wrapper, enabled, prepared, playing and paused flags, a name, a
 * session id, and a sort key that orders nodes.
 */
package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.wrapper.AudioBase;

import java.math.BigInteger;

/**
 * Media Node
 */
public class MediaNode implements Comparable {
    protected boolean enabled;
    protected String name;
    protected BigInteger sortKey;
    protected boolean playing;
    protected final AudioBase wrapper;
    protected boolean prepared;
    protected boolean callbackPaused;
    protected String sessionId;

    /**
     * Same as compareSortKey
     */
    @Override
    public int compareTo(Object obj) {
        // Throws ClassCastException for anything that is not a MediaNode.
        return this.compareSortKey((MediaNode) obj);
    }

    /**
     * Constructor
     *
     * @param wrapper wrapper
     */
    public MediaNode(AudioBase wrapper) {
        this.wrapper = wrapper;
        // New nodes start enabled.
        this.enabled = true;
        this.name = null;
    }

    /**
     * Set name
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isRunning() {
        return playing;
    }

    /**
     * Compare two nodes sort keys
     *
     * @param n MediaNode
     */
    public int compareSortKey(MediaNode n) {
        // Both sort keys must be set. intValue keeps only the low 32 bits, so a key of 2^32
        // compares equal to a key of 0.
        return Integer.compare(sortKey.intValue(), n.sortKey.intValue());
    }

}
