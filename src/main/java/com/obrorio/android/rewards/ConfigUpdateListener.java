package com.obrorio.android.rewards;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.flow.FlowFactory;

import org.json.JSONObject;

/**
 * Takes the "rewards" section of each config: the section becomes the manager's RewardsState, and
 * reward data under its "reward_data" key ({"rewards":[...]}) is issued once per new content.
 */
public final class ConfigUpdateListener {
    final RewardsManager manager;
    private String lastRewardData;

    ConfigUpdateListener(RewardsManager manager) {
        this.manager = manager;
    }

    public void onConfigUpdate(JsonInterface rewards, FlowFactory flowFactory) {
        manager.updateConfig(new RewardsState(rewards.copy(null), flowFactory));
        if (rewards.has("reward_data")) {
            JSONObject data = rewards.getObject("reward_data", "{}").toJson(null);
            if (!data.toString().equals(lastRewardData)) {
                lastRewardData = data.toString();
                RewardsManager.getDispatcher().post(new RewardIssuedRunnable(this, data));
            }
        }
    }
}
