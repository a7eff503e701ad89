/*
 * Reports the result of an event availability check to Unity: the callback holds the Unity-side
 * event index and, when invoked, sends that index with the boolean as a pipe-delimited message to
 * the delegate object's IsAvailableResponse method.
 */
package com.obrorio.android.unity;

import android.util.Log;

import com.obrorio.android.ObrorioEvent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

final class AvailableCallback implements ObrorioEvent.IsAvailableCallback {
	private ObrorioEvent event;
	/**
	 * The index Unity knows the event by; the event field itself is only read for the log line.
	 */
	private int eventIndex;

	AvailableCallback(ObrorioEvent event, int eventIndex) {
		this.event = event;
		this.eventIndex = eventIndex;
	}

	@Override
	final public void isAvailableCallback(boolean availability) {
		Log.d("UnityObrorio.Event", "UnityObrorio isAvailableCallback "+event.getFullName()+"");
		Map map = new HashMap();
		map.put("event_index", ""+eventIndex);
		map.put("available", availability+"");
		String message = UnityObrorio.formatUnityMessage(map);
		UnityPlayer.UnitySendMessage(UnityObrorio.unityDelegateObject, "IsAvailableResponse", message );
	}
}
