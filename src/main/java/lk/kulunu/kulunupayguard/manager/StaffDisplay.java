package lk.kulunu.kulunupayguard.manager;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Display text for the backend's dates, device policy states, command states and codes. */
final class StaffDisplay {
    /** A device that reported within this window counts as seen recently (the "last 15 minutes" filter). */
    private static final Duration RECENT = Duration.ofMinutes(15);

    private StaffDisplay() {
    }

    /** Formats a yyyy-MM-dd date as "5 Mar 2025"; blank or other text is returned as it is. */
    static String calendar(String isoDate) {
        if (isoDate == null || isoDate.isBlank()) return "";
        try {
            return LocalDate.parse(isoDate.trim()).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH));
        } catch (DateTimeException ignored) {
            return isoDate;
        }
    }

    static String policy(String state) {
        if (state == null || state.isBlank() || "null".equals(state)) return "Waiting for activation";
        return switch (state) {
            case "ACTIVE" -> "Active";
            case "RESTRICTED" -> "Restriction on";
            case "GRACE" -> "Grace period";
            case "RELEASED" -> "Released";
            case "DRAFT" -> "Draft";
            case "PENDING_REVIEW" -> "Pending review";
            default -> humanize(state);
        };
    }

    /** True when the instant lies within the last 15 minutes; a time ahead of this clock counts as recent. */
    static boolean recent(String instant) {
        if (instant == null || instant.isBlank()) return false;
        try {
            return Instant.parse(instant.trim()).isAfter(Instant.now().minus(RECENT));
        } catch (DateTimeException ignored) {
            return false;
        }
    }

    static String field(String key) {
        return humanize(key);
    }

    static String command(String status) {
        if ("FAILED".equals(status)) return "Command failed";
        if ("REQUESTED".equals(status) || "DISPATCHED".equals(status)) return "Waiting for phone";
        return humanize(status);
    }

    static String action(String action) {
        return humanize(action);
    }

    /** "PENDING_REVIEW" or "contact_number" becomes "Pending review" or "Contact number". */
    private static String humanize(String code) {
        if (code == null || code.isBlank()) return "";
        String words = code.trim().replace('_', ' ').replace('-', ' ').toLowerCase(Locale.ENGLISH);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
