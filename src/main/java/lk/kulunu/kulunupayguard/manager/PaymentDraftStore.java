/*
 * Holds a single payment draft as JSON text in a SharedPreferences file. The file name is derived
 * from the backend URL, the admin username and an administrative session id, which keeps drafts
 * from different servers, accounts and sessions apart. matches() lets a caller check that the
 * stored configuration still points at the account the store was built for.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class PaymentDraftStore {
    private final SharedPreferences preferences;
    private final String scope;

    PaymentDraftStore(Context context, String administrativeSessionId) {
        ManagerConfigRepository config = new ManagerConfigRepository(context);
        scope = CompanyConnection.documentScope(
                config.getBackendBaseUrl(), config.getAdminUsername());
        preferences = context.getSharedPreferences(
                "devicavo_payment_" + CompanyConnection.documentScope(scope, administrativeSessionId),
                Context.MODE_PRIVATE);
    }

    boolean matches(ManagerConfigRepository config) {
        return scope.equals(CompanyConnection.documentScope(
                config.getBackendBaseUrl(), config.getAdminUsername()));
    }

    JSONObject read() {
        String stored = preferences.getString("draft", null);
        if (stored == null) return new JSONObject();
        try { return new JSONObject(stored); }
        catch (Exception exception) {
            throw new IllegalStateException(
                    "This payment draft needs checking. Open the account receipts in Finance.", exception);
        }
    }

    /**
     * save and clear write synchronously with commit and report success; update writes in the
     * background with apply and reports nothing.
     */
    boolean save(JSONObject draft) { return preferences.edit().putString("draft", draft.toString()).commit(); }
    void update(JSONObject draft) { preferences.edit().putString("draft", draft.toString()).apply(); }
    boolean clear() { return preferences.edit().clear().commit(); }
}
