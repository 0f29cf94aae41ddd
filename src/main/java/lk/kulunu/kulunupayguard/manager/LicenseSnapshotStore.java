/*
 * Caches the company and licences sections of a workspace overview, with the save time, in a
 * SharedPreferences file scoped by backend URL and admin username. It also formats such times for
 * display.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

final class LicenseSnapshotStore {
    private final SharedPreferences preferences;

    LicenseSnapshotStore(Context context) {
        ManagerConfigRepository config = new ManagerConfigRepository(context);
        preferences = context.getSharedPreferences("devicavo_license_balance_"
                + CompanyConnection.documentScope(config.getBackendBaseUrl(), config.getAdminUsername()),
                Context.MODE_PRIVATE);
    }

    JSONObject read() {
        // Unlike the draft store, unreadable data falls back to an empty object instead of
        // throwing.
        try { return new JSONObject(preferences.getString("balance", "{}")); }
        catch (Exception error) { return new JSONObject(); }
    }

    /**
     * If the overview lacks either section, getJSONObject throws inside the try, and the previous
     * snapshot is left unchanged.
     */
    void save(JSONObject overview) {
        try {
            JSONObject snapshot = new JSONObject()
                    .put("company", overview.getJSONObject("company"))
                    .put("licenses", overview.getJSONObject("licenses"))
                    .put("updated_at", System.currentTimeMillis());
            // apply writes in the background, so a save failure is not reported.
            preferences.edit().putString("balance", snapshot.toString()).apply();
        } catch (Exception ignored) {}
    }

    static String updated(Context context, long timestampMillis) {
        // Formats in Asia/Colombo time with English month names, using an unpadded day, a short
        // month and 24-hour time.
        return DateTimeFormatter.ofPattern("d MMM · HH:mm", Locale.ENGLISH)
                .withZone(ZoneId.of("Asia/Colombo")).format(Instant.ofEpochMilli(timestampMillis));
    }
}
