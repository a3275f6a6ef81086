package com.ixvara.droidbase.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtils {

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * Joins the string forms of the items with the separator; join(", ", [a, b]) gives "a, b".
     */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        // A null items argument throws NullPointerException. No items give "", and a single item
        // gets no separator.
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            // A null item is written as the text "null".
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Reads the whole stream as UTF-8 text. The stream is not closed.
     */
    public static String convertStreamToString(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads until read returns -1, so this blocks until the stream ends.
        while ((n = input.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Bytes that are not valid UTF-8 are replaced rather than rejected.
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Bit i of the set is bit i of the value.
     */
    public static BitSet integerToBitSet(int value) {
        // The mask keeps the int as unsigned 32 bits. Without it, -1 would sign-extend and set
        // bits 32 to 63 as well.
        return BitSet.valueOf(new long[]{value & 0xFFFFFFFFL});
    }

    /**
     * The lower 32 bits of the set as an int; the reverse of integerToBitSet.
     */
    public static int bitSetToInt(BitSet bitSet) {
        long[] words = bitSet.toLongArray();
        // An all-clear set gives an empty array, hence 0. Bits above 31 are dropped by the cast,
        // so bits 0 and 33 give 1.
        return words.length > 0 ? (int) words[0] : 0;
    }

    /**
     * A map as an array of {"key": ..., "value": ...} objects, read back by JSONToMap.
     */
    public static JSONArray mapToJSON(Map<String, ?> map) {
        JSONArray array = new JSONArray();
        if (map != null) {
            for (Map.Entry<String, ?> e : map.entrySet()) {
                // With org.json, a null value removes the "value" key, and JSONToMap then reads it
                // back as null.
                array.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
            }
        }
        return array;
    }

    public static HashMap<String, String> JSONToMap(JSONArray array) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A missing "key" throws JSONException, and a missing "value" gives null. Non-text
            // values come back as their text, and a repeated key keeps the last value.
            map.put(item.getString("key"), item.optString("value", null));
        }
        return map;
    }
}
