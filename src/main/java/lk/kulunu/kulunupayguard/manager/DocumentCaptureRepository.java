/*
 * Keeps one captured document per slot, as a URI string plus a source label, in SharedPreferences.
 * The file name is scoped by CompanyConnection.documentScope over the configured backend URL and
 * admin username, so each connection keeps its own captures. Reads turn blank values into null, so
 * a slot counts as captured only when its stored URI is non-blank. The required and count checks
 * walk DocumentSlot.values() and use each slot's required flag.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

final class DocumentCaptureRepository {
    private static final String PREFS_NAME = "kulunupayguard_manager_documents";
    private final SharedPreferences preferences;

    DocumentCaptureRepository(Context context) {
        ManagerConfigRepository config = new ManagerConfigRepository(context);
        // The scope is read once here, so a change of backend or admin later needs a new
        // repository instance to reach the matching file.
        preferences = context.getSharedPreferences(
                PREFS_NAME + "_" + CompanyConnection.documentScope(
                        config.getBackendBaseUrl(),
                        config.getAdminUsername()
                ),
                Context.MODE_PRIVATE
        );
    }

    /**
     * uri must not be null, since toString is called on it; apply makes the change visible in
     * memory at once and writes it to disk in the background.
     */
    void save(DocumentSlot slot, Uri uri, String source) {
        preferences.edit()
                .putString(slot.uriKey(), uri.toString())
                .putString(slot.sourceKey(), source)
                .apply();
    }

    void clear(DocumentSlot slot) {
        preferences.edit()
                .remove(slot.uriKey())
                .remove(slot.sourceKey())
                .apply();
    }

    /**
     * Removes both keys of every slot in one editor, so the change is applied in a single step.
     */
    void clearAll() {
        SharedPreferences.Editor editor = preferences.edit();
        for (DocumentSlot slot : DocumentSlot.values()) {
            editor.remove(slot.uriKey());
            editor.remove(slot.sourceKey());
        }
        editor.apply();
    }

    Uri getUri(DocumentSlot slot) {
        // A whitespace-only stored value reads as no document.
        String value = normalized(preferences.getString(slot.uriKey(), null));
        return value == null ? null : Uri.parse(value);
    }

    String getSource(DocumentSlot slot) {
        return normalized(preferences.getString(slot.sourceKey(), null));
    }

    boolean has(DocumentSlot slot) {
        return getUri(slot) != null;
    }

    /**
     * With all three required slots present this is true, whatever the optional slots hold.
     */
    boolean hasRequiredDocuments() {
        for (DocumentSlot slot : DocumentSlot.values()) {
            if (slot.required && !has(slot)) {
                return false;
            }
        }
        return true;
    }

    List<DocumentSlot> listMissingRequired() {
        List<DocumentSlot> missing = new ArrayList<>();
        for (DocumentSlot slot : DocumentSlot.values()) {
            if (slot.required && !has(slot)) {
                missing.add(slot);
            }
        }
        return missing;
    }

    /**
     * Optional slots are counted too, so the three required slots plus a guarantor document give
     * 4.
     */
    int countCaptured() {
        int count = 0;
        for (DocumentSlot slot : DocumentSlot.values()) {
            if (has(slot)) {
                count++;
            }
        }
        return count;
    }

    private static String normalized(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
