/*
 * Bus message for rewards_available that parses its "completion_ids" object into a map from
 * completion id to CompletionType. AvailabilityCallback gets each parsed message and posts an
 * AvailableRunnable, which hands the map to RewardsManager on the dispatcher thread. register
 * wires a RewardsMessageListener into a message dispatcher.
 */
package com.obrorio.android.rewards;

import java.util.HashMap;
import java.util.Iterator;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.messagebus.ComBusController;
import com.obrorio.android.messagebus.ComBusMessage;
import org.json.JSONException;
import org.json.JSONObject;

public final class RewardsAvailableEvent extends ComBusMessage {
	private static final String COMPLETION_IDS_KEY = "completion_ids";
	private static final String REWARDS_AVAILABLE_KEY = "rewards_available";
	private static final String ANNOUNCE_KEY = "announce";

	public static class AvailabilityCallback {
        final RewardsManager manager;
        AvailabilityCallback(RewardsManager manager) {
            this.manager = manager;
        }

		public void onAvailable(RewardsAvailableEvent msg) {
			RewardsManager.getDispatcher().post(new AvailableRunnable(this, msg));
		}
	}

    private Logger log = Logger.root().child(this);

    /**
     * Message codes: "e" enqueues normally. "f" forces an enqueue, and handleAnnouncement first
     * clears any earlier issued or ignored mark for that id.
     */
    public static enum CompletionType {
        Enqueued("e"),
        ForceEnqueued("f");
        
        private String code;
        
        CompletionType(String code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code, including null.
         */
        static CompletionType fromCode(String code) {
            for (CompletionType type : CompletionType.values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }

    private HashMap completions = new HashMap();

	public static void register(ComBusController.MessageDispatcher dispatcher, AvailabilityCallback announcer) {
		dispatcher.addHandler(REWARDS_AVAILABLE_KEY, new RewardsMessageListener(announcer));
	}

	public RewardsAvailableEvent(String uid, JSONObject data) {
		super(uid, data);
	    try {
            // {"12":"e","34":"f"} gives 12→Enqueued and 34→ForceEnqueued; an unrecognised code
            // falls back to Enqueued. A missing completion_ids leaves the map empty.
            JSONObject jsonObject = data.getJSONObject(COMPLETION_IDS_KEY);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A non-numeric key throws, which stops parsing and keeps only the entries already
                // added.
                long completionId = Long.parseLong(key);
                String completionTypeCode = jsonObject.getString(key);
                CompletionType completionType = CompletionType.fromCode(completionTypeCode);
                if (completionType == null) {
                    log.warn("unable to resolve " + completionTypeCode + " to CompletionType, use enqueue");
                    completionType = CompletionType.Enqueued;
                }
                completions.put(completionId, completionType);
            }
        } catch (JSONException e) {
            log.logException(e);
        } catch (NumberFormatException e) {
            log.logException(e);
        }
	}

    @SuppressWarnings("unchecked")
    public final HashMap getCompletions() {
        // Returns a new map on each call, so callers can change theirs without touching this
        // message.
        return new HashMap(completions);
    }
}
