/*
 * Plain JUnit checks of the pure helpers the screens rely on: mapping company codes to API URLs
 * and back, parsing company setup links, recognising which origins count as one service, building
 * activation payloads and their fallback text, and turning server values into display text and
 * error messages. No Android runtime is involved; each assertion pins an accepted or refused
 * input, including blank, unknown and malformed values.
 */
package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.time.Instant;

import lk.kulunu.kulunupayguard.activation.ActivationPayload;
import lk.kulunu.kulunupayguard.activation.ApiOrigins;

import org.junit.Test;

/** The pure rules the jobs rest on: company codes and URLs, setup links, activation payloads and display text. */
public class ConnectionRulesTest {
    /**
     * Shared API root; company URLs insert "/t/<code>" before "/api/v1".
     */
    private static final String ROOT = "https://api.backend.example/api/v1";

    @Test
    public void companyCodesMapToOneApiUrlAndBack() {
        // The trailing slash on the root is dropped, and the code is trimmed and lower-cased: "
        // Acme-2 " gives ".../t/acme-2/api/v1".
        assertEquals("https://api.backend.example/t/acme-2/api/v1", CompanyConnection.apiUrl(ROOT + "/", " Acme-2 "));
        // An empty code means the default company and leaves the root unchanged.
        assertEquals(ROOT, CompanyConnection.apiUrl(ROOT, ""));
        assertEquals("acme-2", CompanyConnection.codeFromApiUrl(ROOT, "https://api.backend.example/t/acme-2/api/v1"));
        assertEquals("", CompanyConnection.codeFromApiUrl(ROOT, ROOT));
        // Refused codes: too short, starting with a digit, a double hyphen, a trailing hyphen, and
        // 41 characters.
        for (String bad : new String[]{"ab", "1shop", "shop--x", "shop-", "a".repeat(41)}) {
            assertThrows(IllegalArgumentException.class, () -> CompanyConnection.normalizeCode(bad));
        }
        // Reading a code back does not lower-case it, so an uppercase segment is refused.
        assertThrows(IllegalArgumentException.class, () -> CompanyConnection.codeFromApiUrl(ROOT, "https://api.backend.example/t/Shop/api/v1"));
        assertThrows(IllegalArgumentException.class, () -> CompanyConnection.codeFromApiUrl(ROOT, "https://other.example/t/shop/api/v1"));
        // The document scope is stable for one company and differs between companies.
        assertEquals(CompanyConnection.documentScope(ROOT, "acme"), CompanyConnection.documentScope(ROOT, "acme"));
        assertFalse(CompanyConnection.documentScope(ROOT, "acme").equals(CompanyConnection.documentScope(ROOT, "bravo")));
    }

    @Test
    public void setupLinksAcceptOnlyTheCompanyHostAndScheme() {
        String api = "https://api.company.example/api/v1";
        // Three accepted forms: the custom "company" host, the "/staff/setup/" path, and the
        // "/workspace/" path with the default port 443 written out.
        assertEquals("acme", CompanySetupLink.parse(api, "kulunuops://company/acme"));
        assertEquals("acme", CompanySetupLink.parse(api, "https://api.company.example/staff/setup/acme"));
        assertEquals("acme", CompanySetupLink.parse(api, "https://api.company.example:443/workspace/acme"));
        // Refused: uppercase code, empty code, a port on the custom link, a foreign host, a query
        // string, plain http, an unknown path prefix, and null.
        for (String bad : new String[]{"kulunuops://company/Acme", "kulunuops://company/", "kulunuops://company:1/acme",
                "https://evil.example/staff/setup/acme", "https://api.company.example/staff/setup/acme?x=1",
                "http://api.company.example/staff/setup/acme", "https://api.company.example/other/acme", null}) {
            // The rejected link is the assertion message, so a failure names the case.
            assertThrows(bad, IllegalArgumentException.class, () -> CompanySetupLink.parse(api, bad));
        }
        // Links on the app host are accepted only when the API root is PRIMARY.
        assertEquals("acme", CompanySetupLink.parse(ApiOrigins.PRIMARY, "https://app.service-one.example/workspace/acme"));
        assertThrows(IllegalArgumentException.class, () -> CompanySetupLink.parse(api, "https://app.service-one.example/workspace/acme"));
    }

