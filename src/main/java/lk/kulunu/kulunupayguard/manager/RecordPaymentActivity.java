/*
 * Drives a staff screen that records one payment against one finance contract through a saved
 * draft. The screen moves through form, review, pending submission and receipt stages. The draft
 * lives in a PaymentDraftStore keyed by contract id and is written before each network step, so a
 * pending attempt survives the app being closed and reopens in the pending stage. Each stage
 * change goes through render, which rebuilds the whole content area from the draft, the contract
 * snapshot and the stage. Server replies are checked for contract id, currency and balance range,
 * and a recorded payment is accepted only when every field matches the saved attempt; guards on
 * isTaskRunning keep the entry points from starting a second task while one runs.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session, workspace scope and staff role are checked in onCreate before any view is built. A
 * failed check finishes the activity, and the rest of the class then assumes a valid contract id
 * and an open store.
 */
public final class RecordPaymentActivity extends ManagerActivitySupport {
    /**
     * Extra key holding a JSON string copy of selected contract fields, used to fill the customer
     * card before the first server refresh.
     */
    static final String EXTRA_CONTRACT = "payment_contract";
    /**
     * Owns the persisted draft for contractId; it stays null until onCreate reaches the draft
     * step, and onResume finishes the screen when it is null or no longer matches the
     * configuration.
     */
    private PaymentDraftStore store;
    /**
     * Working copy of the saved draft: the form fields plus an optional "pending" attempt or
     * "confirmed" receipt object, which decide the starting stage.
     */
    private JSONObject draft;
    /**
     * Latest contract snapshot, first taken from the intent extra and then replaced by each
     * verified server response.
     */
    private JSONObject contract;
    /**
     * Payment body built by paymentInput when review succeeds; confirm copies it into the draft as
     * the pending attempt.
     */
    private JSONObject reviewed;
    /**
     * Confirmed receipt shown in the RECEIPT stage, including the balance_after_minor that accept
     * adds.
     */
    private JSONObject receipt;
    private String contractId;
    private Stage stage = Stage.FORM;
    private LinearLayout content;
    private TextView title;
    private TextView status;
    private Button primary;
    private Button receiptAction;
    private ImageButton refresh;
    private EditText amount;
    private EditText bankReference;
    private EditText note;
    private Dialog receiptDialog;
    /**
     * True while render rebuilds views, so change ignores any text or selection events raised
     * during the rebuild.
     */
    private boolean binding;
    /**
     * Set when the status line shows a validation error, so the next edit clears that message once
     * rather than on every keystroke.
     */
    private boolean validationMessage;
    /**
     * True once the contract has come from the server in this session; it switches the balance
     * label and enables the suggested amount shortcut.
     */
    private boolean fresh;

