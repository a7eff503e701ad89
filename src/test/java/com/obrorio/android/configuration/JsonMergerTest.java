/*
 * Plain JUnit tests of JsonMerger's static helpers merge, diffKeys and same, and of a JsonMerger
 * instance's typed getters, live child objects and deep copy over a backing JSONObject.
 */
package com.obrorio.android.configuration;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JsonMergerTest {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Joins each path with dots and sorts the result, so the assertion does not depend on the
     * order diffKeys returns paths in.
     */
    private static String paths(ArrayList<String[]> paths) {
        ArrayList<String> out = new ArrayList<String>();
        for (String[] p : paths) out.add(String.join(".", p));
        java.util.Collections.sort(out);
        return out.toString();
    }

    @Test
    public void mergeLetsEarlierWinDeepAndSkipsNulls() throws Exception {
        JSONObject user = json("{\"a\":{\"x\":1},\"list\":[1]}");
        JSONObject app = json("{\"a\":{\"x\":2,\"y\":2},\"list\":[2,3],\"b\":\"app\"}");
        // Earlier objects win key by key: x=1 from user beats x=2, y=2 is filled in from app, the
        // list is taken whole from user rather than merged, and the null entry is skipped.
        JSONObject merged = (JSONObject) JsonMerger.merge(new JSONObject[] {user, null, app});
        assertTrue(JsonMerger.same(json("{\"a\":{\"x\":1,\"y\":2},\"list\":[1],\"b\":\"app\"}"), merged));
        // The inputs are left unchanged by the merge.
        assertEquals("{\"x\":2,\"y\":2}", app.getJSONObject("a").toString());
        assertNull(JsonMerger.merge(new JSONObject[] {null, null}));
    }

    @Test
    public void diffKeysReportsTheDeepestChangedPaths() throws Exception {
        JSONObject before = json("{\"events\":{\"e\":{\"flows\":{\"f\":{\"ttl\":5}},\"mode\":\"a\"}},\"same\":1}");
        JSONObject after = json("{\"events\":{\"e\":{\"flows\":{\"f\":{\"ttl\":6},\"g\":{}},\"mode\":\"a\"}},\"same\":1.0,\"new\":true}");
        // ttl 5 to 6 is reported at its leaf, the added g as a whole, and new as a whole; same
        // stays out because 1 and 1.0 count as equal.
        assertEquals("[events.e.flows.f.ttl, events.e.flows.g, new]", paths(JsonMerger.diffKeys(before, after)));
        assertTrue(JsonMerger.diffKeys(after, json(after.toString())).isEmpty());
    }

    @Test
    public void typedGettersFallBackOnOtherTypesAndChildrenAreLiveButCopiesDeep() throws Exception {
        JSONObject backing = json("{\"n\":\"30\",\"o\":{\"k\":1}}");
        JsonMerger j = new JsonMerger(backing);
        // A numeric string is not converted: "30" yields the default -1, and an object asked for
        // as a string yields the null default.
        assertEquals(Integer.valueOf(-1), j.getInt("n", -1));
        assertNull(j.getString("o", null));
        // getObject returns a child that writes through to the backing object and attaches a
        // missing child built from the default, while copy is deep, so k=9 never reaches backing.
        j.getObject("o", "{}").putInt("k", 2);
        j.getObject("fresh", "{}").putString("e", "f");
        JsonInterface copy = j.copy(null);
        copy.getObject("o", "{}").putInt("k", 9);
        assertEquals("{\"n\":\"30\",\"o\":{\"k\":2},\"fresh\":{\"e\":\"f\"}}", backing.toString());
    }
}
