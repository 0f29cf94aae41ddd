/*
 * Drives one staff screen around a single selected device record held in the device field. A
 * search or QR scan yields an enrollment id. load then fetches the device and its ten latest audit
 * entries on a background task and hands the combined object to show. show fills the labels and
 * reveals the identity, action and advanced sections. The controls, sheets and linked screens read
 * the target id from that same field, so they act on whichever device show stored last. Failures
 * go through failed, which lets the shared unauthorized handling act first before writing the
 * message to the status line.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device controls for one managed phone: find it (search or QR scan), see its state and latest
 * command, send lock, unlock, sync, grace or release with a reason, confirm its identity, and
 * reach its audit, location and offline recovery.
 */
public final class DeviceOperationsActivity extends ManagerActivitySupport {
    /**
     * Intent extra holding an exact enrollment id. When it is present, that device is loaded
     * directly and the search prefill is ignored.
     */
    static final String EXTRA_ENROLLMENT = "exact_enrollment_id";
    /**
     * Intent extra read by focus. Any value other than lock, unlock or release is ignored.
     */
    static final String EXTRA_ACTION = "requested_action";
    /**
     * Shares its key with the enrollment workflow's device-search extra, so a search text set
     * there arrives here as a prefill that runs a search at start.
     */
    static final String EXTRA_SEARCH = EnrollmentWorkflowActivity.EXTRA_DEVICE_SEARCH;
    /** Must match the check in onActivityResult. */
    private static final int SCAN = 8402;
    /**
     * Results of the last search, in spinner order, so a spinner position indexes straight into
     * this list.
     */
    private final List<JSONObject> found = new ArrayList<>();
    /**
     * The loaded device with its audit array added under "audit". It is null until show receives a
     * record, and id() returns null while it is.
     */
    private JSONObject device;
    /**
     * False while search replaces the spinner's adapter, so the selection event that follows does
     * not count as the user choosing a device.
     */
    private boolean choosing;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a stored session nothing below runs; the activity hands off to login and closes.
        if (!hasStoredSession()) { openLoginAndFinish(); return; }
        // FLAG_SECURE keeps customer details and recovery codes out of screenshots and the
        // recent-apps preview.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_device_operations);
        findViewById(R.id.opsDeviceBack).setOnClickListener(v -> handleBack());
        findViewById(R.id.loadDevicesButton).setOnClickListener(v -> search());
        findViewById(R.id.scanDeviceQrButton).setOnClickListener(v ->
                startActivityForResult(new Intent(this, DeviceQrScanActivity.class), SCAN));
        findViewById(R.id.deviceRecordsButton).setOnClickListener(v -> startActivity(new Intent(this, RecordBrowserActivity.class)));
        // With no device selected, id() is null and load returns at once, so refresh does nothing.
        findViewById(R.id.refreshDeviceButton).setOnClickListener(v -> load(id()));
        findViewById(R.id.openDeviceRecordButton).setOnClickListener(v -> startActivity(new Intent(this, RecordDetailActivity.class)
                .putExtra("kind", "device").putExtra("record_id", id())));
        findViewById(R.id.confirmPhoneButton).setOnClickListener(v -> startActivity(new Intent(this, DeviceIdentityActivity.class)
                .putExtra(DeviceIdentityActivity.EXTRA_ENROLLMENT, id()).putExtra(DeviceIdentityActivity.EXTRA_LABEL, device.optString("customer_name"))));
        findViewById(R.id.experienceButton).setOnClickListener(v -> startActivity(new Intent(this, ExperienceSettingsActivity.class)
                .putExtra("enrollment_id", id())));
        findViewById(R.id.staffFinanceSummary).setOnClickListener(v -> openFinance());
        findViewById(R.id.lockButton).setOnClickListener(v -> control("lock"));
        findViewById(R.id.unlockButton).setOnClickListener(v -> control("unlock"));
        findViewById(R.id.syncButton).setOnClickListener(v -> control("sync"));
        findViewById(R.id.graceButton).setOnClickListener(v -> control("grace"));
        // Release goes out only from the dialog's positive button. Lock, unlock, sync and grace
        // send straight away, though each still needs a reason.
        findViewById(R.id.releaseButton).setOnClickListener(v -> OpsUi.dialog(this).setTitle(R.string.release_confirmation_title)
                .setMessage(R.string.release_confirmation_body).setNegativeButton("Cancel", null)
                .setPositiveButton(R.string.release_confirmation_confirm, (dialog, which) -> control("release")).show());
        findViewById(R.id.locationButton).setOnClickListener(v -> location());
        findViewById(R.id.recoveryButton).setOnClickListener(v -> recovery());
        Spinner spinner = findViewById(R.id.deviceSpinner);
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long rowId) {
                // The size check covers a selection event for a position past the current results.
                if (choosing && position < found.size()) load(found.get(position).optString("enrollment_id"));
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) { }
        });
        // Release takes a device out of management and lock-screen settings are the administrators' to change,
        // so only an administrator sees them.
        int adminOnly = "admin".equals(configRepository.getStaffRole()) ? View.VISIBLE : View.GONE;
        findViewById(R.id.opsReleaseOperations).setVisibility(adminOnly);
        findViewById(R.id.experienceButton).setVisibility(adminOnly);
        // Starts with the device sections hidden until a record is loaded.
        show(null);
        String exact = normalized(getIntent().getStringExtra(EXTRA_ENROLLMENT));
        String prefill = normalized(getIntent().getStringExtra(EXTRA_SEARCH));
        // An exact id skips the search. Otherwise a prefilled query is typed in and searched, and
        // search loads the device itself when exactly one matches.
        if (exact != null) load(exact);
        else if (prefill != null) { ((EditText) findViewById(R.id.deviceSearchInput)).setText(prefill); search(); }
        // Runs after the admin-only visibility is set, so a requested release is ignored for staff
        // who cannot see the release controls.
        focus(getIntent().getStringExtra(EXTRA_ACTION));
    }

    /** Brings the requested control into view without sending it. */
    private void focus(String action) {
        // Maps the action to its button id, with 0 for anything else, null included.
        int id = "lock".equals(action) ? R.id.lockButton : "unlock".equals(action) ? R.id.unlockButton
                : "release".equals(action) ? R.id.releaseButton : 0;
        // Stops for an unknown action, a hidden button, or release when the admin-only release
        // group is hidden.
        if (id == 0 || findViewById(id).getVisibility() != View.VISIBLE
                || findViewById(R.id.opsReleaseOperations).getVisibility() != View.VISIBLE && id == R.id.releaseButton) return;
        View control = findViewById(id);
        // Without focusable-in-touch-mode, requestFocus on a button has no effect while the screen
        // is in touch mode.
        control.setFocusableInTouchMode(true);
        control.requestFocus();
        ((TextView) findViewById(R.id.actionStatusValue)).setText("Enter a reason, then tap " + ((TextView) control).getText() + ".");
    }

    private String id() { return device == null ? null : device.optString("enrollment_id"); }

    private void search() {
        // The query is passed to listDevices exactly as normalized returns it.
        String query = normalized(((EditText) findViewById(R.id.deviceSearchInput)).getText());
        setLoadingMessage(getString(R.string.devices_loading_message));
        runTask(() -> buildClientFromStoredSession().listDevices(query), items -> {
            found.clear();
            List<String> labels = new ArrayList<>();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                // Non-object entries are skipped for both lists, so found and labels stay aligned
                // by position.
                if (item == null) continue;
                found.add(item);
                // Each label reads "customer · model · enrollment id", with an empty part where
                // the item lacks that field.
                labels.add(item.optString("customer_name") + " · " + item.optString("device_model") + " · " + item.optString("enrollment_id"));
            }
            choosing = false;
            Spinner spinner = findViewById(R.id.deviceSpinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setVisibility(found.isEmpty() ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(R.id.actionStatusValue)).setText(found.isEmpty()
                    ? getString(R.string.devices_empty_message) : getString(R.string.devices_loaded_message));
            // A single match is loaded directly, because the adapter's own selection event is not
            // treated as a choice while choosing is false.
            if (found.size() == 1) load(found.get(0).optString("enrollment_id"));
            // Re-enabled through the spinner's message queue rather than directly, so selection
            // events queued while the adapter was being replaced still see choosing as false.
            spinner.post(() -> choosing = true);
        }, this::failed);
    }

    private void load(String enrollmentId) {
        // Null or blank ids return quietly; this covers refresh with no device and a scan result
        // without an id.
        if (enrollmentId == null || enrollmentId.isBlank()) return;
        setLoadingMessage(getString(R.string.device_refreshing_message));
        runTask(() -> {
            // Both requests run inside the one background task. The audit, capped at 10 entries,
            // is attached to the device object so show receives a single object.
            JSONObject loaded = buildClientFromStoredSession().getDevice(enrollmentId);
            JSONArray audit = buildClientFromStoredSession().getAudit(enrollmentId, 10);
            return loaded.put("audit", audit);
        }, this::show, this::failed);
    }

    /**
     * Null clears device and hides the three device sections. A record reveals those sections and
     * fills the labels from it.
     */
    private void show(JSONObject loaded) {
        device = loaded;
        boolean selected = loaded != null;
        for (int id : new int[]{R.id.staffOpsIdentitySection, R.id.staffOpsActionsSection, R.id.opsAdvancedOperations}) {
            findViewById(id).setVisibility(selected ? View.VISIBLE : View.GONE);
        }
        if (!selected) return;
        text(R.id.selectedCustomerValue, loaded.optString("customer_name") + " · " + loaded.optString("enrollment_id"));
        text(R.id.deviceModelValue, loaded.optString("device_model", getString(R.string.identity_model_unknown)));
        text(R.id.deviceStatusValue, "Policy · " + StaffDisplay.policy(loaded.optString("desired_state", null)));
        String seen = loaded.optString("last_seen_at", "");
        // A recent last_seen_at gives "Seen recently · <date>", otherwise "Last contact · <date>",
        // with the date text from OpsUi.date.
        text(R.id.deviceContactValue, (StaffDisplay.recent(seen) ? "Seen recently" : "Last contact") + " · " + OpsUi.date(seen));
        JSONObject command = loaded.optJSONObject("latest_command");
        if (command == null) {
            text(R.id.commandStateValue, getString(R.string.manager_command_none));
            text(R.id.commandDetailValue, "");
        } else {
            String status = command.optString("status");
            text(R.id.commandStateValue, StaffDisplay.action(command.optString("command")) + " · " + StaffDisplay.command(status));
            // REQUESTED and DISPATCHED mean the phone has not yet confirmed the command. Any other
            // status shows when the command was requested instead.
            text(R.id.commandDetailValue, "REQUESTED".equals(status) || "DISPATCHED".equals(status)
                    ? "The request is saved. The phone must confirm before it is shown as applied."
                    : "Requested " + OpsUi.date(command.optString("created_at", null)));
        }
        JSONArray audit = loaded.optJSONArray("audit");
        StringBuilder lines = new StringBuilder();
        // Builds one line per audit entry as action · actor · date. A missing array, or one with
        // no object entries, falls back to the empty-audit text.
        for (int index = 0; audit != null && index < audit.length(); index++) {
            JSONObject item = audit.optJSONObject(index);
            if (item == null) continue;
            if (lines.length() > 0) lines.append('\n');
            lines.append(StaffDisplay.action(item.optString("action"))).append(" · ").append(item.optString("actor"))
                    .append(" · ").append(OpsUi.date(item.optString("created_at", null)));
        }
        text(R.id.deviceAuditValue, lines.length() == 0 ? getString(R.string.audit_empty) : lines.toString());
    }

    private void text(int id, String value) { ((TextView) findViewById(id)).setText(value); }

    /**
     * The exception carries the user-facing message; control catches it and passes it to failed.
     */
    private String reason() {
        String reason = normalized(((EditText) findViewById(R.id.actionReasonInput)).getText());
        if (reason == null) throw new IllegalArgumentException("Enter a reason for this action.");
        return reason;
    }

    private void control(String command) {
        // The id is read when the button is tapped, so the command targets the device shown at
        // that moment even if another loads before the task runs.
        String enrollmentId = id();
        String reason;
        // A missing reason stops here, before any loading message or network call.
        try { reason = reason(); } catch (IllegalArgumentException missing) { failed(missing); return; }
        setLoadingMessage(getString(R.string.command_running_message));
        runTask(() -> buildClientFromStoredSession().sendDeviceControl(enrollmentId, command, reason), sent -> {
            ((EditText) findViewById(R.id.actionReasonInput)).setText("");
            text(R.id.actionStatusValue, StaffDisplay.action(command) + " · " + StaffDisplay.command(sent.optString("status")));
            load(enrollmentId);
        }, this::failed);
    }

    private void location() {
        String enrollmentId = id();
        // One sheet with four location commands that share a single reason field and a single
        // result line.
        OpsUi.sheet(this, getString(R.string.manager_location_action), sheet -> {
            TextView result = StaffUi.muted(sheet, "");
            EditText reason = RecordUi.input(sheet, getString(R.string.action_reason_label), "", 0);
            for (String command : new String[]{"view", "request", "enable", "disable"}) {
                RecordUi.button(sheet, StaffDisplay.action(command), 0, v -> {
                    String why = normalized(reason.getText());
                    // Viewing needs no reason; request, enable and disable each do.
                    if (!"view".equals(command) && why == null) { result.setText("Enter a reason for this action."); return; }
                    result.setText(R.string.manager_location_loading);
                    runTask(() -> {
                        AdminApiClient client = buildClientFromStoredSession();
                        // Only enable looks up and cites the signed agreement, inside the same
                        // background task, so its errors reach the result line like any other.
                        return client.deviceLocation(enrollmentId, command, why, "enable".equals(command) ? agreement(client) : null);
                    }, answer -> result.setText(locationText(answer)), error -> result.setText(formatErrorMessage(error)));
                });
            }
        });
    }

    /** The customer's signed agreement, which enabling location must cite: its form, version and hash. */
    private JSONObject agreement(AdminApiClient client) throws Exception {
        // An empty form id fails before any network call.
        String formId = device.optString("form_id", "");
        if (formId.isBlank()) throw new IllegalArgumentException("This device has no enrollment form with an agreement.");
        JSONArray documents = client.fetchCustomerEnrollment(formId).getJSONObject("customer_enrollment").optJSONArray("documents");
        for (int index = 0; documents != null && index < documents.length(); index++) {
            JSONObject item = documents.optJSONObject(index);
            // The first document whose type matches the agreement slot's backend type is cited;
            // any later ones are ignored.
            if (item != null && DocumentSlot.AGREEMENT.backendDocumentType.equals(item.optString("document_type"))) {
                return new JSONObject().put("form_id", formId).put("document_version", item.optInt("document_version"))
                        .put("sha256", item.optString("sha256"));
            }
        }
        // Reached when the documents list is missing or holds no agreement.
        throw new IllegalArgumentException("Upload the customer's signed agreement before enabling location.");
    }

    /**
     * With enabled true, no location and a status, this gives "Location sharing on · <status
     * text>". With a location, it gives the state, then "latitude, longitude · date" on a second
     * line.
     */
    private static String locationText(JSONObject answer) {
        JSONObject location = answer.optJSONObject("location");
        String state = answer.optBoolean("enabled") ? "Location sharing on" : "Location sharing off";
        if (location == null) return state + (answer.has("status") ? " · " + StaffDisplay.command(answer.optString("status")) : "");
        return state + "\n" + location.optDouble("latitude") + ", " + location.optDouble("longitude")
                + " · " + OpsUi.date(location.optString("recorded_at", null));
    }

    private void recovery() {
        String enrollmentId = id();
        OpsUi.sheet(this, getString(R.string.recovery_title), sheet -> {
            StaffUi.muted(sheet, getString(R.string.recovery_staff_instructions));
            EditText challenge = RecordUi.input(sheet, getString(R.string.recovery_request_hint), "", 0);
            EditText reason = RecordUi.input(sheet, getString(R.string.action_reason_label), "", 0);
            TextView result = StaffUi.title(sheet, "", 22);
            OpsUi.primary(RecordUi.button(sheet, getString(R.string.recovery_issue), 0, v -> {
                String code = normalized(challenge.getText());
                String why = normalized(reason.getText());
                // Both the phone's challenge code and a reason are required; the issued
                // recovery_code from the server is then shown in the result title.
                if (code == null || why == null) { result.setText(R.string.recovery_input_error); return; }
                runTask(() -> buildClientFromStoredSession().issueOfflineRecovery(enrollmentId, code, why),
                        answer -> result.setText(getString(R.string.recovery_result, answer.optString("recovery_code"))),
                        error -> result.setText(formatErrorMessage(error)));
            }));
        });
    }

    private void openFinance() {
        String enrollmentId = id();
        // Opens the finance screen only when the device's finance answer holds a contract;
        // otherwise a toast says there is none.
        runTask(() -> buildClientFromStoredSession().financeForDevice(enrollmentId), answer -> {
            JSONObject contract = answer.optJSONObject("contract");
            if (contract == null) { showToast("No payment account for this device."); return; }
            startActivity(new Intent(this, FinanceActivity.class).putExtra("contract_id", contract.optString("contract_id")));
        }, this::failed);
    }

    private void failed(Exception error) {
        // When handleUnauthorized takes the error, nothing is written to the status line.
        if (handleUnauthorized(error)) return;
        text(R.id.actionStatusValue, formatErrorMessage(error));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, a cancelled scan and a missing intent. The scanned id then
        // goes through load's blank check.
        if (request != SCAN || result != RESULT_OK || data == null) return;
        load(data.getStringExtra(DeviceQrScanActivity.EXTRA_ENROLLMENT_ID));
    }
}
