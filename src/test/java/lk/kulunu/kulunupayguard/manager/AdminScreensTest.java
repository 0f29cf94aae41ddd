package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.StandInBackend;

/** Licences, More, company branding, staff invitations and staff accounts. */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Answers the email re-check with the code mailed to the signed-in administrator. */
    private static void passEmailCheck() {
        StandInBackend backend = AppTestSupport.backend();
        AppTestSupport.waitFor("the email check", () -> AppTestSupport.dialogText().contains("Verify your email"));
        AppTestSupport.inputs(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0)
                .setText(backend.lastCode("admin@acme.example", "email_reauth"));
        AppTestSupport.clickInDialog("Verify and continue");
    }

    @Test
    public void moreReachesEachScreenAndHidesAdminActionsFromStaff() throws Exception {
        AppTestSupport.admin();
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        String[] actions = {"Customer accounts", "Customer files", "Scan device QR", "Payment calculator", "Licences", "Company branding",
                "Add staff", "Invite staff", "Device operations"};
        Class<?>[] screens = {FinanceActivity.class, RecordBrowserActivity.class, DeviceQrScanActivity.class, PaymentCalculatorActivity.class,
                LicensesActivity.class, CompanyBrandingActivity.class, StaffAccountsActivity.class, InviteStaffActivity.class, DeviceOperationsActivity.class};
        for (int i = 0; i < actions.length; i++) {
            AppTestSupport.click(activity, actions[i]);
            assertEquals(screens[i].getName(), started(activity));
        }
        AppTestSupport.staff();
        MoreActivity staff = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertFalse(AppTestSupport.screenText(staff).contains("Company branding"));
        assertFalse(AppTestSupport.screenText(staff).contains("Licences"));
    }

    @Test
    public void signOutFromMoreEndsTheSession() throws Exception {
        ManagerConfigRepository config = AppTestSupport.staff();
        String base = config.getBackendBaseUrl();
        String token = config.getAdminSessionToken();
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        AppTestSupport.click(activity, "Sign out");
        AppTestSupport.clickInDialog("Sign out");
        AppTestSupport.waitFor("sign-in", activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), started(activity));
        try {
            new AdminApiClient(base, token).fetchCurrentSession();
            throw new AssertionError("The session still works");
        } catch (AdminApiClient.AdminApiException ended) {
            assertEquals(401, ended.getStatusCode());
        }
    }

    @Test
    public void licenceBalanceShowsAndStaffAreTurnedAway() throws Exception {
        AppTestSupport.admin();
        LicensesActivity activity = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        AppTestSupport.waitForText(activity, "1 Jan 2030");
        AppTestSupport.staff();
        LicensesActivity staff = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        AppTestSupport.waitFor("the screen to close", staff::isFinishing);
    }

    @Test
    public void licenceRequestIsSubmittedOnceAndStaysPending() throws Exception {
        AppTestSupport.admin();
        LicenseRequestActivity activity = Robolectric.buildActivity(LicenseRequestActivity.class).setup().get();
        AppTestSupport.waitForText(activity, "Review request");
        List<EditText> fields = AppTestSupport.inputs(activity.getWindow().getDecorView());
        fields.get(0).setText("5");
        fields.get(1).setText("25000");
        fields.get(2).setText("DEP-2026-0042");
        AppTestSupport.click(activity, "Review request");
        AppTestSupport.waitForText(activity, "Submit request");
        AppTestSupport.click(activity, "Submit request");
        AppTestSupport.waitForText(activity, "Back to licences");
        JSONArray deposits = AppTestSupport.adminClient().workspaceDeposits().getJSONArray("deposits");
        int matching = 0;
        for (int i = 0; i < deposits.length(); i++) {
            if (deposits.getJSONObject(i).getString("reference").equals("DEP-2026-0042")) {
                matching++;
                assertEquals("PENDING", deposits.getJSONObject(i).getString("status"));
            }
        }
        assertEquals(1, matching);
    }

    @Test
    public void brandingIsPublishedAndAStaleRevisionIsRefused() throws Exception {
        AppTestSupport.admin();
        CompanyBrandingActivity activity = Robolectric.buildActivity(CompanyBrandingActivity.class).setup().get();
        AppTestSupport.waitFor("the branding", () -> AppTestSupport.inputs(activity.getWindow().getDecorView()).get(0).length() > 0);
        int revision = AppTestSupport.adminClient().companyBranding(null).getInt("revision");
        AppTestSupport.inputs(activity.getWindow().getDecorView()).get(0).setText("Acme Mobile Lanka");
        AppTestSupport.click(activity, "Review changes");
        AppTestSupport.clickInDialog("Publish");
        AppTestSupport.waitForText(activity, "Branding published");
        assertEquals(revision + 1, AppTestSupport.adminClient().companyBranding(null).getInt("revision"));
        assertEquals("Acme Mobile Lanka", AppTestSupport.adminClient().companyBranding(null).getString("organization"));

        CompanyBrandingActivity stale = Robolectric.buildActivity(CompanyBrandingActivity.class).setup().get();
        AppTestSupport.waitFor("the branding", () -> AppTestSupport.inputs(stale.getWindow().getDecorView()).get(0).length() > 0);
        AppTestSupport.click(activity, "Review changes");
        AppTestSupport.clickInDialog("Publish");
        AppTestSupport.click(stale, "Review changes");
        AppTestSupport.clickInDialog("Publish");
        AppTestSupport.waitForText(stale, "Someone else changed this");
    }

    @Test
    public void invitationNeedsAFreshEmailCheckThenIsSent() throws Exception {
        AppTestSupport.admin();
        InviteStaffActivity activity = Robolectric.buildActivity(InviteStaffActivity.class).setup().get();
        AppTestSupport.inputs(activity.getWindow().getDecorView()).get(0).setText("new.cashier@example.com");
        AppTestSupport.click(activity, "Send invitation");
        passEmailCheck();
        AppTestSupport.waitForText(activity, "Invitation sent.");
        assertTrue(AppTestSupport.backend().lastCode("new.cashier@example.com", "invitation") != null);
    }

    @Test
    public void staffAccountIsCreatedAndATakenUsernameRefused() throws Exception {
        AppTestSupport.admin();
        StaffAccountsActivity activity = Robolectric.buildActivity(StaffAccountsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.createAccountUsernameInput)).setText("cashier2");
        ((EditText) activity.findViewById(R.id.createAccountPasswordInput)).setText("cashier-pass-12");
        ((EditText) activity.findViewById(R.id.createAccountConfirmPasswordInput)).setText("cashier-pass-12");
        activity.findViewById(R.id.createAccountButton).performClick();
        passEmailCheck();
        AppTestSupport.waitFor("the new account", () -> AppTestSupport.dialogText().contains("Staff account created"));
        AppTestSupport.signedIn("acme", "Acme Mobile", "cashier2", "cashier-pass-12");

        AppTestSupport.admin();
        StaffAccountsActivity again = Robolectric.buildActivity(StaffAccountsActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.createAccountUsernameInput)).setText("staff");
        ((EditText) again.findViewById(R.id.createAccountPasswordInput)).setText("another-pass-12");
        ((EditText) again.findViewById(R.id.createAccountConfirmPasswordInput)).setText("another-pass-12");
        again.findViewById(R.id.createAccountButton).performClick();
        passEmailCheck();
        AppTestSupport.waitForText(again, "This username is already in use");
    }
}
