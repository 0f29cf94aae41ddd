/*
 * Builds and checks the API URLs that tie the manager to a company: the platform URL ends in
 * /api/v1, and a company URL inserts /t/ plus its code before that suffix. normalizeCode validates
 * codes, apiUrl builds URLs, and the FromApiUrl methods reverse that, trying the given root and
 * then an alternate origin. provisioningApiUrl picks the URL a provisioned device uses, and
 * documentScope hashes a root and code into a fixed-length key.
 */
package lk.kulunu.kulunupayguard.manager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import lk.kulunu.kulunupayguard.activation.ApiOrigins;

final class CompanyConnection {
    private CompanyConnection() { }

    /**
     * Trims and lowercases; empty means no company, otherwise 3 to 40 characters starting with a
     * letter, with single hyphens between runs, so " Acme-Shop " becomes acme-shop while
     * acme--shop or 1acme is rejected.
     */
    static String normalizeCode(String value) {
        String code = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        boolean valid = code.isEmpty()
            || (code.length() >= 3
                && code.length() <= 40
                && code.matches("[a-z][a-z0-9]*(?:-[a-z0-9]+)*"));
        if (!valid) throw new IllegalArgumentException("Check your company code.");
        return code;
    }

    /**
     * Trailing slashes are stripped before the suffix check; code acme turns a base ending
     * /api/v1/ into its prefix plus /t/acme/api/v1, and an empty code returns the base unchanged.
     */
    static String apiUrl(String root, String code) {
        String base = root.replaceAll("/+$", "");
        String suffix = "/api/v1";
        if (!base.endsWith(suffix)) {
            throw new IllegalArgumentException("Invalid server configuration.");
        }
        String slug = normalizeCode(code);
        if (slug.isEmpty()) return base;
        String prefix = base.substring(0, base.length() - suffix.length());
        return prefix + "/t/" + slug + suffix;
    }

    static String rootFromApiUrl(String root, String apiUrl) {
        // A candidate whose check throws, including a root not ending in /api/v1, is skipped; only
        // when both fail is the connection rejected.
        for (String candidate : new String[] { root, ApiOrigins.alternateRoot(root) }) {
            if (candidate == null) continue;
            try {
                exactCodeFromApiUrl(candidate, apiUrl);
                return candidate;
            } catch (IllegalArgumentException ignored) {
                // Try the alternate origin before rejecting the connection.
            }
        }
        throw new IllegalArgumentException("Invalid company connection.");
    }

    static String codeFromApiUrl(String root, String apiUrl) {
        return exactCodeFromApiUrl(rootFromApiUrl(root, apiUrl), apiUrl);
    }

    private static String exactCodeFromApiUrl(String root, String apiUrl) {
        String platform = apiUrl(root, "");
        if (platform.equals(apiUrl)) return "";
        String prefix = platform.substring(0, platform.length() - "/api/v1".length()) + "/t/";
        if (apiUrl != null
            && apiUrl.startsWith(prefix)
            && apiUrl.endsWith("/api/v1")) {
            String slug = normalizeCode(apiUrl.substring(
                prefix.length(), apiUrl.length() - "/api/v1".length()));
            // Rebuilding the URL from the normalized slug and comparing rejects slugs that only
            // normalize to a valid code, such as ACME, whose rebuilt lowercase URL differs.
            if (apiUrl(root, slug).equals(apiUrl)) return slug;
        }
        throw new IllegalArgumentException("Invalid company connection.");
    }

    static String provisioningApiUrl(
        String provisioningRoot,
        String companyCode,
        String rootStoredAtProvisioning,
        String companyApiUrlStoredAtProvisioning,
        boolean useStoredUrl
    ) {
        // Production roots are rebuilt on the release backend unless told otherwise.
        if (!useStoredUrl && ApiOrigins.productionRoot(provisioningRoot)) {
            return apiUrl(BuildConfig.ADMIN_BACKEND_BASE_URL, companyCode);
        }
        // Otherwise the stored company URL is preferred, falling back to the stored root, which
        // may itself be null.
        if (companyApiUrlStoredAtProvisioning != null) {
            return companyApiUrlStoredAtProvisioning;
        }
        return rootStoredAtProvisioning;
    }

    /**
     * Lowercase hex SHA-256 of root and code joined by a newline, always 64 characters; the
     * separator keeps ab with c and a with bc from hashing the same input.
     */
    static String documentScope(String root, String companyCode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (root + "\n" + companyCode).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            for (byte item : digest) {
                value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this exception is not expected.
            throw new AssertionError(exception);
        }
    }
}
