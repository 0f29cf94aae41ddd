/*
 * Robolectric tests of LoginActivity against the StandInBackend from AppTestSupport. Each test
 * fills the username and password fields, presses connect, then answers whichever code panel
 * appears, reading the issued codes directly from backend.lastCode by address and purpose. Success
 * is judged by the activity finishing and starting the next screen, and by what
 * ManagerConfigRepository holds afterwards. setUp makes a new repository over the app context for
 * each test, so config reads the state that LoginActivity saved.
 */
package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInBackend;

/** The sign-in screen against the stand-in: company and email sign-in, each challenge, resume and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StandInBackend backend;
    private ManagerConfigRepository config;

    @Before
    public void setUp() {
        // backend exposes the codes it issued, so tests can answer challenges without any mailbox.
        backend = AppTestSupport.backend();
        config = new ManagerConfigRepository(AppTestSupport.context());
    }

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void signIn(LoginActivity activity, String user, String password) {
        type(activity, R.id.adminUsernameInput, user);
        type(activity, R.id.adminPasswordInput, password);
        activity.findViewById(R.id.connectButton).performClick();
    }

    private static void waitForChallenge(LoginActivity activity) {
        // The email flow panel turning visible marks the point where sign-in waits for a code.
        AppTestSupport.waitFor("the code panel", () -> activity.findViewById(R.id.emailFlowPanel).getVisibility() == View.VISIBLE);
    }

    private static void enterCode(LoginActivity activity, String code) {
        type(activity, R.id.emailCodeInput, code);
        activity.findViewById(R.id.emailVerifyButton).performClick();
    }

    private static void assertOpensWorkspace(LoginActivity activity) {
        // Finishing alone is not enough: the started Intent must also be the dashboard.
        AppTestSupport.waitFor("the dashboard", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManagerHomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void companyUsernameSignInOpensTheDashboard() {
        // Selecting a company first lets a bare username like "admin" sign in within that company.
        config.selectCompany("acme", "Acme Mobile");
        LoginActivity activity = open();
        signIn(activity, "admin", "acme-admin-pass");
        assertOpensWorkspace(activity);
        assertEquals("admin", config.getStaffRole());
        assertNotNull(config.getAdminSessionToken());
    }

    @Test
    public void wrongPasswordKeepsTheFormWithItsMessage() {
        config.selectCompany("acme", "Acme Mobile");
        LoginActivity activity = open();
        signIn(activity, "staff", "not-the-password");
        AppTestSupport.waitForText(activity, "Check your username and password");
        assertNull(config.getAdminSessionToken());
    }

    @Test
    public void emailSignInWithCodeTrustsTheDeviceForTheNextSignIn() {
        LoginActivity activity = open();
        signIn(activity, "trust@acme.example", "personal-trust-pass");
        waitForChallenge(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emailTrustDevice).getVisibility());
        ((CheckBox) activity.findViewById(R.id.emailTrustDevice)).setChecked(true);
        enterCode(activity, backend.lastCode("trust@acme.example", "email_code"));
        assertOpensWorkspace(activity);
        assertEquals("acme", config.getCompanyCode());
        assertNotNull(new TrustedSigninDeviceStore(AppTestSupport.context()).read("trust@acme.example"));

        // Clearing only the session keeps the trusted device, so the second sign-in is expected to
        // reach the dashboard with no code step.
        config.clearSessionState();
        LoginActivity again = open();
        signIn(again, "trust@acme.example", "personal-trust-pass");
        assertOpensWorkspace(again);
    }

    @Test
    public void resentCodeReplacesTheFirstOne() throws Exception {
        // Shortens the resend wait to one second for this test only. The finally block clears it
        // so other tests keep the default.
        System.setProperty("backend.resendAfter", "1");
        try {
            LoginActivity activity = open();
            signIn(activity, "admin@acme.example", "personal-admin-pass");
            waitForChallenge(activity);
            String first = backend.lastCode("admin@acme.example", "email_code");
            android.widget.Button resend = activity.findViewById(R.id.emailResendCode);
            // Real time first passes the one-second wait, then the main looper's clock is advanced
            // a second per check until resend enables. Robolectric's paused looper does not move
            // its clock on its own.
            Thread.sleep(1100);
            AppTestSupport.waitFor("the resend button", () -> {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                return resend.isEnabled();
            });
            resend.performClick();
            // Waits for both the request to end and a code different from the first, so the
            // replacement exists before it is used.
            AppTestSupport.waitFor("a new code", () -> !activity.isTaskRunning()
                    && !first.equals(backend.lastCode("admin@acme.example", "email_code")));
            // The first code is now expected to be refused with the email-code message, and only
            // the latest one accepted.
            enterCode(activity, first);
            AppTestSupport.waitForText(activity, "Check the email code");
            enterCode(activity, backend.lastCode("admin@acme.example", "email_code"));
            assertOpensWorkspace(activity);
        } finally {
            System.clearProperty("backend.resendAfter");
        }
    }

    @Test
    public void wrongEmailCodeIsRefusedAndCancelReturnsToTheForm() {
        LoginActivity activity = open();
        signIn(activity, "staff@acme.example", "personal-staff-pass");
        waitForChallenge(activity);
        String code = backend.lastCode("staff@acme.example", "email_code");
        // Picks a code that surely differs from the issued one: 111111 if the issued code is
        // 000000, otherwise 000000.
        enterCode(activity, code.equals("000000") ? "111111" : "000000");
        AppTestSupport.waitForText(activity, "Check the email code");
        activity.findViewById(R.id.emailFlowBack).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginForm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emailFlowPanel).getVisibility());
    }

    @Test
    public void firstEmailSignInVerifiesTheAddressAndSetsAPersonalPassword() {
        LoginActivity activity = open();
        signIn(activity, "new@acme.example", "first-time-pass");
        waitForChallenge(activity);
        // A first sign-in shows the new password field, and its code is issued under verify_email,
        // not email_code.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emailNewPassword).getVisibility());
        type(activity, R.id.emailNewPassword, "my-own-new-password");
        type(activity, R.id.emailConfirmPassword, "my-own-new-password");
        enterCode(activity, backend.lastCode("new@acme.example", "verify_email"));
        assertOpensWorkspace(activity);
    }

    /** Email sign-in with the emailed code, then the authenticator's code (both seeded identities share its secret). */
    private void signInWithAuthenticator(LoginActivity activity, String email, String password) throws Exception {
        signIn(activity, email, password);
        waitForChallenge(activity);
        enterCode(activity, backend.lastCode(email, "email_code"));
        // The authenticator code is entered only after its prompt shows, meaning the email code
        // step has passed.
        AppTestSupport.waitForText(activity, "Verify authenticator");
        enterCode(activity, StandInBackend.authenticatorCode("JBSWY3DPEHPK3PXP"));
    }

    @Test
    public void authenticatorChallengeOpensTheCompany() throws Exception {
        LoginActivity activity = open();
        signInWithAuthenticator(activity, "mfa@acme.example", "personal-mfa-pass");
        assertOpensWorkspace(activity);
    }

    @Test
    public void authenticatorSignInOpensTheAccountWithoutASecondCheck() throws Exception {
        LoginActivity activity = open();
        signInWithAuthenticator(activity, "authenticator@example.com", "authenticator-pass");
        AppTestSupport.waitFor("the account screen", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        AppTestSupport.waitForText(account, "authenticator@example.com");
        // The account screen is expected not to ask for the authenticator a second time.
        assertFalse(AppTestSupport.screenText(account).contains("Verify authenticator"));
    }

    @Test
    public void resetEmailPasswordThenSignInWithTheNewOne() {
        LoginActivity activity = open();
        type(activity, R.id.adminUsernameInput, "reset@acme.example");
        // The typed address is what the help dialog acts on, and its positive button starts the
        // reset.
        activity.findViewById(R.id.signInHelpButton).performClick();
        AppTestSupport.waitFor("the reset dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitForChallenge(activity);
        type(activity, R.id.emailNewPassword, "reset-new-password");
        type(activity, R.id.emailConfirmPassword, "reset-new-password");
        // The reset code is read under reset_password, separate from sign-in codes.
        enterCode(activity, backend.lastCode("reset@acme.example", "reset_password"));
        AppTestSupport.waitForText(activity, "Password updated");
        // Signing in with the new password still goes through the email code step before the
        // dashboard opens.
        signIn(activity, "reset@acme.example", "reset-new-password");
        waitForChallenge(activity);
        enterCode(activity, backend.lastCode("reset@acme.example", "email_code"));
        assertOpensWorkspace(activity);
    }

    @Test
    public void addressWithoutEmailSignInFallsBackToCompanySignIn() {
        LoginActivity activity = open();
        signIn(activity, "platform@kulunu.example", "platform-pass");
        assertOpensWorkspace(activity);
        // This address has no email sign-in, so it goes the company route and is expected to leave
        // the company code empty.
        assertEquals("", config.getCompanyCode());
    }

    @Test
    public void storedSessionResumesAtLaunchAndAnEndedOneIsCleared() throws Exception {
        config.selectCompany("acme", "Acme Mobile");
        String base = config.getBackendBaseUrl();
        // Signs in directly through AdminApiClient and saves the session, so LoginActivity finds a
        // stored session at launch and skips the form.
        String token = AdminApiClient.signIn(base, "staff", "acme-staff-pass").getSessionToken();
        config.saveSession(base, "staff", token, "manager", null);
        assertOpensWorkspace(open());

        // Ending that session on the server makes the stored token invalid. The next launch is
        // expected to clear it and stay on the form instead of finishing.
        new AdminApiClient(base, token).deleteCurrentSession();
        LoginActivity ended = open();
        AppTestSupport.waitFor("the session to clear", () -> config.getAdminSessionToken() == null);
        assertFalse(ended.isFinishing());
        assertTrue(ended.findViewById(R.id.loginForm).getVisibility() == View.VISIBLE);
    }
}
