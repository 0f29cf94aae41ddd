/*
 * Validates activation codes and backend URLs and turns them into the JSON text carried by
 * activation QR codes, plus a compact text fallback. Each backend first passes trustedUri, which
 * checks its form. normalizeBackend then requires the candidate to match the canonical backend's
 * service through ApiOrigins.sameService and rebuilds it from a lowercase host, any non-default
 * port and a canonical API path. payload emits version 1 JSON when that path reduces to /api/v1
 * and version 2 JSON carrying the normalized URL otherwise. fallback and decodeFallback wrap
 * version 2 JSON in a prefixed base64url string and unwrap it.
 */
package lk.kulunu.kulunupayguard.activation;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/** Builds and decodes activation QR payloads. */
public final class ActivationPayload {
    private ActivationPayload() {}

    /** Accepts 1-256 URL-safe characters. */
    public static boolean validCode(String code) {
        // The regex must match the whole string, so an empty code, 257 characters, spaces or dots
        // all fail; null fails before any matching.
        return code != null && code.matches("[A-Za-z0-9_-]{1,256}");
    }

    private static URI trustedUri(String value) {
        // Length cap before URI parsing; only plain HTTPS with an allowed
        // API path is accepted.
        if (value == null || value.length() > 512) throw new IllegalArgumentException("Invalid activation backend");
        // Only the length check sees the untrimmed value; URI.create throws
        // IllegalArgumentException on malformed syntax, the same exception type the callers
        // already expect.
        URI uri = URI.create(value.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Invalid activation backend");
        }
        // Called only for its check: a disallowed path throws here, and the normalized result is
        // discarded.
        path(uri);
        return uri;
    }

    private static String path(URI uri) {
        String raw = uri.getRawPath();
        if (raw == null || raw.isEmpty() || raw.equals("/")) return "/api/v1";
        // One trailing slash is dropped, so /api/v1/ is accepted; a doubled slash keeps one and
        // then fails the check below.
        if (raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
        // Tenant paths look like /t/shop-2/api/v1: a lowercase letter, then lowercase letters or
        // digits, with single hyphens only between groups; uppercase fails.
        if (!raw.equals("/api/v1")
                && !raw.matches("/t/[a-z][a-z0-9]*(?:-[a-z0-9]+)*/api/v1")) {
            throw new IllegalArgumentException("Invalid activation company path");
        }
        // The main tenant path folds into the default, so both spellings compare equal.
        if (raw.equals("/t/main/api/v1")) return "/api/v1";
        return raw;
    }

    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    public static String normalizeBackend(String raw, String canonical) {
        URI trusted = trustedUri(canonical);
        URI parsed = trustedUri(raw);
        // The candidate must belong to the same service as the canonical backend.
        if (!ApiOrigins.sameService(trusted, parsed)) {
            throw new IllegalArgumentException("Activation backend is not trusted");
        }
        return "https://" + parsed.getHost().toLowerCase(Locale.ROOT)
                + (port(parsed) == 443 ? "" : ":" + port(parsed)) + path(parsed);
    }

    /** Compares backends without trusting one candidate to define the other. */
    public static boolean sameCompany(String first, String second, String canonical) {
        try {
            // Only paths are compared, so two hosts accepted for the same service with the same
            // tenant path count as one company; a rejection of either value yields false.
            return URI.create(normalizeBackend(first, canonical)).getRawPath()
                    .equals(URI.create(normalizeBackend(second, canonical)).getRawPath());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static String legacyPayload(String code) {
        if (!validCode(code)) throw new IllegalArgumentException("Invalid activation code");
        return "{\"type\":\"kulunupay_guard_activation\",\"version\":1,"
                + "\"activation_code\":\"" + code + "\"}";
    }

    public static String payload(String code, String backend, String canonical) {
        if (!validCode(code)) throw new IllegalArgumentException("Invalid activation code");
        String normalized = normalizeBackend(backend, canonical);
        // Backends on the default path get the version 1 payload, which carries no URL.
        if (URI.create(normalized).getPath().equals("/api/v1")) return legacyPayload(code);
        return "{\"type\":\"kulunupay_guard_activation\",\"version\":2,"
                + "\"activation_code\":\"" + code + "\",\"api_base_url\":\""
                + normalized + "\"}";
    }

    /**
     * Legacy payloads fall back to the bare code; other backends are encoded
     * as unpadded base64url behind a "DVA1." prefix.
     */
    public static String fallback(String code, String backend, String canonical) {
        String json = payload(code, backend, canonical);
        // A payload equal to the legacy JSON means the default path, so the bare code is enough.
        if (json.equals(legacyPayload(code))) return code;
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
        return "DVA1." + encoded;
    }

    public static String decodeFallback(String value) {
        // The 1400-character cap bounds decoding work, and the pattern admits only unpadded
        // base64url characters; substring(5) skips exactly the five-character prefix.
        if (value == null || !value.matches("DVA1\\.[A-Za-z0-9_-]{1,1400}")) {
            throw new IllegalArgumentException("Invalid activation fallback");
        }
        return new String(Base64.getUrlDecoder().decode(value.substring(5)),
                StandardCharsets.UTF_8);
    }
}
