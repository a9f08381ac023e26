package com.zalrebex.zangi.core.callback;

import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * Callback for a service call: receives the service result and can hand back data of its own.
 */
public interface ServiceResultCallback {
    Object handleResult(ServiceResult<?> serviceResult);
    Object getData();
}
