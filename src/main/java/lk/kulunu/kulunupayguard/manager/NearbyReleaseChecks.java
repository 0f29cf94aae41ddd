/*
 * Pure checks that return booleans without throwing: one validates an app bundle's package, build
 * flags and signers, and the other validates a result map reported by the phone.
 */
package lk.kulunu.kulunupayguard.manager;

import java.util.Map;
import java.util.Set;

final class NearbyReleaseChecks {
    static final String RELEASE_SIGNER =
            "f83c2e0a9051d4d221f7a2ec1f4533f9d90bbdcd91ed534d7abfb8043a8d88bf";
    static final Set<String> FALSE_FIELDS = Set.of("app_debuggable", "app_test_only",
            "lab_support_tools", "usb_debugging_enabled", "wireless_debugging_enabled");
    static final Set<String> TRUE_FIELDS = Set.of("guard_user_control_protected",
            "debugging_restricted", "factory_reset_restricted", "safe_boot_restricted",
            "uninstall_blocked");

    /**
     * The package name must match exactly and there must be at least one signer. A production
     * bundle must be neither debuggable nor test-only and must be signed only by RELEASE_SIGNER.
     * Otherwise the bundle must be both debuggable and test-only, with signers equal to the given
     * releaseKeys.
     */
    static boolean trustedBundle(boolean production, String packageName, boolean debuggable,
            boolean testOnly, Set<String> signers, Set<String> releaseKeys) {
        if (!"lk.kulunu.kulunupayguard".equals(packageName) || signers.isEmpty()) return false;
        if (production) {
            return !debuggable && !testOnly && signers.equals(Set.of(RELEASE_SIGNER));
        }
        return debuggable && testOnly && signers.equals(releaseKeys);
    }

    /**
     * schema_version must be an Integer equal to 1, so a Long 1 fails. Each listed key must hold
     * exactly Boolean.FALSE or Boolean.TRUE; a missing key, a null or the string "true" fails.
     */
    static boolean confirmed(Map<String, ?> result) {
        if (!Integer.valueOf(1).equals(result.get("schema_version"))) return false;
        for (String key : FALSE_FIELDS) {
            if (!Boolean.FALSE.equals(result.get(key))) return false;
        }
        for (String key : TRUE_FIELDS) {
            if (!Boolean.TRUE.equals(result.get(key))) return false;
        }
        return true;
    }
}
