/*
 * Fills a vertical layout with rows of service tiles built from a JSON array, keeping at most
 * `limit` object entries. A positive fixed column count builds the rows once in the constructor.
 * Otherwise the rows are rebuilt whenever the measured width changes, with a column count derived
 * from the width and the font scale. `layoutRows` is the single builder for both modes; it skips
 * work when the column count has not changed. In fixed mode, short rows are padded with trailing
 * tiles or blank views.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service grid that either uses a fixed column count or reflows its columns
 * as the width and font scale change.
 */
final class HomeServiceGrid extends LinearLayout {
    /**
     * Entries that are not JSON objects are skipped and do not count toward the limit, so the list
     * keeps source order and holds at most `limit` items.
     */
    private final List<JSONObject> services = new ArrayList<>();
    private final Function<JSONObject, View> createTile;
    private final IntFunction<View> createTrailingTile;
    private final int fixedColumns;
    private final boolean fixedCells;
    /**
     * Column count of the rows currently built. It starts at 0, so the first `layoutRows` call
     * always builds, and a repeat call with the same count does nothing.
     */
    private int columns;

    HomeServiceGrid(Context context, JSONArray source, int limit,
            Function<JSONObject, View> createTile) {
        this(context, source, limit, createTile, false);
    }

    HomeServiceGrid(Context context, JSONArray source, int limit,
            Function<JSONObject, View> createTile, boolean exactFourColumns) {
        // `true` maps to four fixed columns; `false` maps to 0, which selects width-based reflow.
        this(context, source, limit, createTile, exactFourColumns ? 4 : 0);
    }

    HomeServiceGrid(Context context, JSONArray source, int limit,
            Function<JSONObject, View> createTile, int fixedColumns) {
        this(context, source, limit, createTile, fixedColumns, null);
    }

    HomeServiceGrid(Context context, JSONArray source, int limit,
            Function<JSONObject, View> createTile, int fixedColumns,
            IntFunction<View> createTrailingTile) {
        super(context);
        this.createTrailingTile = createTrailingTile;
        this.fixedColumns = fixedColumns;
        this.fixedCells = fixedColumns > 0;
        this.createTile = createTile;
        setOrientation(VERTICAL);
        for (int index = 0; index < source.length() && services.size() < limit; index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null) services.add(item);
        }
        if (fixedCells) {
            layoutRows(fixedColumns);
        } else {
            addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
                // Only width changes trigger a rebuild, including the first layout, where the old
                // width is 0. The rebuild is posted rather than run inside the layout callback.
                if (r - l != orr - ol) post(() -> layoutForWidth(getWidth()));
            });
        }
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void layoutForWidth(int width) {
        if (width <= 0 || services.isEmpty()) return;
        float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        int maxTileWidth = dp(84 * fontScale);
        // Font scales below 1 are treated as 1. For example, 1080px at density 3 gives 84×3 =
        // 252px tiles and 4 columns; at font scale 1.3 the tile is 328px, giving 3 columns. The
        // result is clamped to 1..6.
        int columns = Math.max(1, Math.min(6, width / maxTileWidth));
        layoutRows(columns);
    }

    private void layoutRows(int nextColumns) {
        if (nextColumns == columns) return;
        columns = nextColumns;
        removeAllViews();
        for (int start = 0; start < services.size(); start += columns) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(fixedCells ? Gravity.TOP : Gravity.CENTER_VERTICAL);
            int count = Math.min(columns, services.size() - start);
            // Fixed grids always add a full row of cells so a short last row keeps the same cell
            // widths; flow grids add only the real tiles, which then share the row width equally.
            for (int offset = 0; offset < (fixedCells ? columns : count); offset++) {
                LayoutParams params = new LayoutParams(
                        0, fixedColumns == 3 ? LayoutParams.MATCH_PARENT
                                : LayoutParams.WRAP_CONTENT, 1f);
                if (fixedColumns == 3) params.setMargins(dp(3), dp(4), dp(3), dp(5));
                else if (fixedCells) params.setMargins(dp(2), dp(3), dp(2), dp(4));
                else params.setMargins(dp(3), dp(5), dp(3), dp(8));
                View tile;
                if (offset < count) {
                    tile = createTile.apply(services.get(start + offset));
                } else if (createTrailingTile != null) {
                    // Trailing tiles are numbered from 0 after the last real tile. For example, 5
                    // services in 4 columns leave row two with one service, and offsets 1–3
                    // request trailing indexes 0, 1 and 2.
                    tile = createTrailingTile.apply(offset - count);
                } else {
                    tile = new View(getContext());
                }
                row.addView(tile, params);
            }
            addView(row, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
