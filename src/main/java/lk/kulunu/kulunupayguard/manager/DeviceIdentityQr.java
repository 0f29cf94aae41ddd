/*
 * Extracts the enrollment id from a scanned identity QR value, returning null if the prefix,
 * length or id format doesn't match.
 */
package lk.kulunu.kulunupayguard.manager;

final class DeviceIdentityQr {
    static final String PREFIX = "KPGID1:";

    static String parse(String value) {
        if (value == null || value.length() > 88 || !value.startsWith(PREFIX)) return null;
        String enrollmentId = value.substring(PREFIX.length());
        return enrollmentId.matches("[A-Za-z0-9][A-Za-z0-9_-]{3,79}") ? enrollmentId : null;
    }
}
