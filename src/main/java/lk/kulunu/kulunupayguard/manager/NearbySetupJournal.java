/*
 * Records the progress of one nearby setup in SharedPreferences named after the signed-in
 * company's scope, so a later screen can resume the setup or refuse to continue. begin saves the
 * phone's identity, build, model and expected APK hash. showQr, markPrepared and
 * markOwnerAttempted then set flags, each using a synchronous commit and throwing if the write
 * fails. requireCurrentScope and requirePhone guard these steps: the sign-in must still map to the
 * scope computed at construction, and a reconnected phone must match what was recorded.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.content.SharedPreferences;

final class NearbySetupJournal {
    private final Context context;
    private final String scope;
    private final SharedPreferences prefs;
    private final String prefix;

    /**
     * The scope is computed once from the backend URL and admin username, and both the file name
     * and later scope checks depend on it. The prefix keeps several flows apart in one file:
     * prefix "usb" gives keys such as "usb_recovery_identity".
     */
    NearbySetupJournal(Context context, String prefix) {
        this.context = context.getApplicationContext();
        ManagerConfigRepository repository = new ManagerConfigRepository(context);
        scope = CompanyConnection.documentScope(
                repository.getBackendBaseUrl(), repository.getAdminUsername());
        prefs = context.getSharedPreferences("devicavo_setup_" + scope, Context.MODE_PRIVATE);
        this.prefix = prefix + "_recovery_";
    }

    /**
     * Fails when signed out, or when the current URL and username now give a different scope than
     * at construction.
     */
    void requireCurrentScope() {
        ManagerConfigRepository repository = new ManagerConfigRepository(context);
        if (repository.getAdminSessionToken() == null
                || !scope.equals(CompanyConnection.documentScope(
                repository.getBackendBaseUrl(), repository.getAdminUsername()))) {
            throw new IllegalArgumentException(
                    "Sign in to the company that started this setup before continuing.");
        }
    }

    /**
     * Started means begin has saved an identity; an empty stored identity counts as not started.
     */
    boolean started() {
        return !prefs.getString(prefix + "identity", "").isEmpty();
    }

    boolean qrShown() {
        return prefs.getBoolean(prefix + "qr", false);
    }

    String model() {
        return prefs.getString(prefix + "model", "customer phone");
    }

    boolean prepared() {
        return prefs.getBoolean(prefix + "prepared", false);
    }

    boolean ownerAttempted() {
        return prefs.getBoolean(prefix + "owner_attempted", false);
    }

    /**
     * Recovery is possible only after begin and before the phone is marked prepared or an owner
     * attempt is recorded.
     */
    boolean canRecoverInstallation() {
        return started() && !ownerAttempted() && !prepared();
    }

    void requirePhone(NearbyAdbClient.Inspection state) {
        requireCurrentScope();
        // Once an owner attempt is recorded, every phone check fails, whatever phone is connected.
        if (ownerAttempted()) {
            throw new IllegalArgumentException(
                    "This phone's management setup needs review. Open Device controls before continuing. No installation was changed.");
        }
        // Applies only after begin. A journal written for a different Guard hash also fails,
        // because the stored apk must equal the current GUARD_SHA256.
        if (started() && (!state.identity.equals(prefs.getString(prefix + "identity", ""))
                || !state.build.equals(prefs.getString(prefix + "build", ""))
                || !NearbyRecoveryChecks.GUARD_SHA256.equals(
                prefs.getString(prefix + "apk", "")))) {
            throw new IllegalArgumentException(
                    "Reconnect the customer phone used for this enrollment. No installation was changed.");
        }
    }

    void begin(NearbyAdbClient.Inspection state) {
        requirePhone(state);
        // commit instead of apply, so a failure to persist is caught before installation starts.
        if (!prefs.edit()
                .putString(prefix + "identity", state.identity)
                .putString(prefix + "build", state.build)
                .putString(prefix + "model", state.model)
                .putString(prefix + "apk", NearbyRecoveryChecks.GUARD_SHA256)
                .commit()) {
            throw new IllegalArgumentException(
                    "Could not save setup progress. Installation was not started. Try again.");
        }
    }

    void showQr() {
        requireCurrentScope();
        // The flag is written only while recovery is possible; when canRecoverInstallation is
        // false, the short-circuit skips the write.
        if (!canRecoverInstallation() || !prefs.edit().putBoolean(prefix + "qr", true).commit()) {
            throw new IllegalArgumentException(
                    "Reconnect and check the customer phone before using the download QR.");
        }
    }

    void markPrepared() {
        requireCurrentScope();
        // Unlike showQr and markOwnerAttempted, this has no precondition on the journal state.
        if (!prefs.edit().putBoolean(prefix + "prepared", true).commit()) {
            throw new IllegalArgumentException(
                    "Could not save setup progress. Check this enrollment before continuing.");
        }
    }

    void markOwnerAttempted() {
        requireCurrentScope();
        if (!canRecoverInstallation()) {
            throw new IllegalArgumentException(
                    "Review this phone's management setup before continuing.");
        }
        // The flag is persisted before management setup proceeds, so a crash afterwards still
        // blocks requirePhone.
        if (!prefs.edit().putBoolean(prefix + "owner_attempted", true).commit()) {
            throw new IllegalArgumentException(
                    "Could not save setup progress. Management setup was not started. Try again.");
        }
    }
}
