/*
 * Fetches the server settings in the background and writes the message, SIP and signalling hosts
 * and ports into the preferences on the main thread. doInBackground and onPostExecute only
 * delegate to fetchSettings and applySettings. A failed request gives a null result, and the
 * stored values are then left unchanged.
 */
package com.zalrebex.zangi.core.audio;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;
import java.util.Map;

/**
 * Fetches the server settings and stores the received hosts and ports in the preferences.
 */
class SettingsTask extends AsyncTask<Void, Void, ServiceResult<Map<String, String>>> {
    /**
     * The task reads preferences through this ConfigService, so it must be set before execute.
     */
    ConfigService config;

    @Override
    protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
        return fetchSettings(params);
    }

    @Override
    protected void onPostExecute(ServiceResult<Map<String, String>> result) {
        applySettings(result);
    }

    protected ServiceResult<Map<String, String>> fetchSettings(Void... params) {
        // Renames the worker thread, so thread dumps and logs show this request.
        Thread.currentThread().setName("getSettings");
        ServiceResult<Map<String, String>> result = null;
        try {
            // Sends a fixed client version string; an IOException is logged and null is returned.
            result = HttpServiceClient.getInstance().getSettings("4.3.5", false);
        } catch (IOException e) {
            Logger.error(ConfigService.TAG, e.getMessage(), e);
        }
        Logger.info(ConfigService.TAG, "!!!!!ZVC serviceResult " + result);
        return result;
    }

    protected void applySettings(ServiceResult<Map<String, String>> result) {
        super.onPostExecute(result);
        if (result != null) {
            String msgHost = result.getBody().get("msg.host");
            String msgPort = result.getBody().get("msg.port");
            String spHost = result.getBody().get("sp.host");
            // The body must hold numeric "sp.port" and "signal.port" values; Integer.parseInt
            // throws NumberFormatException if one is missing or not a number.
            int spPort = Integer.parseInt(result.getBody().get("sp.port"));
            String signalHost = result.getBody().get("signal.host");
            int signalPort = Integer.parseInt(result.getBody().get("signal.port"));

            // The message host goes under the XMPP network key, and the signalling host and port
            // go under the RTMP keys.
            config.getPreferences().putString("NETWORK_XMPPcom.beint.zangi.core.c.b", msgHost, true);
            config.getPreferences().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", signalHost, true);

            config.getPreferences().putString("SIP_HOST.com.beint.zangi.core.c.b", spHost, true);
            config.getPreferences().putInt("RTMP_PORT.com.beint.zangi.core.c.b", signalPort, true);
            config.getPreferences().putInt("SIP_PORT.com.beint.zangi.core.c.b", spPort, true);
        }
    }
}
