/*
 * Read-only view of one reward, held as a JsonMerger over its JSON object. RewardIssuedRunnable
 * builds one per entry of the "rewards" array. RewardsManager reads its id, completion ids and raw
 * data when issuing it.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.logging.Logger;

/**
 * Reward object
 */
public final class Reward {
    private static final String REWARD_ID_KEY = "reward_id";
	private static final String COMPLETION_IDS_KEY = "completion_ids";
	private static final String AMOUNT_KEY = "amount";
	
    private Logger log = Logger.root().child(this);
    private JsonMerger configuration;
    
	Reward(JsonMerger configuration) {
		this.configuration = configuration;
	}

	/**
	 * Get amount of the reward
	 *
	 * @return amount or -1
	 */
	public final int getAmount() {
		// amount may arrive as a number or a string. When getInt returns the -1 default, the
		// string form is parsed, so "25" gives 25. A missing key gives -1, and a non-numeric
		// string throws NumberFormatException.
		int val = configuration.getInt(AMOUNT_KEY, Integer.valueOf(-1));
		if (val == -1) {
			val = Integer.parseInt(configuration.getString(AMOUNT_KEY, "-1"));
		}
		return val;
	}

    /**
     * Get completion ids of the reward
     *
     * @return completion ids
     */
    public final long[] getCompletionIds() {
        long[] completionIds = new long[0];
        // completion_ids is a comma-separated string, so "12,34" gives {12, 34}. An empty or
        // missing value gives an empty array.
        String completionIdsString = configuration.getString(COMPLETION_IDS_KEY, "");
        if (completionIdsString.length() != 0) {
            String[] completionIdsStrings = completionIdsString.split(",");
            completionIds = new long[completionIdsStrings.length];
            for (int i=0; i < completionIdsStrings.length; i++) {
                try {
                    // An unparsable entry, including one with spaces, is logged and left as 0, so
                    // "12,x" gives {12, 0}.
                    completionIds[i] = Long.parseLong(completionIdsStrings[i]);
                } catch (NumberFormatException e) {
                    log.warn("unable to parse completion_id " + completionIdsStrings[i] + ", skip");
                }
            }
        }
		return completionIds;
	}

	/**
	 * Get reward id
	 *
	 * @return reward id
	 */
	public final String getRewardId() {
		// Returns null when reward_id is absent. issueRewards compares this value with
		// "__NO_REWARDS__".
		return configuration.getString(REWARD_ID_KEY, null);
	}

	/**
	 * Get raw data
	 *
	 * @return raw data
	 */
	public final String getRawData() {
		return configuration.getRaw();
	}

	@Override
	public final String toString() {
		return configuration.toString();
	}
}
