/*
 * Ordered list of key-value pairs that acts as a loose multimap and renders as a URL query string.
 * put appends even when the key already exists, and putAll appends another map's items. get
 * returns the first match by case-insensitive key text. toQueryParams URL-encodes each pair as
 * UTF-8 into "?k=v&k2=v2", or returns an empty string when the list is empty.
 */
package ly.persona.sdk.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.util.CollectionUtils;

public final class UrlMap<K, V> {

    private final List<UrlMap<K, V>.Item> mItems;

    public UrlMap() {
        mItems = new ArrayList<>();
    }

    public void put(K key, V value) {
        mItems.add(new Item(key, value));
    }

    public void putAll(UrlMap<K, V> items) {
        if (items != null && !CollectionUtils.isEmpty(items.getItems())) {
            // Adds the other map's Item objects themselves, so both maps hold the same instances.
            mItems.addAll(items.getItems());
        }
    }

    public List<UrlMap<K, V>.Item> getItems() {
        return mItems;
    }

    public V get(K key) {
        V result = null;
        for (UrlMap<K, V>.Item item : mItems) {
            // Compares the toString() forms ignoring case, so key "AppId" finds a stored "appid";
            // a null argument or a null stored key throws NullPointerException.
            if (item.key.toString().equalsIgnoreCase(key.toString())) {
                result = item.value;
                break;
            }
        }
        return result;
    }

    public final String toQueryParams() {
        final StringBuilder builder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(mItems)) {
            builder.append("?");
            for (UrlMap<K, V>.Item item : mItems) {
                // A pair whose key or value is null is skipped entirely rather than written with
                // an empty value.
                if (item != null && item.key != null && item.value != null) {
                    try {
                        builder.append(URLEncoder.encode(String.valueOf(item.key), "UTF-8"));
                        builder.append("=");
                        builder.append(URLEncoder.encode(String.valueOf(item.value), "UTF-8"));
                        builder.append("&");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            // drop the trailing '&' (or the lone '?' if nothing was appended)
            if (builder.length() != 0)
                builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    public int size() {
        return mItems.size();
    }

    public final class Item {
        K key;
        V value;

        Item(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }
}
