/*
 * Builds an installment-sale screen where staff enter a total, a down payment, a payment count, a
 * frequency and a first due date. terms() packs these into JSON, calculate() sends them to
 * financePreview and shows the plan the server returns, and review() opens a dialog that gathers
 * customer and device details before confirmFinanceSale. Any edit to the form removes the shown
 * plan, and review() checks again that the form still matches the plan. The sale reference
 * survives activity recreation through the saved state, and saleSaved locks the form once the
 * server accepts the sale.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentCalculatorActivity extends ManagerActivitySupport {
    private LinearLayout root;
    private EditText total;
    private EditText down;
    private EditText count;
    private EditText first;
    private Spinner frequency;
    private TextView error;
    private Button calculate;
    private LinearLayout result;
    /**
     * Generated once as "SALE-" plus a random UUID and restored on recreation. It is replaced by
     * whatever the user leaves in the dialog's reference field when they press Confirm sale.
     */
    private String reference;
    /**
     * Set only when confirmFinanceSale succeeds; onBusyChanged reads it so Calculate stays
     * disabled after the busy state ends.
     */
    private boolean saleSaved = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a stored session the method returns before any view is built, so calculate is
        // still null if onBusyChanged runs; its null check allows for that.
        if (!hasStoredSession()) { openLoginAndFinish(); return; }
        // Reusing the saved reference means a sale confirmed after a rotation carries the same
        // reference rather than a fresh UUID.
        reference = savedInstanceState == null ? "SALE-" + UUID.randomUUID() : savedInstanceState.getString("reference");
        setContentView(R.layout.activity_records);
        root = findViewById(R.id.recordsRoot);
        OpsUi.heading(root, "Payment calculator", configRepository.getCompanyName(), this::finish);
        LinearLayout form = RecordUi.card(root);
        total = amount(form, "Agreed total price (LKR)", "");
        down = amount(form, "Down payment (LKR)", "0");
        count = RecordUi.input(form, "Number of payments", "12", 0); count.setInputType(InputType.TYPE_CLASS_NUMBER);
        frequency = RecordUi.spinner(form, "Payment frequency", new String[]{"Monthly", "Weekly"}, View.generateViewId());
        // The default first due date is one month after today in the Asia/Colombo zone, written in
        // ISO form so terms() can parse it.
        first = RecordUi.input(form, "First payment date", LocalDate.now(ZoneId.of("Asia/Colombo")).plusMonths(1).toString(), 0);
        first.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        // Because the field is not focusable, no keyboard opens and the text changes only through
        // the picker, which always writes ISO dates.
        first.setFocusable(false);
        first.setOnClickListener(v -> {
            LocalDate date;
            // Text that does not parse falls back to today in the device's default zone.
            try { date = LocalDate.parse(first.getText().toString()); } catch (Exception ignored) { date = LocalDate.now(); }
            // DatePickerDialog months run from zero, hence month + 1 here and getMonthValue() - 1
            // for the initial selection.
            new DatePickerDialog(this, (picker, year, month, day) -> first.setText(LocalDate.of(year, month + 1, day).toString()),
                    date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()).show();
        });
        error = RecordUi.text(form, "", 14); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        calculate = RecordUi.button(form, "Calculate", 0, ignored -> calculate());
        OpsUi.primary(calculate);
        result = RecordUi.card(root);
        result.setVisibility(View.GONE);
        // Every text change clears and hides the result card, so a Review sale button built from
        // an older plan cannot stay on screen.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                result.removeAllViews(); result.setVisibility(View.GONE);
            }
            @Override public void afterTextChanged(Editable s) {}
        };
        for (EditText input : new EditText[]{total, down, count, first}) input.addTextChangedListener(watcher);
        frequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                result.removeAllViews(); result.setVisibility(View.GONE);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * These fields accept digits and a decimal point only; conversion to minor units happens in
     * FinanceMoney.parse inside terms().
     */
    private EditText amount(LinearLayout parent, String label, String value) {
        EditText input = RecordUi.input(parent, label, value, 0); input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); return input;
    }

    /**
     * Throws on a non-numeric count, a count outside 1–120, a non-ISO date, or whatever
     * FinanceMoney.parse rejects. Spinner position 0 maps to MONTHLY and any other position to
     * WEEKLY. The key names match the fields the server plan echoes back, which review() compares
     * one by one.
     */
    private JSONObject terms() throws Exception {
        int installments = Integer.parseInt(count.getText().toString().trim());
        if (installments < 1 || installments > 120) throw new IllegalArgumentException("Choose 1–120 payments.");
        LocalDate firstDue = LocalDate.parse(first.getText().toString().trim());
        return new JSONObject().put("total_price_minor", FinanceMoney.parse(total.getText().toString()))
                .put("upfront_minor", FinanceMoney.parse(down.getText().toString()))
                .put("installment_count", installments)
                .put("interval", frequency.getSelectedItemPosition() == 0 ? "MONTHLY" : "WEEKLY")
                .put("first_due_date", firstDue.toString());
    }

    private void calculate() {
        // A tap while a task is running is ignored, so only one preview request is in flight at a
        // time.
        if (isTaskRunning()) return;
        JSONObject terms;
        // Invalid input is reported inline and no request is sent.
        try { terms = terms(); }
        catch (Exception exception) { OpsUi.feedback(error, formatErrorMessage(exception), true); return; }
        error.setText("");
        setLoadingMessage("Calculating…");
        // On failure, handleUnauthorized gets the exception first, and the message is shown inline
        // only when it returns false.
        runTask(() -> buildClientFromStoredSession().financePreview(terms), response -> {
            try {
                // The form is read again when the response arrives. If any field changed while the
                // request ran, the strings differ and the response is dropped. If the form has
                // become invalid, terms() throws and the catch shows a generic message.
                if (!terms.toString().equals(terms().toString())) return;
                JSONObject plan = response.getJSONObject("plan");
                result.removeAllViews(); result.setVisibility(View.VISIBLE); summary(result, plan);
                // The button captures this plan object, so review() later works with exactly the
                // values shown here.
                OpsUi.primary(RecordUi.button(result, "Review sale", 0, action -> review(plan)));
                schedule(result, plan);
                // Posting waits for layout so result.getTop() is measured. The cast depends on
                // root sitting directly inside a NestedScrollView in activity_records.
                result.post(() -> ((NestedScrollView) root.getParent()).smoothScrollTo(0, result.getTop()));
            } catch (Exception ignored) { error.setText("Check the payment details."); }
        }, exception -> { if (!handleUnauthorized(exception)) OpsUi.feedback(error, formatErrorMessage(exception), true); });
    }

    /**
     * Figures come from the server plan, not the form. When installments differ the amount line
     * shows a range, for example a minimum of 8,333.33 and a maximum of 8,333.37 reads as "min –
     * max × 12 monthly", while equal values show one amount. Any interval other than MONTHLY is
     * labelled weekly, and a missing key makes the org.json getters throw.
     */
    private void summary(LinearLayout parent, JSONObject plan) throws Exception {
        RecordUi.text(parent, "Payment plan", 20);
        RecordUi.text(parent, "Total price  " + FinanceMoney.format(plan.getLong("total_price_minor")), 16);
        RecordUi.text(parent, "Down payment  " + FinanceMoney.format(plan.getLong("upfront_minor")), 16);
        RecordUi.text(parent, "Balance  " + FinanceMoney.format(plan.getLong("financed_minor")), 20);
        long low = plan.getLong("min_installment_minor"), high = plan.getLong("max_installment_minor");
        RecordUi.text(parent, FinanceMoney.format(low) + (low == high ? "" : " – " + FinanceMoney.format(high))
                + " × " + plan.getInt("installment_count") + " " + (plan.getString("interval").equals("MONTHLY") ? "monthly" : "weekly"), 22);
    }

    /**
     * Lists every installment under a collapsible heading that includes the count, one line each
     * showing sequence, formatted due date and amount.
     */
    private void schedule(LinearLayout parent, JSONObject plan) throws Exception {
        JSONArray list = plan.getJSONArray("installments");
        LinearLayout disclosure = OpsUi.disclosure(parent, "View payment schedule (" + list.length() + ")");
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.getJSONObject(index);
            RecordUi.text(disclosure, item.getInt("sequence") + " · "
                    + StaffDisplay.calendar(item.getString("due_date")) + "   "
                    + FinanceMoney.format(item.getLong("amount_minor")), 14);
        }
    }

    /**
     * The five term fields are compared as strings, so an int in the form and the same number in
     * the plan's JSON count as equal. Any mismatch asks the user to recalculate and opens no
     * dialog. If the form is now invalid, terms() throws and the outer catch shows a different
     * prompt.
     */
    private void review(JSONObject plan) {
        try {
            JSONObject live = terms();
            for (String name : new String[]{"total_price_minor", "upfront_minor", "installment_count", "interval", "first_due_date"}) {
                if (!String.valueOf(live.get(name)).equals(String.valueOf(plan.get(name)))) {
                    error.setText("Calculate the updated plan first."); return;
                }
            }
            LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
            int padding = RecordUi.dp(this, 24); content.setPadding(padding, padding, padding, padding);
            summary(content, plan);
            // Prefilled with the activity's reference and editable; the confirm handler copies the
            // trimmed text back into this.reference before its checks, so the edit is kept even if
            // the attempt is rejected.
            EditText reference = RecordUi.input(content, "Sale reference", this.reference, 0);
            EditText name = RecordUi.input(content, "Customer name", "", 0);
            EditText phone = RecordUi.input(content, "Contact number", "", 0); phone.setInputType(InputType.TYPE_CLASS_PHONE);
            EditText brand = RecordUi.input(content, "Phone brand", "", 0);
            EditText model = RecordUi.input(content, "Phone model", "", 0);
            EditText imei = RecordUi.input(content, "IMEI (optional)", "", 0); imei.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Only the admin role sees a device ID field; for other roles it is null and
            // enrollment_id is sent as JSON null.
            EditText enrollment = "admin".equals(configRepository.getStaffRole()) ? RecordUi.input(content, "Device ID (optional)", "", 0) : null;
            CheckBox upfront = new CheckBox(this); upfront.setText("Down payment received: " + FinanceMoney.format(plan.getLong("upfront_minor")));
            upfront.setMinHeight(RecordUi.dp(this, 48));
            // With no down payment the checkbox is never added but starts checked, so the
            // received-payment check passes without user action.
            if (plan.getLong("upfront_minor") > 0) content.addView(upfront); else upfront.setChecked(true);
            TextView status = RecordUi.text(content, "", 14); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            ScrollView scroll = new ScrollView(this); scroll.addView(content);
            // Both buttons start with null listeners. The positive listener is attached in
            // onShowListener so a failed check can leave the dialog open, since AlertDialog
            // otherwise dismisses itself on a button press.
            AlertDialog dialog = OpsUi.dialog(this).setTitle("Review sale").setView(scroll)
                    .setNegativeButton("Back", null).setPositiveButton("Confirm sale", null).create();
            dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (isTaskRunning()) return;
                try {
                    if (!upfront.isChecked()) throw new IllegalArgumentException("Confirm the down payment has been received.");
                    JSONObject contract = new JSONObject();
                    // Contract terms are taken from the server plan rather than the form, so the
                    // sale records the values the user reviewed.
                    for (String key : new String[]{"total_price_minor", "upfront_minor", "installment_count", "interval", "first_due_date"}) contract.put(key, plan.get(key));
                    this.reference = reference.getText().toString().trim();
                    // Requires at least 2 characters of name, 7 of phone and 3 of reference, plus
                    // a non-empty brand and model; failures appear in the dialog's own status
                    // line.
                    if (name.length() < 2 || phone.length() < 7 || brand.length() == 0 || model.length() == 0 || this.reference.length() < 3)
                        throw new IllegalArgumentException("Complete the customer and phone details.");
                    contract.put("reference", this.reference).put("customer_name", name.getText().toString().trim())
                            .put("customer_phone", phone.getText().toString().trim()).put("device_brand", brand.getText().toString().trim())
                            .put("device_model", model.getText().toString().trim())
                            .put("imei", imei.length() == 0 ? JSONObject.NULL : imei.getText().toString().trim());
                    JSONObject confirmation = new JSONObject().put("contract", contract)
                            .put("upfront_received", upfront.isChecked())
                            .put("enrollment_id", enrollment == null || enrollment.length() == 0 ? JSONObject.NULL : enrollment.getText().toString().trim());
                    // While saving, the dialog cannot be cancelled and both buttons are disabled;
                    // the failure callback turns all three back on.
                    dialog.setCancelable(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                    status.setText(""); setLoadingMessage("Saving sale…");
                    runTask(() -> buildClientFromStoredSession().confirmFinanceSale(confirmation), response -> {
                        // On success the result card is replaced by a confirmation, and every
                        // input plus the spinner is disabled. saleSaved keeps Calculate off
                        // through later onBusyChanged calls.
                        saleSaved = true; dialog.dismiss();
                        result.removeAllViews(); RecordUi.text(result, "Sale saved", 22); RecordUi.text(result, this.reference, 16);
                        try { summary(result, plan); } catch (Exception ignored) {}
                        calculate.setEnabled(false);
                        for (EditText input : new EditText[]{total, down, count, first}) input.setEnabled(false);
                        frequency.setEnabled(false);
                        RecordUi.button(result, "Done", 0, done -> finish());
                    }, exception -> {
                        // The dialog keeps every entered field, so after a failure the user can
                        // correct details and press Confirm sale again.
                        dialog.setCancelable(true); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                        if (!handleUnauthorized(exception)) status.setText(formatErrorMessage(exception));
                    });
                } catch (Exception exception) { status.setText(formatErrorMessage(exception)); }
            }));
            dialog.show();
            // FLAG_SECURE stops screenshots and non-secure screen capture of the dialog window
            // that shows the customer's details.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception exception) { error.setText("Calculate the plan again."); }
    }

    /**
     * Calculate stays disabled while any task runs and permanently once a sale is saved.
     */
    @Override protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        if (calculate != null) calculate.setEnabled(!busy && !saleSaved);
    }

    /**
     * Stores the current reference, including any edit made in the dialog, so the recreated
     * activity reuses it.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); outState.putString("reference", reference);
    }
}
