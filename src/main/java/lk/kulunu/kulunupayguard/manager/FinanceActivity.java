/*
 * Shows staff a paged, searchable list of finance accounts and, when contractId is set, one
 * account's balance, payment plan and receipts. Every fetch goes through load(), which runs one
 * background request through runTask and, on a usable answer, rebuilds the content container with
 * showList or showDetail. contractId, offset and the search text together pick the request;
 * buttons change them and call load again. Typing is debounced through searchTask, and a search
 * that cannot run while a task is busy is remembered in pendingSearch and replayed from
 * onBusyChanged once the task ends.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Staff debt visibility and payment capture. Editing opens the web workspace. */
public final class FinanceActivity extends ManagerActivitySupport {
    /**
     * Main-thread handler that delays searchTask, so only the last change within 450 ms starts a
     * search; onDestroy clears it.
     */
    private final Handler debounce = new Handler(Looper.getMainLooper());
    /**
     * Starts a fresh list search by leaving any open account and returning to the first page. If a
     * request is in flight it only sets pendingSearch, because load would return without doing
     * anything.
     */
    private final Runnable searchTask = () -> {
        if (isTaskRunning()) {
            pendingSearch = true;
            return;
        }
        contractId = null;
        offset = 0;
        load();
    };
    private LinearLayout root;
    private LinearLayout content;
    private TextView heading;
    private TextView message;
    private EditText search;
    /**
     * Null means the list is shown; otherwise it is the id of the account shown in detail.
     */
    private String contractId;
    /**
     * Index of the first listed account; the paging buttons move it in steps of 30.
     */
    private int offset;
    /**
     * Account count from the last list response, used for the range text and to enable Next.
     */
    private int total;
    /**
     * Set when a search could not run or its answer was out of date; onBusyChanged posts
     * searchTask once the busy state clears.
     */
    private boolean pendingSearch;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a stored session no client can be built, so the login screen opens and setup
        // stops here.
        if (!hasStoredSession()) {
            openLoginAndFinish();
            return;
        }
        // A fresh launch takes the account from the intent extra, a recreated screen from the
        // saved state, so recreation keeps the same view.
        contractId = state == null
                ? normalized(getIntent().getStringExtra("contract_id"))
                : state.getString("contract");
        offset = state == null ? 0 : state.getInt("offset");
        setContentView(R.layout.activity_records);
        root = findViewById(R.id.recordsRoot);
        heading = OpsUi.heading(root, "Finance", null, null);
        OpsUi.headerAction(heading, 0, R.drawable.ic_ops_sync,
                "Refresh accounts", view -> load());
        search = RecordUi.search(root, "Name, phone or reference",
                state == null ? "" : state.getString("search", ""), View.generateViewId());
        // The keyboard action searches at once and cancels the pending debounced run so it does
        // not fire a second time.
        search.setOnEditorActionListener((view, actionId, event) -> {
            debounce.removeCallbacks(searchTask);
            searchTask.run();
            return true;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Each change restarts the 450 ms delay; typing three letters quickly posts and
            // cancels twice, leaving one search.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                debounce.removeCallbacks(searchTask);
                debounce.postDelayed(searchTask, 450L);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        message = RecordUi.text(root, "", 14);
        // A polite live region lets screen readers announce status and error text as it changes.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);
    }

    @Override protected void onResume() {
        super.onResume();
        // content is null when onCreate left early for login, so no load runs then; otherwise each
        // return to the screen refreshes the data.
        if (content != null) load();
    }

    private void load() {
        // Only one request runs at a time; later work is retried through pendingSearch or a load
        // called from the response.
        if (isTaskRunning()) return;
        // This load covers any search that was waiting.
        pendingSearch = false;
        message.setText("Refreshing accounts…");
        search.setVisibility(contractId == null ? View.VISIBLE : View.GONE);
        heading.setText(contractId == null ? "Finance" : "Customer account");
        // The inputs are captured now so the response can be compared with what the screen shows
        // when it arrives.
        var requestedContract = contractId;
        var requestedSearch = search.getText().toString().trim();
        runTask(() -> requestedContract == null
                        ? buildClientFromStoredSession().financeContracts(requestedSearch, offset)
                        : buildClientFromStoredSession().financeContract(requestedContract),
                response -> {
                    // An answer for an account or list the screen has left is dropped, and what
                    // the screen shows now is loaded.
                    if (!java.util.Objects.equals(requestedContract, contractId)) { load(); return; }
                    // A list answer for an older search text is not shown; pendingSearch makes
                    // onBusyChanged run the newer search once this task ends.
                    if (requestedContract == null
                            && !requestedSearch.equals(search.getText().toString().trim())) {
                        pendingSearch = true; return;
                    }
                    // Old cards are cleared only after a usable answer, so after an error the
                    // earlier content stays on screen.
                    content.removeAllViews();
                    if (requestedContract != null) {
                        var contract = response.optJSONObject("contract");
                        if (contract == null) message.setText("This account is unavailable.");
                        else showDetail(contract);
                    } else showList(response);
                },
                error -> {
                    // Unauthorized errors go to handleUnauthorized; other errors get a note
                    // appended when older cards are still visible.
                    if (!handleUnauthorized(error)) OpsUi.feedback(message,
                            formatErrorMessage(error)
                                    + (content.getChildCount() > 0 ? " Showing previously loaded information." : ""),
                            true);
                });
    }

    private void showList(JSONObject response) {
        total = response.optInt("total");
        var contracts = response.optJSONArray("contracts");
        int count = contracts == null ? 0 : contracts.length();
        // With offset 30 and 12 accounts returned out of 42, the text reads "Showing 31–42 of 42".
        message.setText(count == 0
                ? "No matching accounts. Try another name or reference."
                : "Showing " + (offset + 1) + "–" + (offset + count) + " of " + total);
        if (contracts != null) for (int index = 0; index < contracts.length(); index++) {
            var item = contracts.optJSONObject(index);
            // Array entries that are not objects are skipped.
            if (item == null) continue;
            var card = RecordUi.card(content);
            StaffUi.title(card, item.optString("customer_name", "Customer"), 17);
            StaffUi.muted(card, item.optString("device_model", "Installment account"));
            StaffUi.line(card, "Balance", FinanceMoney.format(item.optLong("outstanding_minor")));
            if (item.optLong("overdue_minor") > 0) StaffUi.line(card, "Overdue",
                    FinanceMoney.format(item.optLong("overdue_minor")));
            OpsUi.link(RecordUi.button(card, "Open account", 0, view -> {
                // Ignored while a request runs, so the screen does not switch to an account that
                // load would not fetch.
                if (!isTaskRunning()) { contractId = item.optString("contract_id"); load(); }
            }));
        }
        var nav = new LinearLayout(this);
        // Paging shows when more than one page exists or the user is past the first page.
        nav.setVisibility(total > 30 || offset > 0 ? View.VISIBLE : View.GONE);
        content.addView(nav);
        var previous = RecordUi.button(nav, "Previous", 0, view -> {
            // The offset never drops below zero.
            if (!isTaskRunning()) { offset = Math.max(0, offset - 30); load(); }
        });
        previous.setEnabled(offset > 0);
        // Zero width with weight 1 splits the row evenly between the two buttons.
        previous.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var next = RecordUi.button(nav, "Next", 0, view -> {
            if (!isTaskRunning()) { offset += 30; load(); }
        });
        // Next stays enabled while rows remain beyond this page: offset 0, count 30 and total 42
        // give 30 < 42.
        next.setEnabled(offset + count < total);
        next.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private void showDetail(JSONObject contract) {
        message.setText(contract.optString("customer_name", "Customer"));
        StaffUi.finance(content, contract);
        var payment = RecordUi.button(content, "Record payment", R.id.paymentRecordAction, view ->
                startActivity(RecordPaymentActivity.intent(this, contract)));
        OpsUi.primary(payment);
        // A payment can be recorded only for an ACTIVE account that still has a positive balance.
        payment.setEnabled("ACTIVE".equals(contract.optString("status"))
                && contract.optLong("outstanding_minor") > 0);
        var plan = RecordUi.card(content);
        StaffUi.title(plan, "Payment plan", 17);
        StaffUi.line(plan, "Phone total", FinanceMoney.format(contract.optLong("total_price_minor")));
        StaffUi.line(plan, "Deposit", FinanceMoney.format(contract.optLong("upfront_minor")));
        var schedule = contract.optJSONArray("installments");
        var installments = OpsUi.disclosure(plan,
                "View payment schedule" + (schedule == null ? "" : " (" + schedule.length() + ")"));
        if (schedule != null) for (int index = 0; index < schedule.length(); index++) {
            var item = schedule.optJSONObject(index);
            if (item == null) continue;
            StaffUi.line(installments, StaffDisplay.calendar(item.optString("due_date")),
                    FinanceMoney.format(item.optLong("amount_minor")));
            // Any status other than PAID, PARTIAL or OVERDUE, including a missing one, shows as
            // Upcoming.
            StaffUi.muted(installments, switch (item.optString("status")) {
                case "PAID" -> "Paid";
                case "PARTIAL" -> "Partly paid";
                case "OVERDUE" -> "Overdue";
                default -> "Upcoming";
            });
        }
        var payments = contract.optJSONArray("payments");
        if (payments != null && payments.length() > 0) {
            var receipts = RecordUi.card(content);
            StaffUi.title(receipts, "Receipts", 17);
            var list = OpsUi.disclosure(receipts, "View receipts (" + payments.length() + ")");
            // Receipts are listed from the end of the array back to the start.
            for (int index = payments.length() - 1; index >= 0; index--) {
                var item = payments.optJSONObject(index);
                if (item == null) continue;
                StaffUi.line(list, StaffDisplay.calendar(item.optString("received_on")),
                        FinanceMoney.format(item.optLong("amount_minor")));
                // A receipt whose reversal_id is present and not null is marked as reversed.
                StaffUi.muted(list, item.optString("reference") + (
                        item.isNull("reversal_id") ? "" : " · Reversed"));
            }
        }
        // Back clears the account and reloads the list with the current search and offset; if a
        // request is running, its answer fails the account check and reloads.
        OpsUi.link(RecordUi.button(content, "Back to accounts", 0, view -> { contractId = null; load(); }));
        OpsUi.link(RecordUi.button(content, "Manage account on web", 0,
                view -> openWorkspace(contract.optString("contract_id"))));
    }

    private void openWorkspace(String selected) {
        try {
            var base = buildClientFromStoredSession().getAdminConsoleUrl();
            // The last six characters of the admin console URL, the length of "/admin", are
            // replaced by the finance path with the account id encoded into the query.
            var uri = base.substring(0, base.length() - "/admin".length())
                    + "/finance?contract_id=" + Uri.encode(selected);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Exception exception) {
            message.setText("Couldn’t open Finance. Use your company web workspace.");
        }
    }

    @Override protected int workspaceDestination() { return 3; }

    @Override protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        // A waiting search is posted rather than run directly, so it starts after this busy
        // callback returns.
        if (!busy && pendingSearch) { pendingSearch = false; debounce.post(searchTask); }
    }

    @Override protected void onDestroy() {
        // Drops any queued search so it cannot run after the screen is gone.
        debounce.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // These keys match the ones read back in onCreate.
        state.putString("contract", contractId);
        state.putInt("offset", offset);
        if (search != null) state.putString("search", search.getText().toString());
        super.onSaveInstanceState(state);
    }
}
