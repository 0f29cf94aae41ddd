/*
 * Keeps one enrollment draft as JSON in a private preferences file named per backend URL and
 * admin. After complete, the store refuses to save a draft for that form id again.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** On-device enrollment draft store, scoped to the connected company and admin. */
final class EnrollmentDraftStore {
    private final SharedPreferences prefs;
    EnrollmentDraftStore(Context context) {
        ManagerConfigRepository repository = new ManagerConfigRepository(context);
        prefs = context.getSharedPreferences("devicavo_enrollment_draft_" +
                CompanyConnection.documentScope(repository.getBackendBaseUrl(),
                        repository.getAdminUsername()), Context.MODE_PRIVATE);
    }

    /**
     * An unreadable draft is returned as an empty object instead of an error.
     */
    JSONObject read() { try { return new JSONObject(prefs.getString("draft", "{}")); } catch (Exception ignored) { return new JSONObject(); } }
    void save(JSONObject draft) {
        // Ignores saves for the form marked completed; the default value only means that no form
        // has been completed yet.
        if (draft.optString("form_id", "").equals(prefs.getString("completed_form", "__none__"))) return;
        prefs.edit().putString("draft", draft.toString()).apply();
    }
    void complete(String formId) {
        SharedPreferences.Editor editor = prefs.edit().putString("completed_form", formId);
        // Removes the stored draft only if it belongs to the completed form; commit writes it
        // before the method returns.
        if (formId.equals(read().optString("form_id"))) editor.remove("draft");
        editor.commit();
    }
    void clear() { prefs.edit().clear().commit(); }
}