    @Test
    public void productionOriginsAreOneService() {
        // alternateRoot swaps PRIMARY and LEGACY and returns null for any other root.
        assertEquals(ApiOrigins.LEGACY, ApiOrigins.alternateRoot(ApiOrigins.PRIMARY));
        assertEquals(ApiOrigins.PRIMARY, ApiOrigins.alternateRoot(ApiOrigins.LEGACY));
        assertNull(ApiOrigins.alternateRoot(ROOT + "/"));
        // These two hosts count as the same service, but a different port or plain http does not.
        assertTrue(ApiOrigins.sameService(URI.create(ROOT), URI.create("https://api.previous-backend.example/t/acme/api/v1")));
        assertFalse(ApiOrigins.sameService(URI.create(ROOT), URI.create("https://api.backend.example:8443/api/v1")));
        assertFalse(ApiOrigins.sameService(URI.create(ROOT), URI.create("http://api.backend.example/api/v1")));
    }

    @Test
    public void activationPayloadNamesTheCompanyOnlyWhenItIsNotTheDefault() {
        // A host in upper case, a trailing slash and the "main" company all count as the default,
        // so the payload omits api_base_url.
        assertEquals("{\"type\":\"kulunupay_guard_activation\",\"version\":1,\"activation_code\":\"AB12\"}",
                ActivationPayload.payload("AB12", "https://API.backend.example/t/main/api/v1/", ROOT));
        String companyPayload = ActivationPayload.payload("AB12", "https://api.backend.example/t/acme/api/v1", ROOT);
        assertTrue(companyPayload.contains("\"api_base_url\":\"https://api.backend.example/t/acme/api/v1\""));
        // The fallback text decodes back to exactly the full company payload.
        assertEquals(companyPayload, ActivationPayload.decodeFallback(
                ActivationPayload.fallback("AB12", "https://api.backend.example/t/acme/api/v1", ROOT)));
        // For the default company the fallback is just the bare activation code.
        assertEquals("AB12", ActivationPayload.fallback("AB12", ROOT, ROOT));
        assertThrows(IllegalArgumentException.class, () -> ActivationPayload.payload("AB12", "https://evil.example/api/v1", ROOT));
        assertThrows(IllegalArgumentException.class, () -> ActivationPayload.payload("A B", ROOT, ROOT));
        // A trailing slash does not change the company; a company URL and the root are different
        // companies.
        assertTrue(ActivationPayload.sameCompany("https://api.backend.example/t/acme/api/v1/", "https://api.backend.example/t/acme/api/v1", ROOT));
        assertFalse(ActivationPayload.sameCompany("https://api.backend.example/t/acme/api/v1", ROOT, ROOT));
        // Only text carrying the "KPGID1:" prefix is read as a device identity, so a company link
        // gives null.
        assertEquals("enacme0001", DeviceIdentityQr.parse("KPGID1:enacme0001"));
        assertNull(DeviceIdentityQr.parse("kulunuops://company/acme"));
    }

    @Test
    public void displayTextHandlesBlankAndUnknownValues() {
        // ISO dates become day, short month, year; empty stays empty and unparsable text is
        // returned as given.
        assertEquals("5 Mar 2025", StaffDisplay.calendar("2025-03-05"));
        assertEquals("", StaffDisplay.calendar(""));
        assertEquals("soon", StaffDisplay.calendar("soon"));
        assertTrue(StaffDisplay.policy("RESTRICTED").contains("Restriction"));
        // The literal string "null" is treated as a device not yet activated; unknown states are
        // turned into sentence case.
        assertEquals("Waiting for activation", StaffDisplay.policy("null"));
        assertEquals("Some new state", StaffDisplay.policy("SOME_NEW_STATE"));
        // A time one minute ago counts as recent, sixteen minutes ago does not, and unparsable
        // text is never recent.
        assertTrue(StaffDisplay.recent(Instant.now().minusSeconds(60).toString()));
        assertFalse(StaffDisplay.recent(Instant.now().minusSeconds(16 * 60).toString()));
        assertFalse(StaffDisplay.recent("not a time"));
        assertEquals("Contact number", StaffDisplay.field("contact_number"));
        assertEquals("Command failed", StaffDisplay.command("FAILED"));
        // A known error code gets its own message; a 409 with only the bare status text gets the
        // generic conflict message.
        assertEquals("No device licences are available. Request more licences and try again.",
                StaffErrorMessages.forApi(409, "NO_LICENSES_AVAILABLE"));
        assertEquals("This changed since it was loaded. Refresh and try again.", StaffErrorMessages.forApi(409, "HTTP 409"));
        // An unknown code on a 502 falls back to the message for that status.
        assertEquals("The server is unavailable. Try again shortly.", StaffErrorMessages.forApi(502, "SOMETHING_NEW"));
        // Details add a "Code:" line only when the code differs from the bare "HTTP n" text.
        assertEquals("HTTP 409\nCode: NO_LICENSES_AVAILABLE", StaffErrorMessages.details(409, "NO_LICENSES_AVAILABLE"));
        assertEquals("HTTP 500", StaffErrorMessages.details(500, "HTTP 500"));
    }
}
