package com.obrorio.android.util;

/**
 * Runs the user-agent lookup on the main thread.
 */
final class UserAgentLoader implements Runnable {
    private final UserAgentResolver resolver;

    UserAgentLoader(UserAgentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void run() {
        resolver.loadUserAgent();
    }
}
