/*
 * Forwards status changes of one event to Unity. It is installed by
 * UnityEvent.staticSetOnStatusChange and sends the stored Unity index and the status's value to
 * the delegate object's OnEventStatusChangeResponse method.
 */
package com.obrorio.android.unity;

import android.util.Log;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.ObrorioEventStatusChangeListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

final class StatusChangeCallback implements ObrorioEventStatusChangeListener {
	private ObrorioEvent event;
	private int eventIndex;

	StatusChangeCallback(ObrorioEvent event, int eventIndex) {
		this.event = event;
		this.eventIndex = eventIndex;
	}

	@Override
	final public void statusChanged(ObrorioEvent event, TPEventStatus status) {
		// Logs the event captured at construction, not the one passed in to this call.
		Log.d("UnityObrorio.Event", "UnityObrorio setOnStatusChange "+this.event.getFullName());
		Map map = new HashMap();
		map.put("event_index", ""+eventIndex);
		map.put("status", status.value+"");
		String message = UnityObrorio.formatUnityMessage(map);
		UnityPlayer.UnitySendMessage(UnityObrorio.unityDelegateObject, "OnEventStatusChangeResponse", message);
	}
}
