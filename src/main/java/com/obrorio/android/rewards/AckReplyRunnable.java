/*
 * Runs on the dispatcher thread with the ack server's body. A body of exactly "1" turns rewards
 * back on and recomputes availability; any other body, including "1 " or "01", leaves them
 * disabled.
 */
package com.obrorio.android.rewards;

final class AckReplyRunnable implements Runnable {
    private AckResponseHandler parent;
    private String response;
    
    AckReplyRunnable(AckResponseHandler parent, String response) {
        this.parent = parent;
        this.response = response;
    }
    
    @Override
    public final void run() {
        parent.manager.log.debug("on ack reply");
        parent.manager.log.logValue("response", response);
        
        if (response.equals("1")) {
            parent.manager.rewardsEnabled = true;
            // false: events are told only if is_available actually changes.
            parent.manager.syncAvailability(false);
        } else {
            parent.manager.log.warn("unexpected response from the server, leave rewards disabled: "+response);
        }
    }
}
