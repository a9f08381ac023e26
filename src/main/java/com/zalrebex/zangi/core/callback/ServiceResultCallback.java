package com.zalrebex.zangi.core.callback;

import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * Callback for a service call: onStart runs before the request, onResult receives the service
 * result. Implementations may write them as onPreExecute and onPostExecute instead.
 */
public interface ServiceResultCallback {
    default Object onResult(ServiceResult<?> serviceResult) {
        return onPostExecute(serviceResult);
    }

    default Object onStart() {
        return onPreExecute();
    }

    default Object onPreExecute() {
        return null;
    }

    default Object onPostExecute(ServiceResult<?> serviceResult) {
        return null;
    }
}
