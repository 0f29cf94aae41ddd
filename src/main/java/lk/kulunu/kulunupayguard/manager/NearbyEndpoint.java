package lk.kulunu.kulunupayguard.manager;

/**
 * A phone found by discovery: the advertised service name (the phone's wireless-debugging guid,
 * "adb-<serial>-<random>") and the address it listens on.
 */
final class NearbyEndpoint {
    final String name;
    final String host;
    final int port;

    NearbyEndpoint(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    /** The label in the phone chooser: the serial part of the name, then the address. */
    String displayName() {
        String label = name;
        if (label.startsWith("adb-") && label.lastIndexOf('-') > 4) label = label.substring(4, label.lastIndexOf('-'));
        return label + " · " + host;
    }

    /**
     * True only when the name belongs to the phone that answered: it equals the guid the phone
     * reports, or, without a guid, embeds the phone's serial as "adb-<serial>-".
     */
    boolean authenticatedIdentity(String androidGuid, String hardwareSerial) {
        if (androidGuid != null && !androidGuid.isBlank()) return name.equals(androidGuid);
        return hardwareSerial != null && !hardwareSerial.isBlank() && name.startsWith("adb-" + hardwareSerial + "-");
    }
}
