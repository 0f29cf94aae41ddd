/*
 * Validates payment entry fields and suggests an amount to collect. Each validator returns the
 * normalised value or throws IllegalArgumentException with a message meant for the user.
 * suggestedAmount sums overdue outstanding installments, falling back to the earliest outstanding
 * one.
 */
package lk.kulunu.kulunupayguard.manager;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Money and date rules for payment entry. */
final class PaymentRules {
    private PaymentRules() {}

    /** New random cash reference prefixed with STAFF-. */
    static String newCashReference() {
        return "STAFF-" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    /** Normalises and validates a payment reference. */
    static String reference(String value) {
        String reference = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        // The pattern needs a letter or digit first, then 2–79 more allowed characters, 3–80 in
        // all. Input is trimmed and upper-cased beforehand, so " ab-1 " becomes "AB-1".
        if (!reference.matches("[A-Z0-9][A-Z0-9._:/-]{2,79}")) {
            throw new IllegalArgumentException(
                    "Use 3–80 letters, numbers, dots, dashes, slashes, underscores or colons.");
        }
        return reference;
    }

    /**
     * Rejects zero, and any amount above maximumMinor. A negative maximum rejects every amount;
     * for example, with a maximum of 5000, a parsed 5001 throws. Parse errors from FinanceMoney
     * propagate unchanged.
     */
    static long amount(String value, long maximumMinor) {
        long minor = FinanceMoney.parse(value);
        if (minor == 0) throw new IllegalArgumentException("Enter an amount greater than zero.");
        if (maximumMinor < 0 || minor > maximumMinor) {
            throw new IllegalArgumentException("The amount exceeds the remaining balance. Refresh this account.");
        }
        return minor;
    }

    /** Dates may be from 1 January 2000 through today; future dates are rejected. */
    static String date(String value, LocalDate today) {
        try {
            LocalDate date = LocalDate.parse(value);
            // Requires the text to equal the date's canonical ISO form. Any parse or range failure
            // is rethrown with one common message.
            if (!date.toString().equals(value)
                    || date.isBefore(LocalDate.of(2000, 1, 1))
                    || date.isAfter(today)) {
                throw new IllegalArgumentException();
            }
            return date.toString();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Choose a date from 1 January 2000 through today.");
        }
    }

    static final class Installment {
        final LocalDate date;
        final long outstanding;

        Installment(LocalDate date, long outstanding) {
            this.date = date;
            this.outstanding = outstanding;
        }
    }

    /** All installments due by today, otherwise the earliest outstanding one. */
    static long suggestedAmount(List<Installment> schedule, LocalDate today) {
        long due = 0;
        Installment next = null;
        for (Installment installment : schedule) {
            // Fully paid installments are ignored for both the overdue total and the
            // earliest-outstanding choice.
            if (installment.outstanding <= 0) continue;
            if (!installment.date.isAfter(today)) {
                // addExact throws ArithmeticException on overflow rather than wrapping to a wrong
                // total.
                due = Math.addExact(due, installment.outstanding);
            }
            if (next == null || installment.date.isBefore(next.date)) {
                next = installment;
            }
        }
        // With outstanding 1000 and 500 due on or before today and 700 due later, the result is
        // 1500. With nothing due yet, it is the earliest outstanding amount, here 700. With
        // nothing outstanding, it is 0.
        return due > 0 ? due : next == null ? 0 : next.outstanding;
    }
}
