/*
 * Keeps the manager app's company choice and staff session in private SharedPreferences. The
 * backend URL is never stored directly; it is built from a stored connection root and the company
 * code through CompanyConnection. Each construction runs a migration that makes sure the root is
 * one of the accepted values, removes the old backend URL key and drops a company code that no
 * longer passes normalization. Writes use apply(), so they show up in memory at once and reach
 * disk later.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.content.SharedPreferences;

import lk.kulunu.kulunupayguard.activation.ApiOrigins;

final class ManagerConfigRepository {
    private static final String PREFS_NAME = "kulunupayguard_manager_config";
    private static final String KEY_BACKEND_URL = "backend_url";
    private static final String KEY_ADMIN_USERNAME = "admin_username";
    private static final String KEY_ADMIN_SESSION_TOKEN = "admin_session_token";
    private static final String KEY_STAFF_ROLE = "staff_role";
    private static final String KEY_SAFE_API_BASE_URL = "safe_api_base_url";
    private static final String KEY_COMPANY_CODE = "company_code";
    private static final String KEY_COMPANY_NAME = "company_name";
    private static final String KEY_EMAIL_SESSION = "email_session";
    private static final String KEY_LOGIN_IDENTIFIER = "login_identifier";
    private static final String KEY_CONNECTION_ROOT = "connection_root";

    private final SharedPreferences preferences;

    ManagerConfigRepository(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Runs every time the repository is built, which happens in each manager screen's
        // onCreate.
        migrateFixedBackendUrl();
    }

    String getBackendBaseUrl() {
        return apiUrlForCompany(getCompanyCode());
    }

    String getCompanyCode() {
        // Defaults to "" when nothing is stored; an empty code means no company has been selected.
        return CompanyConnection.normalizeCode(
                preferences.getString(KEY_COMPANY_CODE, ""));
    }

    String apiUrlForCompany(String companyCode) {
        return CompanyConnection.apiUrl(connectionRoot(), companyCode);
    }

    String getCompanyName() {
        String value = normalized(
                preferences.getString(KEY_COMPANY_NAME, null));
        // No company gives "Kulunu"; a company with no stored name gives "Your company".
        if (getCompanyCode().isEmpty()) return "Kulunu";
        return value == null ? "Your company" : value;
    }

    void selectCompany(String companyCode, String companyName) {
        String nextCompany = CompanyConnection.normalizeCode(companyCode);
        String displayName = normalized(companyName);
        // The (?s) flag lets the pattern find a control character anywhere, so "Acme\nLtd" is
        // rejected.
        if (displayName == null || displayName.length() > 80
                || displayName.matches("(?s).*[\\p{Cntrl}].*")) {
            throw new IllegalArgumentException(
                    "The company details could not be verified.");
        }
        SharedPreferences.Editor editor = preferences.edit()
                .putString(KEY_COMPANY_CODE, nextCompany)
                .putString(KEY_COMPANY_NAME, displayName);
        // Compared with the code still stored before apply, so the username, session, role, safe
        // API URL, email flag and login identifier are cleared only when the company actually
        // changes; picking the same company again only updates the name.
        if (!getCompanyCode().equals(nextCompany)) {
            editor.remove(KEY_ADMIN_USERNAME)
                    .remove(KEY_ADMIN_SESSION_TOKEN)
                    .remove(KEY_STAFF_ROLE)
                    .remove(KEY_SAFE_API_BASE_URL)
                    .remove(KEY_EMAIL_SESSION)
                    .remove(KEY_LOGIN_IDENTIFIER);
        }
        editor.apply();
    }

    boolean isEmailDeviceVerificationEnabled() {
        return preferences.getBoolean("email_device_verification", false);
    }

    void setEmailDeviceVerificationEnabled(boolean enabled) {
        preferences.edit()
                .putBoolean("email_device_verification", enabled)
                .apply();
    }
    /**
     * Account token and email are kept apart from the staff session; clearSessionState does not
     * remove them.
     */
    String getAccountToken() {
        return normalized(preferences.getString("account_token", null));
    }

    String getAccountEmail() {
        return normalized(preferences.getString("account_email", null));
    }

    void saveAccountSession(String token, String email) {
        preferences.edit()
                .putString("account_token", token)
                .putString("account_email", email)
                .apply();
    }

    void clearAccountSession() {
        preferences.edit()
                .remove("account_token")
                .remove("account_email")
                .apply();
    }

    String getAdminUsername() {
        return normalized(preferences.getString(KEY_ADMIN_USERNAME, null));
    }

    boolean isEmailSession() {
        return preferences.getBoolean(KEY_EMAIL_SESSION, false);
    }

    String getLoginIdentifier() {
        // Falls back to the stored admin username when no login identifier has been saved.
        return normalized(preferences.getString(
                KEY_LOGIN_IDENTIFIER, getAdminUsername()));
    }

    void markLegacySignIn(String loginAccount) {
        preferences.edit()
                .putBoolean(KEY_EMAIL_SESSION, false)
                .putString(KEY_LOGIN_IDENTIFIER, loginAccount)
                .apply();
    }

    /**
     * Writes the whole email session at once; the company name is checked like in selectCompany
     * but stored without trimming, and the connection root is left as it is.
     */
    void saveEmailSession(String companyCode, String companyName,
            String adminUsername, String adminSessionToken,
            String staffRole, String safeApiBaseUrl, String loginIdentifier) {
        String nextCompany = CompanyConnection.normalizeCode(companyCode);
        if (companyName == null || companyName.isBlank()
                || companyName.length() > 80
                || companyName.matches("(?s).*[\\p{Cntrl}].*")) {
            throw new IllegalArgumentException("Invalid company name");
        }
        preferences.edit()
                .putString(KEY_COMPANY_CODE, nextCompany)
                .putString(KEY_COMPANY_NAME, companyName)
                .putString(KEY_ADMIN_USERNAME, adminUsername)
                .putString(KEY_ADMIN_SESSION_TOKEN, adminSessionToken)
                .putString(KEY_STAFF_ROLE, staffRole)
                .putString(KEY_SAFE_API_BASE_URL, safeApiBaseUrl)
                .putString(KEY_LOGIN_IDENTIFIER, loginIdentifier)
                .putBoolean(KEY_EMAIL_SESSION, true)
                .apply();
    }

    String getAdminSessionToken() {
        return normalized(preferences.getString(KEY_ADMIN_SESSION_TOKEN, null));
    }

    String getStaffRole() {
        return normalized(preferences.getString(KEY_STAFF_ROLE, null));
    }

    String getSafeApiBaseUrl() {
        return normalized(preferences.getString(KEY_SAFE_API_BASE_URL, null));
    }

    void saveSession(String backendBaseUrl, String adminUsername, String adminSessionToken,
            String staffRole, String safeApiBaseUrl) {
        // Splits the given API URL into a connection root and a company code with
        // CompanyConnection, using the default root; values that are blank after trimming become
        // null, and a null putString removes the key.
        preferences.edit()
                .putString(KEY_CONNECTION_ROOT,
                        CompanyConnection.rootFromApiUrl(
                                "https://api.backend.example/api/v1", backendBaseUrl))
                .putString(KEY_COMPANY_CODE,
                        CompanyConnection.codeFromApiUrl(
                                "https://api.backend.example/api/v1", backendBaseUrl))
                .putString(KEY_ADMIN_USERNAME, normalized(adminUsername))
                .putString(KEY_ADMIN_SESSION_TOKEN, normalized(adminSessionToken))
                .putString(KEY_STAFF_ROLE, normalized(staffRole))
                .putString(KEY_SAFE_API_BASE_URL, normalized(safeApiBaseUrl))
                .apply();
    }

    private String connectionRoot() {
        String stored = preferences.getString(KEY_CONNECTION_ROOT, null);
        // An unaccepted stored root falls back to the default root.
        return validRoot(stored) ? stored : "https://api.backend.example/api/v1";
    }

    private boolean validRoot(String root) {
        // Only the default root, or the alternate form that ApiOrigins.alternateRoot derives from
        // it, is accepted.
        return "https://api.backend.example/api/v1".equals(root)
                || (root != null && root.equals(ApiOrigins.alternateRoot(
                        "https://api.backend.example/api/v1")));
    }

    private void migrateFixedBackendUrl() {
        String stored = preferences.getString(KEY_CONNECTION_ROOT, null);
        if (!validRoot(stored)) {
            boolean existingSession = preferences.contains(KEY_COMPANY_CODE)
                    || preferences.contains(KEY_ADMIN_USERNAME)
                    || preferences.contains(KEY_ADMIN_SESSION_TOKEN)
                    || preferences.contains("account_token")
                    || preferences.contains(KEY_LOGIN_IDENTIFIER);
            // If any session or account key already exists and ApiOrigins.productionRoot is true
            // for the default root, the other root is written; otherwise the default root is used.
            String defaultRoot = existingSession
                    && ApiOrigins.productionRoot(
                            "https://api.backend.example/api/v1")
                    ? "https://api.previous-backend.example/api/v1"
                    : "https://api.backend.example/api/v1";
            preferences.edit().putString(KEY_CONNECTION_ROOT, defaultRoot).apply();
        }
        // The backend URL is now derived from the root and company code, so an old stored value is
        // removed.
        if (normalized(preferences.getString(KEY_BACKEND_URL, null)) != null) {
            preferences.edit().remove(KEY_BACKEND_URL).apply();
        }
        try {
            // Called only to check the stored code; if normalization throws, the code and session
            // are removed so that later getBackendBaseUrl calls don't throw.
            getCompanyCode();
        } catch (IllegalArgumentException exception) {
            preferences.edit()
                    .remove(KEY_COMPANY_CODE)
                    .apply();
            clearSessionState();
        }
    }

    /**
     * Removes only the token, role and safe API URL; the company, username and login identifier
     * stay stored.
     */
    void clearSessionState() {
        preferences.edit()
                .remove(KEY_ADMIN_SESSION_TOKEN)
                .remove(KEY_STAFF_ROLE)
                .remove(KEY_SAFE_API_BASE_URL)
                .apply();
    }

    private static String normalized(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
