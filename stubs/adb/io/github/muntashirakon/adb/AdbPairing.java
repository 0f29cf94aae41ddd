// Stand-in for the ADB client library io.github.muntashirakon.adb (served by no registry).
// Pairing here is a plain challenge exchange that proves the six-digit code both ways (HMAC-SHA256 over
// both nonces), then hands the host's certificate to the phone; it is not Android's SPAKE2 pairing.
package io.github.muntashirakon.adb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Both sides of the pairing exchange: frames are a 4-byte ASCII tag, a length and the bytes. */
public final class AdbPairing {
    private AdbPairing() {
    }

    public static byte[] nonce() {
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        return nonce;
    }

    public static byte[] proof(String code, String side, byte[] hostNonce, byte[] phoneNonce, byte[] extra) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(code.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(side.getBytes(StandardCharsets.US_ASCII));
            mac.update(hostNonce);
            mac.update(phoneNonce);
            mac.update(extra);
            return mac.doFinal();
        } catch (java.security.GeneralSecurityException error) {
            throw new IOException(error);
        }
    }

    public static boolean same(byte[] left, byte[] right) {
        return MessageDigest.isEqual(left, right);
    }

    public static void send(DataOutputStream output, String tag, byte[] payload) throws IOException {
        output.write(tag.getBytes(StandardCharsets.US_ASCII));
        output.writeInt(payload.length);
        output.write(payload);
        output.flush();
    }

    /** Reads one frame and checks its tag; a FAIL frame or another tag throws. */
    public static byte[] receive(DataInputStream input, String tag) throws IOException {
        byte[] got = new byte[4];
        input.readFully(got);
        int length = input.readInt();
        if (length < 0 || length > 65536) throw new IOException("Malformed pairing frame.");
        byte[] payload = new byte[length];
        input.readFully(payload);
        String name = new String(got, StandardCharsets.US_ASCII);
        if (!tag.equals(name)) throw new IOException("Pairing refused: " + new String(payload, StandardCharsets.UTF_8));
        return payload;
    }
}
