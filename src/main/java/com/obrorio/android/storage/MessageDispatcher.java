/*
 * Routes JSON messages to listeners by the string at header.type, passing the optional body
 * object. Listeners are kept per type in registration order and called synchronously on the
 * dispatching thread. A message without a readable header or type is logged and dropped.
 */
package com.obrorio.android.storage;

import com.obrorio.android.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageDispatcher {

  private Map handlers;

  public MessageDispatcher() {
    this.handlers = new HashMap();
  }

  public final void addListener(String msgType, MessageListener listener) {
    // Registering the same listener twice makes it receive each message twice.
    ArrayList listeners = (ArrayList) handlers.get(msgType);
    if (listeners != null) {
      listeners.add(listener);
    } else {
      listeners = new ArrayList();
      listeners.add(listener);
      handlers.put(msgType, listeners);
    }
  }

  public final void dispatch(JSONObject json) {
    try {
      String type = json.getJSONObject("header").getString("type");
      JSONObject body =
          json.has("body") ? json.getJSONObject("body") : null;
      ArrayList listeners = (ArrayList) handlers.get(type);
      if (listeners != null) {
        for (Object entry : listeners) {
          MessageListener listener = (MessageListener) entry;
          listener.gotMessage(type, body);
        }
      }
    } catch (JSONException e) {
      Logger.root().child(this).logException(e);
    }
  }
}
