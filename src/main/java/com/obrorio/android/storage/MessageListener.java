/*
 * Receives a message type and its body, null when absent.
 */
package com.obrorio.android.storage;

import org.json.JSONObject;

public interface MessageListener {

  void gotMessage(String msgType, JSONObject body);
}
