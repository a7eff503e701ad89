/*
 * The three id lists live as arrays inside the state's own JSON, so copy carries them along with
 * the event config.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.event.EventConfig;
import com.obrorio.android.flow.FlowFactory;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * The rewards event config plus the completion ids seen so far: announced by the server, issued
 * to the app, and ignored.
 */
public final class RewardsState extends EventConfig {
    private static final String ANNOUNCED = "completion_ids_announced";
    private static final String ISSUED = "completion_ids_issued";
    private static final String IGNORED = "completion_ids_ignored";

    public RewardsState(JsonInterface json, FlowFactory flowFactory) {
        super(json, flowFactory);
    }

    private Set<Long> ids(String key) {
        Set<Long> ids = new LinkedHashSet<Long>();
        // Read afresh on each call into a new set, which keeps array order and collapses
        // duplicates; a missing key gives an empty set, and a non-numeric entry reads as 0.
        JSONArray array = json.toJson(null).optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optLong(i));
        }
        return ids;
    }

    private void removeId(String key, Long id) {
        Set<Long> ids = ids(key);
        ids.remove(id);
        // The array is rebuilt from the deduplicated set, so [5,7,5] minus 7 leaves [5]; if
        // nothing is left, the key stays absent.
        json.remove(key);
        for (Long left : ids) json.append(key, left);
    }

    public Set<Long> getAnnouncedIds() {
        return ids(ANNOUNCED);
    }

    public Set<Long> getIssuedIds() {
        return ids(ISSUED);
    }

    public Set<Long> getIgnoredIds() {
        return ids(IGNORED);
    }

    /**
     * The ids reported back to the server: those issued.
     */
    public Set<Long> getCompletionIds() {
        return getIssuedIds();
    }

    public void addIgnored(long id) {
        // Appends without a check, so duplicates can pile up in the JSON, though ids() collapses
        // them when read.
        json.append(IGNORED, Long.valueOf(id));
    }

    public void removeIssued(Long id) {
        removeId(ISSUED, id);
    }

    public void removeIgnored(Long id) {
        removeId(IGNORED, id);
    }

    @Override
    public RewardsState copy() {
        return new RewardsState(json.copy(null), getFlowFactory());
    }
}
