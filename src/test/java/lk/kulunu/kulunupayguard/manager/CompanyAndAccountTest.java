package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInBackend;

/** Choosing a company from a setup link, and the email account screen. */
@RunWith(RobolectricTestRunner.class)
public class CompanyAndAccountTest {
    /**
     * Mints account tokens and hands out the emailed one-time codes that the account flows must
     * type back.
     */
    private StandInBackend backend;
    /**
     * Read after each flow, because the screens write the chosen company, base URL and session
     * tokens into the same store.
     */
    private ManagerConfigRepository config;

    @Before
    public void setUp() {
        backend = AppTestSupport.backend();
        // A fresh repository over the test context each time, so assertions see exactly what the
        // screens persisted.
        config = new ManagerConfigRepository(AppTestSupport.context());
    }

    /**
     * Waits until the activity is finishing, then reads the class of the activity it started; if
     * nothing was started, getNextStartedActivity returns null and the chained call fails with a
     * NullPointerException.
     */
    private static String nextActivity(Activity activity) {
        AppTestSupport.waitFor("the next screen", activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void setupLinkOpensTheNamedCompanyAfterConfirming() {
        // The company code is the last path segment of the custom-scheme link, here "acme".
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kulunuops://company/acme"));
        CompanySetupActivity activity = Robolectric.buildActivity(CompanySetupActivity.class, link).setup().get();
        // Confirm is pressed only after the preview naming the company has loaded.
        AppTestSupport.waitForText(activity, "Acme Mobile");
        activity.findViewById(R.id.companyConfirmButton).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity(activity));
        assertEquals("acme", config.getCompanyCode());
        // The company base URL is the API root with "/t/acme" inserted before "/api/v1".
        assertEquals("https://api.backend.example/t/acme/api/v1", config.getBackendBaseUrl());
    }

    @Test
    public void unknownCompanyAndMalformedLinksAreRefused() {
        // Built without a link, so the code must come from the text field instead.
        CompanySetupActivity activity = Robolectric.buildActivity(CompanySetupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.companyLinkInput)).setText("kulunuops://company/no-such-company");
        activity.findViewById(R.id.companyContinueButton).performClick();
        // A well-formed code that the server does not know is refused with the server's answer.
        AppTestSupport.waitForText(activity, "This company is unavailable");
        ((EditText) activity.findViewById(R.id.companyLinkInput)).setText("https://elsewhere.example/staff/setup/acme");
        activity.findViewById(R.id.companyContinueButton).performClick();
        // Checked without waiting, so the format message must already be showing when performClick
        // returns.
        assertTrue(AppTestSupport.screenText(activity).contains("Use the company setup link"));
        // Neither refused attempt stored a company; the unset value reads as an empty string, not
        // null.
        assertEquals("", config.getCompanyCode());
    }

    @Test
    public void switchingCompanyEndsTheOldSession() throws Exception {
        AppTestSupport.staff();
        // Captured before switching, so the old session can be tried against the server
        // afterwards.
        String oldToken = config.getAdminSessionToken();
        String oldBase = config.getBackendBaseUrl();
        CompanySetupActivity activity = Robolectric.buildActivity(CompanySetupActivity.class).setup().get();
        // Choosing the default service leaves the company code empty, as asserted below.
        activity.findViewById(R.id.companyUseKulunuButton).performClick();
        activity.findViewById(R.id.companyConfirmButton).performClick();
        // Switching while a session exists asks for confirmation first.
        AppTestSupport.clickInDialog("Switch company");
        assertEquals(LoginActivity.class.getName(), nextActivity(activity));
        assertEquals("", config.getCompanyCode());
        assertNull(config.getAdminSessionToken());
        try {
            // The old token must now be rejected by the server, not merely forgotten locally; the
            // AssertionError is not an AdminApiException, so it escapes the catch and fails the
            // test.
            new AdminApiClient(oldBase, oldToken).fetchCurrentSession();
            throw new AssertionError("The old session still works");
        } catch (AdminApiClient.AdminApiException ended) {
            assertEquals(401, ended.getStatusCode());
        }
    }

