/*
 * Keeps form drafts and search history as strings in a private preferences file, writing each
 * change synchronously with commit; get returns null for a missing key, and clearAll empties the
 * file.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Form drafts and search history in the app's private preferences file "secure_drafts". */
final class SecureDraftStore {
    private final SharedPreferences prefs;

    SecureDraftStore(Context context) {
        prefs = context.getSharedPreferences("secure_drafts", Context.MODE_PRIVATE);
    }

    String get(String key) { return prefs.getString(key, null); }

    /**
     * Returns whether commit wrote the change to disk.
     */
    boolean put(String key, String value) { return prefs.edit().putString(key, value).commit(); }

    void remove(String key) { prefs.edit().remove(key).commit(); }

    void clearAll() { prefs.edit().clear().commit(); }
}
