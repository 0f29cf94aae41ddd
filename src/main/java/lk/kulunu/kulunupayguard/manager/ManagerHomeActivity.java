/*
 * Runs the manager dashboard. On create it checks for a stored session, wires the navigation
 * buttons and two record lists, and shows the last saved licence balance. Each resume then calls
 * refreshDashboard, which fetches the session, defaults, recent enrollments, devices, counts and
 * the workspace overview on a background task. Every fetch except the session fetch is wrapped, so
 * a failure only leaves its field null, while a 401 is rethrown to abort the whole task. The
 * success callback saves the session and snapshot, then renders the lists, summary tiles and an
 * attention panel.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ManagerHomeActivity extends ManagerActivitySupport {
    private OpsRecordAdapter apps, devices;
    /**
     * Set to true once a list has rendered from a successful fetch and never reset, so later
     * failures can say earlier rows are still shown instead of saying the list is unavailable.
     */
    private boolean loadedApps, loadedDevices;
    private TextView state, status, appsStatus, devicesStatus;
    private SwipeRefreshLayout swipe;

    /**
     * Filled on the worker thread and handed whole to the success callback; a field stays null
     * when its fetch failed with anything but a 401. Only the two list fetches record their error,
     * and those errors drive the partial-failure banner.
     */
    private static final class Dashboard {
        AdminApiClient.SessionInfo me;
        JSONObject defaults, formTotal, deviceTotal, overview;
        JSONArray apps, devices;
        Exception appsError, devicesError;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves every view field null; onResume and onBusyChanged
        // test for null because of this.
        if (!hasStoredSession()) { openLoginAndFinish(); return; }
        setContentView(R.layout.activity_manager_home);
        state = findViewById(R.id.sessionStatePill);
        status = findViewById(R.id.dashboardStatusValue);
        appsStatus = findViewById(R.id.recentApplicationsStatusValue);
        devicesStatus = findViewById(R.id.recentDevicesStatusValue);
        // Large text (scale above 1.2) or narrow screens (under 360dp) stack the two summary tiles
        // vertically.
        if (getResources().getConfiguration().fontScale > 1.2f
                || getResources().getConfiguration().screenWidthDp < 360) {
            TextView applicationsTile = findViewById(R.id.opsSummaryApplications); TextView devicesTile = findViewById(R.id.opsSummaryDevices);
            ((LinearLayout) applicationsTile.getParent()).setOrientation(LinearLayout.VERTICAL);
            applicationsTile.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only the second tile gets a 12dp top margin, which separates the two tiles once they
            // are stacked.
            LinearLayout.LayoutParams devicesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); devicesParams.topMargin = RecordUi.dp(this, 12); devicesTile.setLayoutParams(devicesParams);
        }
        swipe = findViewById(R.id.opsDashboardSwipe); swipe.setColorSchemeColors(getColor(R.color.ops_primary));
        // Pull-to-refresh and the refresh button share refreshDashboard, which ignores calls while
        // a task is already running.
        swipe.setOnRefreshListener(this::refreshDashboard);
        apps = attachList(R.id.recentApplicationsContainer);
        devices = attachList(R.id.recentDevicesContainer);
        findViewById(R.id.refreshSessionButton).setOnClickListener(v -> refreshDashboard());
        findViewById(R.id.newEnrollmentButton).setOnClickListener(v -> startActivity(new Intent(this, EnrollmentWorkflowActivity.class)));
        findViewById(R.id.deviceOperationsButton).setOnClickListener(v -> openRecords("device"));
        findViewById(R.id.opsFindDevice).setOnClickListener(v -> openRecords("device"));
        findViewById(R.id.opsDocuments).setOnClickListener(v -> openRecords("form"));
        findViewById(R.id.opsScanQuick).setOnClickListener(v -> startActivity(new Intent(this, DeviceQrScanActivity.class).putExtra("workspace_scan", true)));
        findViewById(R.id.opsProfile).setOnClickListener(v -> startActivity(new Intent(this, MoreActivity.class)));
        findViewById(R.id.staffAddPayment).setOnClickListener(v -> startActivity(new Intent(this, FinanceActivity.class)));
        // Shows the cached licence snapshot with fresh=false, so its label reads "Saved balance ·
        // …" until a refresh succeeds. The pill says Connecting until the refresh started by
        // onResume finishes.
        renderIdentity(); renderLicenseBalance(new LicenseSnapshotStore(this).read(), false); state.setText("Connecting…");
    }
    private void openRecords(String kind) { startActivity(new Intent(this, RecordBrowserActivity.class).putExtra("initial_kind", kind)); }
    /**
     * Adds a RecyclerView to the given LinearLayout and returns its adapter. Nested scrolling is
     * turned off so the list does not take part in nested scrolling with its parent. Tapping a row
     * opens RecordDetailActivity with that row's kind and id.
     */
    private OpsRecordAdapter attachList(int containerId) {
        RecyclerView view = new RecyclerView(this); view.setLayoutManager(new LinearLayoutManager(this)); view.setNestedScrollingEnabled(false);
        OpsRecordAdapter adapter = new OpsRecordAdapter(row -> startActivity(new Intent(this, RecordDetailActivity.class)
                .putExtra("kind", row.kind).putExtra("record_id", row.id)));
        view.setAdapter(adapter); ((LinearLayout) findViewById(containerId)).addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return adapter;
    }
    private void renderIdentity() {
        ((TextView) findViewById(R.id.opsDashboardGreeting)).setText("Overview");
        ((TextView) findViewById(R.id.opsDashboardRole)).setText(configRepository.getCompanyName());
    }
    /**
     * A null status means onCreate sent the user to login. Otherwise this also runs the first
     * refresh right after onCreate.
     */
    @Override protected void onResume() { super.onResume(); if (status != null) { if (!hasStoredSession()) { openLoginAndFinish(); return; } refreshDashboard(); } }
    private void refreshDashboard() {
        if (isTaskRunning()) return; state.setVisibility(View.VISIBLE); state.setText("Refreshing…"); status.setText(""); status.setVisibility(View.GONE); setLoadingMessage("Refreshing dashboard…");
        // The session fetch is not wrapped, so any failure there sends the whole task to the error
        // callback.
        runTask(() -> { AdminApiClient client = buildClientFromStoredSession(); Dashboard dashboard = new Dashboard(); dashboard.me = client.fetchCurrentSession();
            try { dashboard.defaults = client.fetchProvisioningDefaults(); } catch (Exception e) { rethrowUnauthorized(e); }
            // Enrollments are requested with a limit of 4. The device list has no limit, but
            // renderList stops at four rows. rethrowUnauthorized runs before the error is
            // recorded, so a 401 never reaches the recorded error.
            try { dashboard.apps = client.listCustomerEnrollments(null, null, 4); } catch (Exception e) { rethrowUnauthorized(e); dashboard.appsError = e; }
            try { dashboard.devices = client.listDevices(null); } catch (Exception e) { rethrowUnauthorized(e); dashboard.devicesError = e; }
            try { dashboard.formTotal = client.countRecords("form"); } catch (Exception e) { rethrowUnauthorized(e); }
            try { dashboard.deviceTotal = client.countRecords("device"); } catch (Exception e) { rethrowUnauthorized(e); }
            try { dashboard.overview = client.workspaceOverview(); } catch (Exception e) { rethrowUnauthorized(e); }
            return dashboard; }, dashboard -> {
            // Keeps the stored base URL and token but takes the username and role from the server.
            // The safe API URL comes from the defaults when they loaded, and falls back to the
            // stored value otherwise.
            configRepository.saveSession(configRepository.getBackendBaseUrl(), dashboard.me.getUsername(), configRepository.getAdminSessionToken(),
                    dashboard.me.getRole(), dashboard.defaults == null ? configRepository.getSafeApiBaseUrl() : dashboard.defaults.optString("safe_api_base_url", null));
            // The overview is saved and then read back, so a fresh balance goes through the same
            // read path as a cached one; fresh=true makes the label read "Updated".
            if (dashboard.overview != null) { new LicenseSnapshotStore(this).save(dashboard.overview); renderLicenseBalance(new LicenseSnapshotStore(this).read(), true); }
            else renderLicenseBalance(new LicenseSnapshotStore(this).read(), false);
            renderIdentity(); state.setText("Connected"); state.setVisibility(View.GONE); state.setBackgroundResource(R.drawable.bg_manager_pill_complete); state.setTextColor(getColor(R.color.ops_success));
            // The banner appears only when a list fetch failed. Failed counts or overview fetches
            // only hide their tile or leave the saved balance in place.
            status.setText(dashboard.appsError == null && dashboard.devicesError == null ? "" : "Some records could not be refreshed. Pull down to retry."); status.setVisibility(status.getText().length() == 0 ? View.GONE : View.VISIBLE);
            renderList(dashboard.apps, apps, appsStatus, true); renderList(dashboard.devices, devices, devicesStatus, false);
            // renderAttention gets the full arrays, so it scans every device returned, not only
            // the four rows shown.
            summary(R.id.opsSummaryApplications, dashboard.formTotal, "Enrollment records"); summary(R.id.opsSummaryDevices, dashboard.deviceTotal, "Managed devices"); renderAttention(dashboard.apps, dashboard.devices);
        }, e -> {
            // When handleUnauthorized takes the error, nothing else is rendered. Otherwise the
            // pill turns to a warning and the lists keep whatever rows they already held.
            if (handleUnauthorized(e)) return; state.setVisibility(View.VISIBLE); state.setText("Connection unavailable"); state.setBackgroundResource(R.drawable.bg_manager_pill_pending); state.setTextColor(getColor(R.color.ops_warning));
            status.setText(formatErrorMessage(e)); status.setVisibility(View.VISIBLE); appsStatus.setText(loadedApps ? getString(R.string.manager_refresh_failed_cached) : "Applications unavailable. Tap Refresh records to retry."); devicesStatus.setText(loadedDevices ? getString(R.string.manager_refresh_failed_cached) : "Devices unavailable. Tap Refresh records to retry."); appsStatus.setVisibility(View.VISIBLE); devicesStatus.setVisibility(View.VISIBLE);
        });
    }
    /**
     * Hides the card unless the snapshot has both "licenses" and "company" objects. Legacy
     * companies show "No limit"; others show licenses.available, which is 0 when missing. For
     * example, company.legacy=false with licenses.available=7 shows "7". The tap target is set, or
     * cleared, on each render from the stored role.
     */
    private void renderLicenseBalance(JSONObject snapshot, boolean fresh) {
        View card = findViewById(R.id.licenseSummaryCard);
        JSONObject licenses = snapshot.optJSONObject("licenses"), company = snapshot.optJSONObject("company");
        if (licenses == null || company == null) { card.setVisibility(View.GONE); return; }
        card.setVisibility(View.VISIBLE);
        String available = company.optBoolean("legacy") ? "No limit" : String.valueOf(licenses.optInt("available"));
        ((TextView) findViewById(R.id.licenseSummaryValue)).setText(available);
        ((TextView) findViewById(R.id.licenseSummaryUpdated)).setText((fresh ? "Updated " : "Saved balance · ") + LicenseSnapshotStore.updated(this, snapshot.optLong("updated_at")));
        boolean admin = "admin".equals(configRepository.getStaffRole());
        card.setOnClickListener(admin ? v -> startActivity(new Intent(this, LicensesActivity.class)) : null);
        card.setClickable(admin); card.setFocusable(admin);
    }
    // Lets 401 responses escape so the expired session is handled; other errors are swallowed by the caller.
    private static void rethrowUnauthorized(Exception error) throws Exception {
        if (error instanceof AdminApiClient.AdminApiException && ((AdminApiClient.AdminApiException) error).getStatusCode() == 401) throw error;
    }
    /**
     * Hides the tile when the body is missing or has no "total". For example, a total of 12 gives
     * "12\nEnrollment records", with characters 0–2 enlarged 1.7 times and in bold.
     */
    private void summary(int id, JSONObject body, String label) {
        TextView view = findViewById(id); if (body == null || !body.has("total")) { view.setVisibility(View.GONE); return; }
        view.setVisibility(View.VISIBLE); String count = String.valueOf(body.optInt("total")); SpannableString text = new SpannableString(count + "\n" + label);
        text.setSpan(new RelativeSizeSpan(1.7f), 0, count.length(), 0); text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, count.length(), 0); view.setText(text);
    }
    /**
     * A null source means the fetch failed. The status line then shows the cached or unavailable
     * message, the adapter rows are left alone, and the loaded flag is not set.
     */
    private void renderList(JSONArray source, OpsRecordAdapter adapter, TextView statusView, boolean forms) {
        if (source == null) { statusView.setVisibility(View.VISIBLE); statusView.setText((forms ? loadedApps : loadedDevices) ? getString(R.string.manager_refresh_failed_cached) : "Records unavailable. Refresh to retry."); return; }
        List<OpsRecordAdapter.Row> rows = new ArrayList<>();
        // Stops at four rows and skips entries that are not objects or have blank ids. Forms read
        // form_id, product_model and status; devices read enrollment_id, device_model and
        // desired_state.
        for (int i = 0; i < source.length() && rows.size() < 4; i++) { JSONObject item = source.optJSONObject(i); if (item == null) continue;
            String id = item.optString(forms ? "form_id" : "enrollment_id"); if (id.isBlank()) continue; String model = item.optString(forms ? "product_model" : "device_model", "");
            String rawPolicy = item.optString(forms ? "status" : "desired_state");
            String state = StaffDisplay.policy(rawPolicy);
            JSONObject observed = item.optJSONObject("experience_status");
            // Only device rows get a review line: REVIEW_REQUIRED adds "72h connection review" and
            // FOLLOW_UP adds "48h connection follow-up".
            if (!forms && observed != null && ("FOLLOW_UP".equals(observed.optString("stage"))
                    || "REVIEW_REQUIRED".equals(observed.optString("stage")))) {
                state += "\n" + ("REVIEW_REQUIRED".equals(observed.optString("stage"))
                        ? "72h connection review" : "48h connection follow-up");
            }
            // Uses last_heartbeat_at when updated_at is absent, and adds no date line when both
            // are blank.
            String time = item.optString("updated_at", item.optString("last_heartbeat_at", "")); if (!time.isBlank()) state += "\n" + OpsUi.date(time);
            rows.add(new OpsRecordAdapter.Row(forms ? "form" : "device", id, item.optString("customer_name", "Customer"), model, state)); }
        // The empty message is always set but shown only when no rows survived. A successful fetch
        // with zero rows still marks the list as loaded.
        adapter.submitList(rows); statusView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE); statusView.setText(forms ? "No applications yet. Start a new enrollment above." : "No enrolled devices yet."); if (forms) loadedApps = true; else loadedDevices = true;
    }
    /**
     * Rebuilds the panel from scratch. The header is added along with the first qualifying item,
     * so the panel stays hidden when nothing qualifies, and the header's wording depends on which
     * check adds the first item: draft forms, then device stages, then command states.
     */
    private void renderAttention(JSONArray forms, JSONArray devices) {
        LinearLayout container = findViewById(R.id.opsAttention); container.removeAllViews(); container.setVisibility(View.GONE);
        if (forms != null) for (int i = 0; i < forms.length(); i++) { JSONObject form = forms.optJSONObject(i); if (form != null && "DRAFT".equals(form.optString("status"))) { if (container.getChildCount() == 0) { container.setVisibility(View.VISIBLE); RecordUi.text(container, "Needs attention · recent applications", 18); } String formId = form.optString("form_id"); RecordUi.button(container, form.optString("customer_name") + " · Incomplete application", 0, v -> startActivity(new Intent(this, RecordDetailActivity.class).putExtra("kind", "form").putExtra("record_id", formId))); } }
        // One device can add two buttons, one for its connection stage and one for its latest
        // command.
        if (devices != null) for (int i = 0; i < devices.length(); i++) { JSONObject device = devices.optJSONObject(i); if (device == null) continue; JSONObject signal = device.optJSONObject("experience_status");
            if (signal != null && ("FOLLOW_UP".equals(signal.optString("stage")) || "REVIEW_REQUIRED".equals(signal.optString("stage")))) {
                if (container.getChildCount() == 0) { container.setVisibility(View.VISIBLE); RecordUi.text(container, "Needs attention · loaded records", 18); }
                RecordUi.button(container, device.optString("customer_name") + " · "
                        + ("REVIEW_REQUIRED".equals(signal.optString("stage"))
                        ? "72h connection review" : "48h connection follow-up"), 0,
                        v -> startActivity(new Intent(this, DeviceOperationsActivity.class)
                                .putExtra("exact_enrollment_id", device.optString("enrollment_id")))); }
            // REQUESTED and DISPATCHED count as "Waiting for phone", FAILED as "Command failed",
            // and any other status adds nothing. Both device buttons open DeviceOperationsActivity
            // on that exact enrollment id.
            JSONObject command = device.optJSONObject("latest_command"); if (command == null) continue; String commandStatus = command.optString("status"); boolean pending = "REQUESTED".equals(commandStatus) || "DISPATCHED".equals(commandStatus); if (!pending && !"FAILED".equals(commandStatus)) continue; if (container.getChildCount() == 0) { container.setVisibility(View.VISIBLE); RecordUi.text(container, "Needs attention · recent records", 18); } RecordUi.button(container, device.optString("customer_name") + " · " + (pending ? "Waiting for phone" : "Command failed"), 0, v -> startActivity(new Intent(this, DeviceOperationsActivity.class).putExtra("exact_enrollment_id", device.optString("enrollment_id")))); }
    }
    @Override protected void onBusyChanged(boolean busyValue) {
        // swipe is null when onCreate went to login. While busy, the refresh button is disabled as
        // well as the spinner shown.
        super.onBusyChanged(busyValue); if (swipe == null) return; swipe.setRefreshing(busyValue); findViewById(R.id.refreshSessionButton).setEnabled(!busyValue);
    }
    @Override protected int workspaceDestination() { return 1; }
}
