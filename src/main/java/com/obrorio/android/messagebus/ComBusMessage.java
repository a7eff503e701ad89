package com.obrorio.android.messagebus;

import org.json.JSONObject;

/**
 * A message body received over the bus, with the id it came under.
 */
public class ComBusMessage {
    protected final String uid;
    protected final JSONObject data;

    public ComBusMessage(String uid, JSONObject data) {
        this.uid = uid;
        this.data = data;
    }
}
