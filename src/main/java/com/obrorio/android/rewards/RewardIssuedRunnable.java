/*
 * Turns config data that carries a "rewards" JSON array into Reward objects on the dispatcher
 * thread. When RewardsManager has state, they go straight to issueRewards. Otherwise a
 * DeferredIssueRunnable holding them is queued for updateConfig to replay.
 */
package com.obrorio.android.rewards;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obrorio.android.configuration.JsonMerger;

final class RewardIssuedRunnable implements Runnable {
    final ConfigUpdateListener listener;
    private JSONObject data;
    
    RewardIssuedRunnable(ConfigUpdateListener listener, JSONObject data) {
        this.listener = listener;
        this.data = data;
    }

    @Override
    public final void run() {
        listener.manager.log.debug("reward is issued");
        listener.manager.log.logValue("data", data);
        
        try {
            Reward rewards[];
            // A missing or non-array "rewards" value, or a non-object element, throws
            // JSONException. The exception is logged and the whole batch is dropped, so nothing is
            // issued.
            JSONArray rewardsJson = data.getJSONArray("rewards");
            // An empty array gives an empty Reward array, and issueRewards still processes it and
            // starts an ack.
            rewards = new Reward[rewardsJson.length()];
            for (int i=0; i<rewardsJson.length(); i++) {
                JSONObject reward = rewardsJson.getJSONObject(i);
                rewards[i] = new Reward(new JsonMerger(reward));
            }
            
            if (listener.manager.state != null) {
                listener.manager.issueRewards(rewards);
            } else {
                listener.manager.deferred.add(new DeferredIssueRunnable(this, rewards));
            }
        } catch (JSONException e) {
            listener.manager.log.logException(e);
        }
    }
}