    @Test
    public void accountAcceptsAnInvitationAndOpensTheCompany() throws Exception {
        // The account session is saved before the activity is built, so the screen loads this
        // applicant's application straight away.
        config.saveAccountSession(AppTestSupport.accountToken(backend, "applicant@example.com", "applicant-pass-1"), "applicant@example.com");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        AppTestSupport.waitForText(activity, "Beta Phones");
        AppTestSupport.click(activity, "Edit details");
        AppTestSupport.waitFor("the application form", () -> AppTestSupport.dialogText().contains("Company name"));
        // The first input of the edit dialog is the company name field.
        EditText name = AppTestSupport.inputs(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
        name.setText("Beta Phones Kandy");
        AppTestSupport.clickInDialog("Save");
        AppTestSupport.waitForText(activity, "Beta Phones Kandy");

        AppTestSupport.click(activity, "Accept invitation");
        // Accepting the invitation replaces the accept action with an option to open the
        // workspace.
        AppTestSupport.waitForText(activity, "Open workspace");
        AppTestSupport.click(activity, "Open workspace");
        assertEquals(ManagerHomeActivity.class.getName(), nextActivity(activity));
        // Opening the workspace switches to the inviting company and drops the account token.
        assertEquals("acme", config.getCompanyCode());
        assertNull(config.getAccountToken());
    }

    @Test
    public void accountSetsUpTheAuthenticatorAndManagesTrustedDevices() throws Exception {
        config.saveAccountSession(AppTestSupport.accountToken(backend, "setup@example.com", "setup-pass-123"), "setup@example.com");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        AppTestSupport.waitForText(activity, "Set up authenticator");
        AppTestSupport.click(activity, "Set up authenticator");
        AppTestSupport.waitForText(activity, "Setup key: ");
        // "Setup key: " is 11 characters, so substring(11) leaves just the shown secret.
        String secret = AppTestSupport.screenText(activity).lines().filter(line -> line.startsWith("Setup key: ")).findFirst().orElseThrow().substring(11);
        EditText code = AppTestSupport.inputs(activity.getWindow().getDecorView()).get(0);
        code.setText(StandInBackend.authenticatorCode(secret));
        AppTestSupport.click(activity, "Verify");
        AppTestSupport.waitFor("the recovery codes", () -> AppTestSupport.dialogText().contains("I saved these codes"));
        // The recovery codes must be acknowledged before the final Continue ends setup.
        AppTestSupport.clickInDialog("I saved these codes");
        AppTestSupport.clickInDialog("Continue");

        // A second sign-in made directly through the API with trust_device set registers a second
        // remembered device for the list below.
        JSONObject challenge = AdminApiClient.staffEmailRequest("session", new JSONObject().put("email", "setup@example.com")
                .put("password", "setup-pass-123").put("client", "android").put("device_name", "Staff app · Second phone"));
        AdminApiClient.staffEmailRequest("email/verify", new JSONObject().put("challenge_token", challenge.getString("challenge_token"))
                .put("code", backend.lastCode("setup@example.com", "email_code")).put("client", "android").put("trust_device", true));
        AppTestSupport.waitForText(activity, "Trusted devices");
        AppTestSupport.click(activity, "Trusted devices");
        // The device list may appear on the screen or in a dialog, so both are checked.
        AppTestSupport.waitFor("the device list", () -> AppTestSupport.screenText(activity).contains("Second phone")
                || AppTestSupport.dialogText().contains("Second phone"));
        // Forgetting a device requires a fresh email check, whose code is read from the backend
        // under the "email_reauth" purpose.
        AppTestSupport.clickInDialog("Forget this device");
        AppTestSupport.waitFor("the email check", () -> AppTestSupport.dialogText().contains("Verify your email"));
        EditText emailCode = AppTestSupport.inputs(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
        emailCode.setText(backend.lastCode("setup@example.com", "email_reauth"));
        AppTestSupport.clickInDialog("Verify and continue");
        AppTestSupport.waitFor("the device to be forgotten", () -> AppTestSupport.dialogText().contains("No devices are remembered"));
    }
}
