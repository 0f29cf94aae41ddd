/*
 * Converts between typed LKR amounts and whole minor units: parse checks a decimal string and
 * scales it by 100, and format turns minor units back into "Rs." text.
 */
package lk.kulunu.kulunupayguard.manager;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

final class FinanceMoney {
    static long parse(String value) {
        var text = value.trim();
        // Only plain non-negative decimals with at most two fraction digits pass: "10.5" is
        // accepted, "010", "-1" and "1.234" are not.
        if (!text.matches("(0|[1-9][0-9]*)(\\.[0-9]{1,2})?")) {
            throw new IllegalArgumentException("Enter an LKR amount with up to two decimal places.");
        }
        try {
            var minor = new BigDecimal(text).movePointRight(2).longValueExact();
            // "12.34" becomes 1234; results above 100,000,000,000 minor units are rejected as too
            // large.
            if (minor < 0 || minor > 100_000_000_000L) throw new ArithmeticException();
            return minor;
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Amount is too large.");
        }
    }

    static String format(long amountMinor) {
        var format = NumberFormat.getNumberInstance(Locale.forLanguageTag("en-LK"));
        // Money always shows both cent digits: 1050 minor units is "Rs. 10.50".
        format.setMinimumFractionDigits(2);
        return "Rs. " + format.format(BigDecimal.valueOf(amountMinor, 2));
    }
}
