/*
 * Lets a company administrator request licences by reporting a bank deposit, moving from an
 * editable form to a review summary and then a submission whose result is kept as a receipt. All
 * progress lives in one JSON draft that LicenseRequestDraftStore persists after each change. The
 * draft holds the typed fields, a "reviewed" request with its request key, a "pending" copy while
 * a submission is unresolved, and a "confirmed" deposit. render chooses the screen from that draft
 * plus the review flag. load refreshes workspace data on every resume and sets fresh, which review
 * requires before it accepts input.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

public final class LicenseRequestActivity extends ManagerActivitySupport {
    private LinearLayout root, content;
    private TextView message;
    private JSONObject bank;
    private JSONObject draft, receipt;
    private LicenseRequestDraftStore store;
    private EditText quantity, amount, reference;
    /**
     * fresh is set only by a successful workspace load and cleared by any failure. binding stops
     * the text watchers from writing back while render fills the fields. review selects the
     * summary screen. unavailable stops later renders and reloads after a startup failure or a
     * legacy company.
     */
    private boolean fresh, binding, review, unavailable;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Session and role are checked before any layout is built, so a non-admin never sees the
        // draft.
        if (!hasStoredSession()) { openLoginAndFinish(); return; }
        if (!"admin".equals(configRepository.getStaffRole())) {
            showToast("Company administrator access is required."); finish(); return;
        }
        setContentView(R.layout.activity_records);
        root = findViewById(R.id.recordsRoot);
        OpsUi.heading(root, "Request licences", configRepository.getCompanyName(), this::handleBack);
        message = RecordUi.text(root, "", 14);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        message.setVisibility(View.GONE);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);
        try {
            store = new LicenseRequestDraftStore(this);
            // read throws for an unparsable draft; the catch below sets unavailable and shows the
            // message, so no form is drawn over it.
            draft = store.read();
            receipt = draft.optJSONObject("confirmed");
            // Only the screen choice survives in the Bundle; the reviewed values themselves are
            // reloaded from the draft.
            review = saved != null && saved.getBoolean("review");
            render();
        } catch (Exception error) {
            unavailable = true;
            OpsUi.feedback(message, error.getMessage(), true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, but never after the startup failure above.
        if (store != null && !unavailable) load();
    }

    private void load() {
        // Skips the reload while another task runs, so two workspace requests never overlap.
        if (isTaskRunning()) return;
        // Closes instead of showing the draft if the stored connection or username no longer
        // matches the draft's scope, or the role changed while the activity was in the background.
        if (!store.matches(configRepository) || !"admin".equals(configRepository.getStaffRole())) {
            finish(); return;
        }
        runTask(() -> buildClientFromStoredSession().workspaceOverview(), result -> {
            JSONObject company = result.optJSONObject("company");
            if (company == null) {
                failed(new IllegalStateException("Refresh your workspace and try again.")); return;
            }
            // Legacy companies get a fixed message, and unavailable makes later render and
            // onResume calls do nothing.
            if (company.optBoolean("legacy")) {
                unavailable = true;
                content.removeAllViews();
                StaffUi.title(content, "Licences are not required", 20);
                StaffUi.muted(content, "Your workspace has no licence limit.");
                return;
            }
            fresh = true;
            bank = result.optJSONObject("payment_account");
            // The message is cleared only when no submission is pending, so the "Confirmation is
            // unavailable" warning stays up until the retry resolves.
            if (draft.optJSONObject("pending") == null) OpsUi.feedback(message, "", false);
            render();
        }, this::failed);
    }

    private void failed(Exception error) {
        // Any failure marks the data stale, so review refuses input until the next successful
        // load.
        fresh = false;
        if (handleUnauthorized(error)) return;
        if (error instanceof AdminApiClient.AdminApiException
                && ((AdminApiClient.AdminApiException) error).getStatusCode() == 403) {
            showToast("Company administrator access is required."); finish(); return;
        }
        OpsUi.feedback(message, formatErrorMessage(error), true);
        render();
    }

    private void save() {
        // commit reports a failed write as false; turning it into an exception lets every caller
        // show it through its existing catch block.
        if (!store.save(draft)) throw new IllegalStateException(
                "Couldn’t save this request. Check the phone’s available storage.");
    }

    private void render() {
        if (content == null || unavailable) return;
        content.removeAllViews();
        // Clearing these references makes capture a no-op on the pending, review and receipt
        // screens, which have no inputs.
        quantity = amount = reference = null;
        // Screens take precedence in this order: receipt, then pending submission, then review
        // summary, then the editable form.
        if (receipt != null) { confirmation(); return; }
        JSONObject pending = draft.optJSONObject("pending");
        if (pending != null) {
            StaffUi.title(content, "Confirmation pending", 21);
            StaffUi.muted(content, "Retry to check this request.");
            summary(pending);
            OpsUi.primary(RecordUi.button(content, "Retry submission", 0, view -> submit()));
            return;
        }
        if (review) {
            summary(draft.optJSONObject("reviewed"));
            StaffUi.muted(content, "Licences are added after the deposit is approved.");
            OpsUi.primary(RecordUi.button(content, "Submit request", 0, view -> submit()));
            OpsUi.link(RecordUi.button(content, "Edit details", 0, view -> {
                if (!isTaskRunning()) { review = false; render(); }
            }));
            return;
        }
        // Bank details get their own card only once loaded. Otherwise the text depends on fresh: a
        // completed load without a payment account asks the user to contact Sampleco, while no
        // load yet asks them to connect.
        LinearLayout payment = bank == null ? content : RecordUi.card(content);
        if (bank != null) {
            StaffUi.title(payment, "Bank transfer", 18);
            StaffUi.muted(payment, bank.optString("bank"));
            StaffUi.muted(payment, bank.optString("holder"));
            StaffUi.title(payment, bank.optString("account"), 18);
            OpsUi.link(RecordUi.button(payment, "Copy account number", 0, view -> {
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText("Bank account", bank.optString("account")));
                showToast("Account number copied");
            }));
        } else StaffUi.muted(content,
                fresh ? "Ask Sampleco for bank details before paying." : "Connect to load bank details.");
        LinearLayout form = RecordUi.card(content);
        // binding is raised while fields are filled from the draft so the initial text is never
        // captured; the watchers are only attached after it drops.
        binding = true;
        quantity = RecordUi.input(form, "Number of licences", draft.optString("quantity"), 0);
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Six digits is also the longest quantity the review regex accepts.
        quantity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        amount = RecordUi.input(form, "Amount deposited (LKR)", draft.optString("amount"), 0);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        reference = RecordUi.input(form, "Deposit reference", draft.optString("reference"), 0);
        reference.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        reference.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        binding = false;
        // Every edit in any field rewrites the whole draft through capture, so typed values
        // survive the process being killed.
        for (EditText field : new EditText[]{quantity, amount, reference}) {
            field.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { if (!binding) capture(); }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
        OpsUi.primary(RecordUi.button(content, "Review request", 0, view -> review()));
    }

    private void capture() {
        if (binding || quantity == null) return;
        try {
            draft.put("quantity", quantity.getText().toString())
                    .put("amount", amount.getText().toString())
                    .put("reference", reference.getText().toString());
            save();
        } catch (Exception error) { OpsUi.feedback(message, error.getMessage(), true); }
    }

    private void review() {
        if (isTaskRunning()) return;
        capture();
        try {
            // Without a successful load since the activity started, review starts one and asks the
            // user to try again rather than validating.
            if (!fresh) {
                OpsUi.feedback(message, "Connect and refresh before reviewing this request.", true);
                load();
                return;
            }
            String quantityText = draft.optString("quantity").trim();
            // The regex allows at most six digits, so parseInt cannot overflow. "0" and "100001"
            // are rejected, while "250" passes.
            if (!quantityText.matches("[0-9]{1,6}") || Integer.parseInt(quantityText) < 1
                    || Integer.parseInt(quantityText) > 100_000) {
                quantity.setError("Enter 1 to 100,000 licences"); quantity.requestFocus(); return;
            }
            // The bounds of 1 and 1,000,000,000 minor units match the message's Rs. 0.01 and Rs.
            // 10,000,000 at 100 minor units per rupee.
            long minor = FinanceMoney.parse(draft.optString("amount"));
            if (minor < 1 || minor > 1_000_000_000L) {
                amount.setError("Enter an amount from Rs. 0.01 to Rs. 10,000,000");
                amount.requestFocus();
                return;
            }
            String paymentReference = draft.optString("reference").trim();
            if (paymentReference.length() < 3) {
                reference.setError("Enter the deposit reference"); reference.requestFocus(); return;
            }
            // For example, re-reviewing 5 licences, 100000 minor units and reference ABC after an
            // unchanged edit keeps the old key. Changing the quantity to 6 generates a new UUID.
            JSONObject previous = draft.optJSONObject("reviewed");
            JSONObject reviewed = new JSONObject().put("amount_minor", minor).put("currency", "LKR")
                    .put("reference", paymentReference)
                    .put("requested_slots", Integer.parseInt(quantityText));
            // Keep the earlier request key while the reviewed details are unchanged.
            reviewed.put("request_key", previous != null
                    && previous.optLong("amount_minor") == minor
                    && previous.optInt("requested_slots") == Integer.parseInt(quantityText)
                    && paymentReference.equals(previous.optString("reference"))
                    ? previous.optString("request_key") : UUID.randomUUID().toString());
            // The reviewed request is saved before the screen switches, so a restart restored with
            // review=true finds it in the draft.
            draft.put("reviewed", reviewed);
            save();
            review = true;
            OpsUi.feedback(message, "", false);
            render();
        } catch (Exception error) { OpsUi.feedback(message, error.getMessage(), true); }
    }

    private void summary(JSONObject pending) {
        if (pending == null) return;
        LinearLayout card = RecordUi.card(content);
        StaffUi.title(card, "Review licence request", 20);
        StaffUi.line(card, "Company", configRepository.getCompanyName());
        StaffUi.line(card, "Licences", String.valueOf(pending.optInt("requested_slots")));
        StaffUi.line(card, "Deposited", FinanceMoney.format(pending.optLong("amount_minor")));
        StaffUi.line(card, "Reference", pending.optString("reference"));
    }

    private void submit() {
        // Returns silently if the session now belongs to another scope, so a draft is never sent
        // under a different account.
        if (isTaskRunning() || !store.matches(configRepository)) return;
        JSONObject pending = draft.optJSONObject("pending");
        // An earlier pending request takes priority over reviewed, so a retry resends the same
        // body, including the same request_key.
        if (pending == null) pending = draft.optJSONObject("reviewed");
        if (pending == null) return;
        // Marking the request pending before the network call means a process death mid-request
        // reopens on the "Confirmation pending" retry screen.
        try { draft.put("pending", pending); save(); }
        catch (Exception error) { OpsUi.feedback(message, error.getMessage(), true); return; }
        setLoadingMessage("Submitting licence request…"); render();
        JSONObject request = pending;
        runTask(() -> buildClientFromStoredSession().submitLicenseDeposit(request), result -> {
            JSONObject deposit = result.optJSONObject("deposit");
            // A reply counts as confirmation only when it includes a deposit whose amount, slot
            // count and reference all equal what was sent. Anything else leaves pending in place
            // for a retry.
            boolean verified = deposit != null
                    && deposit.optLong("amount_minor") == request.optLong("amount_minor")
                    && deposit.optInt("requested_slots") == request.optInt("requested_slots")
                    && request.optString("reference").equals(deposit.optString("reference"));
            if (!verified) {
                OpsUi.feedback(message, "Confirmation is unavailable. Retry to check this request.", true);
                render();
                return;
            }
            try {
                // On success the pending entry is replaced by the confirmed deposit, which
                // switches render to the receipt screen.
                receipt = deposit;
                draft.remove("pending");
                draft.put("confirmed", receipt);
                save();
                OpsUi.feedback(message, "", false);
                render();
            } catch (Exception error) { OpsUi.feedback(message, error.getMessage(), true); }
        }, error -> {
            if (handleUnauthorized(error)) return;
            // Only a 400 status drops the pending request and returns to the form, ignoring any
            // save failure. Other errors keep it pending so Retry resends the same request.
            if (error instanceof AdminApiClient.AdminApiException
                    && ((AdminApiClient.AdminApiException) error).getStatusCode() == 400) {
                draft.remove("pending");
                try { save(); } catch (Exception ignored) {}
                review = false;
            }
            OpsUi.feedback(message, formatErrorMessage(error), true); render();
        });
    }

    private void confirmation() {
        LinearLayout card = RecordUi.card(content);
        StaffUi.title(card, "Request submitted", 23);
        StaffUi.muted(card, "Awaiting approval");
        StaffUi.line(card, "Licences", String.valueOf(receipt.optInt("requested_slots")));
        StaffUi.line(card, "Deposited", FinanceMoney.format(receipt.optLong("amount_minor")));
        StaffUi.line(card, "Reference", receipt.optString("reference"));
        OpsUi.primary(RecordUi.button(content, "Back to licences", 0, view -> {
            // Clearing the store deletes the whole draft, so the next visit starts with an empty
            // form.
            store.clear(); finish();
        }));
    }

    @Override
    protected void handleBack() {
        if (isTaskRunning()) return;
        if (receipt != null) { store.clear(); finish(); return; }
        // Back leaves the summary for the form only when nothing is pending; with a pending
        // request it closes the screen and keeps the draft stored.
        if (review && draft.optJSONObject("pending") == null) {
            review = false; render(); return;
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Captures the fields first so the latest keystrokes are in the draft before the activity
        // may be destroyed.
        capture(); out.putBoolean("review", review); super.onSaveInstanceState(out);
    }

    @Override
    protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        if (content != null) OnboardingUi.busy(content, busy);
    }

    @Override
    protected int workspaceDestination() { return 4; }
}
