/*
 * Bridges the SDK to Unity. It owns a singleton listener, a table mapping integer indices to
 * registered events, and the pipe-delimited string format used in both directions. Unity calls the
 * static methods to initialise the app, register its delegate object and change settings.
 * staticInitApp installs the singleton as the event and rewards listener, and each listener
 * callback looks up the event's index and sends a formatted message to the delegate's
 * handleMessage method. Messages are dropped while no delegate is set.
 */
package com.obrorio.android.unity;

import android.app.Activity;
import android.util.Log;

import com.obrorio.android.Obrorio;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.rewards.RewardIdMapper;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UnityObrorio extends Obrorio implements Obrorio.EventListener, Obrorio.RewardsListener {
	private static final String TAG = "UnityObrorio";
	
	/**
	 * Last index handed out by registerEvent. Indices start at 1 and only grow, and entries are
	 * never removed, so -1 can mean "not found".
	 */
	private static int eventCounter = 0;
	private static UnityObrorio instance=null;
	private static boolean brainVerbosity = false;
	private static Collection allEvents;
	/**
	 * Maps Integer indices to UnityEvent wrappers; it uses raw types, so each read needs a cast.
	 */
	private static Map tpEventMap = new HashMap();

	/**
	 * Name of the Unity GameObject that receives every message sent from this bridge and its
	 * callbacks.
	 */
	protected static String unityDelegateObject = null;

	public UnityObrorio () {
		Log.d("this", ""+this);
	}
	
	/**
	 * Builds "|k1:v1|k2:v2|" in HashMap iteration order, not insertion order. For example,
	 * {"event_index":"3"} gives "|event_index:3|", and an empty map gives "" with no bars. A value
	 * that is not a String makes the cast throw.
	 */
	static String formatUnityMessage(Map data) {
		if (data.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		for (String key : (Set<String>) data.keySet()) {
			sb.append("|" + key + ":" + (String)data.get(key));
		}
		sb.append("|");
		return sb.toString();
	}
	
	public static Collection getAllEvents() {
		return tpEventMap.values();
	}
	
	public static Set getConfigEventNames() {
		return getInstance().getEventNames();
	}
	
	public static Activity getCurrentActivity() {
		return UnityPlayer.currentActivity;
	}
	
	static UnityEvent getEvent(Integer event_id) {
		return  (UnityEvent) tpEventMap.get(event_id);
	}
	/**
	 * Reverse lookup by object identity over all registered events; it returns -1 for an
	 * unregistered event, which then reaches Unity as event_index -1.
	 */
	static int getEventIndex(ObrorioEvent event) {
		Iterator it = tpEventMap.keySet().iterator();
		int ind;
		while (it.hasNext()) {
			ind = (Integer) it.next();
			if (((UnityEvent) tpEventMap.get(ind)).getTPEvent() == event)
				return ind;
		}
		return -1;
	}
	static UnityObrorio getUnityInstance() {
		if (instance == null)
			instance = new UnityObrorio();
		return instance;
	}

	/**
	 * Reverses formatUnityMessage: splitting "|a:1|b:2|" on bars gives a leading empty piece,
	 * which the length check skips. A piece without ':' throws from keyval[1]. For a value that
	 * contains ':', only the text up to the next colon is kept, and a repeated key keeps its last
	 * value.
	 */
	static Map parseDictionary(String data) {
		String [] strings = data.split("\\|");
		Log.d(TAG , "PARSED STRING ON NATIVE : "+Arrays.toString(strings));
		Map d = new HashMap();
		for (String s : strings) {
			if (s.length() > 0 && !s.equals("|")) {
				String [] keyval = s.split(":");
				d.put(keyval[0], keyval[1]);
				Log.d(TAG , "KEY VAL PAIR : "+keyval);
			}
		}
		Log.d(TAG , "PARSED DICT : "+d);
		return d;
	}

	/**
	 * Scans by identity first so that one event object always maps to one index; only a new object
	 * advances eventCounter and is wrapped and stored.
	 */
	public static int registerEvent(ObrorioEvent event) {
		Integer key;
		for (Object k : tpEventMap.keySet()) {
			key = (Integer)k;
			if (((UnityEvent)tpEventMap.get(key)).getTPEvent() == event) {
				Log.d(TAG, "(FOUND) Registered event "+eventCounter+" to obj "+event);
				return key;
			}
		}
		eventCounter++;
		UnityEvent uev = new UnityEvent(event);
		tpEventMap.put(eventCounter, uev);
		Log.d(TAG, "Registered event "+eventCounter+" to obj "+event+" "+uev);
		return eventCounter;
	}
	
	public static String staticGetAppKey() {
		try {
			// Creates the singleton if it does not exist yet, before reading the key.
			getUnityInstance();
			return getAppKey();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	public static String staticGetSdkVersion() {
		return sdkVersion;
	}

	public static String staticGetSid() {
		try {
			return getSid();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	public static boolean staticHasRewards() {
		try {
			return hasRewards();
		} catch(Exception x) {
			x.printStackTrace();
		}
		return false;
	}

	public static void staticInitApp(String app_key) {
		staticInitApp(app_key, null);
	}

	public static void staticInitApp(String app_key, String sid) {
		Log.d(TAG, "staticInitApp key "+app_key+" sid "+sid);
		try {
			// Uses Unity's current activity, and sid is null when called through the one-argument
			// overload. Both listeners are set to the same singleton only after initApp returns
			// without throwing.
			initApp(getCurrentActivity(), app_key, sid);

			setEventListener(getUnityInstance());
			setRewardsListener(getUnityInstance());
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	public static void staticRegisterUnityDelegate(String str) {
		try {
			Log.d(TAG, "staticRegisterUnityDelegate");
			unityDelegateObject = str;
		} catch(Exception x) {
			x.printStackTrace();
		}
	}
	
	public static void staticSetSid(String sid) {
		try {
			setSid(sid);
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	public static void staticSetVerboseBrain(boolean state) {
		try {
			Log.d(TAG, "brain verbosity");
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	public static void staticSetVerboseLogging(boolean state) {
		try {
			Log.d(TAG, "verbosity");
			setVerbosity(state);
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	public static void staticShowRewards() {
		try {
			showRewards();
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * The message is skipped when no delegate has been registered or when it is null.
	 */
	static void unitySendMessage(String message) {
		Log.d(TAG, "unity send message: "+message);
		if (unityDelegateObject != null && message != null)
			UnityPlayer.UnitySendMessage(unityDelegateObject, "handleMessage", message);
	}
	
	//event listener
	@Override
	public void onClosed(ObrorioEvent event) {
		Log.d(TAG, "onClosed "+(event==null?null:event.getFullName()));
		int ev = getEventIndex(event);
		
		Map map = new HashMap();
		map.put("delegate_type", "events");
		map.put("method", "DidCloseEvent");
		map.put("event_index", ""+ev);

		unitySendMessage(formatUnityMessage(map));
	}
	
	@Override
	public void onReward(String rewardId, int amount) {
		Log.d(TAG, "onReward");
		Map map = new HashMap();
		map.put("delegate_type", "rewards");
		map.put("method", "Rewards");
		// The raw reward id goes through RewardIdMapper before it is sent.
		map.put("rewardId", RewardIdMapper.INSTANCE.map(rewardId));
		map.put("reward", ""+amount);
		unitySendMessage(formatUnityMessage(map));
	}
	
	@Override
	public void onRewardAvailable() {
		Log.d(TAG, "onRewardAvailable");
		Map map = new HashMap();
		map.put("delegate_type", "rewards");
		map.put("method", "RewardsAreAvailable");
		map.put("reward_info", "");
		unitySendMessage(formatUnityMessage(map));
	}
	
	@Override
	public void onUnavailable(ObrorioEvent event) {
		Log.d(TAG, "onUnavailable "+(event==null?null:event.getFullName()));
		int ev = getEventIndex(event);
		
		Map map = new HashMap();
		map.put("delegate_type", "events");
		map.put("method", "EventIsUnavailable");
		map.put("event_index", ""+ev);
		unitySendMessage(formatUnityMessage(map));
	}
	
	@Override
	public void openFlow(ObrorioEvent event, String flow_url) {
		Log.d(TAG, "openFlow "+(event==null?null:event.getFullName()));
		int ev = getEventIndex(event);

		Map map = new HashMap();
		map.put("delegate_type", "events");
		map.put("method", "OpenFlow");
		map.put("flow_id", flow_url);
		map.put("event_index", ""+ev);
		unitySendMessage(formatUnityMessage(map));
	}
	

	@Override
	public boolean shouldOpen(ObrorioEvent event) {
		Log.d(TAG, "shouldOpen "+(event==null?null:event.getFullName()));
		int ev = getEventIndex(event);

		Map map = new HashMap();
		map.put("delegate_type", "events");
		map.put("method", "DidOpenEvent");
		map.put("event_index", ""+ev);
		unitySendMessage(formatUnityMessage(map));

		// Always returns true, so Unity is only notified through DidOpenEvent and cannot block the
		// open from this callback.
		return true;
	}

}
