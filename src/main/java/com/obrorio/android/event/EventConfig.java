/*
 * Wraps an event's JSON settings and gives typed reads of them: the reward mode, the pre-render
 * flag, the auto-update delay and a fire counter. On construction it reads the "flows" object and
 * builds one FlowConfig per key through the flow factory. The name map is filled only then, so
 * later edits to the JSON do not add flows. Each reader falls back to a default when its key is
 * absent.
 */
package com.obrorio.android.event;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.flow.FlowConfig;
import com.obrorio.android.flow.FlowFactory;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class EventConfig extends BaseConfig {

    public enum RewardMode {
        Unknown("unknown"),
        Before("before"),
        Replace("replace"),
        NoRewards("no_rewards"),
        After("after");

        private String label;

        RewardMode(String label) {
            this.label = label;
        }

        private static RewardMode fromName(String label) {
            return Enum.valueOf(RewardMode.class, label);
        }

        /**
         * Matches the JSON label, not the constant name: "no_rewards" gives NoRewards, while
         * "NoRewards", null or any other text gives Unknown.
         */
        public static RewardMode fromLabel(String label) {
            for (RewardMode rewardMode : RewardMode.values()) {
                if (rewardMode.label.equals(label)) {
                    return rewardMode;
                }
            }
            return Unknown;
        }
    }

    private static final String rewardModeKey = "reward_mode";
    private static final String preRenderKey = "pre_render";

    private static final String flowsKey = "flows";

    private static String autoUpdateDelayKey = "auto_update_status_delay";

    private HashMap flowsByName = new HashMap();
    private int flowCount;

    private FlowFactory flowFactory;

    public EventConfig(JsonInterface json, FlowFactory flowFactory) {
        super(json);
        this.flowFactory = flowFactory;
        loadFlows();
    }

    private void setRewardMode(RewardMode rewardMode) {
        json.putString(rewardModeKey, rewardMode.label);
    }

    private void loadFlows() {
        // A missing "flows" key reads as an empty object, which leaves no flows; otherwise each
        // key of that object becomes a flow name.
        JsonInterface json = this.json.getObject(flowsKey, "{}");

        for (String name : json.keys()) {
            FlowConfig flowConfig = flowFactory.createConfig(json.getObject(name, "{}"));
            flowsByName.put(name, flowConfig);
        }
    }

    public final FlowConfig getFlow(String flowName) {
        return (FlowConfig) flowsByName.get(flowName);
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    public final void recordFire() {
        // The counter lives in the JSON itself and starts from 0 when absent, so the first fire
        // stores 1 and the second stores 2.
        int currentCount = json.getInt("fire_counter", 0);
        json.putInt("fire_counter", ++currentCount);
    }

    public final boolean isPreRender() {
        return json.getBoolean(preRenderKey, false);
    }

    public final RewardMode getRewardMode() {
        // An absent key defaults to the Unknown label, which fromLabel maps back to Unknown.
        return RewardMode.fromLabel(json.getString(rewardModeKey, RewardMode.Unknown.label));
    }

    public EventConfig copy() {
        return new EventConfig(json.copy(toJson()), flowFactory);
    }

    public final Set getFlowNames() {
        return flowsByName.keySet();
    }

    public final Integer getAutoUpdateDelay() {
        // FlowEvent adds this to delays of ttl * 1000, which are compared with Date times, so it
        // is in milliseconds; the default is 2000.
        return json.getInt(autoUpdateDelayKey, 2000);
    }

    public final FlowFactory getFlowFactory() {
        return flowFactory;
    }
}
