/*
 * Persists the licence request draft as one JSON string in a SharedPreferences file whose name
 * includes a scope built from the backend URL and admin username. Drafts from different
 * connections are stored apart.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class LicenseRequestDraftStore {
    private final SharedPreferences preferences;
    private final String scope;

    LicenseRequestDraftStore(Context context) {
        ManagerConfigRepository config = new ManagerConfigRepository(context);
        // The scope is fixed at construction. matches recomputes it from the current config to
        // detect a change of connection or account.
        scope = CompanyConnection.documentScope(config.getBackendBaseUrl(), config.getAdminUsername());
        preferences = context.getSharedPreferences(
                "devicavo_license_request_" + scope, Context.MODE_PRIVATE);
    }

    boolean matches(ManagerConfigRepository config) {
        return scope.equals(CompanyConnection.documentScope(
                config.getBackendBaseUrl(), config.getAdminUsername()));
    }

    JSONObject read() {
        // A missing draft reads as an empty object, while unparsable text throws.
        try { return new JSONObject(preferences.getString("draft", "{}")); }
        catch (Exception error) {
            throw new IllegalStateException("This saved request needs checking. "
                    + "Review your licence requests before starting another.", error);
        }
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    boolean save(JSONObject draft) { return preferences.edit().putString("draft", draft.toString()).commit(); }
    boolean clear() { return preferences.edit().clear().commit(); }
}
