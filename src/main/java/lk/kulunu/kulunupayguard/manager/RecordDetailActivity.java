/*
 * Shows one record, either a managed device or an enrollment form, loaded from the admin API, with
 * a header card, a row of tabs and a content area that render() rebuilds from the last loaded
 * JSON. load() fetches the record in the background, and for devices also fetches the payment
 * contract, then stores all three results together and renders. Edits, archive or restore, draft
 * deletion and document uploads each ask for a reason in a dialog, then either replace the record
 * in place, close the screen or reload it. Image thumbnails download on a small thread pool and
 * are tied to a generation counter, so results from an older render, a stop or a destroy are
 * dropped. The selected tab and the document slot awaiting a file pick are kept across activity
 * recreation.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordDetailActivity extends ManagerActivitySupport {
    /**
     * kind is either "device" or "form", as checked in onCreate. record holds the last successful
     * load or mutation result. finance is the device's contract, or null. financeUnavailable marks
     * a non-401 failure of the finance call.
     */
    private String kind; private String recordId; private JSONObject record; private JSONObject finance; private boolean financeUnavailable;
    /**
     * tab takes the values render() switches on: 0 overview, 1 customer, 2 files, 3 activity, 4
     * payments, 5 controls. generation is bumped by render, onStop and onDestroy to invalidate
     * in-flight thumbnails. activeDialog lets onDestroy dismiss whatever dialog is open.
     */
    private int tab; private int generation; private DocumentSlot pendingSlot; private AlertDialog activeDialog;
    /**
     * Two worker threads decode previews. The futures are kept so each render, stop or destroy can
     * cancel downloads that belong to views being thrown away.
     */
    private final ExecutorService previews = Executors.newFixedThreadPool(2); private final List<Future<?>> thumbnailTasks = new ArrayList<>();
    private TextView status; private LinearLayout identity; private LinearLayout content; private View refresh;
    private final List<Button> tabButtons = new ArrayList<>();
    @Override protected void onCreate(Bundle saved) { super.onCreate(saved);
        // The session check comes before reading any extras, so a signed-out user never sees
        // record content.
        if (!hasStoredSession()) { openLoginAndFinish(); return; }
        kind = getIntent().getStringExtra("kind"); recordId = getIntent().getStringExtra("record_id");
        // Any kind other than the two supported values, or an id that normalized rejects, closes
        // the screen before a layout is set. onResume then skips loading because content stays
        // null.
        if ((!"device".equals(kind) && !"form".equals(kind)) || normalized(recordId) == null) { finish(); return; }
        // FLAG_SECURE keeps customer details out of screenshots, screen recordings and the
        // recent-apps thumbnail.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_records);
        // The slot is stored with name(), so valueOf restores the same enum constant after process
        // death. Without this, a file picked after recreation would be ignored in
        // onActivityResult.
        if (saved != null) { tab = saved.getInt("tab"); String pending = saved.getString("pending_slot"); if (pending != null) pendingSlot = DocumentSlot.valueOf(pending); }
        LinearLayout root = findViewById(R.id.recordsRoot);
        String title = "device".equals(kind) ? "Device details" : "Enrollment details";
        refresh = OpsUi.headerAction(OpsUi.heading(root, title, null, RecordDetailActivity.this::finish),
                R.id.recordRefresh, R.drawable.ic_ops_sync, "Refresh record", view -> load());
        identity = new LinearLayout(this); identity.setId(R.id.staffRecordHeader); identity.setOrientation(LinearLayout.VERTICAL); root.addView(identity);
        status = RecordUi.text(root, "Loading…", 14); status.setId(R.id.recordsStatusText);
        HorizontalScrollView scroller = new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false); LinearLayout tabsRow = new LinearLayout(this);
        scroller.addView(tabsRow); root.addView(scroller);
        String[] labels = "device".equals(kind)
                ? new String[]{"Overview", "Payments", "Files", "Controls"}
                : new String[]{"Overview", "Customer", "Files", "Activity"};
        // Device records reuse render's shared values but expose payments (4) and controls (5) in
        // place of customer (1) and activity (3). For example, tapping the second device tab sets
        // tab to 4, and render routes that to payments().
        final int[] tabValues = "device".equals(kind) ? new int[]{0,4,2,5} : new int[]{0,1,2,3};
        int[] tabIds = "device".equals(kind)
                ? new int[]{R.id.recordTabOverview, R.id.recordTabPayments, R.id.recordTabDocuments, R.id.recordTabControls}
                : new int[]{R.id.recordTabOverview, R.id.recordTabCustomer, R.id.recordTabDocuments, R.id.recordTabActivity};
        StaffUi.tabs(tabsRow);
        for (int index = 0; index < labels.length; index++) {
            int value = tabValues[index];
            Button tabButton = new Button(this); tabButton.setText(labels[index]); tabButton.setTextSize(14); tabButton.setId(tabIds[index]); tabButton.setTag(value);
            // The tab value is stored as the button tag, so render() can re-highlight the right
            // button without keeping a separate index map.
            StaffUi.selected(tabButton, value == tab); tabsRow.addView(tabButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); tabButtons.add(tabButton);
            // Tab switches are ignored while a task runs, so the content is not rebuilt under a
            // pending save or load.
            tabButton.setOnClickListener(view -> { if (isTaskRunning()) return; tab = value; render(); });
        }
        content = new LinearLayout(this); content.setId(R.id.recordContent); content.setOrientation(LinearLayout.VERTICAL); root.addView(content);
        RecordUi.button(root, "Back", 0, view -> finish());
    }
    /**
     * The record reloads each time the screen returns to the foreground, for example after
     * recording a payment or viewing a document elsewhere. That keeps revisions and document lists
     * current.
     */
    @Override protected void onResume() { super.onResume(); if (content != null && !isTaskRunning()) load(); }
    private void load() { if (isTaskRunning()) return; status.setVisibility(View.VISIBLE); status.setText(record == null ? "Loading record…" : "Refreshing record…");
        // The record is fetched first. For devices, the contract is then fetched separately, and
        // only its "contract" object is kept.
        runTask(() -> { JSONObject loaded = buildClientFromStoredSession().getRecord(kind, recordId); JSONObject paymentDetails = null; boolean paymentUnavailable = false;
            // A 401 from the finance call is rethrown so the error path can run
            // handleUnauthorized. Any other failure only marks payments unavailable, so the record
            // still shows.
            if ("device".equals(kind)) try { paymentDetails = buildClientFromStoredSession().financeForDevice(recordId).optJSONObject("contract"); }
                catch (Exception exception) { if (exception instanceof AdminApiClient.AdminApiException
                        && ((AdminApiClient.AdminApiException) exception).getStatusCode() == 401) throw exception; paymentUnavailable = true; }
            return new Detail(loaded, paymentDetails, paymentUnavailable); }, result -> { record = result.record(); finance = result.finance(); financeUnavailable = result.unavailable(); render(); },
        error -> { if (!handleUnauthorized(error)) { status.setVisibility(View.VISIBLE); status.setText(formatErrorMessage(error) + (record == null ? "" : " Showing previously loaded information.")); } }); }
    /**
     * Both helpers return null before the first load or when the record lacks that nested object.
     * Device records may still carry a linked form, and form records a device.
     */
    private JSONObject form() { return record == null ? null : record.optJSONObject("customer_enrollment"); } private JSONObject device() { return record == null ? null : record.optJSONObject("device"); }
    private boolean archived() { return record != null && !record.isNull("archived_at"); }
    /**
     * A missing field, a JSON null or a non-string-convertible value shows "Unavailable". Fields
     * whose names contain "heartbeat" or "sync", such as last_policy_sync_at, are passed through
     * OpsUi.date.
     */
    private void line(String label, JSONObject object, String field) { String value = "Unavailable"; if (object != null && !object.isNull(field)) value = object.optString(field, "Unavailable"); if (field.contains("heartbeat") || field.contains("sync")) value = OpsUi.date(value); RecordUi.text(content, label + ": " + value, 15); }
    /**
     * The generation is bumped and old thumbnail tasks are cancelled before the views are cleared,
     * so no stale preview lands in the new content. Tab 0 and any unrecognised value fall through
     * to the overview.
     */
    private void render() { generation++; for (Future<?> task : thumbnailTasks) task.cancel(true); thumbnailTasks.clear(); content.removeAllViews(); if (record == null) return; status.setText(archived() ? "Archived record" : ""); status.setVisibility(archived() ? View.VISIBLE : View.GONE); renderIdentity(); for (int index = 0; index < tabButtons.size(); index++) { Button button = tabButtons.get(index); int value = (Integer) button.getTag(); StaffUi.selected(button, tab == value); button.setContentDescription(button.getText() + (tab == value ? ", selected" : "")); } switch (tab) { case 1: customer(); break; case 2: documents(); break; case 3: activity(); break; case 4: payments(); break; case 5: controls(); break; default: overview(); } }
    private void overview() {
        if ("device".equals(kind)) { deviceOverview(); return; }
        // This branch serves form records that are linked to a device. It shows the device's
        // reported state and management report, plus a shortcut to that enrollment's device
        // controls.
        JSONObject device = device(); JSONObject form = form(); if (device != null) { line("Enrollment", device, "enrollment_id"); line("Reported model", device, "device_model"); line("Android", device, "android_version"); line("Management provider", device, "management_provider"); line("Device policy state", device, "desired_state"); line("Last heartbeat", device, "last_heartbeat_at"); line("Last policy sync", device, "last_policy_sync_at"); JSONObject management = device.optJSONObject("management"); JSONObject report = management == null ? null : management.optJSONObject("report"); RecordUi.text(content, "Device Owner reported: " + (report == null ? "Unavailable" : report.optBoolean("is_device_owner")) + "\nManagement report fresh: " + (management != null && management.optBoolean("fresh")), 15); RecordUi.button(content, "Open device controls", 0, view -> startActivity(new Intent(this, DeviceOperationsActivity.class).putExtra("exact_enrollment_id", device.optString("enrollment_id")))); }
        if (form != null) {
            line("Enrollment form", form, "form_id"); line("Form status", form, "status"); line("Recorded brand", form, "product_brand"); line("Recorded model", form, "product_model"); line("Recorded IMEI", form, "product_imei");
            // Corrections on this screen are blocked for an archived form: customer() hides the
            // edit button and documents() hides upload buttons.
            if (!form.isNull("archived_at")) RecordUi.text(content, "The enrollment form is archived. Restore its form record before making corrections.", 15);
            if (device != null) RecordUi.button(content, "Open enrollment form", 0, view -> startActivity(new Intent(this, RecordDetailActivity.class).putExtra("kind", "form").putExtra("record_id", form.optString("form_id"))));
        } else RecordUi.text(content, "No enrollment form is linked to this device. Documents cannot be matched by customer name or phone number.", 15);
        // Linked devices are listed only when the record has no device object of its own. An entry
        // with a null desired_state has not activated yet, so it is shown as text rather than as a
        // button.
        JSONArray linkedDevices = record.optJSONArray("linked_devices"); if (device == null && linkedDevices != null) for (int index = 0; index < linkedDevices.length(); index++) { JSONObject linked = linkedDevices.optJSONObject(index); if (linked == null) continue; String deviceId = linked.optString("enrollment_id"); if (linked.isNull("desired_state")) RecordUi.text(content, deviceId + " · Waiting for phone activation", 15); else RecordUi.button(content, "Open linked enrollment " + deviceId, 0, view -> startActivity(new Intent(this, RecordDetailActivity.class).putExtra("kind", "device").putExtra("record_id", deviceId))); }
        if ("admin".equals(configRepository.getStaffRole())) {
            // Archiving sends archive_revision, not revision, and the opposite of the current
            // archived state. The same button therefore toggles between archive and restore.
            RecordUi.button(content, archived() ? "Restore record" : "Archive record", R.id.recordArchive, view -> reasonDialog(archived() ? "Restore record" : "Archive record", archived() ? "Return this record to current lists." : "Hide this record from current lists. The phone stays managed and its history is retained. Unused activation sessions will be cancelled.", (reason, dialog) -> mutate(() -> buildClientFromStoredSession().archiveRecord(kind, recordId, new JSONObject().put("revision", record.getInt("archive_revision")).put("archived", !archived()).put("reason", reason)), dialog)));
            // Deletion is offered only to admins, and only for a form in DRAFT status with no
            // linked devices, as an empty or missing linked_devices array.
            if ("form".equals(kind) && form != null && "DRAFT".equals(form.optString("status")) && (linkedDevices == null || linkedDevices.length() == 0)) RecordUi.button(content, "Delete unused draft", R.id.recordDelete, view -> reasonDialog("Delete unused draft", "Remove this unused draft from the list. A deletion entry and uploaded-file history will be retained.", (reason, dialog) -> mutate(() -> buildClientFromStoredSession().deleteDraft(recordId, new JSONObject().put("revision", record.getInt("revision")).put("reason", reason)), dialog)));
        }
    }
    private void customer() {
        JSONObject form = form();
        // A device record without a linked form falls back to the device's own customer fields.
        // That source stores the phone under customer_phone instead of contact_number.
        JSONObject source = form == null ? device() : form;
        line("Customer name", source, "customer_name");
        line("Contact number", source, form == null ? "customer_phone" : "contact_number");
        if (form != null) {
            // The address and ID fields exist only on forms, so device-only records show just name
            // and phone.
            String[] optionalFields = {"nic", "province", "district", "city", "address", "note"};
            for (String field : optionalFields) line(field.equals("nic") ? "National ID" : StaffDisplay.field(field), form, field);
        }
        JSONObject guarantor = form == null ? null : form.optJSONObject("guarantor");
        if (guarantor != null) {
            LinearLayout card = RecordUi.card(content);
            RecordUi.text(card, "Guarantor", 18);
            RecordUi.text(card, guarantor.optString("full_name"), 16);
            RecordUi.text(card, guarantor.optString("phone"), 15);
            if (!guarantor.optString("relationship").isEmpty()) RecordUi.text(card, guarantor.optString("relationship"), 14);
            // The guarantor's ID number and address start collapsed behind a toggle button. The
            // toggle is created only if at least one of them is non-empty.
            if (!guarantor.optString("nic").isEmpty() || !guarantor.optString("address").isEmpty()) {
                LinearLayout identityDetails = new LinearLayout(this);
                identityDetails.setOrientation(LinearLayout.VERTICAL); identityDetails.setVisibility(View.GONE);
                RecordUi.button(card, "Identity details", 0, view -> identityDetails.setVisibility(identityDetails.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
                card.addView(identityDetails);
                if (!guarantor.optString("nic").isEmpty()) RecordUi.text(identityDetails, "National ID: " + guarantor.optString("nic"), 14);
                if (!guarantor.optString("address").isEmpty()) RecordUi.text(identityDetails, "Address: " + guarantor.optString("address"), 14);
            }
        }
        // Editing is hidden when either the record itself or its linked form is archived.
        if (!archived() && (form == null || form.isNull("archived_at"))) RecordUi.button(content, "Edit customer details", R.id.recordEdit, view -> editCustomer());
    }
    private void editCustomer() {
        LinearLayout holder = new LinearLayout(this); holder.setOrientation(LinearLayout.VERTICAL); holder.setPadding(24, 8, 24, 8); JSONObject form = form(); JSONObject source = form == null ? device() : form;
        String[] fields = form == null ? new String[]{"customer_name", "contact_number"} : new String[]{"customer_name", "contact_number", "province", "district", "city", "address", "note"};
        // Inputs are keyed by the form-side field names. Only the prefill lookup maps
        // contact_number to customer_phone for device-only records, so the changes object always
        // uses form names.
        Map<String, EditText> inputs = new LinkedHashMap<>(); for (String field : fields) { String backendField = form == null && field.equals("contact_number") ? "customer_phone" : field; String hint = StaffDisplay.field(field); String value = source.isNull(backendField) ? "" : source.optString(backendField, ""); inputs.put(field, RecordUi.input(holder, hint, value, 0)); }
        // The error view is added last, so showDialogError can find it by id inside this dialog.
        EditText comment = RecordUi.input(holder, "Reason for correction", "", 0); addDialogError(holder);
        ScrollView scroller = new ScrollView(this); scroller.addView(holder);
        AlertDialog dialog = OpsUi.dialog(this).setTitle("Edit customer details").setView(scroller).setNegativeButton(android.R.string.cancel, null).setPositiveButton("Save", null).create();
        // The Save click is attached after show to replace AlertDialog's default handler, which
        // would dismiss the dialog even when validation fails.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // A reason must be at least 3 characters after trimming. For example, "ok " trims to 2
            // characters and is rejected.
            if (isTaskRunning()) return; String reason = comment.getText().toString().trim(); if (reason.length() < 3) { comment.setError("Enter a reason"); return; }
            // The payload carries the record's current revision with the reason and every field's
            // trimmed text, including unchanged ones. A JSON failure here, such as a missing
            // revision, is shown in the status line and the dialog stays open.
            try { JSONObject changes = new JSONObject(); for (String field : fields) changes.put(field, inputs.get(field).getText().toString().trim()); JSONObject payload = new JSONObject().put("revision", record.getInt("revision")).put("reason", reason).put("changes", changes); mutate(() -> buildClientFromStoredSession().updateRecord(kind, recordId, payload), dialog); } catch (Exception error) { status.setText(formatErrorMessage(error)); }
        })); showDialog(dialog);
    }
    /**
     * Callback for reasonDialog. It receives the validated reason and the dialog, so the action
     * can disable, re-enable or dismiss it.
     */
    private interface ReasonAction { void run(String reason, AlertDialog dialog); }
    private void reasonDialog(String title, String message, ReasonAction action) {
        LinearLayout holder = new LinearLayout(this); holder.setOrientation(LinearLayout.VERTICAL); holder.setPadding(24, 8, 24, 8); RecordUi.text(holder, message, 15); EditText comment = RecordUi.input(holder, "Reason", "", 0); addDialogError(holder);
        AlertDialog dialog = OpsUi.dialog(this).setTitle(title).setView(holder).setNegativeButton(android.R.string.cancel, null).setPositiveButton("Confirm", null).create();
        // This uses the same show-then-override pattern as the edit dialog. The action runs only
        // with a reason of 3 or more characters and when no task is running.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { if (isTaskRunning()) return; String reason = comment.getText().toString().trim(); if (reason.length() < 3) { comment.setError("Enter a reason"); return; } action.run(reason, dialog); })); showDialog(dialog);
    }
    private void addDialogError(LinearLayout holder) {
        // The polite live region makes screen readers announce the error when its text changes.
        TextView error = RecordUi.text(holder, "", 16); error.setId(R.id.staffDialogError); error.setTextColor(getColor(R.color.ops_error)); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }
    private void showDialogError(AlertDialog dialog, String message) {
        TextView error = dialog.findViewById(R.id.staffDialogError);
        // requestRectangleOnScreen scrolls the error into view inside a scrolling dialog. Without
        // it, a long form could hide the message.
        if (error != null) { error.setText(message); error.requestRectangleOnScreen(new Rect(0, 0, error.getWidth(), error.getHeight()), false); }
    }
    private void showDialog(AlertDialog dialog) {
        activeDialog = dialog;
        // The dismiss listener clears activeDialog only when it still points at this dialog, so a
        // later dialog is not forgotten when an earlier one closes.
        dialog.setOnDismissListener(ignored -> { if (activeDialog == dialog) activeDialog = null; });
        dialog.show();
        // The dialog gets its own window, which needs FLAG_SECURE separately from the activity's
        // window.
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
    private void mutate(TaskAction<JSONObject> action, AlertDialog dialog) {
        // Confirm is disabled before the task starts to block a double submit, and it is
        // re-enabled only on error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); status.setVisibility(View.VISIBLE); status.setText("Saving…");
        // A bare {"ok": true} response closes the screen; anything else is the updated record.
        runTask(action, result -> { dialog.dismiss(); if (result.optBoolean("ok") && result.length() == 1) finish(); else { record = result; render(); } },
            error -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); if (handleUnauthorized(error)) { dialog.dismiss(); return; } String message = formatErrorMessage(error); status.setVisibility(View.VISIBLE); status.setText(message); showDialogError(dialog, message); });
    }
    private void documents() {
        // Documents belong to the enrollment form, so a device record without a linked form has
        // nothing to show here.
        JSONObject form = form(); if (form == null) { RecordUi.text(content, "No linked enrollment documents are available.", 16); return; }
        // Each slot in DocumentSlot order gets a card. The guarantor slot is skipped unless a
        // guarantor exists or one is required. When several documents share a type, the loop keeps
        // the last one. The guarantor slot always counts as required once shown, and only image
        // MIME types get a thumbnail.
        JSONArray documents = form.optJSONArray("documents"); for (DocumentSlot slot : DocumentSlot.values()) { if (slot == DocumentSlot.GUARANTOR && (form.optJSONObject("guarantor") == null && !form.optBoolean("guarantor_required"))) continue; LinearLayout card = RecordUi.card(content); RecordUi.text(card, getString(slot.titleResId), 16); JSONObject current = null; if (documents != null) for (int index = 0; index < documents.length(); index++) { JSONObject item = documents.optJSONObject(index); if (item != null && slot.backendDocumentType.equals(item.optString("document_type"))) current = item; } if (current == null) { boolean required = slot.required || slot == DocumentSlot.GUARANTOR; RecordUi.text(card, required ? "Required file missing" : "Optional · no file uploaded", 14).setTextColor(getColor(required ? R.color.ops_warning : R.color.ops_muted)); } else { RecordUi.text(card, "Current · version " + current.optInt("document_version"), 14).setTextColor(getColor(R.color.ops_success)); RecordUi.text(card, current.optString("original_file_name"), 14); RecordUi.text(card, "Uploaded by " + current.optString("uploaded_by") + " · " + OpsUi.date(current.optString("updated_at")), 13); if (current.optString("mime_type").startsWith("image/")) thumbnail(card, form.optString("form_id"), slot, current); final JSONObject openCurrent = current; OpsUi.primary(RecordUi.button(card, "Preview current file", 0, view -> openDocument(form, slot, openCurrent))); JSONArray versions = current.optJSONArray("versions"); if (versions != null && versions.length() > 0) { LinearLayout versionList = new LinearLayout(this); versionList.setOrientation(LinearLayout.VERTICAL); versionList.setVisibility(View.GONE); RecordUi.button(card, "Version history (" + versions.length() + ")", 0, view -> versionList.setVisibility(versionList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)); card.addView(versionList); for (int index = 0; index < versions.length(); index++) { JSONObject version = versions.optJSONObject(index); if (version == null) continue; RecordUi.button(versionList, "View version " + version.optInt("document_version") + (version.optInt("document_version") == current.optInt("document_version") ? " · current" : ""), 0, view -> openDocument(form, slot, version)); RecordUi.text(versionList, version.optString("uploaded_by") + " · " + OpsUi.date(version.optString("created_at")) + (version.isNull("change_reason") ? "" : "\n" + version.optString("change_reason")), 13); } } }
            // Setting pendingSlot before launching the picker tells onActivityResult which slot
            // the chosen file is for. The picker accepts images and PDFs, and request code 8511
            // pairs with the check there.
            if (!archived() && form.isNull("archived_at")) RecordUi.button(card, current == null ? "Upload file" : "Replace file · keep history", 0, view -> { pendingSlot = slot; Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"}).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); try { startActivityForResult(picker, 8511); } catch (ActivityNotFoundException error) { showToast("No file picker is available."); } }); } }
    // Previews from an older render (generation changed) are discarded.
    private void thumbnail(LinearLayout card, String formId, DocumentSlot slot, JSONObject version) { ImageView image = new ImageView(this); image.setContentDescription("Image preview"); image.setScaleType(ImageView.ScaleType.FIT_CENTER); card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RecordUi.dp(this, 140))); int capturedGeneration = generation; AdminApiClient client = buildClientFromStoredSession(); thumbnailTasks.add(previews.submit(() -> { File temp = null; try { File directory = new File(getCacheDir(), "record-previews"); temp = client.downloadRecordDocument(directory, formId, slot.backendDocumentType, version.optInt("document_version"), version.optString("sha256")); Bitmap bitmap = DocumentPreview.decodeImage(temp, 300); postWhileAlive(() -> { if (capturedGeneration == generation && tab == 2) image.setImageBitmap(bitmap); else bitmap.recycle(); }); } catch (Exception ignored) { postWhileAlive(() -> { if (capturedGeneration == generation) image.setVisibility(View.GONE); }); } finally { if (temp != null) temp.delete(); } })); }
    /**
     * The viewer receives the form, type, version, sha256, MIME type and file name, so it can
     * fetch that exact version itself.
     */
    private void openDocument(JSONObject form, DocumentSlot slot, JSONObject version) { startActivity(new Intent(this, DocumentViewerActivity.class).putExtra("form_id", form.optString("form_id")).putExtra("document_type", slot.backendDocumentType).putExtra("version", version.optInt("document_version")).putExtra("sha256", version.optString("sha256")).putExtra("mime_type", version.optString("mime_type")).putExtra("file_name", version.optString("original_file_name"))); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // The result is dropped unless it answers request 8511 with a URI, a pending slot and a
        // loaded form. The slot is cleared at once, so a repeat delivery cannot reuse it.
        super.onActivityResult(request, result, data); if (request != 8511 || result != RESULT_OK || data == null || data.getData() == null || pendingSlot == null || form() == null) return; Uri uri = data.getData(); DocumentSlot slot = pendingSlot; pendingSlot = null;
        // The form id is read when Confirm is pressed, after the dialog was shown for the reason.
        reasonDialog("Upload document", "Previous versions remain in the record history.", (reason, dialog) -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); String formId = form().optString("form_id");
            // Without a display name from the provider, the upload is named "document". Without a
            // provider MIME type, the fallback below is application/octet-stream.
            runTask(() -> { String type = getContentResolver().getType(uri); String name = "document";
                try (Cursor cursor = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); }
                // The size is checked before each chunk is written, so reading stops as soon as
                // the total would pass 12 MiB (12,582,912 bytes). For example, 12,580,000 bytes
                // read plus an 8,192-byte chunk aborts the read.
                byte[] bytes; try (InputStream input = getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) { if (input == null) throw new java.io.IOException("File unavailable"); byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > 12 * 1024 * 1024) throw new IllegalArgumentException("Choose a file smaller than 12 MB"); output.write(buffer, 0, read); } bytes = output.toByteArray(); }
                // After a successful upload the whole record is reloaded, so the new version and
                // its history come from the server.
                return buildClientFromStoredSession().replaceDocument(formId, slot, name, type == null ? "application/octet-stream" : type, bytes, reason); },
                replaced -> { dialog.dismiss(); load(); }, error -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); if (!handleUnauthorized(error)) { status.setText(formatErrorMessage(error)); showDialogError(dialog, formatErrorMessage(error)); } else dialog.dismiss(); }); });
    }
    /**
     * Record activity is always listed, with a placeholder when the list is empty. Device command
     * activity follows under its own heading only when present.
     */
    private void activity() { JSONArray activities = record.optJSONArray("activity"); if (activities == null || activities.length() == 0) RecordUi.text(content, "No record activity yet.", 15); if (activities != null) for (int index = 0; index < activities.length(); index++) { JSONObject activity = activities.optJSONObject(index); if (activity != null) StaffUi.activity(RecordUi.card(content), activity); } JSONArray deviceActivities = record.optJSONArray("device_activity"); if (deviceActivities != null && deviceActivities.length() > 0) { RecordUi.text(content, "Device activity", 20); for (int index = 0; index < deviceActivities.length(); index++) { JSONObject activity = deviceActivities.optJSONObject(index); if (activity == null) continue; RecordUi.text(content, StaffDisplay.action(activity.optString("action")) + " · " + activity.optString("requested_by") + "\n" + OpsUi.date(activity.optString("created_at")), 14); } } }
    /**
     * The header is filled only when the record has a device. The "null" comparison covers
     * org.json's optString, which returns the text "null" for a JSON null. The IMEI falls back to
     * the form's recorded IMEI when the device has none.
     */
    private void renderIdentity() { identity.removeAllViews(); JSONObject currentDevice = device(); JSONObject currentForm = form(); if (currentDevice == null) return; StaffUi.title(identity, currentDevice.optString("customer_name", "Customer"), 20); String phone = currentDevice.optString("customer_phone", ""); if (!phone.isBlank() && !phone.equals("null")) StaffUi.muted(identity, phone); LinearLayout card = RecordUi.card(identity); card.setBackgroundResource(R.drawable.devicavo_hero); StaffUi.title(card, currentDevice.optString("friendly_model", currentDevice.optString("device_model", "Model unavailable")), 18).setTextColor(Color.WHITE); StaffUi.muted(card, "IMEI: " + OpsUi.maskImei(currentDevice.optString("imei", currentForm == null ? "" : currentForm.optString("product_imei")))).setTextColor(0xffc7dbe5); StaffUi.badge(RecordUi.text(card, "", 14), "Policy · " + StaffDisplay.policy(currentDevice.optString("desired_state")), "RESTRICTED".equals(currentDevice.optString("desired_state"))); String heartbeat = currentDevice.optString("last_heartbeat_at", ""); StaffUi.muted(card, (StaffDisplay.recent(heartbeat) ? "Seen recently" : "Last contact") + " · " + OpsUi.date(heartbeat)).setTextColor(0xffc7dbe5); }
    /**
     * Only commands still REQUESTED or DISPATCHED, or ones that FAILED, produce a card. Other
     * statuses are considered settled.
     */
    private void pendingCommand() { JSONObject command = device() == null ? null : device().optJSONObject("latest_command"); if (command == null) return; String state = command.optString("status"); if (!Set.of("REQUESTED", "DISPATCHED", "FAILED").contains(state)) return; LinearLayout card = RecordUi.card(content); StaffUi.title(card, StaffDisplay.command(state), 16); StaffUi.muted(card, "FAILED".equals(state) ? "Refresh the device and review the command before trying again." : "The request is saved. The phone must confirm before it is shown as applied."); }
    /**
     * When the finance fetch failed, a retry hint replaces the account summary. Otherwise
     * StaffUi.finance receives the contract, which may be null.
     */
    private void paymentCard() { if (financeUnavailable) { LinearLayout card = RecordUi.card(content); StaffUi.title(card, "Customer account", 17); StaffUi.muted(card, "Payment information could not be refreshed. Refresh the record to try again."); } else StaffUi.finance(content, finance); }
    /**
     * The recent list shows at most 3 entries, taking device activity first and falling back to
     * record activity when that list is empty. The two link buttons switch in place to the
     * customer (1) and activity (3) views.
     */
    private void deviceOverview() { pendingCommand(); paymentCard(); if (finance != null) OpsUi.primary(RecordUi.button(content, "Open payment account", 0, view -> openFinance())); LinearLayout activityCard = RecordUi.card(content); activityCard.setId(R.id.staffOverviewActivity); StaffUi.title(activityCard, "Recent activity", 17); JSONArray activity = record.optJSONArray("device_activity"); if (activity == null || activity.length() == 0) activity = record.optJSONArray("activity"); if (activity == null || activity.length() == 0) StaffUi.muted(activityCard, "No activity recorded yet."); else for (int index = 0; index < Math.min(activity.length(), 3); index++) { JSONObject item = activity.optJSONObject(index); if (item != null) StaffUi.activity(activityCard, item); } OpsUi.link(RecordUi.button(content, "Customer details", R.id.recordTabCustomer, view -> { tab = 1; render(); })); OpsUi.link(RecordUi.button(content, "All activity", R.id.recordTabActivity, view -> { tab = 3; render(); })); JSONObject linkedForm = form(); if (linkedForm != null) RecordUi.button(content, "Enrollment record", 0, view -> startActivity(new Intent(this, RecordDetailActivity.class).putExtra("kind", "form").putExtra("record_id", linkedForm.optString("form_id")))); }
    private void openFinance() { if (finance != null) startActivity(new Intent(this, FinanceActivity.class).putExtra("contract_id", finance.optString("contract_id"))); }
    /**
     * Recording a payment is offered only for an ACTIVE contract with an outstanding amount above
     * zero. Amounts are stored in minor units and formatted by FinanceMoney.
     */
    private void payments() { paymentCard(); if (finance == null) return; if ("ACTIVE".equals(finance.optString("status")) && finance.optLong("outstanding_minor") > 0) OpsUi.primary(RecordUi.button(content, "Record payment", R.id.paymentRecordAction, view -> startActivity(RecordPaymentActivity.intent(this, finance)))); OpsUi.link(RecordUi.button(content, "Open payment account", 0, view -> openFinance())); LinearLayout plan = RecordUi.card(content); StaffUi.title(plan, "Payment plan", 17); StaffUi.line(plan, "Phone total", FinanceMoney.format(finance.optLong("total_price_minor"))); StaffUi.line(plan, "Deposit", FinanceMoney.format(finance.optLong("upfront_minor"))); StaffUi.line(plan, "Instalments", String.valueOf(finance.optInt("installment_count"))); JSONArray installments = finance.optJSONArray("installments"); if (installments != null) for (int index = 0; index < installments.length(); index++) { JSONObject installment = installments.optJSONObject(index); if (installment != null) StaffUi.line(plan, StaffDisplay.calendar(installment.optString("due_date")), FinanceMoney.format(installment.optLong("amount_minor"))); } }
    /**
     * A focus value such as "lock" or "release" is sent as requested_action. A null focus opens
     * the controls screen for this enrollment without a preselected action.
     */
    private void openControls(String focus) { Intent intent = new Intent(this, DeviceOperationsActivity.class).putExtra("exact_enrollment_id", recordId); if (focus != null) intent.putExtra("requested_action", focus); startActivity(intent); }
    /**
     * Lock, unlock and status links are shown to every role. Lock-screen settings, release and
     * archive are shown only when the staff role is "admin".
     */
    private void controls() {
        pendingCommand();
        boolean admin = "admin".equals(configRepository.getStaffRole());
        LinearLayout actions = RecordUi.card(content);
        StaffUi.title(actions, "Device controls", 18);
        RecordUi.button(actions, "Lock device", 0, view -> openControls("lock"));
        RecordUi.button(actions, "Unlock device", 0, view -> openControls("unlock"));
        if (admin) RecordUi.button(actions, "Lock screen and reminders", 0, view -> startActivity(new Intent(this, ExperienceSettingsActivity.class).putExtra("enrollment_id", recordId)));
        RecordUi.button(actions, "View command status", 0, view -> openControls(null));
        LinearLayout detailsCard = RecordUi.card(content);
        StaffUi.title(detailsCard, "Device information", 17);
        StaffUi.line(detailsCard, "Android", device().optString("android_version", "Unavailable"));
        StaffUi.line(detailsCard, "Enrollment", recordId);
        if (admin) {
            LinearLayout release = RecordUi.card(content);
            StaffUi.title(release, "Release device", 17);
            StaffUi.muted(release, "Ending management keeps customer documents and payment history.");
            OpsUi.danger(RecordUi.button(release, "Release from management", 0, view -> openControls("release")));
            // Archiving from Controls builds the same request as the overview, with
            // archive_revision and the flipped archived flag, but with device-specific dialog
            // text.
            RecordUi.button(content, archived() ? "Restore record" : "Archive record", R.id.recordArchive, view -> reasonDialog(archived() ? "Restore record" : "Archive record", "The phone stays managed. Record history is retained.", (reason, dialog) -> mutate(() -> buildClientFromStoredSession().archiveRecord(kind, recordId, new JSONObject().put("revision", record.getInt("archive_revision")).put("archived", !archived()).put("reason", reason)), dialog)));
        }
    }
    /**
     * Refresh is disabled while any task runs, which matches load()'s own isTaskRunning guard.
     */
    @Override protected void onBusyChanged(boolean busy) { super.onBusyChanged(busy); if (refresh != null) refresh.setEnabled(!busy); }
    /**
     * Only the tab and the pending slot are saved. The record itself is fetched again by onResume
     * after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putInt("tab", tab); if (pendingSlot != null) state.putString("pending_slot", pendingSlot.name()); super.onSaveInstanceState(state); }
    /**
     * Bumping the generation makes any thumbnail that finishes while stopped skip the image. The
     * list is left for the next render to clear.
     */
    @Override protected void onStop() { generation++; for (Future<?> task : thumbnailTasks) task.cancel(true); super.onStop(); }
    /**
     * The dismiss listener is removed before dismissing, so the closing dialog does not touch
     * activeDialog during teardown. shutdownNow interrupts downloads still running on the pool.
     */
    @Override protected void onDestroy() { generation++; for (Future<?> task : thumbnailTasks) task.cancel(true); previews.shutdownNow(); if (activeDialog != null) { activeDialog.setOnDismissListener(null); activeDialog.dismiss(); activeDialog = null; } super.onDestroy(); }
    /**
     * Holds the record, the finance contract and the finance-failure flag from one load, so the
     * success callback can assign all three together.
     */
    private record Detail(JSONObject record, JSONObject finance, boolean unavailable) { }
}
