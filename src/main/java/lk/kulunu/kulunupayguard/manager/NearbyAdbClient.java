/*
 * Drives a wireless ADB session to a second phone. The session is used to inspect the phone,
 * install a bundled APK and make that APK's admin receiver the device owner. Callers pair, then
 * connect, then inspect, and finally call installAndPrepare, which inspects again and moves
 * through the Stage values while reporting each one through Progress. Commands and the file
 * transfer go through shell or push. These either delegate to an injected Transport or use the ADB
 * connection manager through a local NearbySocketRelay. Both paths share one scheduler whose
 * deadlines call close, and after close every later call fails in requireOpen, so any timeout ends
 * the whole session.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;
import io.github.muntashirakon.adb.AdbStream;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class NearbyAdbClient implements Closeable {
    private final Context context;
    private final AbsAdbConnectionManager manager;
    private final Transport transport;
    /**
     * A single scheduler thread is shared by the shell timeouts and by the transfer deadline and
     * watchdog. Each scheduled task ends the session by calling close rather than by interrupting
     * a blocked read.
     */
    private final ScheduledExecutorService deadlines =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Set only while pair or connect owns a relay, so close can shut it down from another thread;
     * volatile for that cross-thread read.
     */
    private volatile NearbySocketRelay relay;
    /**
     * Once true it stays true: requireOpen rejects every later call, so the object cannot be
     * reused after a timeout or a failed connect.
     */
    private volatile boolean closed;

    /**
     * Alternative backend. When one is supplied, shell, push, pair and connect delegate to it and
     * the ADB manager is never used.
     */
    interface Transport extends Closeable {
        String shell(String command, int timeoutSeconds) throws Exception;

        /**
         * The default refuses the transfer, so an install through a Transport that does not
         * override it fails as TRANSFER_FAILED.
         */
        default void push(
                InputStream apk,
                String remotePath,
                long size,
                Progress progress
        ) throws Exception {
            throw new IOException("Transfer unavailable");
        }

        /**
         * These default no-ops let pairing and connecting return normally for a Transport that
         * does not override them.
         */
        default void connect(String host, int port) throws Exception {
        }

        default void pair(String host, int port, String code) throws Exception {
        }
    }

    /**
     * Snapshot of the phone taken by inspect. installAndPrepare compares the identity, model and
     * build of a fresh snapshot against the one the caller kept, to detect a swapped phone.
     */
    static final class Inspection {
        final String model;
        final int sdk;
        final String build;
        final String identity;
        final boolean guardInstalled;

        /**
         * The short form leaves identity empty and guardInstalled false.
         */
        Inspection(String model, int sdk, String build) {
            this(model, sdk, build, "", false);
        }

        Inspection(
                String model,
                int sdk,
                String build,
                String identity,
                boolean guardInstalled
        ) {
            this.model = model;
            this.sdk = sdk;
            this.build = build;
            this.identity = identity;
            this.guardInstalled = guardInstalled;
        }
    }

    /**
     * Declared in the order installAndPrepare walks through them; the current stage names the
     * failure code when a step throws.
     */
    enum Stage {
        RECHECK,
        VERIFY_APK,
        TRANSFER,
        INSTALL,
        CHECK_INSTALLATION,
        SET_OWNER,
        VERIFY_OWNER,
        VERIFY_BACKGROUND,
        OPEN_GUARD
    }

    interface Progress {
        void update(Stage stage, long sent, long total);
    }

    /**
     * Carries the stage that failed and a short code, for example OWNER_NOT_CONFIRMED or a stage
     * name plus _FAILED. The code also serves as the exception message.
     */
    static final class SetupFailure extends IOException {
        final Stage stage;
        final String code;

        SetupFailure(Stage stage, String code) {
            super(code);
            this.stage = stage;
            this.code = code;
        }
    }

    /**
     * With a Transport the manager stays null, so every operation must check transport before
     * touching manager.
     */
    NearbyAdbClient(Context context, Transport transport) {
        this.context = context.getApplicationContext();
        this.manager = null;
        this.transport = transport;
    }

    /**
     * Builds the ADB connection manager from the key and certificate loaded by NearbyAdbIdentity.
     * The API level is set to Android 11, the release that introduced wireless debugging pairing,
     * and unauthorised connections throw instead of waiting.
     */
    NearbyAdbClient(Context context) throws Exception {
        this.context = context.getApplicationContext();
        this.transport = null;
        NearbyAdbIdentity identity = NearbyAdbIdentity.load(this.context);
        manager = new AbsAdbConnectionManager() {
            @Override
            protected PrivateKey getPrivateKey() {
                return identity.privateKey;
            }

            @Override
            protected Certificate getCertificate() {
                return identity.certificate;
            }

            @Override
            protected String getDeviceName() {
                return "Devicavo";
            }
        };
        manager.setApi(Build.VERSION_CODES.R);
        manager.setTimeout(15, TimeUnit.SECONDS);
        manager.setThrowOnUnauthorised(true);
    }

    void pair(String host, int port, String code) throws Exception {
        requireOpen();
        if (transport != null) {
            transport.pair(host, port, code);
            return;
        }
        try (NearbySocketRelay bridge =
                     new NearbySocketRelay(host, port, 30, false)) {
            relay = bridge;
            requireOpen();
            if (!manager.pair("127.0.0.1", bridge.port(), code)) {
                throw new IOException("Pairing was not accepted.");
            }
        } finally {
            relay = null;
        }
    }

    /**
     * Unlike the pairing relay, this one is kept for the life of the session, because later
     * streams run over this connection. Any failure closes the whole client, so a retry needs a
     * new instance.
     */
    void connect(String host, int port) throws Exception {
        requireOpen();
        if (transport != null) {
            transport.connect(host, port);
            return;
        }
        relay = new NearbySocketRelay(host, port, 900, true);
        try {
            if (!manager.connect("127.0.0.1", relay.port())) {
                throw new IOException("Wireless connection was not established.");
            }
        } catch (Exception error) {
            close();
            throw error;
        }
    }

    Inspection inspect() throws Exception {
        return inspect(null);
    }

    /**
     * Reads facts from the phone with shell commands and rejects unsuitable phones. Refusals meant
     * for the operator are thrown as IllegalArgumentException, which installAndPrepare passes
     * through unchanged; failed commands surface as IOException.
     */
    Inspection inspect(NearbySetupJournal journal) throws Exception {
        int sdk;
        // A non-numeric SDK value, such as empty output, becomes an IOException rather than a
        // parse error.
        try {
            sdk = Integer.parseInt(shell("getprop ro.build.version.sdk").trim());
        } catch (NumberFormatException error) {
            throw new IOException("Android version could not be verified.");
        }
        String model = shell("getprop ro.product.model").trim();
        String build = shell("getprop ro.build.fingerprint").trim();
        // Only user 0 is accepted; any other current user id stops the check.
        if (!"0".equals(shell("am get-current-user").trim())) {
            throw new IllegalArgumentException(
                    "Use the primary Android user for this pilot."
            );
        }
        // The app running this code must not be present on the target phone, which keeps the
        // operator from inspecting their own phone.
        String companion = shell("pm list packages --user 0 " + context.getPackageName());
        if (companion.contains("package:" + context.getPackageName())) {
            throw new IllegalArgumentException(
                    "Use a separate customer phone. Devicavo staff is installed on this phone."
            );
        }
        // Matches whole trimmed lines. pm list packages treats its argument as a filter, so a
        // package whose name only starts with the Guard name can also be listed and must not
        // count.
        boolean guard = Arrays.stream(shell("pm list packages --user 0 lk.kulunu.kulunupayguard")
                .split("\n"))
                .anyMatch(line -> line.trim().equals("package:lk.kulunu.kulunupayguard"));
        // Four raw, untrimmed values go to NearbyRecoveryChecks.identity. Its result is the
        // identity string that installAndPrepare later compares.
        String identity = NearbyRecoveryChecks.identity(
                shell("getprop ro.serialno"),
                shell("getprop ro.boot.serialno"),
                shell("getprop persist.adb.wifi.guid"),
                shell("settings get secure android_id")
        );
        Inspection inspection =
                new Inspection(model, sdk, build, identity, guard);
        // With a journal, the phone must match the one the journal records. Once the journal has
        // started, the last argument to requireFreshPhone is empty even when Guard is installed;
        // otherwise an installed Guard is passed as "installed".
        if (journal != null) journal.requirePhone(inspection);
        boolean recoveryInProgress = journal != null && journal.started();
        NearbyEnrollmentChecks.requireFreshPhone(
                sdk,
                shell("dumpsys account"),
                shell("pm list users"),
                shell("dpm list-owners"),
                guard && !recoveryInProgress ? "installed" : ""
        );
        // An already installed Guard gets the same path, file hash and package dump checks that
        // installAndPrepare applies after a fresh install.
        if (guard) {
            String installed = NearbyRecoveryChecks.installedPath(
                    shell("pm path --user 0 lk.kulunu.kulunupayguard")
            );
            NearbyRecoveryChecks.requireExactApk(
                    shell("sha256sum '" + installed + "'")
            );
            NearbyRecoveryChecks.requireUnopened(
                    shell("dumpsys package lk.kulunu.kulunupayguard")
            );
        }
        return inspection;
    }

    /**
     * Picks identifiers through a fallback chain: the wireless ADB guid if set, otherwise
     * ro.serialno, and if that is blank too, ro.boot.serialno. For example, guid "abc" gives
     * ("abc", null), while a blank guid and serial "X1" give ("", "X1"). The endpoint decides
     * whether the pair matches what was discovered.
     */
    void confirmDiscoveredIdentity(NearbyEndpoint endpoint) throws Exception {
        String androidGuid = shell("getprop persist.adb.wifi.guid").trim();
        String serial = androidGuid.isBlank()
                ? shell("getprop ro.serialno").trim()
                : null;
        String hardwareSerial = androidGuid.isBlank() && serial.isBlank()
                ? shell("getprop ro.boot.serialno").trim()
                : serial;
        if (!endpoint.authenticatedIdentity(androidGuid, hardwareSerial)) {
            throw new IOException("Phone identity could not be confirmed.");
        }
    }

    /**
     * Runs the full setup, setting stage before each step so a failure is reported against the
     * step that was running. The APK is copied from assets into the cache and verified. It is then
     * pushed to a uniquely named file under /data/local/tmp and installed. When Guard is already
     * present, the copy is still verified but transfer and install are skipped. A given journal is
     * marked before install, before the device-owner command and after background setup.
     */
    void installAndPrepare(
            Inspection expected,
            Progress progress,
            NearbySetupJournal journal,
            boolean attemptResume
    ) throws Exception {
        File apk = new File(context.getCacheDir(), "guard-pilot.apk");
        // A random name per run keeps runs from overwriting each other's pushed files; the finally
        // block removes it.
        String remoteApk = "/data/local/tmp/kulunu-pilot-"
                + UUID.randomUUID().toString().replace("-", "") + ".apk";
        Stage stage = Stage.RECHECK;
        try {
            progress.update(stage, 0, 0);
            Inspection current = inspect(journal);
            // Any change in identity, model or build since the caller's inspection aborts the run
            // before anything is written.
            if (!current.identity.equals(expected.identity)
                    || !current.model.equals(expected.model)
                    || !current.build.equals(expected.build)) {
                throw new SetupFailure(stage, "PHONE_CHANGED");
            }
            // A resume expects Guard to be installed already; if it is not, the failure is
            // reported against CHECK_INSTALLATION.
            if (attemptResume && !current.guardInstalled) {
                throw new SetupFailure(Stage.CHECK_INSTALLATION, "GUARD_NOT_INSTALLED");
            }
            stage = Stage.VERIFY_APK;
            progress.update(stage, 0, 0);
            // The asset is copied to a real file because both the package archive parser and the
            // hash check in verifyBundledGuard read it from a path.
            try (InputStream input = context.getAssets().open("guard-pilot.apk");
                 FileOutputStream output = new FileOutputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, n);
                }
            }
            verifyBundledGuard(apk);
            if (!current.guardInstalled) {
                if (journal != null) journal.begin(current);
                stage = Stage.TRANSFER;
                try (FileInputStream input = new FileInputStream(apk)) {
                    push(input, remoteApk, apk.length(), progress);
                }
                stage = Stage.INSTALL;
                progress.update(stage, 0, 0);
                // Gets 120 seconds instead of the default 40. A non-zero exit already throws
                // CommandRejected inside shell; this check covers an exit of 0 whose output still
                // lacks Success.
                String result = shell("pm install " + remoteApk, 120);
                if (!result.contains("Success")) {
                    String code = knownInstallerCode(result);
                    throw new SetupFailure(stage,
                            code != null ? code : "INSTALL_NOT_CONFIRMED");
                }
                stage = Stage.CHECK_INSTALLATION;
                String installed = NearbyRecoveryChecks.installedPath(
                        shell("pm path --user 0 lk.kulunu.kulunupayguard")
                );
                NearbyRecoveryChecks.requireExactApk(
                        shell("sha256sum '" + installed + "'")
                );
                NearbyRecoveryChecks.requireUnopened(
                        shell("dumpsys package lk.kulunu.kulunupayguard")
                );
            }
            // The journal check and markOwnerAttempted run before the device-owner command, so the
            // attempt is recorded even if the command then fails or the session drops.
            if (journal != null) journal.requireCurrentScope();
            stage = Stage.SET_OWNER;
            progress.update(stage, 0, 0);
            if (journal != null) journal.markOwnerAttempted();
            shell("dpm set-device-owner lk.kulunu.kulunupayguard/.admin.KulunuDeviceAdminReceiver");
            stage = Stage.VERIFY_OWNER;
            progress.update(stage, 0, 0);
            String owners = shell("dpm list-owners");
            // The receiver is accepted in either its short or its fully qualified component form,
            // and DeviceOwner must also appear in the output.
            if (!owners.contains("DeviceOwner")
                    || (!owners.contains("lk.kulunu.kulunupayguard/.admin.KulunuDeviceAdminReceiver")
                    && !owners.contains("lk.kulunu.kulunupayguard/lk.kulunu.kulunupayguard.admin.KulunuDeviceAdminReceiver"))) {
                throw new SetupFailure(stage, "OWNER_NOT_CONFIRMED");
            }
            stage = Stage.VERIFY_BACKGROUND;
            progress.update(stage, 0, 0);
            // Passes this client's shell as the command runner, so those commands share the same
            // timeouts and closed state.
            NearbyBackgroundSetup.ensureExempt(this::shell);
            if (journal != null) journal.markPrepared();
            stage = Stage.OPEN_GUARD;
            progress.update(stage, 0, 0);
            shell("am start -W -n lk.kulunu.kulunupayguard/.ui.LauncherActivity");
        } catch (SetupFailure | IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            // For a rejected pm install, the installer code parsed from its output is used. For
            // example, Failure [INSTALL_FAILED_TEST_ONLY: ...] yields INSTALL_FAILED_TEST_ONLY;
            // with no known code the result is INSTALL_FAILED.
            String install = error instanceof CommandRejected
                    && stage == Stage.INSTALL
                    ? ((CommandRejected) error).installerCode
                    : null;
            throw new SetupFailure(
                    stage,
                    install != null ? install : stage.name() + "_FAILED"
            );
        } finally {
            // Cleanup runs on every outcome. If the session is already closed, the remote rm fails
            // in requireOpen and the error is ignored.
            apk.delete();
            try {
                shell("rm -f " + remoteApk);
            } catch (Exception ignored) {
                // Best-effort removal of the pushed APK.
            }
        }
    }

    /**
     * Two checks must both pass before anything is pushed. First,
     * NearbyReleaseChecks.trustedBundle judges the archive's package name, its debuggable and
     * test-only flags, and its signer digests against this app's own signer digests. Second, the
     * file's SHA-256 in lowercase hex must equal a fixed value. A null archive info, which is what
     * an unparsable file gives, fails the first check.
     */
    private void verifyBundledGuard(File file) throws Exception {
        PackageManager packages = context.getPackageManager();
        PackageInfo bundled = packages.getPackageArchiveInfo(
                file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES
        );
        PackageInfo staff = packages.getPackageInfo(
                context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES
        );
        if (bundled == null
                || bundled.applicationInfo == null
                || !NearbyReleaseChecks.trustedBundle(
                true,
                bundled.packageName,
                (bundled.applicationInfo.flags &
                        ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                (bundled.applicationInfo.flags &
                        ApplicationInfo.FLAG_TEST_ONLY) != 0,
                signers(bundled),
                signers(staff)
        )) {
            throw new IOException(
                    "The bundled Guard signing identity or build flags could not be verified. Installation stopped."
            );
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder actual = new StringBuilder();
        // value & 0xff turns each byte into 0 to 255, so byte -1 prints as ff.
        for (byte value : digest.digest()) {
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (!"53b53a2d3e0e50c2e8fd069e8209d9e0df8984df74c4dc4524f8aefb0f5d80b6".equals(actual.toString())) {
            throw new IOException(
                    "The bundled Guard version does not match this setup's download. Installation stopped."
            );
        }
    }

    /**
     * Returns the SHA-256 of each content signer certificate as lowercase hex; a package without
     * signingInfo yields an empty set.
     */
    private static Set<String> signers(PackageInfo packageInfo) throws Exception {
        Set<String> digests = new HashSet<>();
        if (packageInfo.signingInfo != null) {
            for (Signature signature : packageInfo.signingInfo.getApkContentsSigners()) {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte value : digest) {
                    hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                digests.add(hex.toString());
            }
        }
        return digests;
    }

    /**
     * The default command limit is 40 seconds.
     */
    private String shell(String command) throws Exception {
        return shell(command, 40);
    }

    /**
     * Runs one command and returns its output without the exit marker, with carriage returns
     * removed. A scheduled close fires if the command outlives seconds, ending the whole session;
     * cancelling it in finally keeps a finished command from closing the client. For example,
     * output Success followed by KULUNU_EXIT:0 returns "Success", while a trailing KULUNU_EXIT:1
     * throws CommandRejected.
     */
    private String shell(String command, int seconds) throws Exception {
        requireOpen();
        if (transport != null) {
            return transport.shell(command, seconds);
        }
        ScheduledFuture<?> guard = deadlines.schedule(
                this::close, seconds, TimeUnit.SECONDS);
        try {
            // The exit status is appended as a marker so failures can be told apart from output.
            try (AdbStream stream = manager.openStream(
                    "shell:" + command + "; code=$?; "
                            + "printf '\\nKULUNU_EXIT:%s\\n' \"$code\"")) {
                java.io.ByteArrayOutputStream output =
                        new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer, 0, buffer.length)) != -1; ) {
                    // Caps the collected output at 2,000,000 bytes so a runaway command cannot
                    // grow the buffer without limit.
                    if (output.size() + n > 2_000_000) {
                        throw new IOException("Android returned too much diagnostic output.");
                    }
                    output.write(buffer, 0, n);
                    String text = output.toString(StandardCharsets.UTF_8.name());
                    // The stream may stay open after the command ends, so reading stops once the
                    // exit marker ends the buffer, on LF or CR-LF line ends.
                    if (text.matches("(?s).*\\r?\\nKULUNU_EXIT:[0-9]+\\r?\\n$")) break;
                }
                String result = output.toString(StandardCharsets.UTF_8.name())
                        .replace("\r", "");
                // lastIndexOf takes the final marker, so marker text printed earlier by the
                // command itself does not affect the check.
                int marker = result.lastIndexOf("\nKULUNU_EXIT:");
                // The status must be exactly KULUNU_EXIT:0, so KULUNU_EXIT:10 fails, as does
                // output with no marker at all.
                if (marker < 0
                        || !result.substring(marker).trim().equals("KULUNU_EXIT:0")) {
                    throw new CommandRejected(knownInstallerCode(result));
                }
                return result.substring(0, marker);
            }
        } finally {
            guard.cancel(false);
        }
    }

    /**
     * Streams the file over an ADB sync: stream through NearbyApkTransfer. Two timers guard it: a
     * hard 600-second deadline, and a watchdog that runs every 5 seconds and fires when no
     * progress callback has arrived for 60 seconds. Whichever fires first records its code through
     * compareAndSet and closes the client, which breaks the transfer. The catch then reports that
     * code, or TRANSFER_FAILED for any other error.
     */
    private void push(
            InputStream input,
            String path,
            long total,
            Progress progress
    ) throws Exception {
        requireOpen();
        if (transport != null) {
            transport.push(input, path, total, progress);
            return;
        }
        AtomicLong lastActivity = new AtomicLong(System.nanoTime());
        AtomicReference<String> failure = new AtomicReference<>();
        ScheduledFuture<?> deadline = deadlines.schedule(() -> {
            if (failure.compareAndSet(null, "TRANSFER_TIMEOUT")) close();
        }, 600, TimeUnit.SECONDS);
        ScheduledFuture<?> watchdog = deadlines.scheduleAtFixedRate(() -> {
            if (System.nanoTime() - lastActivity.get()
                    >= TimeUnit.SECONDS.toNanos(60)
                    && failure.compareAndSet(null, "TRANSFER_STALLED")) {
                close();
            }
        }, 5, 5, TimeUnit.SECONDS);
        progress.update(Stage.TRANSFER, 0, total);
        try (AdbStream stream = manager.openStream("sync:")) {
            OutputStream output = stream.openOutputStream();
            InputStream sync = stream.openInputStream();
            int[] lastPercent = {-1};
            NearbyApkTransfer.send(input, total, path, output, sync, sent -> {
                lastActivity.set(System.nanoTime());
                // Progress is reported only when the whole-number percent changes. For example,
                // 12,345 of 1,000,000 bytes is 1%, and an empty file counts as 100%.
                int percent = total == 0 ? 100 : (int) (sent * 100 / total);
                if (percent != lastPercent[0]) {
                    lastPercent[0] = percent;
                    progress.update(Stage.TRANSFER, sent, total);
                }
            });
        } catch (Exception error) {
            throw new SetupFailure(Stage.TRANSFER,
                    failure.get() != null ? failure.get() : "TRANSFER_FAILED");
        } finally {
            deadline.cancel(false);
            watchdog.cancel(false);
        }
    }

    /**
     * Checks the codes in list order for one followed by a colon or a closing bracket, covering
     * both Failure [CODE: detail] and Failure [CODE]; returns null when none matches.
     */
    private static String knownInstallerCode(String output) {
        for (String code : new String[] {
                "INSTALL_FAILED_USER_RESTRICTED",
                "INSTALL_FAILED_INSUFFICIENT_STORAGE",
                "INSTALL_FAILED_NO_MATCHING_ABIS",
                "INSTALL_FAILED_UPDATE_INCOMPATIBLE",
                "INSTALL_FAILED_VERSION_DOWNGRADE",
                "INSTALL_FAILED_VERIFICATION_FAILURE",
                "INSTALL_FAILED_TEST_ONLY",
                "INSTALL_FAILED_INVALID_APK",
                "INSTALL_FAILED_ABORTED"
        }) {
            if (output.contains("Failure [" + code + ":")
                    || output.contains("Failure [" + code + "]")) {
                return code;
            }
        }
        return null;
    }

    private void requireOpen() throws IOException {
        if (closed) throw new IOException(
                "Connection closed. Pair and inspect the phone again.");
    }

    /**
     * Marks the client closed first so concurrent calls fail in requireOpen. It then releases the
     * transport, or the relay and ADB connection, and the scheduler, ignoring close errors. It is
     * also invoked by the timeout tasks in shell and push and by a failed connect.
     */
    @Override
    public void close() {
        closed = true;
        if (transport != null) {
            try {
                transport.close();
            } catch (IOException ignored) {
                // Best effort.
            }
            deadlines.shutdownNow();
            return;
        }
        NearbySocketRelay bridge = relay;
        if (bridge != null) bridge.close();
        deadlines.shutdownNow();
        try {
            if (manager.getAdbConnection() != null) manager.getAdbConnection().close();
        } catch (IOException ignored) {
            // Best effort.
        }
    }

    /**
     * Signals a command that ran but exited non-zero or without the exit marker. installerCode is
     * null unless the output named a known installer failure.
     */
    private static final class CommandRejected extends IOException {
        final String installerCode;

        CommandRejected(String installerCode) {
            super("Android rejected the operation.");
            this.installerCode = installerCode;
        }
    }
}
