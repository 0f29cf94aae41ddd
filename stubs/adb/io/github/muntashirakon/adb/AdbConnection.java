// Stand-in for the ADB client library io.github.muntashirakon.adb (served by no registry), written from
// the public ADB wire protocol: CNXN, then STLS and TLS with the host's certificate, then OPEN/OKAY/WRTE/CLSE.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** One authenticated connection to a phone, carrying any number of streams one after another or at once. */
public final class AdbConnection implements Closeable {
    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final long timeoutMillis;
    private volatile boolean closed;

    private AdbConnection(Socket socket, long timeoutMillis) throws IOException {
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        this.timeoutMillis = timeoutMillis;
    }

    static AdbConnection open(String host, int port, long timeoutMillis, PrivateKey key, Certificate certificate,
                              String deviceName) throws IOException {
        Socket raw = new Socket();
        try {
            raw.connect(new InetSocketAddress(host, port), (int) timeoutMillis);
            raw.setSoTimeout((int) timeoutMillis);
            new AdbProtocol(AdbProtocol.CNXN, AdbProtocol.VERSION, AdbProtocol.MAX_DATA,
                    ("host::" + deviceName + "\0").getBytes(StandardCharsets.UTF_8)).write(raw.getOutputStream());
            AdbProtocol reply = AdbProtocol.read(raw.getInputStream());
            // The real library also handles a phone that answers CNXN with AUTH, signing the
            // phone's token with its RSA key. This stub accepts only an STLS reply, so any other
            // answer, AUTH included, fails the connect.
            if (reply.command != AdbProtocol.STLS) throw new IOException("The phone did not offer a secure connection.");
            new AdbProtocol(AdbProtocol.STLS, AdbProtocol.STLS_VERSION, 0, null).write(raw.getOutputStream());
            SSLSocket tls = (SSLSocket) tls(key, certificate).getSocketFactory().createSocket(raw, host, port, true);
            tls.setUseClientMode(true);
            try {
                tls.startHandshake();
                AdbProtocol hello = AdbProtocol.read(tls.getInputStream());
                if (hello.command != AdbProtocol.CNXN) throw new IOException("The phone did not accept the connection.");
            } catch (IOException refused) {
                throw new IOException("The phone did not accept this device. Pair it again.", refused);
            }
            tls.setSoTimeout(0);
            AdbConnection connection = new AdbConnection(tls, timeoutMillis);
            Thread reader = new Thread(connection::readLoop, "adb-reader");
            reader.setDaemon(true);
            reader.start();
            return connection;
        } catch (IOException | RuntimeException error) {
            raw.close();
            throw error;
        }
    }

    /** TLS with the host's key as client certificate; the phone's own certificate is self-signed, as on Android. */
    private static SSLContext tls(PrivateKey key, Certificate certificate) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("adb", key, new char[0], new Certificate[]{certificate});
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, new char[0]);
            SSLContext context = SSLContext.getInstance("TLSv1.3");
            context.init(keys.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
                @Override public void checkServerTrusted(X509Certificate[] chain, String type) { }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            return context;
        } catch (java.security.GeneralSecurityException error) {
            throw new IOException("The connection identity is unusable.", error);
        }
    }

    AdbStream open(String destination) throws IOException, InterruptedException {
        if (closed) throw new IOException("Connection closed.");
        AdbStream stream = new AdbStream(this, nextId.getAndIncrement());
        streams.put(stream.localId, stream);
        send(new AdbProtocol(AdbProtocol.OPEN, stream.localId, 0, (destination + "\0").getBytes(StandardCharsets.UTF_8)));
        try {
            stream.awaitOpen(timeoutMillis);
        } catch (IOException refused) {
            streams.remove(stream.localId);
            throw refused;
        }
        return stream;
    }

    void send(AdbProtocol message) throws IOException {
        if (closed) throw new IOException("Connection closed.");
        message.write(output);
    }

    void forget(AdbStream stream) {
        streams.remove(stream.localId);
    }

    private void readLoop() {
        try {
            while (!closed) {
                AdbProtocol message = AdbProtocol.read(input);
                AdbStream stream = streams.get(message.arg1);
                if (stream == null) continue;
                if (message.command == AdbProtocol.OKAY) {
                    stream.okay(message.arg0);
                } else if (message.command == AdbProtocol.WRTE) {
                    stream.received(message.data);
                    send(new AdbProtocol(AdbProtocol.OKAY, stream.localId, message.arg0, null));
                } else if (message.command == AdbProtocol.CLSE) {
                    streams.remove(stream.localId);
                    stream.remoteClosed();
                }
            }
        } catch (IOException ended) {
            // The phone went away or the connection was closed.
        } finally {
            try {
                close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    /** Closes the connection and ends every stream, waking any reader. */
    @Override
    public void close() throws IOException {
        closed = true;
        for (AdbStream stream : streams.values()) stream.remoteClosed();
        streams.clear();
        socket.close();
    }
}
