package com.obrorio.android.messagebus;

/**
 * The beacon client: waits for the server's signal that messages are ready.
 */
interface ComBus {
    ComBus addListener(ComBusCallbacks listener);

    /**
     * Starts polling from lastId; skipFirstPing waits replyTimeoutSecs before the first ping.
     */
    void start(long lastId, double replyTimeoutSecs, boolean skipFirstPing);

    void stop();

    interface ComBusCallbacks {
        /**
         * Either lastId (nothing new) or a status with the signalled messageId.
         */
        void onBeaconResponse(Long lastId, Long messageId, String status);
    }
}
