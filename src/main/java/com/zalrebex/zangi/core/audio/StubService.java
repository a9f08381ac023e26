/*
 * Service hub placeholder whose start and stop do nothing and always return false.
 */
package com.zalrebex.zangi.core.audio;

import com.zalrebex.zangi.core.service.ServiceHub;

public class StubService extends BaseService implements ServiceHub {

    @Override
    public boolean start() {
        return false;
    }

    @Override
    public boolean stop() {
        return false;
    }
}
