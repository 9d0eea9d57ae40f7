/*
 * Search field that suggests product or service names as the user types, and shows recent queries
 * when the field is empty. Typing is debounced by 350 ms. Each keystroke increments `sequence`,
 * and a reply is ignored unless its token still matches. Recent queries are kept as a JSON array
 * in `SecureDraftStore`, with a separate key for each owner and each mode (shop or services).
 * `selecting` stops the text watcher from starting a lookup while a chosen suggestion is written
 * into the field.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeSearchBox extends AutoCompleteTextView {
    private final NativeApi api; private final Consumer<String> submit; private final SecureDraftStore store; private final String key, endpoint;
    private final Handler handler = new Handler(Looper.getMainLooper()); private int sequence = 0; private boolean selecting = false;

    public NativeSearchBox(Context c, NativeApi api, boolean shop, long owner, String initial, Consumer<String> submit) {
        super(c); this.api = api; this.submit = submit; store = new SecureDraftStore(c);
        // The owner id and the mode are part of the key, so each account and each mode keeps its
        // own history.
        key = "search_v1_" + owner + (shop ? "_shop" : "_services"); endpoint = shop ? "products" : "services";
        setThreshold(1); setText(initial, false); setTypeface(NativeTypography.font(c, false));
        setDropDownBackgroundDrawable(new ColorDrawable(Color.WHITE));
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable s) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The token is taken and pending lookups are cancelled before any early return. As
                // a result, even an empty or overlong query makes any in-flight reply stale.
                if (selecting) return; int token = ++sequence; handler.removeCallbacksAndMessages(null); String q = s.toString().trim();
                // A query longer than 100 characters sends no request and changes no suggestions.
                if (q.isEmpty()) { show(history()); return; } if (q.length() > 100) return;
                handler.postDelayed(() -> {
                    if (!isAttachedToWindow()) return;
                    api.call(endpoint + "&page=1&q=" + Uri.encode(q), null, (data, error, status) -> {
                        // Drop replies for outdated queries.
                        if (token != sequence || !isAttachedToWindow() || !hasFocus() || error != null) return;
                        ArrayList<String> labels = new ArrayList<>(); JSONArray items = data.optJSONArray("items");
                        // At most the first six items are read. Repeated names are dropped, so
                        // fewer than six labels can appear.
                        if (items != null) for (int i = 0; i < Math.min(items.length(), 6); i++) { JSONObject item = items.optJSONObject(i); if (item != null && !labels.contains(item.optString("name"))) labels.add(item.optString("name")); }
                        show(labels);
                    });
                }, 350L);
            }
        });
        setOnFocusChangeListener((v, focus) -> { if (focus && getText().toString().trim().isEmpty()) show(history()); });
        // `selecting` is true only while `setText` runs, so the watcher ignores that change. The
        // choice is then saved to history and passed to `submit`.
        setOnItemClickListener((parent, view, pos, id) -> { selecting = true; String selected = String.valueOf(parent.getItemAtPosition(pos)); setText(selected, false); selecting = false; remember(); dismissDropDown(); submit.accept(selected); });
    }
    /**
     * Reads at most eight entries and skips empty strings. A missing or malformed stored value
     * gives an empty list.
     */
    private ArrayList<String> history() { ArrayList<String> result = new ArrayList<>(); String raw = store.get(key); if (raw != null) try { JSONArray values = new JSONArray(raw); for (int i = 0; i < Math.min(8, values.length()); i++) { String v = values.optString(i); if (!v.isEmpty()) result.add(v); } } catch (JSONException ignored) { } return result; }
    /**
     * Moves the query to the front and keeps at most eight entries. For example, remembering "b"
     * on ["a", "b"] stores ["b", "a"].
     */
    public void remember() { String q = getText().toString().trim(); if (q.isEmpty() || q.length() > 100) return; ArrayList<String> values = history(); values.remove(q); values.add(0, q); while (values.size() > 8) values.remove(values.size() - 1); store.put(key, new JSONArray(values).toString()); }
    public void clearHistory() { store.remove(key); dismissDropDown(); Toast.makeText(getContext(), "সার্চ হিস্ট্রি মুছে গেছে", Toast.LENGTH_SHORT).show(); }
    /**
     * Nothing is shown without focus. The custom filter returns the given list unchanged, the
     * adapter is replaced on each call, and an empty list closes the dropdown.
     */
    private void show(ArrayList<String> values) { if (!hasFocus()) return; ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, values) {
        // Show every suggestion unfiltered; the list is already matched to the query.
        @Override public Filter getFilter() { return new Filter() { @Override protected FilterResults performFiltering(CharSequence constraint) { FilterResults r = new FilterResults(); r.values = values; r.count = values.size(); return r; } @Override protected void publishResults(CharSequence constraint, FilterResults results) { notifyDataSetChanged(); } }; }
        // Each row gets the app typography as well.
        @Override public View getView(int position, View view, ViewGroup parent) { View row = super.getView(position, view, parent); NativeTypography.apply(row); return row; }
    }; setAdapter(adapter); if (!values.isEmpty() && isAttachedToWindow()) showDropDown(); else dismissDropDown(); }
    /**
     * Incrementing `sequence` makes any reply still in flight stale, and the removed callbacks
     * cancel a pending debounced lookup.
     */
    @Override protected void onDetachedFromWindow() { sequence++; handler.removeCallbacksAndMessages(null); super.onDetachedFromWindow(); }
}
