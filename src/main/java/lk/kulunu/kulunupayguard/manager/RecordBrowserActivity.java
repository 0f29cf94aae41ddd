/*
 * Shows a paged, filterable list of device or customer records from the manager API, with links to
 * open a record, scan a device QR code or start enrolment. The inline filter panel, the filter
 * sheet, the shortcut chips and the debounced search box all lead to load(). load() reads the
 * current selections, highlights the matching chip and runs a background listRecords call at the
 * current offset, which moves in steps of 30. While a task is running, load() only sets
 * pendingSearch, and onBusyChanged starts the search again once the task ends. Spinner positions,
 * search text, offset and panel visibility are carried across recreation in the saved-instance
 * bundle.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordBrowserActivity extends ManagerActivitySupport {
    /**
     * Indexed by status spinner position, so the order must match that spinner's labels: position
     * 2 ("Restricted") maps to RESTRICTED, and position 0 ("All statuses") gives the empty value
     * that the "All" chip check treats as unfiltered.
     */
    private static final String[] STATES = {"", "ACTIVE", "RESTRICTED", "GRACE",
            "RELEASED", "DRAFT", "PENDING_REVIEW"};
    /**
     * Main-thread handler that runs the debounced search and deferred reloads; onDestroy clears it
     * so nothing runs after the activity is gone.
     */
    private final Handler debounce = new Handler(Looper.getMainLooper());
    /**
     * A new query makes the current page position meaningless, so the search always restarts at
     * offset 0.
     */
    private final Runnable searchTask = () -> { offset = 0; load(); };
    private TextView heading;
    private Spinner kind;
    private Spinner archive;
    private Spinner status;
    private Spinner connectivity;
    private EditText search;
    private TextView message;
    private Button previous;
    private Button next;
    private Button apply;
    private OpsRecordAdapter adapter;
    /**
     * Start index of the page being shown; Previous clamps it at 0 and Next adds 30.
     */
    private int offset;
    /**
     * Count reported by the last successful response (0 if the field is absent); it drives the
     * Next button and pager visibility.
     */
    private int total;
    /**
     * Set when load() is refused because a task is busy, or when a response arrives for an
     * outdated query; onBusyChanged consumes it.
     */
    private boolean pendingSearch;
    private boolean filtersVisible;
    private Dialog filterSheet;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session no views are built, which is why onResume, onBusyChanged and
        // onSaveInstanceState check their fields for null before touching views.
        if (!hasStoredSession()) { openLoginAndFinish(); return; }
        setContentView(R.layout.activity_records);
        LinearLayout mobileRoot = findViewById(R.id.recordsRoot);
        heading = OpsUi.heading(mobileRoot, "Devices", null, null);
        // RecordUi.search turns off view state saving, so the text is restored here from the
        // bundle key written in onSaveInstanceState.
        search = RecordUi.search(mobileRoot, "Name, phone or IMEI",
                savedInstanceState != null ? savedInstanceState.getString("search", "") : "",
                R.id.recordsSearch);
        // The IME search action runs the search immediately, cancelling the
        // pending debounce first.
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((view, action, event) -> {
            debounce.removeCallbacks(searchTask);
            offset = 0;
            load();
            return true;
        });
        OpsUi.headerAction(heading, R.id.opsFiltersToggle, R.drawable.ic_staff_filters,
                "Filter devices and records", view -> toggleFilters());
        OpsUi.headerAction(heading, 0, R.drawable.ic_ops_scan, "Scan device QR", view ->
                startActivity(new Intent(this, DeviceQrScanActivity.class)
                        .putExtra("workspace_scan", true)));
        LinearLayout filters = new LinearLayout(this);
        filters.setId(R.id.opsFilters);
        filters.setOrientation(LinearLayout.VERTICAL);
        mobileRoot.addView(filters);
        kind = RecordUi.spinner(filters, "Record type",
                new String[]{"Devices", "Customer records"}, R.id.recordsKind);
        archive = RecordUi.spinner(filters, "Visibility",
                new String[]{"Current records", "Archived records", "All records"},
                R.id.recordsArchive);
        status = RecordUi.spinner(filters, "Status",
                new String[]{"All statuses", "Active", "Restricted", "Grace", "Released", "Draft", "Pending review"},
                R.id.recordsStatus);
        connectivity = RecordUi.spinner(filters, "Last confirmed contact · devices",
                new String[]{"Any contact time", "Seen in last 15 minutes", "Not seen in last 15 minutes"},
                R.id.recordsConnectivity);
        // A restored bundle takes precedence; otherwise an initial_kind extra of "form" preselects
        // "Customer records" (position 1).
        if (savedInstanceState != null) {
            kind.setSelection(savedInstanceState.getInt("kind"));
            archive.setSelection(savedInstanceState.getInt("archive"));
            status.setSelection(savedInstanceState.getInt("status"));
            connectivity.setSelection(savedInstanceState.getInt("connectivity"));
            offset = savedInstanceState.getInt("offset");
            filtersVisible = savedInstanceState.getBoolean("filters");
        } else if ("form".equals(getIntent().getStringExtra("initial_kind"))) {
            kind.setSelection(1);
        }
        filters.setVisibility(filtersVisible ? View.VISIBLE : View.GONE);
        // Cancels any queued debounced search so it cannot fire a second request, returns to the
        // first page and folds the panel away.
        apply = RecordUi.button(filters, "Apply filters", R.id.recordsApply, view -> {
            debounce.removeCallbacks(searchTask); offset = 0; load();
            filtersVisible = false; filters.setVisibility(View.GONE);
        });
        RecordUi.text(filters, "Recent contact is an observation; it does not guarantee a phone is reachable now.", 13);
        HorizontalScrollView shortcuts = new HorizontalScrollView(this);
        shortcuts.setHorizontalScrollBarEnabled(false);
        LinearLayout shortcutRow = new LinearLayout(this);
        shortcutRow.setId(R.id.staffDeviceChips);
        shortcuts.addView(shortcutRow);
        mobileRoot.addView(shortcuts);
        String[] labels = {"All", "Recent contact", "Not seen recently", "Restricted"};
        // Each chip resets record type to Devices and sets one filter: chip 0 clears status and
        // contact, chip 1 selects contact position 1 (recent), chip 2 selects position 2 (stale),
        // and chip 3 selects status position 2 (RESTRICTED) with any contact time. Archive
        // visibility is left as it is.
        for (int index = 0; index < labels.length; index++) {
            Button shortcut = new Button(this);
            shortcut.setText(labels[index]);
            StaffUi.selected(shortcut, false);
            shortcutRow.addView(shortcut);
            final int shortcutIndex = index;
            shortcut.setOnClickListener(view -> {
                // Taps are ignored while a request is running.
                if (isTaskRunning()) return;
                kind.setSelection(0); status.setSelection(shortcutIndex == 3 ? 2 : 0);
                connectivity.setSelection(shortcutIndex == 1 ? 1 : shortcutIndex == 2 ? 2 : 0);
                offset = 0; load();
            });
        }
        message = RecordUi.text(mobileRoot, "Loading records…", 14);
        message.setId(R.id.recordsStatusText);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout results = new LinearLayout(this);
        results.setId(R.id.recordsResults);
        results.setOrientation(LinearLayout.VERTICAL);
        mobileRoot.addView(results);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The list does not scroll on its own; the page scrolls as a whole.
        list.setNestedScrollingEnabled(false);
        results.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Row taps open the detail screen with the row's kind and id.
        adapter = new OpsRecordAdapter(row ->
                startActivity(new Intent(this, RecordDetailActivity.class)
                        .putExtra("kind", row.kind).putExtra("record_id", row.id)));
        list.setAdapter(adapter);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.HORIZONTAL);
        mobileRoot.addView(pages);
        // Clamped so the offset never goes negative, e.g. 30 becomes 0 and 0 stays 0. Next does no
        // bounds check of its own; onBusyChanged disables it once offset + 30 reaches total.
        previous = RecordUi.button(pages, "Previous", R.id.recordsPrevious, view -> { offset = Math.max(0, offset - 30); load(); });
        next = RecordUi.button(pages, "Next", R.id.recordsNext, view -> { offset += 30; load(); });
        previous.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams nextLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nextLayout.setMarginStart(RecordUi.dp(this, 12));
        next.setLayoutParams(nextLayout);
        Button enrol = RecordUi.button(mobileRoot, "Enrol device", 0, view ->
                startActivity(new Intent(this, EnrollmentWorkflowActivity.class)));
        OpsUi.primary(enrol);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Every edit restarts a 450 ms timer, so the search runs only after typing pauses.
                debounce.removeCallbacks(searchTask); debounce.postDelayed(searchTask, 450);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
    }

    /**
     * Builds a modal copy of the four filter spinners, each preselected from its master. Edits
     * stay in the sheet until Apply copies the positions back, so dismissing the sheet changes
     * nothing. The method does nothing while busy or while the sheet is already showing.
     */
    private void toggleFilters() {
        if (isTaskRunning() || (filterSheet != null && filterSheet.isShowing())) return;
        filterSheet = OpsUi.sheet(this, "Filter records", sheetRoot -> {
            Spinner[] masters = {kind, archive, status, connectivity};
            Spinner[] editors = new Spinner[masters.length];
            String[] labels = {"Record type", "Visibility", "Status",
                    "Last confirmed contact · devices"};
            for (int index = 0; index < masters.length; index++) {
                java.util.List<String> values = new java.util.ArrayList<>();
                for (int value = 0; value < masters[index].getCount(); value++) {
                    values.add(String.valueOf(masters[index].getItemAtPosition(value)));
                }
                editors[index] = RecordUi.spinner(sheetRoot, labels[index],
                        values.toArray(new String[0]), View.generateViewId());
                editors[index].setSelection(masters[index].getSelectedItemPosition());
            }
            Button apply = RecordUi.button(sheetRoot, "Apply filters", 0, view -> {
                for (int index = 0; index < masters.length; index++) {
                    masters[index].setSelection(editors[index].getSelectedItemPosition());
                }
                filterSheet.dismiss(); offset = 0; load();
                // Puts the chosen record type and visibility labels into the toggle's
                // accessibility description.
                findViewById(R.id.opsFiltersToggle).setContentDescription(
                        "Filters · " + editors[0].getSelectedItem()
                                + " · " + editors[1].getSelectedItem());
            });
            OpsUi.primary(apply);
        });
    }

    /**
     * onCreate never calls load(), so the first fetch happens here; it also refreshes the list
     * after returning from a detail or enrolment screen. A null adapter means onCreate exited
     * early.
     */
    @Override protected void onResume() { super.onResume(); if (adapter != null) load(); }

    private void load() {
        // Defers instead of running a second request; onBusyChanged reposts the search when the
        // current task finishes.
        if (isTaskRunning()) { pendingSearch = true; return; }
        pendingSearch = false;
        String resolvedKind = kind.getSelectedItemPosition() == 0 ? "device" : "form";
        String archiveState = new String[]{"active", "archived", "all"}[archive.getSelectedItemPosition()];
        // The contact-time filter only applies to devices; customer records always send "all".
        String filter = resolvedKind.equals("device")
                ? new String[]{"all", "recent", "stale"}[connectivity.getSelectedItemPosition()]
                : "all";
        String query = search.getText().toString().trim();
        String state = STATES[status.getSelectedItemPosition()];
        // Captured so the result text reflects the offset that was actually requested.
        int requestedOffset = offset;
        heading.setText(resolvedKind.equals("device") ? "Devices" : "Enrollments");
        message.setText("Refreshing records…");
        LinearLayout shortcutRow = findViewById(R.id.staffDeviceChips);
        shortcutRow.setVisibility(resolvedKind.equals("device") ? View.VISIBLE : View.GONE);
        // Several chips can be highlighted together, e.g. Restricted status with "Seen in last 15
        // minutes" marks chips 1 and 3. Chip 0 is highlighted only when neither status nor contact
        // time is filtered.
        for (int index = 0; index < shortcutRow.getChildCount(); index++) {
            StaffUi.selected((Button) shortcutRow.getChildAt(index),
                    index == 0 && state.isEmpty() && filter.equals("all")
                            || index == 1 && filter.equals("recent")
                            || index == 2 && filter.equals("stale")
                            || index == 3 && state.equals("RESTRICTED"));
        }
        runTask(() -> buildClientFromStoredSession().listRecords(resolvedKind, query,
                        archiveState, state, filter, requestedOffset),
                (JSONObject result) -> {
                    // If the search text changed while the request was running, the result is
                    // discarded, and pendingSearch makes onBusyChanged run the newer query.
                    if (!query.equals(search.getText().toString().trim())) {
                        pendingSearch = true;
                        return;
                    }
                    total = result.optInt("total");
                    JSONArray items = result.optJSONArray("items");
                    List<OpsRecordAdapter.Row> rows = new ArrayList<>();
                    if (items != null) for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        // Entries that are not objects are skipped.
                        if (item == null) continue;
                        String id = item.optString("id");
                        String title = item.optString("customer_name", "Customer");
                        String subtitle = item.optString("model", "");
                        String lastSeen = item.optString("last_seen_at", "");
                        // Records with a non-null archived_at get a prefix, and the IMEI is always
                        // masked before display.
                        StringBuilder detail = new StringBuilder(
                                item.isNull("archived_at") ? "" : "Archived record · ")
                                .append("IMEI: ").append(OpsUi.maskImei(item.optString("imei", "")));
                        // optString returns the text "null" for a JSON null, so that case is
                        // excluded along with blank values.
                        if (!lastSeen.isBlank() && !lastSeen.equals("null")) {
                            detail.append("\n").append(StaffDisplay.recent(lastSeen)
                                    ? "Seen recently" : "Not seen recently")
                                    .append(" · ").append(OpsUi.date(lastSeen));
                        }
                        rows.add(new OpsRecordAdapter.Row(
                                resolvedKind, id, title, subtitle,
                                StaffDisplay.policy(item.optString("status")), detail.toString()));
                    }
                    ((View) previous.getParent()).setVisibility(
                            total > 30 || offset > 0 ? View.VISIBLE : View.GONE);
                    // The pager row is shown only when total exceeds 30 or a later page is open;
                    // e.g. a total of 25 on the first page hides it.
                    adapter.submitList(rows);
                    // For example, requestedOffset 30 with 12 rows and total 42 shows "Showing
                    // 31–42 of 42".
                    message.setText(rows.isEmpty()
                            ? "No matching records. Try another name, IMEI or application ID."
                            : "Showing " + (requestedOffset + 1) + "–"
                            + (requestedOffset + rows.size()) + " of " + total);
                }, error -> {
                    // An unauthorized error is left to the base class; other errors keep the
                    // previous list on screen and say so.
                    if (!handleUnauthorized(error)) {
                        message.setText(formatErrorMessage(error)
                                + (adapter.getItemCount() > 0 ? " Showing previously loaded records." : ""));
                    }
                });
    }

    /**
     * A null apply means onCreate stopped before building views. Contact time is only editable for
     * devices. Next is enabled only while offset + 30 < total, e.g. offset 30 with total 60
     * disables it. A pending search runs searchTask, which restarts from the first page.
     */
    @Override protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        if (apply == null) return;
        apply.setEnabled(!busy);
        kind.setEnabled(!busy);
        archive.setEnabled(!busy);
        status.setEnabled(!busy);
        connectivity.setEnabled(!busy && kind.getSelectedItemPosition() == 0);
        previous.setEnabled(!busy && offset > 0);
        next.setEnabled(!busy && offset + 30 < total);
        if (!busy && pendingSearch) { pendingSearch = false; debounce.post(searchTask); }
    }

    /**
     * Only saved when the views exist; the keys match those read in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        if (search != null) {
            outState.putString("search", search.getText().toString());
            outState.putInt("kind", kind.getSelectedItemPosition());
            outState.putInt("archive", archive.getSelectedItemPosition());
            outState.putInt("status", status.getSelectedItemPosition());
            outState.putInt("connectivity", connectivity.getSelectedItemPosition());
            outState.putInt("offset", offset);
            outState.putBoolean("filters", filtersVisible);
        }
        super.onSaveInstanceState(outState);
    }

    @Override protected void onDestroy() {
        // Drops any queued search so load() cannot run against a destroyed activity.
        debounce.removeCallbacksAndMessages(null);
        if (filterSheet != null)
            filterSheet.dismiss();
        super.onDestroy();
    }

    @Override protected int workspaceDestination() { return 2; }
}
