/*
 * Abstract base for the core services: it keeps the application Context and gives subclasses short
 * access to the shared preference, storage, contact, connection and network services held by
 * AppServices.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Context;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.ServiceStatus;
import com.zalrebex.zangi.core.service.audio.PreferenceStore;

public abstract class BaseService implements ServiceStatus {
    /**
     * Taken from the application when the instance is built, so subclasses can use it in their
     * constructors, as HistoryStore does.
     */
    protected Context context = ZangiApplication.getContext();

    protected PreferenceStore getPreferences() {
        return AppServices.getInstance().getConfigurationService();
    }

    public StorageFacade getStorageService() {
        return AppServices.getInstance().getStorageService();
    }

    protected ContactsSyncManager getContactService() {
        return AppServices.getInstance().getContactService();
    }

    protected RtmpConnectionManager getRegistrationService() {
        return AppServices.getInstance().getConnectionManager();
    }

    protected NetworkMonitor getNetworkService() {
        return AppServices.getInstance().getNetworkService();
    }
}