    /**
     * Builds the launch intent and tags it with the current workspace scope, so onCreate can
     * refuse it if the backend or user changed before it opened. Only the listed fields are
     * copied; "installments" and "payments" are not among them, so the schedule shortcut and
     * receipt lookup wait for a server refresh. If copying throws, an empty object is sent, which
     * carries no contract_id for onCreate to match.
     */
    static Intent intent(Context context, JSONObject contract) {
        Intent intent = new Intent(context, RecordPaymentActivity.class);
        ManagerConfigRepository config = new ManagerConfigRepository(context);
        intent.putExtra("payment_scope", CompanyConnection.documentScope(
                config.getBackendBaseUrl(),
                config.getAdminUsername()
        ));
        intent.putExtra("contract_id", contract.optString("contract_id"));

        JSONObject cached = new JSONObject();
        try {
            for (String field : new String[] {
                    "contract_id", "customer_name", "customer_phone", "device_brand",
                    "device_model", "imei", "outstanding_minor", "overdue_minor",
                    "status", "currency"
            }) {
                if (contract.has(field)) {
                    cached.put(field, contract.get(field));
                }
            }
        } catch (Exception ignored) {
            cached = new JSONObject();
        }
        return intent.putExtra(EXTRA_CONTRACT, cached.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The checks run in order: session, scope, role, then id. Each one finishes the activity
        // before the layout is set.
        if (!hasStoredSession()) {
            openLoginAndFinish();
            return;
        }
        String activeScope = CompanyConnection.documentScope(
                configRepository.getBackendBaseUrl(),
                configRepository.getAdminUsername()
        );
        // A missing scope extra is null and never equals the active scope, so an intent without it
        // is also rejected.
        if (!activeScope.equals(getIntent().getStringExtra("payment_scope"))) {
            showToast("Your workspace changed. Open the customer account again.");
            finish();
            return;
        }
        // orEmpty turns a missing role into a value outside the set, so only "admin" or "manager"
        // continue.
        if (!Set.of("admin", "manager").contains(orEmpty(configRepository.getStaffRole()))) {
            showToast("Staff access is required to record payments.");
            finish();
            return;
        }
        contractId = normalized(getIntent().getStringExtra("contract_id"));
        // An id that normalizes to null or is longer than 120 characters closes the screen
        // silently, before the draft store is keyed on it.
        if (contractId == null || contractId.length() > 120) {
            finish();
            return;
        }

        setContentView(R.layout.activity_record_payment);
        content = findViewById(R.id.paymentContent);
        LinearLayout header = findViewById(R.id.paymentHeader);
        title = OpsUi.heading(header, "Record payment", null, this::handleBack);
        refresh = OpsUi.headerAction(title, 0, R.drawable.ic_ops_sync, "Refresh payment status", view -> load());
        primary = findViewById(R.id.paymentPrimaryAction);
        receiptAction = findViewById(R.id.paymentReceiptAction);
        receiptAction.setOnClickListener(view -> viewReceipt());
        // The primary button's action depends on the stage. FORM validates and reviews, and REVIEW
        // submits. PENDING rechecks status, RECEIPT clears the stored draft and closes, and
        // UNAVAILABLE closes and leaves the draft stored.
        primary.setOnClickListener(view -> {
            if (isTaskRunning()) {
                return;
            }
            switch (stage) {
                case FORM -> review();
                case REVIEW -> confirm();
                case PENDING -> load();
                case RECEIPT -> {
                    // The draft is cleared only here, after a receipt is shown and Done is tapped;
                    // leaving at any other stage keeps it for the next visit.
                    store.clear();
                    finish();
                }
                case UNAVAILABLE -> finish();
            }
        });

        try {
            String cached = getIntent().getStringExtra(EXTRA_CONTRACT);
            if (cached != null) {
                JSONObject contract = new JSONObject(cached);
                // The cached copy is used only if it belongs to the same contract id; otherwise
                // contract stays null and the card shows a generic title.
                if (contractId.equals(contract.optString("contract_id"))) {
                    this.contract = contract;
                }
            }
            store = new PaymentDraftStore(this, contractId);
            draft = store.read();
            // An empty stored draft means a first visit. It is seeded with a new cash reference,
            // the CASH method, today's date in the fixed zone and blank fields, then written at
            // once so the same cash reference is used on later visits.
            if (draft.length() == 0) {
                String cash = PaymentRules.newCashReference();
                draft.put("cash_reference", cash)
                        .put("method", "CASH")
                        .put("amount", "")
                        .put("bank_reference", "")
                        .put("received_on", today().toString())
                        .put("note", "");
                persist();
            }
            // A pending attempt takes priority over a confirmed receipt when the starting stage is
            // chosen.
            if (draft.optJSONObject("pending") != null) {
                stage = Stage.PENDING;
            } else if (draft.optJSONObject("confirmed") != null) {
                receipt = draft.getJSONObject("confirmed");
                stage = Stage.RECEIPT;
            }
            render();
        } catch (Exception ignored) {
            stage = Stage.UNAVAILABLE;
            render();
            feedback("This payment draft needs checking. Open the account receipts in Finance.", true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The store is rechecked against the current configuration on every resume, so a workspace
        // change made while the screen was in the background closes it. Otherwise each resume
        // refreshes the contract, or the pending or confirmed status, unless a task is already
        // running.
        if (store == null || !store.matches(configRepository)) {
            finish();
            return;
        }
        if (stage != Stage.UNAVAILABLE && !isTaskRunning()) {
            load();
        }
    }

    private LocalDate today() {
        // Dates are taken in the Asia/Colombo zone, not the device zone, so the default date, the
        // date check and the picker limit all use that zone's date.
        return LocalDate.now(ZoneId.of("Asia/Colombo"));
    }

    private boolean online() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager == null
                ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        // Requires a validated internet connection, not just an active network. A missing
        // ConnectivityManager or no active network counts as offline.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void persist() {
        // Turns a failed save into an IllegalStateException whose message callers show as is;
        // review tells it apart from validation errors by this type.
        if (!store.save(draft)) {
            throw new IllegalStateException("Couldn’t save this draft. Check the phone’s available storage.");
        }
    }

    private void feedback(String message, boolean warning) {
        if (status == null) {
            return;
        }
        OpsUi.feedback(status, message, warning);
        // In the pending stage a warning also gets the soft warning background, rounded corners
        // and warning text colour, set after the shared feedback styling.
        if (stage == Stage.PENDING && warning) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(getColor(R.color.ops_warning_soft));
            background.setCornerRadius(RecordUi.dp(this, 12));
            status.setBackground(background);
            status.setTextColor(getColor(R.color.ops_warning));
        }
    }

    private void change(String key, String value) {
        // Edits are recorded only in FORM and outside render; at any other time the draft is left
        // unchanged.
        if (binding || stage != Stage.FORM) {
            return;
        }
        if (validationMessage) {
            feedback("", false);
            validationMessage = false;
        }
        try {
            draft.put(key, value);
            // Saves each edit through store.update. A thrown failure here only shows a warning and
            // keeps the value in memory, unlike persist, which throws.
            store.update(draft);
        } catch (Exception ignored) {
            feedback("Couldn’t save this draft. Check the phone’s available storage before continuing.", true);
        }
    }

    private void watch(EditText input, String key) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Clears any field error as soon as the text changes, then writes the new text
                // under the given draft key.
                input.setError(null);
                change(key, value.toString());
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
    }

