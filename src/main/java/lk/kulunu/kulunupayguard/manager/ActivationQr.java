/*
 * Produces QR bit matrices for activation payloads and offers small predicates for checking
 * activation data. The one-argument matrix encodes the version 1 payload, and the two-argument one
 * encodes a payload whose backend is checked against the primary production origin. matchesBackend
 * reports whether normalizeBackend would accept a backend.
 */
package lk.kulunu.kulunupayguard.manager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Instant;
import java.util.Map;

import lk.kulunu.kulunupayguard.activation.ActivationPayload;
import lk.kulunu.kulunupayguard.activation.ApiOrigins;

final class ActivationQr {
    static String payload(String code) {
        return ActivationPayload.legacyPayload(code);
    }
    static BitMatrix matrix(String code) throws WriterException {
        // Fixed 1024px side with a 4-module quiet zone.
        return new QRCodeWriter().encode(payload(code), BarcodeFormat.QR_CODE,
                1024, 1024, Map.of(EncodeHintType.MARGIN, 4));
    }
    /**
     * A backend that normalizeBackend rejects makes this throw IllegalArgumentException rather
     * than WriterException.
     */
    static BitMatrix matrix(String code, String backend)
            throws WriterException {
        String instruction = ActivationPayload.payload(
                code, backend, ApiOrigins.PRIMARY);
        return new QRCodeWriter().encode(instruction, BarcodeFormat.QR_CODE,
                1024, 1024, Map.of(EncodeHintType.MARGIN, 4));
    }

    /** True when the timestamp parses and lies after {@code now}. */
    static boolean isFresh(String value, Instant now) {
        try {
            // Instant.parse accepts only ISO-8601 UTC instants ending in Z; null, a local time
            // without zone, or a value equal to now all give false.
            return Instant.parse(value).isAfter(now);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** True when the backend is accepted for the canonical service. */
    static boolean matchesBackend(String value, String canonical) {
        try {
            // Only the absence of an exception matters; the normalized string is discarded.
            ActivationPayload.normalizeBackend(value, canonical);
            return true;
        } catch (RuntimeException ignored) { return false; }
    }
}
