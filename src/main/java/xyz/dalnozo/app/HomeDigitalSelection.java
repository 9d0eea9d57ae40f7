/*
 * Without explicit selection, home_items is returned unfiltered and may be null. With it,
 * home_items and then items are merged into one capped list without duplicates.
 */
package xyz.dalnozo.app;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Selects the category items shown on the Home screen.
 */
final class HomeDigitalSelection {
    static final int EXPANDED_LIMIT = 24;

    private HomeDigitalSelection() {}

    static JSONArray items(JSONObject response, boolean explicitSelection) {
        JSONArray source = response.optJSONArray("home_items");
        if (!explicitSelection) return source;

        JSONArray selection = new JSONArray();
        Set<Integer> ids = new HashSet<>();
        append(selection, source, ids);
        append(selection, response.optJSONArray("items"), ids);
        return selection;
    }

    private static void append(JSONArray target, JSONArray source, Set<Integer> ids) {
        if (source == null) return;
        // Stops at 24 items. For example, home_items ids 3,5 and items ids 5,7 give 3,5,7.
        for (int position = 0;
                position < source.length() && target.length() < EXPANDED_LIMIT;
                position++) {
            JSONObject item = source.optJSONObject(position);
            // Items without "available" count as available, and a missing or non-positive id is
            // skipped.
            if (item == null || !item.optBoolean("available", true)) continue;
            int id = item.optInt("id");
            if (id <= 0 || !ids.add(id)) continue;
            target.put(item);
        }
    }
}