    private void render() {
        // The rebuild runs in this order: binding is raised and the old views are removed. The
        // status line is recreated first so feedback has a target, the customer card is drawn
        // except in UNAVAILABLE, and then the stage body. binding drops only after all inputs are
        // filled.
        binding = true;
        content.removeAllViews();
        title.setText(switch (stage) {
            case REVIEW -> "Review payment";
            case PENDING -> "Check payment";
            case RECEIPT -> "Payment receipt";
            case UNAVAILABLE -> "Record payment";
            case FORM -> "Record payment";
        });
        // A new status view is made on each render, so any earlier message disappears; callers
        // that need a message after render call feedback afterwards.
        status = RecordUi.text(content, "", 14);
        status.setId(R.id.paymentStatus);
        status.setVisibility(View.GONE);
        if (stage != Stage.UNAVAILABLE) {
            customer();
        }
        switch (stage) {
            case FORM -> form();
            case REVIEW -> reviewSummary();
            case PENDING -> pending();
            case RECEIPT -> success();
            case UNAVAILABLE -> primary.setText("Back to account");
        }
        binding = false;
        receiptAction.setVisibility(stage == Stage.RECEIPT ? View.VISIBLE : View.GONE);
        content.requestFocus();
        // The scroll reset is posted so it runs after the new views are laid out.
        findViewById(R.id.paymentScroll).post(() ->
                ((ScrollView) findViewById(R.id.paymentScroll)).scrollTo(0, 0));
        // Applies the current busy state to the new views, since render can run while a task is in
        // progress.
        onBusyChanged(isTaskRunning());
    }

    private void customer() {
        LinearLayout card = RecordUi.card(content);
        // Without a contract snapshot, only a generic title is shown.
        StaffUi.title(card, contract == null ? "Customer account" : contract.optString("customer_name", "Customer"), 18);
        if (contract != null) {
            String device = (contract.optString("device_brand", "") + " "
                    + contract.optString("device_model", "")).trim();
            if (!device.isBlank()) {
                StaffUi.muted(card, device);
            }
            // isNull is checked first so a JSON null imei is skipped, as well as a blank one.
            if (!contract.isNull("imei") && !contract.optString("imei").isBlank()) {
                StaffUi.muted(card, "IMEI: " + OpsUi.maskImei(contract.optString("imei")));
            }
            if (!contract.optString("customer_phone", "").isBlank()) {
                StaffUi.muted(card, contract.optString("customer_phone"));
            }
            // The balance is shown only before submission. fresh picks the label, because an
            // unrefreshed balance comes from the intent copy.
            if (stage == Stage.FORM || stage == Stage.REVIEW) {
                StaffUi.line(card, fresh ? "Remaining balance" : "Last loaded balance",
                        FinanceMoney.format(contract.optLong("outstanding_minor")));
            }
        }
    }

