package com.zalrebex.zangi.core.audio;

import com.zalrebex.zangi.core.service.AppService;

/**
 * Singleton service that has no state of its own; start and stop always return true. Its use is
 * getPreferences from BaseService, as in SettingsTask.
 */
public class ConfigService extends BaseService implements AppService {
    final static String TAG = ConfigService.class.getSimpleName();

    private static class SingletonHolder {
        private static final ConfigService INSTANCE = new ConfigService();
    }

    public static ConfigService getInstance() {
        return ConfigService.SingletonHolder.INSTANCE;
    }

    private ConfigService() {
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
