// Stand-in for the ADB client library io.github.muntashirakon.adb (served by no registry): the members
// NearbyAdbClient calls. Pairing proves the code with AdbPairing's exchange; connecting speaks ADB over TLS.
package io.github.muntashirakon.adb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public abstract class AbsAdbConnectionManager {
    private int api = 30;
    private long timeoutMillis = 15_000;
    private boolean throwOnUnauthorised;
    private volatile AdbConnection connection;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    public void setApi(int api) {
        this.api = api;
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        timeoutMillis = unit.toMillis(timeout);
    }

    public void setThrowOnUnauthorised(boolean throwOnUnauthorised) {
        this.throwOnUnauthorised = throwOnUnauthorised;
    }

    /** Proves the six-digit code to the phone and has it trust this host's certificate; false when the codes differ. */
    public boolean pair(String host, int port, String code) throws Exception {
        if (api < 30) throw new IOException("Wireless pairing needs Android 11.");
        // The real library pairs by running Android's SPAKE2 exchange inside TLS. This stub sends
        // its own AdbPairing frames over a plain socket, so it pairs only with a peer that speaks
        // those frames, not with a phone's wireless-debugging pairing port.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), (int) timeoutMillis);
            socket.setSoTimeout((int) timeoutMillis);
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            DataInputStream input = new DataInputStream(socket.getInputStream());
            byte[] hostNonce = AdbPairing.nonce();
            AdbPairing.send(output, "PAIR", hostNonce);
            byte[] phone = AdbPairing.receive(input, "PHON");
            if (phone.length != 64) throw new IOException("Malformed pairing reply.");
            byte[] phoneNonce = Arrays.copyOf(phone, 32);
            byte[] phoneProof = Arrays.copyOfRange(phone, 32, 64);
            if (!AdbPairing.same(phoneProof, AdbPairing.proof(code, "phone", hostNonce, phoneNonce, new byte[0]))) {
                AdbPairing.send(output, "FAIL", "Wrong code".getBytes(StandardCharsets.UTF_8));
                return false;
            }
            byte[] certificate = getCertificate().getEncoded();
            byte[] name = getDeviceName().getBytes(StandardCharsets.UTF_8);
            byte[] proof = AdbPairing.proof(code, "host", hostNonce, phoneNonce, certificate);
            AdbPairing.send(output, "HOST", ByteBuffer.allocate(32 + 4 + certificate.length + name.length)
                    .put(proof).putInt(certificate.length).put(certificate).put(name).array());
            AdbPairing.receive(input, "DONE");
            return true;
        }
    }

    public boolean connect(String host, int port) throws IOException, InterruptedException {
        try {
            connection = AdbConnection.open(host, port, timeoutMillis, getPrivateKey(), getCertificate(), getDeviceName());
            return true;
        } catch (IOException refused) {
            if (throwOnUnauthorised) throw refused;
            return false;
        }
    }

    public AdbStream openStream(String destination) throws IOException, InterruptedException {
        AdbConnection current = connection;
        if (current == null) throw new IOException("Not connected.");
        return current.open(destination);
    }

    public AdbConnection getAdbConnection() {
        return connection;
    }
}