    private void form() {
        LinearLayout card = RecordUi.card(content);
        // The amount stays as raw text in the draft; parsing into minor units waits until review.
        amount = RecordUi.input(card, "Amount received (LKR)", draft.optString("amount"), R.id.paymentAmountInput);
        amount.setTextSize(24);
        amount.setSingleLine(true);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        watch(amount, "amount");
        // suggested returns minor units. BigDecimal.valueOf(quick, 2) moves the decimal point two
        // places left, so 150000 is written into the field as "1500.00".
        long quick = suggested();
        if (quick > 0L) {
            OpsUi.link(RecordUi.button(card, "Use " + FinanceMoney.format(quick)
                    + (hasDueToday() ? " due" : " next payment"), R.id.paymentDueShortcut,
                    view -> amount.setText(java.math.BigDecimal.valueOf(quick, 2).toPlainString())));
        }

        StaffUi.muted(card, "Collection method");
        // Screens narrower than 360dp, or font scales of 1.2 and above, stack the two options
        // vertically at full width. Otherwise they share one row with a weight of 1 each and zero
        // width.
        boolean stacked = getResources().getConfiguration().screenWidthDp < 360
                || getResources().getConfiguration().fontScale >= 1.2f;
        RadioGroup methods = new RadioGroup(this);
        methods.setOrientation(stacked ? RadioGroup.VERTICAL : RadioGroup.HORIZONTAL);
        methods.setBaselineAligned(false);
        RadioButton cash = new RadioButton(this);
        RadioButton bank = new RadioButton(this);
        cash.setId(R.id.paymentMethodCash);
        cash.setText("Cash");
        bank.setId(R.id.paymentMethodBank);
        bank.setText("Bank transfer");
        for (RadioButton option : new RadioButton[] {cash, bank}) {
            methods.addView(option, new RadioGroup.LayoutParams(
                    stacked ? RadioGroup.LayoutParams.MATCH_PARENT : 0,
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    stacked ? 0 : 1
            ));
        }
        card.addView(methods, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        boolean transferSelected = "BANK_TRANSFER".equals(draft.optString("method"));
        // The saved method is checked before the listener is attached, so restoring it does not
        // write to the draft.
        methods.check(transferSelected ? bank.getId() : cash.getId());

        bankReference = RecordUi.input(card, "Bank reference", draft.optString("bank_reference"), R.id.paymentReferenceInput);
        // The view just before the bank input in the card is taken as its label, so the label can
        // be hidden and shown with the input.
        TextView bankLabel = (TextView) card.getChildAt(card.indexOfChild(bankReference) - 1);
        bankReference.setSingleLine(true);
        bankReference.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        bankReference.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
        watch(bankReference, "bank_reference");
        bankReference.setVisibility(transferSelected ? View.VISIBLE : View.GONE);
        bankLabel.setVisibility(transferSelected ? View.VISIBLE : View.GONE);

        // The cash reference is read-only text inside a disclosure; its heading is the view just
        // before the body, and it is hidden while bank transfer is chosen.
        LinearLayout cashReference = OpsUi.disclosure(card, "Cash receipt reference");
        View cashLabel = card.getChildAt(card.indexOfChild(cashReference) - 1);
        RecordUi.text(cashReference, draft.optString("cash_reference"), 14);
        cashLabel.setVisibility(transferSelected ? View.GONE : View.VISIBLE);

        methods.setOnCheckedChangeListener((group, id) -> {
            boolean transfer = id == R.id.paymentMethodBank;
            change("method", transfer ? "BANK_TRANSFER" : "CASH");
            bankReference.setVisibility(transfer ? View.VISIBLE : View.GONE);
            bankLabel.setVisibility(transfer ? View.VISIBLE : View.GONE);
            cashLabel.setVisibility(transfer ? View.GONE : View.VISIBLE);
            // Switching method also collapses the cash reference body, so returning to cash shows
            // only its heading.
            cashReference.setVisibility(View.GONE);
        });

        // The date field cannot be typed into; tapping it opens a picker, and the ISO date string
        // is what the draft stores.
        EditText date = RecordUi.input(card, "Date received",
                StaffDisplay.calendar(draft.optString("received_on")), R.id.paymentDateInput);
        date.setFocusable(false);
        date.setInputType(InputType.TYPE_NULL);
        date.setContentDescription("Date received. " + date.getText() + ". Choose date");
        date.setOnClickListener(view -> {
            LocalDate selected;
            try {
                // A stored date that does not parse falls back to today as the picker's starting
                // date.
                selected = LocalDate.parse(draft.optString("received_on"));
            } catch (Exception ignored) {
                selected = today();
            }
            DatePickerDialog picker = new DatePickerDialog(this, (datePicker, year, month, day) -> {
                // DatePickerDialog months count from zero, so 1 is added here and subtracted when
                // the picker is seeded: month 4 from the picker is stored as month 5.
                String value = LocalDate.of(year, month + 1, day).toString();
                change("received_on", value);
                date.setText(StaffDisplay.calendar(value));
                date.setContentDescription("Date received. " + date.getText() + ". Choose date");
            }, selected.getYear(), selected.getMonthValue() - 1, selected.getDayOfMonth());
            // The picker range runs from the start of the year 2000 to the last second of today's
            // Colombo date, both converted to epoch milliseconds with the device zone.
            long min = LocalDate.of(2000, 1, 1).atStartOfDay(ZoneId.systemDefault())
                    .toInstant().toEpochMilli();
            long max = today().atTime(23, 59, 59).atZone(ZoneId.systemDefault())
                    .toInstant().toEpochMilli();
            picker.getDatePicker().setMinDate(min);
            picker.getDatePicker().setMaxDate(max);
            // FLAG_SECURE keeps the picker window out of screenshots and the recent-apps preview.
            picker.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            picker.show();
        });

        LinearLayout optional = OpsUi.disclosure(card, "Add note (optional)");
        note = RecordUi.input(optional, "Internal note", draft.optString("note"), R.id.paymentNoteInput);
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        note.setFilters(new InputFilter[] {new InputFilter.LengthFilter(240)});
        watch(note, "note");
        // The note section opens by itself only when a note is already saved.
        if (!draft.optString("note").isBlank()) {
            optional.setVisibility(View.VISIBLE);
        }
        primary.setText("Review payment");
    }

    /**
     * Builds the installment list from the contract's "installments" array. An entry with a
     * missing or unparseable due date or balance is skipped instead of failing the whole list, and
     * no array gives an empty list.
     */
    private List<PaymentRules.Installment> schedule() {
        List<PaymentRules.Installment> result = new ArrayList<>();
        JSONArray source = contract == null ? null : contract.optJSONArray("installments");
        if (source == null) {
            return result;
        }
        for (int i = 0; i < source.length(); i += 1) {
            try {
                JSONObject item = source.getJSONObject(i);
                result.add(new PaymentRules.Installment(
                        LocalDate.parse(item.getString("due_date")),
                        item.getLong("outstanding_minor")));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private long suggested() {
        // No shortcut is offered until the contract is refreshed from the server. The suggestion
        // is capped by the outstanding balance: a schedule suggestion of 200000 with 150000
        // outstanding offers 150000. Any read failure hides the shortcut.
        if (!fresh || contract == null) {
            return 0L;
        }
        try {
            return Math.min(contract.getLong("outstanding_minor"),
                    PaymentRules.suggestedAmount(schedule(), today()));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private boolean hasDueToday() {
        // True when any installment with a balance is due today or earlier; the shortcut is then
        // labelled as due instead of next payment.
        return schedule().stream()
                .anyMatch(item -> item.outstanding > 0L && !item.date.isAfter(today()));
    }

    /**
     * Turns the draft into the five-field payment body that validateFrozen later checks. Amount
     * errors are shown on the amount field. Bank reference errors are shown on the bank field,
     * with a plainer message when it is empty, and cash reference errors are rethrown unchanged.
     * Every error is rethrown so the caller's catch can show it.
     */
    private JSONObject paymentInput(long maximum) throws Exception {
        long minor;
        try {
            minor = PaymentRules.amount(draft.optString("amount"), maximum);
        } catch (IllegalArgumentException error) {
            amount.setError(error.getMessage());
            amount.requestFocus();
            throw error;
        }
        boolean transfer = "BANK_TRANSFER".equals(draft.optString("method"));
        String reference;
        try {
            reference = PaymentRules.reference(draft.optString(transfer ? "bank_reference" : "cash_reference"));
        } catch (IllegalArgumentException error) {
            if (transfer) {
                bankReference.setError("Enter a valid bank reference.");
                bankReference.requestFocus();
                if (draft.optString("bank_reference").isBlank()) {
                    throw new IllegalArgumentException("Enter the bank reference for this payment.");
                }
            }
            throw error;
        }
        // PaymentRules.date checks the stored date against today and returns the value that is
        // sent.
        String date = PaymentRules.date(draft.optString("received_on"), today());
        String optionalNote = draft.optString("note").trim();
        // The note is trimmed before the 240-character check, and validateFrozen later requires
        // the saved note to equal its trimmed form.
        if (optionalNote.length() > 240) {
            throw new IllegalArgumentException("Use a note of 240 characters or fewer.");
        }
        return new JSONObject()
                .put("reference", reference)
                .put("amount_minor", minor)
                .put("method", transfer ? "BANK_TRANSFER" : "CASH")
                .put("received_on", date)
                .put("note", optionalNote);
    }

    /**
     * Validates locally against the fixed ceiling of 100,000,000,000 minor units and saves the
     * draft. It then fetches the contract and rechecks the amount against the live balance before
     * entering REVIEW. When offline, it stops after saving.
     */
    private void review() {
        if (stage != Stage.FORM || isTaskRunning()) {
            return;
        }
        try {
            JSONObject input = paymentInput(100_000_000_000L);
            persist();
            if (!online()) {
                feedback("Offline draft saved on this phone. Connect to the internet to review and record it.", false);
                return;
            }
            setLoadingMessage("Checking customer account…");
            runTask(() -> {
                AdminApiClient client = buildClientFromStoredSession();
                return checkedContract(client.financeContract(contractId));
            }, remote -> {
                // The fetched contract replaces the snapshot even if it then fails the checks, so
                // the re-rendered form shows the live balance.
                contract = remote;
                fresh = true;
                try {
                    if (!"ACTIVE".equals(remote.getString("status"))) {
                        throw new IllegalArgumentException("This account is closed. A payment cannot be recorded.");
                    }
                    PaymentRules.amount(draft.optString("amount"), remote.getLong("outstanding_minor"));
                    // reviewed is a copy of the body built before the fetch, so later draft edits
                    // do not change what gets confirmed.
                    reviewed = new JSONObject(input.toString());
                    stage = Stage.REVIEW;
                    render();
                } catch (Exception error) {
                    // render runs before the error is set because it recreates both the amount
                    // field and the status line.
                    render();
                    validationMessage = true;
                    amount.setError(formatErrorMessage(error));
                    feedback(formatErrorMessage(error), true);
                }
            }, error -> {
                if (!handleUnauthorized(error)) {
                    feedback(formatErrorMessage(error) + " Your draft is kept on this phone.", true);
                }
            });
        } catch (Exception error) {
            validationMessage = true;
            // A storage failure shows its own message; validation and other errors go through
            // formatErrorMessage.
            feedback(error instanceof IllegalStateException
                    ? error.getMessage() : formatErrorMessage(error), true);
        }
    }

    /**
     * Shared by the review, pending and receipt views; amounts are minor units formatted by
     * FinanceMoney.
     */
    private void summary(LinearLayout card, JSONObject payment) {
        StaffUi.title(card, FinanceMoney.format(payment.optLong("amount_minor")), 28);
        StaffUi.line(card, "Method", "BANK_TRANSFER".equals(payment.optString("method"))
                ? "Bank transfer" : "Cash");
        StaffUi.line(card, "Date received", StaffDisplay.calendar(payment.optString("received_on")));
        StaffUi.muted(card, "Receipt reference");
        RecordUi.text(card, payment.optString("reference"), 14);
        if (!payment.optString("note").isBlank()) {
            StaffUi.muted(card, "Note");
            RecordUi.text(card, payment.optString("note"), 14);
        }
    }

    private void reviewSummary() {
        LinearLayout card = RecordUi.card(content);
        summary(card, reviewed);
        if (contract != null) {
            // For example, with 500000 outstanding and 150000 reviewed, this line shows 350000
            // minor units.
            StaffUi.line(card, "Balance after this payment",
                    FinanceMoney.format(contract.optLong("outstanding_minor")
                            - reviewed.optLong("amount_minor")));
        }
        // Edit returns to the form with the draft intact; the reviewed body is rebuilt on the next
        // review.
        OpsUi.link(RecordUi.button(content, "Edit payment", 0, view -> {
            if (!isTaskRunning()) {
                stage = Stage.FORM;
                render();
            }
        }));
        primary.setText("Confirm " + FinanceMoney.format(reviewed.optLong("amount_minor")) + " received");
    }

    /**
     * The pending copy is saved before anything is sent, so if the reply is lost or the app
     * closes, the next open starts in PENDING with the same reference. Any older confirmed receipt
     * is removed. If the save fails, the stage stays REVIEW and nothing is sent.
     */
    private void confirm() {
        if (stage != Stage.REVIEW || reviewed == null || isTaskRunning()) {
            return;
        }
        if (!online()) {
            feedback("You’re offline. This payment has not been submitted. Reconnect to confirm it.", true);
            return;
        }
        try {
            draft.put("pending", new JSONObject(reviewed.toString()));
            draft.remove("confirmed");
            persist();
            stage = Stage.PENDING;
            render();
            sendPending();
        } catch (Exception ignored) {
            feedback("Couldn’t save this payment attempt. Check the phone’s storage before retrying.", true);
        }
    }

    private void pending() {
        LinearLayout card = RecordUi.card(content);
        StaffUi.title(card, "Payment confirmation pending", 18);
        StaffUi.muted(card, "Check the account before recording another payment. This attempt is saved on this phone.");
        JSONObject saved = draft.optJSONObject("pending");
        if (saved != null) {
            summary(card, saved);
        }
        // Retry resends the saved attempt, not the current form, so the server receives the same
        // reference again.
        OpsUi.link(RecordUi.button(content, "Retry this same payment", R.id.paymentRetryAction,
                view -> sendPending()));
        primary.setText("Check payment status");
    }

    /**
     * Resends the saved attempt after reading it back from the draft and rechecking it with
     * validateFrozen. A reply is accepted only if its contract passes checkedContract and its
     * payment matches every field; otherwise the attempt stays pending.
     */
    private void sendPending() {
        if (stage != Stage.PENDING || isTaskRunning()) {
            return;
        }
        if (!online()) {
            feedback("You’re offline. This saved attempt will only be retried when you tap Retry while connected.", true);
            return;
        }
        try {
            JSONObject payment = new JSONObject(draft.getJSONObject("pending").toString());
            validateFrozen(payment);
            // Saving again before the request means a storage failure stops the send and is
            // reported as an unreadable attempt.
            persist();
            setLoadingMessage("Recording payment…");
            runTask(() -> {
                AdminApiClient client = buildClientFromStoredSession();
                return client.recordFinancePayment(contractId, payment);
            }, response -> {
                try {
                    JSONObject remote = checkedContract(response);
                    JSONObject savedReceipt = response.getJSONObject("payment");
                    if (!matches(savedReceipt, payment)) {
                        throw new IOException("Receipt could not be verified");
                    }
                    accept(remote, savedReceipt);
                } catch (Exception ignored) {
                    feedback("The receipt could not be verified. Check payment status before retrying.", true);
                }
            }, error -> {
                if (handleUnauthorized(error)) {
                    return;
                }
                // Only the listed server codes prove the payment was not recorded. The pending
                // attempt is then dropped and the form returns. A used reference on a cash attempt
                // is no such proof: only this draft holds that reference, so the attempt may be
                // recorded already. Every other failure leaves the outcome unknown, so the same
                // attempt and reference are kept for a retry.
                if (definiteRejection(error) && !("CASH".equals(payment.optString("method"))
                        && "PAYMENT_REFERENCE_ALREADY_USED".equals(error.getMessage()))) {
                    // The pending object is kept aside so it can be put back if saving the cleared
                    // draft fails, which leaves the screen in PENDING.
                    JSONObject pending = draft.optJSONObject("pending");
                    draft.remove("pending");
                    try {
                        persist();
                        stage = Stage.FORM;
                        // fresh is cleared after a rejection, so the balance is labelled as last
                        // loaded and the shortcut stays hidden until the next refresh.
                        fresh = false;
                        render();
                    } catch (Exception storageError) {
                        try {
                            draft.put("pending", pending);
                        } catch (Exception ignored) {
                        }
                        stage = Stage.PENDING;
                    }
                    feedback(paymentError(error), true);
                } else {
                    feedback("Payment confirmation is unavailable. Check its status or retry this same payment. " +
                            "Your reference is kept.", true);
                }
            });
        } catch (Exception ignored) {
            feedback("This saved attempt could not be read. Check the account receipts in Finance.", true);
        }
    }

    /**
     * Only an AdminApiException whose message is one of these server codes counts; any other
     * exception type returns false.
     */
    private boolean definiteRejection(Exception error) {
        if (!(error instanceof AdminApiClient.AdminApiException apiError)) {
            return false;
        }
        return Set.of("PAYMENT_REFERENCE_ALREADY_USED", "PAYMENT_EXCEEDS_OUTSTANDING_BALANCE",
                "PAYMENT_DATE_IN_FUTURE", "CONTRACT_CANCELLED",
                "FINANCE_CONTRACT_NOT_FOUND", "FORBIDDEN").contains(apiError.getMessage());
    }

    private String paymentError(Exception error) {
        // Maps known server codes to staff-facing text, and anything else falls back to
        // formatErrorMessage. orEmpty lets a null message reach the default branch.
        return switch (orEmpty(error.getMessage())) {
            case "PAYMENT_REFERENCE_ALREADY_USED" ->
                "This reference is already in use. Check the existing receipts or correct the bank reference.";
            case "PAYMENT_EXCEEDS_OUTSTANDING_BALANCE" ->
                "The balance changed. Refresh the account and review the amount received.";
            case "PAYMENT_DATE_IN_FUTURE" ->
                "The date received is in the future. Choose today or an earlier date.";
            case "CONTRACT_CANCELLED" -> "This account is closed. A payment cannot be recorded.";
            case "FINANCE_CONTRACT_NOT_FOUND" ->
                "This customer account is unavailable. Open it again from Finance.";
            case "FORBIDDEN" -> "Your access to record payments changed. Contact your company administrator.";
            default -> formatErrorMessage(error);
        };
    }

    /**
     * Accepts the response only if its contract matches contractId and its currency is LKR or
     * absent. Its outstanding balance must be a whole number from 0 to 100,000,000,000. Any
     * mismatch throws IOException.
     */
    private JSONObject checkedContract(JSONObject response) throws Exception {
        JSONObject remote = response.getJSONObject("contract");
        if (!contractId.equals(remote.getString("contract_id"))
                || !"LKR".equals(remote.optString("currency", "LKR"))
                || exactMinor(remote, "outstanding_minor") < 0
                || exactMinor(remote, "outstanding_minor") > 100_000_000_000L) {
            throw new IOException("Customer account could not be verified");
        }
        // getString throws when status is absent, so callers can rely on the field being present.
        remote.getString("status");
        return remote;
    }

    /**
     * Reads a field only if it is a JSON number that converts exactly to long. 150000 and 150000.0
     * pass, 1500.5 throws ArithmeticException, and a numeric string such as "150000" throws
     * IOException.
     */
    private long exactMinor(JSONObject source, String field) throws Exception {
        Object value = source.get(field);
        if (!(value instanceof Number number)) {
            throw new IOException("Invalid payment amount");
        }
        return new java.math.BigDecimal(number.toString()).longValueExact();
    }

    private void validateFrozen(JSONObject payment) throws Exception {
        // Exactly five fields, the ones paymentInput writes; an extra or missing key rejects the
        // saved attempt.
        if (payment.length() != 5) {
            throw new IOException("Invalid saved payment");
        }
        // The reference must already be in the form PaymentRules.reference returns, so a saved
        // value that would be rewritten fails instead of being sent changed.
        if (!PaymentRules.reference(payment.getString("reference")).equals(payment.getString("reference"))
                || !Set.of("CASH", "BANK_TRANSFER").contains(payment.getString("method"))
                || exactMinor(payment, "amount_minor") <= 0
                || exactMinor(payment, "amount_minor") > 100_000_000_000L
                || !payment.getString("note").equals(payment.getString("note").trim())
                || payment.getString("note").length() > 240) {
            throw new IOException("Invalid saved payment");
        }
        // Rechecks the saved date against today; a failure throws, and the caller reports the
        // attempt as unreadable.
        PaymentRules.date(payment.getString("received_on"), today());
    }

    /**
     * A server record matches only if it belongs to this contract and has a non-blank payment_id.
     * It must also equal the local attempt in reference, method, date, note and exact amount. A
     * missing field throws rather than returning false.
     */
    private boolean matches(JSONObject remote, JSONObject local) throws Exception {
        return contractId.equals(remote.getString("contract_id"))
                && !remote.getString("payment_id").isBlank()
                && local.getString("reference").equals(remote.getString("reference"))
                && local.getString("method").equals(remote.getString("method"))
                && local.getString("received_on").equals(remote.getString("received_on"))
                && local.getString("note").equals(remote.getString("note"))
                && exactMinor(local, "amount_minor") == exactMinor(remote, "amount_minor");
    }

    /**
     * In FORM the refresh updates the balance and may end in UNAVAILABLE. In PENDING or RECEIPT it
     * looks for the saved reference among the contract's payments. REVIEW and UNAVAILABLE are
     * skipped.
     */
    private void load() {
        if (isTaskRunning() || stage == Stage.UNAVAILABLE || stage == Stage.REVIEW) {
            return;
        }
        if (!online()) {
            // Offline messages show as warnings in every stage except FORM.
            feedback(stage == Stage.PENDING
                    ? "Offline. Reconnect to check whether this payment was recorded."
                    : stage == Stage.RECEIPT
                    ? "Saved receipt. Reconnect to refresh its status."
                    : "Offline draft saved on this phone. Connect to record this payment.",
                    stage != Stage.FORM);
            return;
        }
        setLoadingMessage(stage == Stage.PENDING ? "Checking payment status…" : "Refreshing account…");
        runTask(() -> {
            AdminApiClient client = buildClientFromStoredSession();
            return checkedContract(client.financeContract(contractId));
        }, remote -> {
            contract = remote;
            fresh = true;
            if (stage != Stage.PENDING && stage != Stage.RECEIPT) {
                // An active account with a zero balance, or any status other than ACTIVE, ends the
                // flow in UNAVAILABLE with a message that names which case applies.
                if (!"ACTIVE".equals(remote.optString("status"))
                        || remote.optLong("outstanding_minor") == 0L) {
                    stage = Stage.UNAVAILABLE;
                    render();
                    feedback("ACTIVE".equals(remote.optString("status"))
                            ? "This account is settled. There is no remaining balance."
                            : "This account is closed. A payment cannot be recorded.", false);
                } else {
                    render();
                }
                return;
            }
            JSONObject saved = stage == Stage.PENDING
                    ? draft.optJSONObject("pending") : receipt;
            JSONArray payments = remote.optJSONArray("payments");
            if (saved != null && payments != null) {
                for (int i = 0; i < payments.length(); i += 1) {
                    JSONObject candidate = payments.optJSONObject(i);
                    // Only the first payment with the same reference is examined. If its other
                    // fields differ, it is reported instead of accepted, and the search stops
                    // either way.
                    if (candidate != null && saved.optString("reference").equals(candidate.optString("reference"))) {
                        try {
                            if (matches(candidate, saved)) {
                                accept(remote, candidate);
                            } else {
                                feedback("This reference belongs to a different receipt. Check the account in Finance before continuing.", true);
                            }
                        } catch (Exception ignored) {
                            feedback("The receipt could not be verified. Check this account in Finance.", true);
                        }
                        return;
                    }
                }
            }
            // When no payment carries the saved reference, the stage is left as it was and the
            // view is redrawn with a warning.
            render();
            feedback(stage == Stage.RECEIPT
                    ? "The saved receipt could not be refreshed. Check this account in Finance."
                    : "No matching receipt was confirmed. Check again or retry this same saved payment.", true);
        }, error -> {
            if (!handleUnauthorized(error)) {
                feedback(formatErrorMessage(error) + " Your saved payment details are kept.", true);
            }
        });
    }

    /**
     * Moves to RECEIPT using a copy of the server record plus the new balance. The next draft is
     * built as a copy without pending and with the confirmed receipt, then saved. It is adopted in
     * memory even if the save fails, and only a note is shown then.
     */
    private void accept(JSONObject remote, JSONObject savedReceipt) throws Exception {
        contract = remote;
        fresh = true;
        JSONObject confirmed = new JSONObject(savedReceipt.toString());
        // balance_after_minor stores the balance from this same response alongside the receipt.
        confirmed.put("balance_after_minor", remote.getLong("outstanding_minor"));
        JSONObject next = new JSONObject(draft.toString());
        next.remove("pending");
        next.put("confirmed", confirmed);
        boolean saved = store.save(next);
        draft = next;
        receipt = confirmed;
        stage = Stage.RECEIPT;
        render();
        if (!saved) {
            feedback("Payment confirmed. Reopen this account if the saved draft still appears.", false);
        }
    }

    private void success() {
        LinearLayout card = RecordUi.card(content);
        // JSONObject.isNull is true for a missing or null reversal_id, so only a present, non-null
        // id shows the reversed state.
        boolean active = receipt.isNull("reversal_id");
        StaffUi.title(card, active ? "Payment recorded" : "Payment reversed", 22);
        StaffUi.title(card, FinanceMoney.format(receipt.optLong("amount_minor")), 28);
        StaffUi.muted(card, "Receipt " + receipt.optString("reference"));
        if (contract != null) {
            StaffUi.line(card, "Remaining balance", FinanceMoney.format(contract.optLong("outstanding_minor")));
        }
        if (!active) {
            StaffUi.muted(card, "This receipt was reversed. Contact your company administrator for details.");
        }
        primary.setText("Done");
    }

    private void viewReceipt() {
        // Taps are ignored outside RECEIPT, while a task runs, or while the receipt sheet is
        // already open.
        if (stage != Stage.RECEIPT || receipt == null || isTaskRunning()) {
            return;
        }
        if (receiptDialog != null && receiptDialog.isShowing()) {
            return;
        }
        boolean active = receipt.isNull("reversal_id");
        receiptDialog = OpsUi.sheet(this, "Payment receipt", card -> {
            StaffUi.title(card, contract == null ? "Customer account"
                    : contract.optString("customer_name", "Customer"), 18);
            summary(card, receipt);
            if (!receipt.optString("recorded_by").isBlank()) {
                StaffUi.line(card, "Recorded by", receipt.optString("recorded_by"));
            }
            StaffUi.line(card, "Receipt status", active ? "Recorded" : "Reversed");
        });
    }

    @Override
    protected void handleBack() {
        // Back from REVIEW returns to the form; from any other stage it closes the screen and
        // leaves the stored draft for the next visit.
        if (stage == Stage.REVIEW && !isTaskRunning()) {
            stage = Stage.FORM;
            render();
        } else {
            finish();
        }
    }

    @Override
    protected void onBusyChanged(boolean busy) {
        // Buttons follow the same stage rules as their handlers: the receipt button works only in
        // RECEIPT, and refresh is disabled in REVIEW and UNAVAILABLE. The null checks cover calls
        // made before the views exist.
        super.onBusyChanged(busy);
        if (content != null) {
            OnboardingUi.busy(content, busy);
        }
        if (primary != null) {
            primary.setEnabled(!busy);
        }
        if (receiptAction != null) {
            receiptAction.setEnabled(!busy && stage == Stage.RECEIPT);
        }
        if (refresh != null) {
            refresh.setEnabled(!busy && stage != Stage.REVIEW && stage != Stage.UNAVAILABLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The sheet is dismissed so it does not outlive the activity's window.
        if (receiptDialog != null) {
            receiptDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The normal path is FORM, REVIEW, PENDING, then RECEIPT. REVIEW returns to FORM on edit or
     * back, a definite rejection returns PENDING to FORM, and UNAVAILABLE ends the flow.
     */
    private enum Stage {
        FORM,
        REVIEW,
        PENDING,
        RECEIPT,
        UNAVAILABLE
    }
}
