package lk.kulunu.kulunupayguard.manager;

import java.io.IOException;

/** Exempts Guard from Android's battery and background limits on the phone, then reads the settings back. */
final class NearbyBackgroundSetup {
    private static final String GUARD = "lk.kulunu.kulunupayguard";

    /** A shell on the phone: runs one command and returns its output, failing when Android rejects it. */
    interface Shell {
        String run(String command) throws Exception;
    }

    private NearbyBackgroundSetup() {
    }

    static void ensureExempt(Shell shell) throws Exception {
        shell.run("cmd deviceidle whitelist +" + GUARD);
        shell.run("cmd appops set " + GUARD + " RUN_ANY_IN_BACKGROUND allow");
        shell.run("am set-standby-bucket " + GUARD + " active");
        if (!shell.run("cmd deviceidle whitelist").contains("," + GUARD + ",")) {
            throw new IOException("Battery optimisation exemption could not be confirmed.");
        }
        if (!shell.run("cmd appops get " + GUARD + " RUN_ANY_IN_BACKGROUND").contains("allow")) {
            throw new IOException("Background running could not be confirmed.");
        }
        if (!shell.run("am get-standby-bucket " + GUARD).trim().matches("10|active|ACTIVE")) {
            throw new IOException("App standby bucket could not be confirmed.");
        }
    }
}
