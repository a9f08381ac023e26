package com.zalrebex.zangi.core.transfer.api;

/**
 * Callback shared by every transfer listener, reporting the end of the transfer with the given id.
 */
interface BaseTransferListener {
    /**
     * Optional; listeners that do not track it leave it out.
     */
    default void onDone(int id) {
    }
}
