/*
 * Turns a status map reported by the Guard app into a State record of readiness flags. The record
 * supplies the label text and decides whether setup may finish.
 */
package lk.kulunu.kulunupayguard.manager;

import java.util.Map;

final class NearbySetupReadiness {
    /**
     * evaluate forces every flag except finishAllowed to false whenever known is false.
     */
    record State(boolean known, boolean fresh, boolean notifications,
                 boolean background, boolean locationShown,
                 boolean locationReady, boolean finishAllowed) {
        String coreLabel() {
            if (!known) return "Not checked";
            if (!fresh) return "Waiting for phone";
            return notifications && background ? "Ready" : "Needs setup";
        }

        boolean coreReady() {
            return known && fresh && notifications && background;
        }

        boolean locationPending() {
            // Location stays pending until a fresh check reports its permissions ready.
            return locationShown && (!fresh || !locationReady);
        }
    }

    /**
     * known requires schema_version to be an Integer 1, guard_version_code to be a Number of at
     * least 27, and all five listed keys to be Booleans. For example, a version code of 26 makes
     * known false, so every readiness flag is false.
     */
    static State evaluate(Map<String, ?> status, boolean enforceReady, boolean fresh) {
        boolean known = Integer.valueOf(1).equals(status.get("schema_version"))
                && status.get("guard_version_code") instanceof Number
                && ((Number) status.get("guard_version_code")).intValue() >= 27;
        for (String key : new String[] {"notifications_ready", "background_ready",
                "location_enabled", "location_authorized", "location_permissions_ready"
        }) {
            known &= status.get(key) instanceof Boolean;
        }
        boolean notifications = known && Boolean.TRUE.equals(status.get("notifications_ready"));
        boolean background = known && Boolean.TRUE.equals(status.get("background_ready"));
        boolean locationShown = known && Boolean.TRUE.equals(status.get("location_enabled"))
                && Boolean.TRUE.equals(status.get("location_authorized"));
        // The caller's freshness counts only when the status itself is known.
        boolean currentFresh = known && fresh;
        boolean locationReady = known
                && Boolean.TRUE.equals(status.get("location_permissions_ready"));
        boolean contextReady = notifications && background;
        // && binds before ||, so an unenforced check always allows finishing. Otherwise finishing
        // needs notifications, background and a fresh known status; location never blocks it.
        boolean finishAllowed = !enforceReady || known && contextReady && currentFresh;
        return new State(known, currentFresh, notifications, background, locationShown,
                locationReady, finishAllowed);
    }
}
