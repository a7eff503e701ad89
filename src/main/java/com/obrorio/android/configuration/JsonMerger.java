/*
 * JsonInterface over a wrapped JSONObject that is read and written in place. Static helpers sit
 * alongside it: merge layers objects so that earlier ones win, diffKeys and same compare content,
 * and deepCopy, getPath, removePath and stringify work on trees. copy and toJson deep-copy the
 * object before overlaying, so the wrapped object never changes. equals relies on same, and
 * hashCode on the key set.
 */
package com.obrorio.android.configuration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonInterface over a JSONObject, plus the static helpers that merge and compare config trees.
 */
public class JsonMerger implements JsonInterface {
    protected final JSONObject json;

    public JsonMerger(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    /**
     * Deep merge: for each key the first non-null element that holds it wins; when the winning
     * value and later ones are objects, they are merged the same way. Null elements are skipped,
     * and null is returned when all are null. The inputs are not modified.
     */
    public static Object merge(JSONObject[] objects) throws JSONException {
        JSONObject result = null;
        // Walks from last to first: the last non-null object becomes the base and each earlier one
        // is merged over it, so earlier ones win. Example: [{a:1}, {a:2,b:3}] gives {a:1,b:3}, and
        // [{x:{p:1}}, {x:{q:2}}] gives {x:{q:2,p:1}}.
        for (int i = objects.length - 1; i >= 0; i--) {
            if (objects[i] == null) continue;
            // The base is deep-copied first, and mergeOver writes only into it, so no input is
            // changed.
            result = result == null ? (JSONObject) deepCopy(objects[i]) : mergeOver(objects[i], result);
        }
        return result;
    }

    /**
     * Changes base and returns it. Objects on both sides are merged recursively; in every other
     * case top's value (deep-copied) replaces base's, including an object over a scalar, a scalar
     * over an object, and JSONObject.NULL over anything.
     */
    private static JSONObject mergeOver(JSONObject top, JSONObject base) throws JSONException {
        for (Iterator<String> it = top.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = top.get(key);
            Object old = base.opt(key);
            if (value instanceof JSONObject && old instanceof JSONObject) {
                base.put(key, mergeOver((JSONObject) value, (JSONObject) old));
            } else {
                base.put(key, deepCopy(value));
            }
        }
        return base;
    }

    /**
     * The key paths whose values differ between the two objects. Where both sides hold an object
     * the comparison goes down into it; otherwise the path itself is reported.
     */
    public static ArrayList<String[]> diffKeys(JSONObject oldJson, JSONObject newJson) {
        ArrayList<String[]> result = new ArrayList<String[]>();
        diff(oldJson, newJson, new String[0], result);
        return result;
    }

    /**
     * Works over the union of both key sets, so a key present on one side only is compared against
     * null and reported. Example: {x:{y:1,z:2}} against {x:{y:1}} gives [["x","z"]]. The order of
     * results follows the HashSet.
     */
    private static void diff(JSONObject a, JSONObject b, String[] path, ArrayList<String[]> out) {
        Set<String> keys = new HashSet<String>();
        for (Iterator<String> it = a.keys(); it.hasNext(); ) keys.add(it.next());
        for (Iterator<String> it = b.keys(); it.hasNext(); ) keys.add(it.next());
        for (String key : keys) {
            // Each key gets a new path array, so the reported paths share no arrays.
            String[] sub = new String[path.length + 1];
            System.arraycopy(path, 0, sub, 0, path.length);
            sub[path.length] = key;
            Object va = a.opt(key);
            Object vb = b.opt(key);
            // When only one side is an object, the path itself is reported without going down.
            if (va instanceof JSONObject && vb instanceof JSONObject) {
                diff((JSONObject) va, (JSONObject) vb, sub, out);
            } else if (!same(va, vb)) {
                out.add(sub);
            }
        }
    }

    /**
     * Content equality; key order does not matter.
     */
    static boolean same(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return diffKeys((JSONObject) a, (JSONObject) b).isEmpty();
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            // Arrays must match in length and element by element, in order.
            JSONArray x = (JSONArray) a, y = (JSONArray) b;
            if (x.length() != y.length()) return false;
            for (int i = 0; i < x.length(); i++) {
                if (!same(x.opt(i), y.opt(i))) return false;
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared as doubles, so 1 and 1.0 count as the same.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Only objects and arrays are rebuilt; strings, numbers, booleans and JSONObject.NULL are
     * returned as they are.
     */
    public static Object deepCopy(Object value) {
        try {
            if (value instanceof JSONObject) {
                JSONObject src = (JSONObject) value;
                JSONObject copy = new JSONObject();
                for (Iterator<String> it = src.keys(); it.hasNext(); ) {
                    String key = it.next();
                    copy.put(key, deepCopy(src.get(key)));
                }
                return copy;
            }
            if (value instanceof JSONArray) {
                JSONArray src = (JSONArray) value;
                JSONArray copy = new JSONArray();
                for (int i = 0; i < src.length(); i++) {
                    copy.put(deepCopy(src.get(i)));
                }
                return copy;
            }
        } catch (JSONException e) {
            // The keys and indexes come from the source itself, and any JSONException that still
            // arises is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return value;
    }

    /**
     * The value at the path, or null when any step is missing or not an object.
     */
    public static Object getPath(JSONObject json, String[] path) {
        // An empty path returns json itself.
        Object current = json;
        for (String key : path) {
            if (!(current instanceof JSONObject)) return null;
            current = ((JSONObject) current).opt(key);
        }
        return current;
    }

    public static void removePath(JSONObject json, String[] path) {
        // An empty path does nothing rather than clearing the root; a missing or non-object parent
        // is also ignored.
        if (path.length == 0) return;
        String[] parentPath = new String[path.length - 1];
        System.arraycopy(path, 0, parentPath, 0, parentPath.length);
        Object parent = getPath(json, parentPath);
        if (parent instanceof JSONObject) {
            ((JSONObject) parent).remove(path[path.length - 1]);
        }
    }

    public static String stringify(Object value) {
        try {
            // Indented by two spaces; if toString throws, the text falls back to String.valueOf.
            if (value instanceof JSONObject) return ((JSONObject) value).toString(2);
            if (value instanceof JSONArray) return ((JSONArray) value).toString(2);
        } catch (JSONException ignored) {
        }
        return String.valueOf(value);
    }

    public String serialize() {
        return stringify(json);
    }

    /**
     * The object as compact JSON text.
     */
    public String getRaw() {
        // Compact text, where serialize gives the indented form.
        return json.toString();
    }

    @Override
    public String toString() {
        return json.toString();
    }

    @Override
    public Set<String> keys() {
        // A new set each time, so changing it does not affect the object.
        Set<String> keys = new HashSet<String>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    @Override
    public boolean has(String key) {
        return json.has(key);
    }

    @Override
    public JsonInterface getObject(String key, String defaultJson) {
        // An existing child is wrapped live, so writes through the result change this tree.
        Object value = json.opt(key);
        if (value instanceof JSONObject) {
            return new JsonMerger((JSONObject) value);
        }
        // With no default, a missing key or a value of another type gives null.
        if (defaultJson == null) {
            return null;
        }
        try {
            JSONObject child = new JSONObject(defaultJson);
            // an absent key gets the default attached; a value of another type stays untouched
            if (value == null) {
                json.put(key, child);
            }
            return new JsonMerger(child);
        } catch (JSONException e) {
            // A default that is not valid JSON throws IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        Object value = json.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    private static boolean isWhole(Object value) {
        // Integer and Long count as whole, and so does any Number whose double has no fraction:
        // 3.0 gives 3, while 3.5 or the string "3" give the default.
        return value instanceof Integer || value instanceof Long
                || (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue()));
    }

    @Override
    public Integer getInt(String key, Integer defaultValue) {
        Object value = json.opt(key);
        return isWhole(value) ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    @Override
    public Long getLong(String key, Long defaultValue) {
        Object value = json.opt(key);
        return isWhole(value) ? Long.valueOf(((Number) value).longValue()) : defaultValue;
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = json.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    void set(String key, Object value) {
        try {
            if (value == null) {
                json.remove(key);
            } else {
                json.put(key, value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void putString(String key, String value) {
        set(key, value);
    }

    @Override
    public void putInt(String key, Integer value) {
        set(key, value);
    }

    @Override
    public void putLong(String key, Long value) {
        set(key, value);
    }

    @Override
    public void putBoolean(String key, Boolean value) {
        set(key, value);
    }

    @Override
    public void remove(String key) {
        json.remove(key);
    }

    @Override
    public void append(String key, Object value) {
        // optJSONArray gives null both for a missing key and for a value of another type, so
        // {"k":5} followed by append("k","a") becomes {"k":["a"]}.
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            set(key, array);
        }
        // The array is the same object that is stored under key, so adding to it after set still
        // lands in json.
        array.put(value);
    }

    @Override
    public JsonInterface copy(JSONObject overlay) {
        return new JsonMerger(toJson(overlay));
    }

    @Override
    public JSONObject toJson(JSONObject overlay) {
        try {
            // The copy is made first, so the merge changes only the copy and never the wrapped
            // object.
            JSONObject copy = (JSONObject) deepCopy(json);
            return overlay == null ? copy : mergeOver(overlay, copy);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType() {
        return getString("type", null);
    }

    @Override
    public boolean equals(Object o) {
        // Compares content, so key order does not matter and 1 equals 1.0.
        return o instanceof JsonMerger && same(json, ((JsonMerger) o).json);
    }

    @Override
    public int hashCode() {
        // Only the key set feeds the hash, so objects with the same keys but different values
        // collide.
        return keys().hashCode();
    }
}
