/*
 * Robolectric tests that drive the manager dashboard, the records browser and the record detail
 * screen against the backend data AppTestSupport sets up, asserting on screen text and on the
 * Intents each screen starts. Each test first picks a session with admin, staff or signedIn, then
 * builds an Activity with setup() and waits for known text before acting, since content arrives
 * after setup returns. The helpers share this pattern: started reads the next started Intent,
 * record opens a detail screen by kind and id, and confirmDialog and editCustomer fill dialog
 * fields by their position in the input list.
 */
package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard, the records list and one record, against the stand-in's records. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private static String started(Activity activity) {
        // getNextStartedActivity removes the Intent it returns, so each call sees the next one.
        // This method returns null when none is pending.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static RecordDetailActivity record(String kind, String id) {
        // kind ("device" or "form" in these tests) and record_id are passed as extras, and setup()
        // runs the full create-to-resume lifecycle.
        Intent intent = new Intent(AppTestSupport.context(), RecordDetailActivity.class).putExtra("kind", kind).putExtra("record_id", id);
        return Robolectric.buildActivity(RecordDetailActivity.class, intent).setup().get();
    }

    /** Fills the reason (and any other fields given, in order) of the newest dialog and confirms it. */
    private static void confirmDialog(String confirm, String... inputs) {
        // Checking isShowing as well as non-null stops an earlier, dismissed dialog from passing
        // as the new one.
        AppTestSupport.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<EditText> fields = AppTestSupport.inputs(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Inputs fill the last fields in order, e.g. 3 fields and 1 input puts the input at index
        // 2. The reason is therefore taken to be the dialog's last field.
        for (int i = 0; i < inputs.length; i++) fields.get(fields.size() - inputs.length + i).setText(inputs[i]);
        AppTestSupport.clickInDialog(confirm);
    }

    /** On the Customer tab: edits one field of the customer details (0 name, 1 contact number) and saves it with a reason. */
    private static void editCustomer(RecordDetailActivity activity, int field, String value, String reason) {
        AppTestSupport.waitForText(activity, "Edit customer details");
        AppTestSupport.click(activity, "Edit customer details");
        AppTestSupport.waitFor("the edit form", () -> ShadowDialog.getLatestDialog() != null);
        List<EditText> fields = AppTestSupport.inputs(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // field counts from the top of the form, while the reason always goes to the last field.
        // If field pointed at the last field, the reason would overwrite the value.
        fields.get(field).setText(value);
        fields.get(fields.size() - 1).setText(reason);
        AppTestSupport.clickInDialog("Save");
    }

    @Test
    public void dashboardShowsTheCompanyAndReachesEachScreen() throws Exception {
        AppTestSupport.admin();
        ManagerHomeActivity activity = Robolectric.buildActivity(ManagerHomeActivity.class).setup().get();
        AppTestSupport.waitForText(activity, "Nimal Perera");
        String screen = AppTestSupport.screenText(activity);
        assertTrue(screen.contains("Sunil Fernando"));
        // screen is passed as the failure message so a miss shows the whole screen text.
        assertTrue(screen, screen.contains("Chamari Wijesinghe · 48h connection follow-up") && screen.contains("Lasith Gunawardena · 72h connection review"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.licenseSummaryCard).getVisibility());
        // buttons and screens are parallel arrays: entry i of one must match entry i of the other,
        // e.g. the fourth button, opsScanQuick, must start DeviceQrScanActivity. Adding a button
        // means adding its screen at the same index.
        int[] buttons = {R.id.newEnrollmentButton, R.id.deviceOperationsButton, R.id.opsDocuments, R.id.opsScanQuick, R.id.opsProfile,
                R.id.staffAddPayment, R.id.licenseSummaryCard, R.id.opsNavRecords, R.id.opsNavScan, R.id.opsNavMore};
        Class<?>[] screens = {EnrollmentWorkflowActivity.class, RecordBrowserActivity.class, RecordBrowserActivity.class, DeviceQrScanActivity.class,
                MoreActivity.class, FinanceActivity.class, LicensesActivity.class, RecordBrowserActivity.class, FinanceActivity.class, MoreActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // The started Intent is checked right after each click, so a button that starts
            // nothing fails as null at that button instead of shifting later matches.
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(activity));
        }
    }

    @Test
    public void anEarlierVersionsSessionStaysOnThePreviousBackend() throws Exception {
        AppTestSupport.admin();
        // Removing connection_root leaves only a backend_url in the stored config, which is the
        // state this test loads the dashboard from.
        AppTestSupport.context().getSharedPreferences("kulunupayguard_manager_config", android.content.Context.MODE_PRIVATE).edit()
                .remove("connection_root").putString("backend_url", "https://api.backend.example/t/acme/api/v1").commit();
        ManagerHomeActivity activity = Robolectric.buildActivity(ManagerHomeActivity.class).setup().get();
        AppTestSupport.waitForText(activity, "Samsung Galaxy A15");
        String screen = AppTestSupport.screenText(activity);
        assertFalse(screen, screen.contains("Connection unavailable"));
        // The summary must read a positive count, a newline, then the label: "3\nEnrollment
        // records" matches, but "0\nEnrollment records" does not, because the first digit must be
        // 1-9.
        assertTrue(screen, ((android.widget.TextView) activity.findViewById(R.id.opsSummaryApplications)).getText().toString().matches("[1-9]\\d*\\nEnrollment records"));
        ManagerConfigRepository config = new ManagerConfigRepository(AppTestSupport.context());
        assertEquals("https://api.previous-backend.example/t/acme/api/v1", config.getBackendBaseUrl());
        // Both accessors are expected to give the same base URL for this stored state.
        assertEquals(config.getBackendBaseUrl(), config.getSafeApiBaseUrl());
    }

    /** The RecyclerView a screen builds inside this container: every one of its rows is laid out, so scrolling reaches it. */
    private static int laidOutRows(android.view.ViewGroup container) {
        androidx.recyclerview.widget.RecyclerView list = null;
        // Only direct children are scanned, stopping at the first RecyclerView. If none is found,
        // list stays null and the next line throws.
        for (int i = 0; list == null && i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof androidx.recyclerview.widget.RecyclerView found) list = found;
        }
        // Equal counts mean every adapter item has a child view, so no row of the page was left
        // unbound.
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
        return list.getChildCount();
    }

    @Test
    public void listsLayOutEveryRowOfAPage() throws Exception {
        AppTestSupport.signedIn("bravo", "Bravo Phones", "bravo-admin", "bravo-admin-pass");
        AdminApiClient client = AppTestSupport.adminClient();
        // 31 drafts are created with a distinct NIC and IMEI for each. %04d pads i to four digits,
        // e.g. i = 7 gives an IMEI ending 0007.
        for (int i = 0; i < 31; i++) {
            client.createCustomerEnrollmentDraft(new JSONObject().put("request_key", java.util.UUID.randomUUID().toString())
                    .put("customer_name", "Customer " + i).put("nic", "90123456" + i + "V").put("contact_number", "0770000000")
                    .put("address", "1 Main Street").put("model", "G42").put("imei", String.format("35000000000%04d", i)));
        }
        ManagerHomeActivity home = Robolectric.buildActivity(ManagerHomeActivity.class).setup().get();
        // Customer 30 is the last draft created, so seeing it means the new drafts have reached
        // the screen.
        AppTestSupport.waitForText(home, "Customer 30");
        // The dashboard's recent list is expected to show 4 rows, not all 31.
        assertEquals(4, laidOutRows(home.findViewById(R.id.recentApplicationsContainer)));

        Intent forms = new Intent(AppTestSupport.context(), RecordBrowserActivity.class).putExtra("initial_kind", "form");
        RecordBrowserActivity records = Robolectric.buildActivity(RecordBrowserActivity.class, forms).setup().get();
        AppTestSupport.waitForText(records, "Customer 30");
        // 30 rows out of the 31 forms created: the browser is expected to show one page of 30,
        // every row laid out.
        assertEquals(30, laidOutRows(records.findViewById(R.id.recordsResults)));
    }

    @Test
    public void dashboardWithAnEndedSessionReturnsToSignIn() throws Exception {
        ManagerConfigRepository config = AppTestSupport.staff();
        // Ending the session on the server first means the dashboard starts with a stored token
        // the backend no longer accepts.
        new AdminApiClient(config.getBackendBaseUrl(), config.getAdminSessionToken()).deleteCurrentSession();
        ManagerHomeActivity activity = Robolectric.buildActivity(ManagerHomeActivity.class).setup().get();
        AppTestSupport.waitFor("the sign-in screen", activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), started(activity));
        // The rejected token is expected to be removed from the config as well, not just left
        // behind the sign-in screen.
        assertNull(config.getAdminSessionToken());
    }

    @Test
    public void recordsListSearchesAndOpensARecord() throws Exception {
        AppTestSupport.staff();
        RecordBrowserActivity activity = Robolectric.buildActivity(RecordBrowserActivity.class).setup().get();
        AppTestSupport.waitForText(activity, "Nimal Perera");
        EditText search = activity.findViewById(R.id.recordsSearch);
        search.setText("Sunil");
        // The search runs on the IME search action, not on typing alone.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The unmatched name was on the first list, so the test waits for it to disappear before
        // checking that the match is present.
        AppTestSupport.waitFor("the search result", () -> !AppTestSupport.screenText(activity).contains("Nimal Perera"));
        assertTrue(AppTestSupport.screenText(activity).contains("Sunil Fernando"));
        AppTestSupport.click(activity, "Sunil Fernando");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("enacme0002", next.getStringExtra("record_id"));
    }

    @Test
    public void deviceRecordShowsEachTabAndHandsOnToDeviceControls() throws Exception {
        AppTestSupport.admin();
        RecordDetailActivity activity = record("device", "enacme0001");
        AppTestSupport.waitForText(activity, "Nimal Perera");
        // Each tab is clicked and its load awaited through isTaskRunning before the next, so no
        // tab load overlaps another.
        for (int tab : new int[]{R.id.recordTabPayments, R.id.recordTabDocuments, R.id.recordTabControls}) {
            activity.findViewById(tab).performClick();
            AppTestSupport.waitFor("the tab", () -> !activity.isTaskRunning());
        }
        AppTestSupport.waitForText(activity, "Lock device");
        AppTestSupport.click(activity, "Lock device");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceOperationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("lock", next.getStringExtra("requested_action"));
        // The device controls screen must receive both the requested action and this record's
        // exact enrollment id.
        assertEquals("enacme0001", next.getStringExtra("exact_enrollment_id"));

        // Form opacme01 is expected to hand on to the same enrollment, enacme0001, through its own
        // device controls button.
        RecordDetailActivity form = record("form", "opacme01");
        AppTestSupport.waitForText(form, "Open device controls");
        AppTestSupport.click(form, "Open device controls");
        assertEquals("enacme0001", shadowOf(form).getNextStartedActivity().getStringExtra("exact_enrollment_id"));
    }

    @Test
    public void customerDetailsAreEditedWithAReason() throws Exception {
        AppTestSupport.staff();
        RecordDetailActivity activity = record("form", "opacme02");
        AppTestSupport.waitForText(activity, "Form status");
        activity.findViewById(R.id.recordTabCustomer).performClick();
        editCustomer(activity, 0, "Sunil K. Fernando", "Name spelt as on the national ID");
        AppTestSupport.waitForText(activity, "Sunil K. Fernando");
        // A staff session is expected not to see the Archive record action that the admin test
        // below uses.
        assertFalse(AppTestSupport.screenText(activity).contains("Archive record"));
    }

    @Test
    public void deviceRecordCustomerChangeShowsOnItsCustomerTab() throws Exception {
        AppTestSupport.staff();
        RecordDetailActivity activity = record("device", "enacme0003");
        AppTestSupport.waitForText(activity, "Customer details");
        // On a device record, the Customer details tab is opened by its text instead of by
        // recordTabCustomer.
        AppTestSupport.click(activity, "Customer details");
        editCustomer(activity, 1, "0759990001", "Customer changed their number");
        AppTestSupport.waitForText(activity, "Contact number: 0759990001");
    }

    @Test
    public void adminArchivesAndRestoresARecordAndDeletesAnUnusedDraft() throws Exception {
        AppTestSupport.admin();
        RecordDetailActivity activity = record("form", "opacme02");
        AppTestSupport.waitForText(activity, "Archive record");
        AppTestSupport.click(activity, "Archive record");
        // Each confirm fills the reason and presses Confirm. The button text flipping between
        // Archive and Restore shows that each change took effect.
        confirmDialog("Confirm", "Customer cancelled the sale");
        AppTestSupport.waitForText(activity, "Restore record");
        AppTestSupport.click(activity, "Restore record");
        confirmDialog("Confirm", "Archived by mistake");
        AppTestSupport.waitForText(activity, "Archive record");

        RecordDetailActivity draft = record("form", "opdraft1");
        AppTestSupport.waitForText(draft, "Delete unused draft");
        AppTestSupport.click(draft, "Delete unused draft");
        confirmDialog("Confirm", "Duplicate application");
        AppTestSupport.waitFor("the record to close", draft::isFinishing);
        // Fetching the deleted draft must throw with 404. Getting past the call to the
        // AssertionError means the draft still exists.
        try {
            AppTestSupport.adminClient().getRecord("form", "opdraft1");
            throw new AssertionError("The draft still exists");
        } catch (AdminApiClient.AdminApiException gone) {
            assertEquals(404, gone.getStatusCode());
        }
    }
}
