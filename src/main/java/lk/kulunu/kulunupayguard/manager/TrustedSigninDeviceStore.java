package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Remembers the trusted-device token that the staff portal issues after an email sign-in, one per
 * email address, in private preferences that survive a restart.
 */
final class TrustedSigninDeviceStore {
    private final SharedPreferences preferences;

    TrustedSigninDeviceStore(Context context) {
        preferences = context.getSharedPreferences("devicavo_trusted_signin", Context.MODE_PRIVATE);
    }

    /** The stored token for this email, or null. Safe on any thread. */
    String read(String email) {
        if (email == null) return null;
        return preferences.getString(key(email), null);
    }

    void forget(String email) {
        if (email != null) preferences.edit().remove(key(email)).apply();
    }

    /** Keeps the `token` of the portal's trusted_device object; false when there is none or it cannot be written. */
    boolean save(String email, JSONObject trustedDevice) {
        try {
            String token = trustedDevice.optString("token", "");
            if (email == null || token.isBlank()) return false;
            return preferences.edit().putString(key(email), token).commit();
        } catch (RuntimeException error) {
            return false;
        }
    }

    private static String key(String email) {
        return "token:" + email.trim().toLowerCase(Locale.ROOT);
    }
}
