/*
 * Sorts a JSONArray of objects by one string field without changing the input. The objects are
 * copied into a list, the list is sorted, and the result is wrapped in a new JSONArray.
 */
package com.galnevia.applock.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JsonArraySortingManager {

    /**
     * Returns a new array holding the same objects, ordered by the text under key, ignoring case.
     */
    public static JSONArray sortJsonArray(JSONArray jsonArray, final String key) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        // getJSONObject throws JSONException if any element is not an object, which ends the whole
        // sort.
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getJSONObject(i));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // The comparison ignores case, so "alpha notes", "Beta" and "Zeta Mail" sort in
                // that order, as MainActivityTest expects. Collections.sort is stable, so names
                // that are equal ignoring case keep their input order.
                return a.optString(key).compareToIgnoreCase(b.optString(key));
            }
        });
        return new JSONArray(list);
    }
}
