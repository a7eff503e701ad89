/*
 * Runs on a worker thread and asks the LongPollBus to ping the server with the last known message
 * id until one usable reply reaches the listeners or the bus is stopped. A reply with "s" gives a
 * status and, unless the status is "n", a message id; a reply with only "last_id" gives a new last
 * id; any other reply, or a parse failure, waits one timeout and retries. A null reply retries,
 * sleeping first only when the failed ping came back quickly. The stop checks and the notification
 * run under the bus monitor, the lock stop() also takes, so no listener is called after stop.
 */
package com.obrorio.android.messagebus;

import com.obrorio.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

final class PollLoop implements Runnable {
    private LongPollBus bus;
    private boolean waitFirst;
    private double timeoutSecs;
    private long lastId;

    PollLoop(LongPollBus bus, boolean waitFirst, double timeoutSecs, long lastId) {
        this.bus = bus;
        this.waitFirst = waitFirst;
        this.timeoutSecs = timeoutSecs;
        this.lastId = lastId;
    }

    @Override
    public final void run() {
        // With skipFirstPing the first ping waits one full timeout, but a stop() notify ends that
        // wait early.
        if (waitFirst) {
            this.bus.waitSeconds(timeoutSecs);
        }
        while (true) {
            // The stopped flag is written by stop() under this lock, and every retry path comes
            // back here, so a stop during any wait ends the loop.
            synchronized (bus) {
                if (bus.stopped) {
                    break;
                }
            }
            long delta = 0;
            // ping the server
            long pingStart = Utils.currentTimeSeconds();

            // pingServer returns null when the host or socket fails, or when no reply arrives
            // within timeoutSecs. It returns an empty object for a reply that is not JSON, and
            // that takes the unknown-response branch below.
            JSONObject res = this.bus.pingServer(lastId, timeoutSecs);

            long pingEnd = Utils.currentTimeSeconds();

            if (res != null) {
                //data received
                Long lastId, messageId;
                String status;
                try {
                    if (res.has("s")) {
                        status = res.getString("s");

                        // For example {"s":"n"} notifies (null, null, "n"), and
                        // {"s":"x","message_id":5} notifies (null, 5, "x"); without message_id,
                        // getLong throws and the catch below retries.
                        if (!status.equals("n")) {
                            messageId = res.getLong("message_id");
                        } else {
                            messageId = null;
                        }

                        lastId = null;
                    } else {
                        if (res.has("last_id")) {
                            messageId = null;
                            status = null;
                            // For example {"last_id":42} notifies (42, null, null).
                            lastId = res.getLong("last_id");
                        } else {
                            this.bus.log.error("unknown response from server is received");
                            this.bus.waitSeconds(this.timeoutSecs);
                            continue;
                        }
                    }

                    synchronized (bus) {
                        // Checked again because stop() may have run while pingServer was blocked.
                        if (!this.bus.stopped) {
                            this.bus.notifyListeners(lastId, messageId, status);
                        }
                    }

                    // One delivered message ends the loop. To poll again, the caller has to call
                    // start again.
                    break;
                } catch (JSONException e) {
                    this.bus.log.logException(e);
                    this.bus.waitSeconds(this.timeoutSecs);
                    continue;
                }
            } else {
                // The delta is in seconds, like timeoutSecs, and is passed
                // to waitSeconds as seconds. The sleep happens only when the failed ping returned
                // quickly.
                delta = (pingEnd - pingStart);
                // Both stamps are in whole seconds. With timeoutSecs 10 and a ping that failed
                // after 1 s, delta is 1, which is under 5, so the loop sleeps (long)(10 - 1) = 9
                // s; a ping that failed after 6 s retries at once.
                if (delta < (timeoutSecs / 2)) {
                    delta = (long) (timeoutSecs - delta);
                    bus.log.debug("error, wait");
                    bus.log.logValue("delta", delta);
                    this.bus.waitSeconds(delta);
                }
            }
        }
    }
}
