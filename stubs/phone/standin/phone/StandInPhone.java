// Stand-in customer phone for nearby setup (no real phone exists here): a small program that offers
// Android's wireless debugging the way the app reaches it. It listens for pairing and for the ADB
// connection on 127.0.0.1, accepts only the pairing code it prints, trusts the certificate it was
// paired with, answers the shell commands the app sends from a phone description (JSON), and stores
// sync pushes in a folder. Usage: StandInPhone DESCRIPTION.json PUSH_FOLDER
package standin.phone;

import io.github.muntashirakon.adb.AdbPairing;
import io.github.muntashirakon.adb.AdbProtocol;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInPhone implements Closeable {
    public final String code;
    public final int pairingPort;
    public final int connectPort;
    private final JSONObject phone;
    private final File pushes;
    private final Set<String> trusted = ConcurrentHashMap.newKeySet();
    private final ServerSocket pairing;
    private final ServerSocket connect;
    private final SSLContext tls;

    public StandInPhone(JSONObject description, File pushFolder) throws Exception {
        phone = description;
        pushes = pushFolder;
        code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
        tls = tls();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Listens on loopback only, while Android's wireless debugging listens on the phone's
        // network address.
        pairing = new ServerSocket(0, 5, loopback);
        connect = new ServerSocket(0, 5, loopback);
        pairingPort = pairing.getLocalPort();
        connectPort = connect.getLocalPort();
        listen(pairing, this::pair);
        listen(connect, this::serve);
    }

    public static void main(String[] args) throws Exception {
        StandInPhone phone = new StandInPhone(new JSONObject(Files.readString(new File(args[0]).toPath())), new File(args[1]));
        System.out.println("Stand-in phone on 127.0.0.1: pairing port " + phone.pairingPort + ", connection port " + phone.connectPort
                + ", pairing code " + phone.code);
        Thread.currentThread().join();
    }

    private interface Session {
        void run(Socket socket) throws Exception;
    }

    private static void listen(ServerSocket server, Session session) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> {
                        try (socket) {
                            session.run(socket);
                        } catch (Exception ended) {
                            // The host went away or failed a check; the next one may try again.
                        }
                    }, "phone-session");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "phone-listener");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The phone's own self-signed certificate; a host is trusted only if it paired with the code. */
    private SSLContext tls() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + phone.optString("model", "Phone"));
        java.util.Date start = new java.util.Date(System.currentTimeMillis() - 86_400_000L);
        byte[] encoded = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, start, new java.util.Date(start.getTime() + 86_400_000L * 3650), name,
                pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(encoded));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("phone", pair.getPrivate(), new char[0], new Certificate[]{certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(keys.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                if (chain.length == 0 || !trusted.contains(Base64.getEncoder().encodeToString(chain[0].getEncoded()))) {
                    throw new CertificateException("This host was not paired");
                }
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("The phone is not a client");
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return context;
    }

    private void pair(Socket socket) throws Exception {
        DataInputStream input = new DataInputStream(socket.getInputStream());
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        byte[] hostNonce = AdbPairing.receive(input, "PAIR");
        byte[] phoneNonce = AdbPairing.nonce();
        AdbPairing.send(output, "PHON", ByteBuffer.allocate(64).put(phoneNonce)
                .put(AdbPairing.proof(code, "phone", hostNonce, phoneNonce, new byte[0])).array());
        ByteBuffer host = ByteBuffer.wrap(AdbPairing.receive(input, "HOST"));
        byte[] proof = new byte[32];
        host.get(proof);
        byte[] certificate = new byte[host.getInt()];
        host.get(certificate);
        if (!AdbPairing.same(proof, AdbPairing.proof(code, "host", hostNonce, phoneNonce, certificate))) {
            AdbPairing.send(output, "FAIL", "Wrong pairing code".getBytes(StandardCharsets.UTF_8));
            return;
        }
        trusted.add(Base64.getEncoder().encodeToString(certificate));
        AdbPairing.send(output, "DONE", new byte[0]);
    }

    /** One ADB connection: CNXN, STLS, TLS with a paired host certificate, then streams. */
    private void serve(Socket raw) throws Exception {
        if (AdbProtocol.read(raw.getInputStream()).command != AdbProtocol.CNXN) return;
        new AdbProtocol(AdbProtocol.STLS, AdbProtocol.STLS_VERSION, 0, null).write(raw.getOutputStream());
        if (AdbProtocol.read(raw.getInputStream()).command != AdbProtocol.STLS) return;
        SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(raw, null, raw.getPort(), true);
        socket.setUseClientMode(false);
        socket.setNeedClientAuth(true);
        socket.startHandshake();
        InputStream input = socket.getInputStream();
        OutputStream output = socket.getOutputStream();
        // The banner carries only the model, whereas adbd's also lists the product name, device
        // and features.
        new AdbProtocol(AdbProtocol.CNXN, AdbProtocol.VERSION, AdbProtocol.MAX_DATA,
                ("device::ro.product.model=" + phone.optString("model") + ";\0").getBytes(StandardCharsets.UTF_8)).write(output);
        Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        AtomicInteger ids = new AtomicInteger(100);
        while (true) {
            AdbProtocol message = AdbProtocol.read(input);
            if (message.command == AdbProtocol.OPEN) {
                String destination = new String(message.data, StandardCharsets.UTF_8).replace("\0", "");
                Stream stream = new Stream(ids.getAndIncrement(), message.arg0, output);
                streams.put(stream.localId, stream);
                // Every destination is answered with OKAY, even one that no branch below serves,
                // which is then closed at once; adbd refuses an unknown service with CLSE and no
                // OKAY.
                new AdbProtocol(AdbProtocol.OKAY, stream.localId, stream.remoteId, null).write(output);
                Thread service = new Thread(() -> {
                    try {
                        if (destination.startsWith("shell:")) {
                            stream.send(shell(destination.substring(6)));
                            // A phone whose shell runs in a terminal keeps the stream open until the host closes it.
                            if (phone.optBoolean("terminal")) while (stream.fromHost.read() != -1) { }
                        }
                        else if (destination.equals("sync:")) sync(stream);
                    } catch (Exception ended) {
                        // The host closed the stream.
                    } finally {
                        streams.remove(stream.localId);
                        stream.close();
                    }
                }, "phone-service");
                service.setDaemon(true);
                service.start();
            } else {
                Stream stream = streams.get(message.arg1);
                if (stream == null) continue;
                if (message.command == AdbProtocol.WRTE) {
                    stream.incoming.write(message.data);
                    stream.incoming.flush();
                    new AdbProtocol(AdbProtocol.OKAY, stream.localId, stream.remoteId, null).write(output);
                } else if (message.command == AdbProtocol.OKAY) {
                    stream.acknowledged();
                } else if (message.command == AdbProtocol.CLSE) {
                    stream.incoming.close();
                }
            }
        }
    }

    /** One open service: bytes from the host arrive through a pipe; bytes to it wait for each OKAY. */
    private static final class Stream {
        final int localId;
        final int remoteId;
        final OutputStream output;
        final PipedInputStream fromHost = new PipedInputStream(1 << 20);
        final PipedOutputStream incoming;
        private boolean acked;
        private boolean closed;

        Stream(int localId, int remoteId, OutputStream output) throws IOException {
            this.localId = localId;
            this.remoteId = remoteId;
            this.output = output;
            incoming = new PipedOutputStream(fromHost);
        }

        synchronized void acknowledged() {
            acked = true;
            notifyAll();
        }

        synchronized void send(byte[] data) throws Exception {
            for (int start = 0; start < data.length; start += AdbProtocol.MAX_DATA) {
                acked = false;
                new AdbProtocol(AdbProtocol.WRTE, localId, remoteId, Arrays.copyOfRange(data, start, Math.min(data.length, start + AdbProtocol.MAX_DATA))).write(output);
                while (!acked) wait(10_000);
            }
        }

        synchronized void close() {
            if (closed) return;
            closed = true;
            try {
                new AdbProtocol(AdbProtocol.CLSE, localId, remoteId, null).write(output);
            } catch (IOException ignored) {
                // The connection is gone.
            }
        }
    }

    /** Runs one command the way Android's shell would, with the exit marker the app appends. */
    byte[] shell(String line) throws Exception {
        String marker = "; code=$?; ";
        int split = line.indexOf(marker);
        String command = split < 0 ? line : line.substring(0, split);
        String[] result = run(command.trim());
        String out = result[0] + (split < 0 ? "" : "\nKULUNU_EXIT:" + result[1] + "\n");
        // A terminal ends each line with CR-LF.
        return (phone.optBoolean("terminal") ? out.replace("\n", "\r\n") : out).getBytes(StandardCharsets.UTF_8);
    }

    private String[] run(String command) throws Exception {
        JSONObject props = phone.optJSONObject("props") == null ? new JSONObject() : phone.optJSONObject("props");
        JSONArray packages = phone.optJSONArray("packages") == null ? new JSONArray() : phone.optJSONArray("packages");
        // Installed apps by package: the file in this phone's folder that holds its APK, and its user 0 state as dumpsys prints it.
        JSONObject installed = phone.optJSONObject("installed") == null ? new JSONObject() : phone.optJSONObject("installed");
        String[] words = command.split("\\s+");
        if (words[0].equals("getprop") && words.length == 2) return ok(props.optString(words[1], "") + "\n");
        if (command.equals("am get-current-user")) return ok(phone.optInt("current_user", 0) + "\n");
        if (command.startsWith("pm list packages --user 0 ")) {
            String name = words[words.length - 1];
            for (int i = 0; i < packages.length(); i++) if (packages.optString(i).equals(name)) return ok("package:" + name + "\n");
            return ok("");
        }
        if (command.startsWith("pm path --user 0 ")) {
            String name = words[words.length - 1];
            return installed.has(name) ? ok("package:" + apkPath(name) + "\n") : new String[]{"", "1"};
        }
        if (words[0].equals("sha256sum") && words.length == 2) {
            String path = words[1].replace("'", "");
            // Only the APK paths of installed packages whose file was pushed can be hashed; any
            // other path reports no such file, where a real phone's sha256sum would hash any file
            // that exists.
            for (java.util.Iterator<String> names = installed.keys(); names.hasNext(); ) {
                String name = names.next();
                File apk = new File(pushes, installed.getJSONObject(name).getString("file"));
                if (apkPath(name).equals(path) && apk.isFile()) {
                    byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()));
                    return ok(java.util.HexFormat.of().formatHex(hash) + "  " + path + "\n");
                }
            }
            return new String[]{"sha256sum: " + path + ": No such file or directory\n", "1"};
        }
        if (command.startsWith("dumpsys package ")) {
            String name = words[words.length - 1];
            if (!installed.has(name)) return ok("Unable to find package: " + name + "\n");
            // Prints only the code path and the user 0 state, a small part of what Android's
            // dumpsys prints for a package.
            return ok("Packages:\n  Package [" + name + "]:\n    codePath=" + apkPath(name).replace("/base.apk", "")
                    + "\n    User 0: " + installed.getJSONObject(name).optString("state") + "\n");
        }
        if (command.equals("settings get secure android_id")) return ok(phone.optString("android_id", "null") + "\n");
        if (command.equals("dumpsys account")) {
            JSONArray accounts = phone.optJSONArray("accounts") == null ? new JSONArray() : phone.optJSONArray("accounts");
            StringBuilder text = new StringBuilder("Accounts: " + accounts.length() + "\n");
            // Every account is given the type com.google, whatever kind it is on a real phone.
            for (int i = 0; i < accounts.length(); i++) text.append("  Account {name=").append(accounts.optString(i)).append(", type=com.google}\n");
            return ok(text.toString());
        }
        if (command.equals("pm list users")) {
            // User 0 always appears as a running Owner with fixed flags, and extra users get ids
            // 10, 11 and so on with fixed flags, where a real phone prints its own ids, names and
            // flags.
            StringBuilder text = new StringBuilder("Users:\n\tUserInfo{0:Owner:c13} running\n");
            JSONArray users = phone.optJSONArray("extra_users") == null ? new JSONArray() : phone.optJSONArray("extra_users");
            for (int i = 0; i < users.length(); i++) text.append("\tUserInfo{").append(10 + i).append(':').append(users.optString(i)).append(":410}\n");
            return ok(text.toString());
        }
        if (command.equals("dpm list-owners")) return ok(phone.optString("owners", "no owners") + "\n");
        if (words[0].equals("rm") && words.length == 3 && words[1].equals("-f")) {
            // Only the two-word rm -f form is served, and only the last part of the path counts,
            // so it deletes that name from the push folder whatever folder the path names.
            new File(pushes, new File(words[2]).getName()).delete();
            return ok("");
        }
        // Any command not matched above reports not found with exit code 127, where Android's
        // shell would run it.
        return new String[]{"/system/bin/sh: " + words[0] + ": inaccessible or not found\n", "127"};
    }

    private static String apkPath(String name) {
        return "/data/app/~~stand-in/" + name + "-1/base.apk";
    }

    private static String[] ok(String output) {
        return new String[]{output, "0"};
    }

    /** The sync service's SEND: the file arrives in DATA chunks until DONE, then OKAY. */
    private void sync(Stream stream) throws Exception {
        DataInputStream input = new DataInputStream(stream.fromHost);
        byte[] header = new byte[8];
        input.readFully(header);
        ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        String id = new String(header, 0, 4, StandardCharsets.US_ASCII);
        head.position(4);
        byte[] target = new byte[head.getInt()];
        input.readFully(target);
        // Only SEND is served; any other request, such as STAT, RECV or LIST, which adbd answers,
        // ends the stream with no reply.
        if (!id.equals("SEND")) return;
        String path = new String(target, StandardCharsets.UTF_8);
        // The mode after the last comma is dropped and the folders in the path are ignored, so
        // each push lands in the push folder under its file name alone.
        File file = new File(pushes, new File(path.substring(0, path.lastIndexOf(','))).getName());
        pushes.mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            while (true) {
                input.readFully(header);
                head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                String chunk = new String(header, 0, 4, StandardCharsets.US_ASCII);
                head.position(4);
                int length = head.getInt();
                // The length field of DONE, which in the sync protocol holds the file's
                // modification time, is ignored.
                if (chunk.equals("DONE")) break;
                if (!chunk.equals("DATA") || length < 0 || length > 65536) {
                    // This FAIL carries no reason text, unlike adbd's, which sends a message of
                    // the given length.
                    stream.send(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("FAIL".getBytes(StandardCharsets.US_ASCII)).putInt(0).array());
                    return;
                }
                byte[] data = new byte[length];
                input.readFully(data);
                out.write(data);
            }
        }
        stream.send(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("OKAY".getBytes(StandardCharsets.US_ASCII)).putInt(0).array());
    }

    @Override
    public void close() throws IOException {
        pairing.close();
        connect.close();
    }
}
