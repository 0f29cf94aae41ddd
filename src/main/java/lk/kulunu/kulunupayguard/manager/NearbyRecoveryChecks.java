/*
 * Checks text returned from a connected phone and builds hashed phone identities, throwing
 * IllegalArgumentException with a user-facing message whenever a check fails. The identity methods
 * hash the first usable serial-like value, and the four-argument form rehashes that result with an
 * Android ID or the unique reference; both use digest for hex SHA-256. installedPath,
 * requireExactApk and requireUnopened each parse one command output and either return or throw, so
 * callers can run them in sequence before any installation is changed.
 */
package lk.kulunu.kulunupayguard.manager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NearbyRecoveryChecks {
    /**
     * Expected lowercase hex SHA-256 of the Guard APK; requireExactApk matches command output
     * against it, DOWNLOAD_URL embeds it, and the setup journal stores it to detect a changed
     * build.
     */
    static final String GUARD_SHA256 =
            "53b53a2d3e0e50c2e8fd069e8209d9e0df8984df74c4dc4524f8aefb0f5d80b6";
    static final long GUARD_BYTES = 36080589L;
    static final String DOWNLOAD_URL =
            "https://api.vendor.example/downloads/guard-" + GUARD_SHA256 + ".apk";

    /**
     * Tries serial, then alternative serial, then unique reference; the first trimmed value of 4
     * to 128 allowed characters that is not "unknown" wins. The prefix keeps a reference from
     * hashing like a serial: "ABCD1234" as a serial hashes "serial:ABCD1234", but as the reference
     * it hashes "guid:ABCD1234".
     */
    static String identity(String serial, String alternativeSerial, String uniqueReference) {
        String[] values = {serial, alternativeSerial, uniqueReference};
        for (int index = 0; index < values.length; index++) {
            // A null becomes empty, which fails the length-4 pattern, so the loop moves on to the
            // next value.
            String value = values[index] == null ? "" : values[index].trim();
            if (value.matches("[A-Za-z0-9._:-]{4,128}") && !value.equalsIgnoreCase("unknown")) {
                return digest((index == 2 ? "guid:" : "serial:") + value);
            }
        }
        throw new IllegalArgumentException(
                "This phone's identity could not be checked. Reconnect before continuing.");
    }

    /**
     * Requires the three-value identity to succeed first, then prefers a 16-hex-digit Android ID,
     * lowercased so that "ABCDEF0123456789" and its lowercase form give the same hash. Otherwise
     * it falls back to the unique reference, which can then appear twice in the hashed text if it
     * also produced the base identity.
     */
    static String identity(String serial, String alternativeSerial, String uniqueReference,
            String androidId) {
        String stable = identity(serial, alternativeSerial, uniqueReference);
        if (androidId != null && androidId.trim().matches("[a-fA-F0-9]{16}")) {
            return digest(stable + ":android:" + androidId.trim().toLowerCase(Locale.ROOT));
        }
        if (uniqueReference != null && uniqueReference.trim().matches("[A-Za-z0-9._:-]{4,128}")
                && !uniqueReference.trim().equalsIgnoreCase("unknown")) {
            return digest(stable + ":guid:" + uniqueReference.trim());
        }
        throw new IllegalArgumentException(
                "This phone's identity could not be confirmed. No installation was changed.");
    }

    /**
     * Each byte is masked with 0xff so a negative byte prints as two hex digits (-1 becomes "ff"),
     * which makes the result always 64 characters.
     */
    static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (byte item : bytes) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return text.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform is required to provide SHA-256, so this failure is treated as
            // impossible rather than as an input error.
            throw new AssertionError(error);
        }
    }

    static String installedPath(String output) {
        String path = output.trim();
        // Accepts exactly one line of the form package:/data/app/.../base.apk once surrounding
        // whitespace is trimmed; a second path line or any other directory fails. The "package:"
        // prefix is dropped from the returned path.
        if (!path.matches("package:/data/app/[A-Za-z0-9_./~+=-]+/base\\.apk")) {
            throw new IllegalArgumentException(
                    "The installed Guard app could not be verified. No installation was changed.");
        }
        return path.substring("package:".length());
    }

    static void requireExactApk(String output) {
        // Output must be a single line: the expected hash, spaces or tabs, a non-empty file name,
        // and at most one trailing line break. A different hash, a missing name or any extra line
        // is rejected.
        if (!output.matches("(?s)^" + GUARD_SHA256 + "[ \\t]+[^\\r\\n]+\\r?\\n?$")) {
            throw new IllegalArgumentException(
                    "This Guard version does not match this setup. No installation was changed.");
        }
    }

    static void requireUnopened(String output) {
        // Finds the first "User 0:" line in multi-line output; group 1 holds the rest of that
        // line.
        Matcher matcher = Pattern.compile(
                        "(?m)^\\s*User 0:([^\\r\\n]+)$")
                .matcher(output);
        if (!matcher.find()) {
            throw new IllegalArgumentException(
                    "Guard's installation state could not be checked. No installation was changed.");
        }
        String user = matcher.group(1);
        // Each flag must appear as a whole whitespace-separated token. If any is missing, the app
        // counts as already opened or not installed for that user.
        for (String value : new String[] {
                "installed=true", "stopped=true", "notLaunched=true"
        }) {
            if (!Pattern.compile("(?:^|\\s)" + value + "(?:\\s|$)")
                    .matcher(user).find()) {
                throw new IllegalArgumentException(
                        "Guard has already been opened. Check its enrollment in Device controls"
                                + " before continuing. No installation was changed.");
            }
        }
        // Rejects the state if the app is hidden, suspended, or has an enabled value of 2, 3 or 4.
        if (Pattern.compile(
                "(?:^|\\s)(?:hidden=true|suspended=true|enabled=[234])(?:\\s|$)")
                .matcher(user).find()) {
            throw new IllegalArgumentException(
                    "Guard is disabled or restricted on this phone. Check its installation before"
                            + " continuing.");
        }
        // A second "User 0:" line makes the state ambiguous, so it fails even though the first
        // line passed.
        if (matcher.find()) {
            throw new IllegalArgumentException(
                    "Guard's installation state is unclear. No installation was changed.");
        }
    }

    private NearbyRecoveryChecks() {
    }
}
