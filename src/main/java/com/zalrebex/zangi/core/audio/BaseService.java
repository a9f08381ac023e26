package com.zalrebex.zangi.core.audio;

import android.content.Context;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.ContactManager;
import com.zalrebex.zangi.core.service.ConnectionManager;
import com.zalrebex.zangi.core.service.DatabaseManager;
import com.zalrebex.zangi.core.service.PreferenceStore;
import com.zalrebex.zangi.core.service.ServiceInfo;
import com.zalrebex.zangi.core.service.ServiceStatus;

/**
 * Collaborators are always looked up through AppServices at call time and never cached here.
 */
public abstract class BaseService implements ServiceStatus {
    protected Context context = ZangiApplication.getContext();

    protected PreferenceStore getPreferences() {
        return AppServices.getAppService().getPreferences();
    }

    public DatabaseManager getAccountManager() {
        return AppServices.getAppService().getDatabaseManager();
    }

    /**
     * The name does not match the type: this returns the ContactManager.
     */
    protected ContactManager getFileManager() {
        return AppServices.getAppService().getContactManager();
    }

    /**
     * Returns the ConnectionManager despite the method name.
     */
    protected ConnectionManager getContactManager() {
        return AppServices.getAppService().getConnectionManager();
    }

    /**
     * Returns the ServiceInfo despite the method name.
     */
    protected ServiceInfo getChatManager() {
        return AppServices.getAppService().getServiceInfo();
    }
}
