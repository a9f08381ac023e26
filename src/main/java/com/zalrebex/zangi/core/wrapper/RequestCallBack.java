package com.zalrebex.zangi.core.wrapper;

/**
 * Receives the reply to a request sent through ZangiWrapper.httpRequest.
 */
public interface RequestCallBack {
    void onResponse(String requestId, String respBody);
}
