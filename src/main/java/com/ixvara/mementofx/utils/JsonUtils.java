/*
 * Converts JavaFX fonts to and from JSON under the keys "name" and "size", and copies JSON integer
 * arrays into lists.
 */
package com.ixvara.mementofx.utils;

import java.util.List;

import javafx.scene.text.Font;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    public static JSONObject fontToJson(Font font){
        JSONObject json = new JSONObject();
        // Only size and name are stored; jsonToFont rebuilds the font from those two keys.
        json.put("size", font.getSize());
        json.put("name", font.getName());
        return json;
    }

    /**
     * Appends to out without clearing it. getInt throws a JSONException for an element that cannot
     * be read as an int.
     */
    public static void jsonArrayToIntArray(JSONArray array, List<Integer> out) {
        for(int i=0; i<array.length(); i++){
            out.add(array.getInt(i));
        }
    }

    public static Font jsonToFont(JSONObject json){
        return new Font(json.getString("name"), json.getDouble("size"));
    }
}
