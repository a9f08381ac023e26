package com.zalrebex.zangi.core.transfer.api;

/**
 * Callback shared by every transfer listener, reporting the end of the transfer with the given id.
 */
interface BaseTransferListener {
    void onDone(int id);
}
