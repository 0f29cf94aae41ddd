/*
 * Runs the payment-plan part of the enrollment form: total price, down payment, number of
 * payments, first due date and monthly or weekly frequency. Each field edit goes through changed,
 * which drops the current quote, resets the summary and, while the section is active and relevant,
 * schedules a preview 400 ms later. preview checks the terms on the device, sends them to the
 * server from one background thread, and keeps the returned plan only if the generation token and
 * the on-screen terms still match. ready, validate and submission pass only when the stored quote
 * was made from exactly the current terms JSON. draft and restore carry the raw field text between
 * sessions.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.DatePickerDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class EnrollmentPaymentSection implements AutoCloseable {
    interface Host {
        AdminApiClient client() throws Exception;
        void changed();
        void unauthorized(Exception exception);
    }

    private final EnrollmentWorkflowActivity activity;
    private final Host host;
    private final EditText total;
    private final EditText upfront;
    private final EditText count;
    private final EditText first;
    private final RadioGroup frequency;
    private final TextView primary;
    private final TextView secondary;
    private final TextView status;
    private final TextView review;
    private final CheckBox received;
    private final Button scheduleToggle;
    private final LinearLayout schedule;
    private final Button retry;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept as one instance so removeCallbacks can cancel a pending preview before a new one is
     * posted.
     */
    private final Runnable preview = this::preview;
    /**
     * Bumped by stop, changed and each preview request; a response whose token differs is
     * discarded.
     */
    private int generation;
    private JSONObject quote;
    /**
     * Serialized terms the current quote was calculated from; compared with fresh terms to tell
     * whether the quote is stale.
     */
    private String quoteTerms;
    private Future<?> request;
    private boolean restoring;
    /**
     * Previews are requested only while this is true; the host sets it, and validate also forces
     * it on.
     */
    private boolean relevant;
    private boolean active;
    private boolean closed;

    EnrollmentPaymentSection(EnrollmentWorkflowActivity activity, Host host) {
        this.activity = activity;
        this.host = host;
        total = activity.findViewById(R.id.planTotal);
        upfront = activity.findViewById(R.id.planUpfront);
        count = activity.findViewById(R.id.planCount);
        first = activity.findViewById(R.id.planFirstDate);
        frequency = activity.findViewById(R.id.planFrequency);
        primary = activity.findViewById(R.id.planPrimary);
        secondary = activity.findViewById(R.id.planSecondary);
        status = activity.findViewById(R.id.planStatus);
        review = activity.findViewById(R.id.reviewPaymentSummary);
        received = activity.findViewById(R.id.planReceived);
        scheduleToggle = activity.findViewById(R.id.planScheduleToggle);
        schedule = activity.findViewById(R.id.planSchedule);
        retry = activity.findViewById(R.id.planRetry);
        retry.setOnClickListener(v -> preview());
        // Defaults the first due date to one month from today in the Asia/Colombo time zone, as an
        // ISO date string.
        first.setText(LocalDate.now(ZoneId.of("Asia/Colombo")).plusMonths(1).toString());
        first.setOnClickListener(v -> {
            LocalDate value;
            // Text that cannot be parsed opens the picker on today's date instead.
            try { value = LocalDate.parse(first.getText().toString()); } catch (Exception ignored) { value = LocalDate.now(ZoneId.of("Asia/Colombo")); }
            // The picker counts months from 0, hence +1 when reading the chosen month and -1 when
            // seeding it.
            new DatePickerDialog(activity, (picker, year, month, day) -> first.setText(LocalDate.of(year, month + 1, day).toString()), value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth()).show();
        });
        TextWatcher changed = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { EnrollmentPaymentSection.this.changed(); }
        };
        for (EditText view : new EditText[]{total, upfront, count, first}) view.addTextChangedListener(changed);
        upfront.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Any edit to the down payment unticks the receipt box, so receipt must be confirmed
            // again for the new amount; restore skips this.
            public void onTextChanged(CharSequence s, int start, int before, int count) { if (!restoring) received.setChecked(false); }
            public void afterTextChanged(Editable s) {}
        });
        frequency.setOnCheckedChangeListener((group, id) -> {
            ((TextView) activity.findViewById(R.id.planPeriodLabel)).setText(id == R.id.planMonthly ? "Number of months" : "Number of weeks");
            changed();
        });
        int[] ids = new int[]{R.id.planPeriod6, R.id.planPeriod12, R.id.planPeriod18, R.id.planPeriod24};
        int[] periods = new int[]{6, 12, 18, 24};
        for (int index = 0; index < ids.length; index++) {
            // Each preset writes its period into the count field, and the field's watcher then
            // runs changed as for typing.
            int period = periods[index]; activity.findViewById(ids[index]).setOnClickListener(v -> count.setText(String.valueOf(period)));
        }
        // The receipt box does not alter the terms, so it only notifies the host and does not ask
        // for a new quote.
        received.setOnCheckedChangeListener((button, checked) -> { if (!restoring) host.changed(); });
        scheduleToggle.setOnClickListener(v -> {
            boolean show = schedule.getVisibility() != View.VISIBLE;
            schedule.setVisibility(show ? View.VISIBLE : View.GONE);
            scheduleToggle.setText(show ? "Hide payment schedule" : "View payment schedule");
        });
    }

    void start() { active = true; if (relevant && quote == null) schedulePreview(); }
    void stop() {
        active = false; generation++;
        // Removes a pending debounced preview and cancels the running request, besides
        // invalidating any result that still posts.
        handler.removeCallbacks(preview);
        if (request != null) request.cancel(true);
    }

    void relevant(boolean value) {
        relevant = value;
        // Turning the section on fetches a quote only if none is held; an existing valid quote is
        // kept.
        if (relevant && active && quote == null) schedulePreview();
    }

    private void changed() {
        if (restoring) {
            return;
        }
        for (EditText field : new EditText[]{total, upfront, count, first}) {
            field.setError(null);
        }
        received.setError(null);
        // Invalidates any response in flight, since it was calculated for the old values.
        generation++;
        quote = null; quoteTerms = null;
        schedule.removeAllViews(); schedule.setVisibility(View.GONE); scheduleToggle.setVisibility(View.GONE);
        primary.setText("Enter payment details"); secondary.setText(""); review.setText("Payment plan needs calculation"); status.setText(""); retry.setVisibility(View.GONE);
        try {
            long money = FinanceMoney.parse(upfront.getText().toString());
            // The receipt box appears only when the down payment parses above zero; text that
            // cannot be parsed hides it.
            received.setVisibility(money > 0 ? View.VISIBLE : View.GONE);
            received.setText("Down payment received: " + FinanceMoney.format(money));
        } catch (Exception ignored) {
            received.setVisibility(View.GONE);
        }
        host.changed();
        if (active && relevant) schedulePreview();
    }

    /**
     * Debounce: for example, three edits 100 ms apart yield one preview, 400 ms after the last
     * edit.
     */
    private void schedulePreview() { handler.removeCallbacks(preview); handler.postDelayed(preview, 400L); }

    /**
     * Checks run in order: both amounts parse, count is 1 to 120, total is positive, then the
     * balance must cover at least one unit per payment. For example, total 10000 with 2000 down
     * over 12 passes; total 100 with 95 down over 12 fails because 5 < 12.
     */
    JSONObject terms(boolean displayErrors) throws Exception {
        for (EditText field : new EditText[]{total, upfront, count, first}) {
            if (displayErrors) {
                field.setError(null);
            }
        }
        long totalMinor = parseAmount(total, displayErrors);
        long upfrontMinor = parseAmount(upfront, displayErrors);
        int installments;
        try {
            installments = Integer.parseInt(count.getText().toString());
            // Out-of-range values go to the same catch as text that is not a number, so both give
            // one message.
            if (installments < 1 || installments > 120) {
                throw new Exception();
            }
        } catch (Exception ignored) {
            if (displayErrors) {
                count.setError("Choose 1–120 payments");
            }
            throw new IllegalArgumentException("Check the payment period.");
        }
        if (totalMinor <= 0) {
            if (displayErrors) {
                total.setError("Enter a positive total price");
            }
            throw new IllegalArgumentException("Enter the agreed total price.");
        }
        if (totalMinor - upfrontMinor < installments) {
            if (displayErrors) {
                upfront.setError("Leave a balance for the selected payments");
            }
            throw new IllegalArgumentException("Check the down payment and period.");
        }
        // A bad date throws from here without marking the field.
        LocalDate due = LocalDate.parse(first.getText().toString());
        // Any checked button other than monthly is sent as WEEKLY.
        return new JSONObject()
                .put("total_price_minor", totalMinor)
                .put("upfront_minor", upfrontMinor)
                .put("installment_count", installments)
                .put("interval", frequency.getCheckedRadioButtonId() == R.id.planMonthly ? "MONTHLY" : "WEEKLY")
                .put("first_due_date", due.toString());
    }

    private long parseAmount(EditText field, boolean display) throws Exception {
        try { return FinanceMoney.parse(field.getText().toString()); }
        catch (Exception error) {
            // Shows the parser's own message on the field, then rethrows so terms stops at this
            // field.
            if (display) field.setError(error.getMessage());
            throw error;
        }
    }

    private void preview() {
        if (!active || !relevant || closed) return;
        JSONObject terms; String expected;
        // Invalid terms end the preview quietly; the reset summary from changed stays on screen.
        try { terms = terms(false); expected = terms.toString(); } catch (Exception ignored) { return; }
        int token = ++generation;
        status.setText("Calculating…"); retry.setVisibility(View.GONE);
        // Only one request is in flight; starting a new one cancels the previous future.
        if (request != null) request.cancel(true);
        request = executor.submit(() -> {
            try {
                JSONObject response = host.client().financePreview(terms);
                handler.post(() -> {
                    if (closed || !active || token != generation) return;
                    try {
                        // Compares the current terms with the ones sent, so a plan for values no
                        // longer on screen is not stored.
                        if (!expected.equals(terms(false).toString())) return;
                        quote = response.getJSONObject("plan"); quoteTerms = expected; renderQuote(); status.setText(""); host.changed();
                    } catch (Exception error) { status.setText("Could not calculate this plan."); retry.setVisibility(View.VISIBLE); }
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (closed || !active || token != generation) return;
                    status.setText("Could not calculate. Check your connection and retry.");
                    retry.setVisibility(View.VISIBLE);
                    host.unauthorized(error);
                });
            }
        });
    }

    private void renderQuote() throws Exception {
        // Equal smallest and largest payments show one amount; different ones show a range, such
        // as "min – max / month".
        long min = quote.getLong("min_installment_minor"), max = quote.getLong("max_installment_minor");
        String unit = quote.getString("interval").equals("MONTHLY") ? "month" : "week";
        String amount = FinanceMoney.format(min) + (min == max ? "" : " – " + FinanceMoney.format(max)) + " / " + unit;
        JSONArray installments = quote.getJSONArray("installments");
        // First and last due dates come from the first and last rows of the installment array.
        String balance = quote.getInt("installment_count") + " payments · Balance " + FinanceMoney.format(quote.getLong("financed_minor")) + "\n" +
                "First " + date(installments.getJSONObject(0).getString("due_date")) + " · Last " + date(installments.getJSONObject(installments.length() - 1).getString("due_date"));
        primary.setText(amount); secondary.setText(balance);
        review.setText(amount + "\n" + balance + "\nDown payment " + FinanceMoney.format(quote.getLong("upfront_minor")));
        schedule.removeAllViews();
        for (int index = 0; index < installments.length(); index++) {
            JSONObject row = installments.getJSONObject(index);
            TextView item = new TextView(activity);
            item.setText(row.getInt("sequence") + "   " + date(row.getString("due_date")) + "   " + FinanceMoney.format(row.getLong("amount_minor")));
            item.setPadding(0, 12, 0, 12); schedule.addView(item);
        }
        scheduleToggle.setText("View payment schedule"); scheduleToggle.setVisibility(View.VISIBLE);
    }

    /**
     * Formats an ISO date as day without leading zero, short month name and four-digit year.
     */
    private String date(String value) { return LocalDate.parse(value).format(DateTimeFormatter.ofPattern("d MMM yyyy")); }
    /**
     * True only when a quote exists and the current terms serialize to the same text it was made
     * from; invalid terms give false.
     */
    boolean ready() { try { return quote != null && terms(false).toString().equals(quoteTerms); } catch (Exception ignored) { return false; } }

    boolean validate() {
        try {
            JSONObject terms = terms(true);
            // A missing or stale quote blocks continuing, marks the section relevant and asks for
            // a new calculation.
            if (quote == null || !terms.toString().equals(quoteTerms)) {
                status.setText("Wait for the updated payment calculation.");
                relevant = true;
                schedulePreview();
                return false;
            }
            return true;
        } catch (Exception error) { status.setText(activity.formatErrorMessage(error)); return false; }
    }

    JSONObject submission() throws Exception {
        if (!validate()) throw new IllegalArgumentException("Review the payment plan.");
        // A zero down payment counts as received even when the box is unticked.
        return new JSONObject().put("terms", terms(false)).put("upfront_received", received.isChecked() || terms(false).getLong("upfront_minor") == 0L);
    }

    boolean receiptConfirmed() { try { return terms(false).getLong("upfront_minor") == 0L || received.isChecked(); } catch (Exception ignored) { return false; } }
    JSONObject draft() {
        JSONObject value = new JSONObject();
        // Exceptions are swallowed, so the result may hold only the keys written before a failure.
        try { value.put("total", total.getText()).put("upfront", upfront.getText()).put("count", count.getText()).put("first", first.getText()).put("weekly", frequency.getCheckedRadioButtonId() == R.id.planWeekly).put("received", received.isChecked()); } catch (Exception ignored) {}
        return value;
    }

    void restore(JSONObject value) {
        if (value == null) return;
        // Missing keys fall back to an empty total, a down payment of "0", 12 payments and the
        // current first date.
        restoring = true; total.setText(value.optString("total", "")); upfront.setText(value.optString("upfront", "0"));
        count.setText(value.optString("count", "12")); first.setText(value.optString("first", first.getText().toString()));
        frequency.check(value.optBoolean("weekly") ? R.id.planWeekly : R.id.planMonthly);
        // restoring is cleared before changed, which then runs once to drop any old quote and
        // schedule a new one.
        received.setChecked(value.optBoolean("received")); restoring = false;
        changed();
    }

    /**
     * Marks closed first so posted callbacks bail out, then stops and interrupts the worker
     * thread.
     */
    @Override public void close() { closed = true; stop(); executor.shutdownNow(); }
}
