package lk.kulunu.kulunupayguard.manager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Input checks for a manual connection, and the fresh-phone rules a phone must meet before setup. */
final class NearbyEnrollmentChecks {
    /** Wireless pairing and the TLS connection need Android 11. */
    static final int MINIMUM_SDK = 30;
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
    private static final Pattern ACCOUNTS = Pattern.compile("Accounts:\\s*(\\d+)");

    private NearbyEnrollmentChecks() {
    }

    /** The phone's IP address as shown under Wireless debugging. */
    static String host(String text) {
        String host = text == null ? "" : text.trim();
        if (host.isEmpty()) throw new IllegalArgumentException("Enter the phone's IP address.");
        Matcher parts = IPV4.matcher(host);
        boolean valid = parts.matches();
        for (int group = 1; valid && group <= 4; group++) valid = Integer.parseInt(parts.group(group)) <= 255;
        if (!valid && !(host.matches("[0-9A-Fa-f:]+") && host.indexOf(':') != host.lastIndexOf(':'))) {
            throw new IllegalArgumentException("Enter the IP address shown under Wireless debugging, for example 192.168.1.20.");
        }
        return host;
    }

    static int port(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Enter the port number.");
        int port;
        try {
            port = Integer.parseInt(value);
        } catch (NumberFormatException notNumber) {
            throw new IllegalArgumentException("The port must be a number from 1 to 65535.");
        }
        if (port < 1 || port > 65535) throw new IllegalArgumentException("The port must be a number from 1 to 65535.");
        return port;
    }

    /**
     * Refuses a phone that is not fresh: too old an Android, any account, a user besides the owner,
     * an existing device or profile owner, or Guard installed outside a tracked run.
     */
    static void requireFreshPhone(int sdk, String accounts, String users, String owners, String guardState) {
        if (sdk < MINIMUM_SDK) throw new IllegalArgumentException("This phone needs Android 11 or newer.");
        Matcher count = ACCOUNTS.matcher(accounts == null ? "" : accounts);
        if (!count.find() || Integer.parseInt(count.group(1)) > 0) {
            throw new IllegalArgumentException("Remove every account from the phone, or factory reset it, then try again.");
        }
        for (String line : (users == null ? "" : users).split("\n")) {
            if (line.contains("UserInfo{") && !line.contains("UserInfo{0:")) {
                throw new IllegalArgumentException("Remove other users and work profiles from the phone, then try again.");
            }
        }
        String ownerText = owners == null ? "" : owners.trim();
        if (!ownerText.isEmpty() && !ownerText.equalsIgnoreCase("no owners")) {
            throw new IllegalArgumentException("This phone already has a device manager. Factory reset it, then try again.");
        }
        if ("installed".equals(guardState)) {
            throw new IllegalArgumentException("Guard is already on this phone. Factory reset it, then try again.");
        }
    }
}
