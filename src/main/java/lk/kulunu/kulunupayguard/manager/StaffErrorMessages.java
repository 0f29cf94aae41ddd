package lk.kulunu.kulunupayguard.manager;

import java.util.Map;

/** User-facing text for company API failures: known server codes first, then the HTTP status. */
final class StaffErrorMessages {
    private static final Map<String, String> CODES = Map.ofEntries(
            Map.entry("EMAIL_REAUTH_REQUIRED", "Verify your email to continue."),
            Map.entry("STAFF_SESSION_REQUIRED", "Sign in again to continue."),
            Map.entry("FORBIDDEN", "Only an administrator can do this."),
            Map.entry("NO_LICENSES_AVAILABLE", "No device licences are available. Request more licences and try again."),
            Map.entry("CUSTOMER_ENROLLMENT_DOCUMENT_TOO_LARGE", "This document is too large. Choose a smaller file."),
            Map.entry("CUSTOMER_ENROLLMENT_DOCUMENT_UNSUPPORTED", "This document type is not supported. Use a photo or PDF."),
            Map.entry("PAYMENT_REFERENCE_ALREADY_USED", "This receipt reference was already used."),
            Map.entry("PAYMENT_EXCEEDS_OUTSTANDING_BALANCE", "The amount is more than the remaining balance."),
            Map.entry("PAYMENT_DATE_IN_FUTURE", "The payment date cannot be in the future."),
            Map.entry("CONTRACT_CANCELLED", "This customer account is cancelled."),
            Map.entry("FINANCE_CONTRACT_NOT_FOUND", "This customer account was not found."),
            Map.entry("DEVICE_RELEASED", "This phone was released from management."),
            Map.entry("DEVICE_NOT_ACTIVATED", "This phone has not been activated yet."),
            Map.entry("REVISION_CONFLICT", "Someone else changed this. Reload and try again."),
            Map.entry("RESPONSE_UNAVAILABLE", "The server sent an unexpected answer. Try again shortly."));

    private StaffErrorMessages() {
    }

    static String forApi(int status, String code) {
        String known = code == null ? null : CODES.get(code);
        if (known != null) return known;
        if (status == 400) return "Check the details and try again.";
        if (status == 401) return "Your session ended. Sign in again.";
        if (status == 403) return "You don't have permission to do this.";
        if (status == 404) return "This item was not found. Refresh and try again.";
        if (status == 409) return "This changed since it was loaded. Refresh and try again.";
        if (status == 413) return "This file is too large.";
        if (status == 429) return "Too many attempts. Wait a moment and try again.";
        if (status >= 500) return "The server is unavailable. Try again shortly.";
        return "This action could not be completed. Please try again.";
    }

    /** Support text: the status and, when there is one, the server's code. */
    static String details(int status, String code) {
        return "HTTP " + status + (code == null || code.isBlank() || code.equals("HTTP " + status) ? "" : "\nCode: " + code);
    }
}
