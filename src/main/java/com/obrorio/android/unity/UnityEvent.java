/*
 * Static entry points that Unity calls to create and drive events by integer index. Each looks up
 * the UnityEvent through UnityObrorio.getEvent and calls the wrapped ObrorioEvent. An unknown
 * index yields null there, so the resulting NullPointerException is caught and the method returns
 * -1, null or nothing. Asynchronous results come back through AvailableCallback and
 * StatusChangeCallback, which report to Unity under the same index.
 */
package com.obrorio.android.unity;

import android.util.Log;

import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.ObrorioEvent;

/**
 * Wraps a ObrorioEvent under an integer id so Unity can refer to it; the static methods look
 * events up by that id.
 */
public class UnityEvent {

	private static final String TAG = "UnityObrorio.Event";
	
	private ObrorioEvent event;

	public UnityEvent(ObrorioEvent event) {
		this.event = event;
	}

	public ObrorioEvent getTPEvent() {
		return event;
	}

	/**
	 * params is a "|key:value|" string parsed by parseDictionary; the created event is registered
	 * and its index returned, or -1 if parsing, creation or registration throws.
	 */
	public static int staticEventWithName(String event_name, String params) {
		try {
			return UnityObrorio.registerEvent(UnityObrorio.createEvent(event_name, UnityObrorio.parseDictionary(params)));
		} catch (Exception x) {
			x.printStackTrace();
			Log.e(TAG, "Data: "+event_name+" : "+params);
		}
		return -1;
	}

	public static void staticFire(int ev) {
		try {
			UnityObrorio.getEvent(ev).getTPEvent().fire();
		} catch (Exception x) {
			x.printStackTrace();
			Log.e(TAG, "Data: "+ev);
		}
		return;
	}

	public static void staticFireImpression(int ev) {
		try {
			UnityObrorio.getEvent(ev).getTPEvent().fireImpression();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return;
	}

	public static int staticGetOfferCount(int ev) {
		try {
			return UnityObrorio.getEvent(ev).getTPEvent().getOfferCount();
		} catch (Exception x) {
			x.printStackTrace();
			Log.e(TAG, "Data: "+ev);
		}
		return -1;
	}

	public static int staticGetOfferIndex(int ev) {
		try {
			return UnityObrorio.getEvent(ev).getTPEvent().getOfferIndex();
		} catch (Exception x) {
			x.printStackTrace();
			Log.e(TAG, "Data: "+ev);
		}
		return -1;
	}

	/**
	 * Returns at once; the answer comes later as an IsAvailableResponse message carrying ev.
	 */
	public static void staticIsAvailable(int ev) {
		try {
			ObrorioEvent event = UnityObrorio.getEvent(ev).getTPEvent();
			event.isAvailable(new AvailableCallback(event,ev));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return;
	}

	public static int staticNextOffer(int ev) {
		try {
			return UnityObrorio.getEvent(ev).getTPEvent().nextOffer();
		} catch (Exception x) {
			x.printStackTrace();
			Log.e(TAG, "Data: "+ev);
		}
		return -1;
	}

	public static int staticPreviousOffer(int ev) {
		try {
			return UnityObrorio.getEvent(ev).getTPEvent().previousOffer();
		} catch (Exception x) {
			x.printStackTrace();
			Log.e(TAG, "Data: "+ev);
		}
		return -1;
	}

	/**
	 * Replaces any StatusChangeCallback set by staticSetOnStatusChange with null.
	 */
	public static void staticResetOnStatusChange(int ev) {
		try {
			UnityObrorio.getEvent(ev).getTPEvent().setOnStatusChange(null);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return;
	}

	public static void staticSetOnStatusChange(int ev) {
		try {
			ObrorioEvent event = UnityObrorio.getEvent(ev).getTPEvent();
			event.setOnStatusChange(new StatusChangeCallback(event, ev));
		} catch (Exception x) {
			x.printStackTrace();
			Log.e(TAG, "Data: "+ev);
		}
		return;
	}

	/**
	 * Returns null both when the event has no touchpoint info and when the lookup throws;
	 * otherwise the info map is sent as a pipe-delimited string.
	 */
	public static String staticTouchpointInfo(int ev) {
		try {
			ObrorioEvent event = UnityObrorio.getEvent(ev).getTPEvent();
			Log.d(TAG, "TPI Found event "+event+" "+event.getFullName());
			TouchpointInfo info = event.getTouchpointInfo();
			if (info == null)
				return null;
			Log.d(TAG, "TPI Found TPI "+info);
			return UnityObrorio.formatUnityMessage(info.getMap());
		} catch(Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
