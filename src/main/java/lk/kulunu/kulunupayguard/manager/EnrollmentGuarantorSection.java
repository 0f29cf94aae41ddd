/*
 * Builds the guarantor card of the enrollment form: a checkbox that shows or hides text fields for
 * name, phone and relationship, plus a collapsible block for national ID and address. After start,
 * load asks the server, on one background thread, whether guarantors are supported and required,
 * then applies the answer on the main thread. A generation counter drops answers that arrive after
 * stop or after a newer load. The restoring flag stops the section's own text and checkbox changes
 * from reaching the host as user edits. The host supplies the form id, the API client and the
 * change, removal and auth-failure callbacks, and reads back draft, submission, validate and
 * summary.
 */
package lk.kulunu.kulunupayguard.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class EnrollmentGuarantorSection implements AutoCloseable {
    /**
     * Callbacks into the owning screen; the section never reaches the form state except through
     * these and the activity.
     */
    interface Host {
        String formId();
        AdminApiClient client() throws Exception;
        boolean submitted();
        boolean hasAgreement();
        void changed();
        void removed();
        void unauthorized(Exception exception);
    }

    private final EnrollmentWorkflowActivity activity;
    private final Host host;
    private final LinearLayout root;
    private final CheckBox enabled;
    private final TextView status;
    private final Button retry;
    private final LinearLayout fields;
    private final LinearLayout identity;
    private final Button identityToggle;
    /**
     * Insertion order fixes the key order used by hasDetails, draft and submission: full_name,
     * phone, relationship, nic, address.
     */
    private final Map<String, EditText> inputs = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs each requirement check in turn; results come back through the
     * main-looper handler.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Raised on every load and on stop; a background result is applied only if its captured token
     * still equals this value.
     */
    private int generation;
    private boolean restoring;
    /**
     * True only after a successful load, or at once when the host reports the form already
     * submitted; validate refuses to pass while false.
     */
    private boolean ready;
    private boolean required;
    private boolean supported;
    private boolean active;
    private boolean closed;

    EnrollmentGuarantorSection(EnrollmentWorkflowActivity activity, Host host) {
        this.activity = activity;
        this.host = host;
        root = RecordUi.card(activity.findViewById(R.id.guarantorSection));
        enabled = new CheckBox(activity);
        enabled.setId(R.id.guarantorEnabled);
        enabled.setText("Add guarantor");
        enabled.setMinHeight(RecordUi.dp(activity, 48));
        root.addView(enabled);
        status = RecordUi.text(root, "Checking company requirements…", 13);
        status.setId(R.id.guarantorStatus);
        // load returns early once the section is closed or stopped, so this button does nothing
        // then.
        retry = RecordUi.button(root, "Try again", R.id.guarantorRetry, v -> load());
        retry.setVisibility(View.GONE);
        fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        root.addView(fields);
        input(fields, "Full name", "full_name", R.id.guarantorName, 120, android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input(fields, "Phone number", "phone", R.id.guarantorPhone, 40, android.text.InputType.TYPE_CLASS_PHONE);
        input(fields, "Relationship (optional)", "relationship", R.id.guarantorRelationship, 80, android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        identity = new LinearLayout(activity);
        identity.setOrientation(LinearLayout.VERTICAL);
        // Flips the identity block between shown and hidden; its initial hidden state is set just
        // below.
        identityToggle = RecordUi.button(fields, "Add identity details", R.id.guarantorIdentityToggle, v -> showIdentity(identity.getVisibility() != View.VISIBLE));
        fields.addView(identity);
        identity.setVisibility(View.GONE);
        input(identity, "National ID (optional)", "nic", R.id.guarantorNic, 40, android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input(identity, "Address (optional)", "address", R.id.guarantorAddress, 500, android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        fields.setVisibility(View.GONE);
        // All five fields share the same rule: user edits notify the host, programmatic ones made
        // under restoring do not.
        for (EditText input : inputs.values()) {
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    if (!restoring) host.changed();
                }
            });
        }
        enabled.setOnCheckedChangeListener((button, checked) -> {
            if (restoring) return;
            // Unchecking is held back when any field has text or the host holds an agreement. The
            // box is checked again at once, and only the dialog's Remove button clears the
            // section.
            if (!checked && (hasDetails() || host.hasAgreement())) {
                // Re-checking under restoring makes the nested listener call return at its first
                // line instead of opening a second dialog.
                restoring = true;
                enabled.setChecked(true);
                restoring = false;
                OpsUi.dialog(activity).setTitle("Remove guarantor?")
                        .setMessage("Remove the guarantor details and selected agreement from this draft?")
                        .setNegativeButton("Keep guarantor", null)
                        .setPositiveButton("Remove", (dialog, which) -> clear())
                        .show();
                return;
            }
            fields.setVisibility(checked ? View.VISIBLE : View.GONE);
            host.changed();
        });
    }

    private void input(LinearLayout parent, String label, String key, int id, int maxLength, int type) {
        EditText field = RecordUi.input(parent, label, "", id);
        field.setInputType(type);
        // Caps each field's length, for example 120 characters for the name and 500 for the
        // address.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        inputs.put(key, field);
    }

    private void showIdentity(boolean show) {
        identity.setVisibility(show ? View.VISIBLE : View.GONE);
        identityToggle.setText(show ? "Hide identity details" : "Add identity details");
        // Appends the expanded or collapsed state, so screen readers announce it along with the
        // label.
        identityToggle.setContentDescription(identityToggle.getText() + (show ? ", expanded" : ", collapsed"));
    }

    /**
     * Trimmed text, used for checks, summary and submission; draft keeps the untrimmed text.
     */
    private String text(String key) { return inputs.get(key).getText().toString().trim(); }

    private boolean hasDetails() {
        // A field holding only spaces counts as empty, so it does not trigger the removal prompt.
        for (String key : inputs.keySet()) if (!text(key).isEmpty()) return true;
        return false;
    }

    /**
     * Text and checkbox are reset under restoring, so neither listener fires. The field block is
     * therefore hidden here directly. removed is called before changed, so the host drops its
     * agreement before it re-reads the state.
     */
    private void clear() {
        restoring = true;
        for (EditText input : inputs.values()) input.setText("");
        enabled.setChecked(false);
        restoring = false;
        fields.setVisibility(View.GONE);
        showIdentity(false);
        host.removed();
        host.changed();
    }

    boolean used() { return enabled.isChecked(); }
    boolean supported() { return supported; }
    /**
     * The box stays disabled while a guarantor is required or the form is submitted, whatever
     * locked says.
     */
    void enforceEnabledState(boolean locked) { enabled.setEnabled(!locked && !required && !host.submitted()); }

    JSONObject submission() throws Exception {
        // Null means no guarantor; otherwise every key is sent, with empty optional fields as
        // empty strings.
        if (!used()) return null;
        JSONObject value = new JSONObject();
        for (String key : inputs.keySet()) value.put(key, text(key));
        return value;
    }

    JSONObject draft() throws Exception {
        // Stores raw field text and the last known server flags, so restore can bring them back
        // before the requirement check is repeated.
        JSONObject value = new JSONObject().put("enabled", used()).put("required", required).put("supported", supported);
        for (String key : inputs.keySet()) value.put(key, inputs.get(key).getText().toString());
        return value;
    }

    void restore(JSONObject draft) {
        if (draft == null) return;
        restoring = true;
        for (String key : inputs.keySet()) inputs.get(key).setText(draft.optString(key, ""));
        required = draft.optBoolean("required");
        supported = draft.optBoolean("supported");
        // A stored requirement forces the box on, even if the draft says unchecked.
        enabled.setChecked(required || draft.optBoolean("enabled"));
        restoring = false;
        // Runs after restoring is cleared, so its host.changed() reaches the host once for the
        // whole restore.
        applyRequirement(required);
        // Opens the identity block when either optional identity field has text.
        showIdentity(!text("nic").isEmpty() || !text("address").isEmpty());
    }

    /**
     * Setting the requirement only ever checks the box; passing false relabels and re-enables it
     * but leaves a user's choice unchanged.
     */
    void applyRequirement(boolean required) {
        this.required = required;
        restoring = true;
        if (required) enabled.setChecked(true);
        restoring = false;
        enabled.setText(this.required ? "Guarantor required" : "Add guarantor");
        // The box can be changed only when no guarantor is required, the form is not submitted and
        // the activity reports no running task.
        enabled.setEnabled(!this.required && !host.submitted() && !activity.isTaskRunning());
        fields.setVisibility(used() ? View.VISIBLE : View.GONE);
        host.changed();
    }

    boolean requirementsReady() { return ready; }

    /**
     * Checks run in order: requirement lookup done, server support, forced enable, then required
     * fields. The first failure shows its message and stops.
     */
    boolean validate() {
        if (!ready) {
            status.setVisibility(View.VISIBLE);
            status.setText("Check company requirements before continuing.");
            return false;
        }
        if (used() && !supported) {
            status.setVisibility(View.VISIBLE);
            status.setText("The server needs an update to save guarantors.");
            return false;
        }
        if (required && !used()) applyRequirement(true);
        if (!used()) return true;
        for (String key : new String[]{"full_name", "phone"}) {
            // Phone needs at least 7 characters after trimming, and name needs 1. For example,
            // "123 456" is 7 characters and passes, while "12345" fails.
            int minimum = key.equals("phone") ? 7 : 1;
            if (text(key).length() < minimum) {
                EditText input = inputs.get(key);
                input.setError(key.equals("phone") ? "Enter a valid phone number" : "Enter the guarantor's name");
                input.requestFocus();
                return false;
            }
            // Clears the error of a field once it passes; a return on failure leaves the error of
            // any later field as it was.
            inputs.get(key).setError(null);
        }
        return true;
    }

    String summary() { return used() ? "Guarantor: " + text("full_name") + " · " + text("phone") : ""; }

    void start() {
        active = true;
        // A submitted form needs no lookup, so it is marked ready without a network call.
        if (host.submitted()) ready = true;
        else load();
    }

    /**
     * Bumping the generation makes any result still in flight ignore itself when posted.
     */
    void stop() { active = false; generation++; }

    private void load() {
        if (closed || !active) return;
        int token = ++generation;
        // Form id captured before the request; it is compared again on the main thread.
        String id = host.formId();
        retry.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        status.setText("Checking company requirements…");
        executor.execute(() -> {
            try {
                AdminApiClient client = host.client();
                JSONObject defaults = client.fetchProvisioningDefaults();
                // A missing version key reads as 0, which means unsupported.
                boolean supportedValue = defaults.optInt("enrollment_guarantor_version", 0) >= 1;
                boolean requiredValue = defaults.optBoolean("guarantor_required");
                // With support and a form id, the requirement stored for this enrollment replaces
                // the company default.
                if (supportedValue && id != null) requiredValue = client.fetchCustomerEnrollment(id).getJSONObject("customer_enrollment").optBoolean("guarantor_required");
                boolean finalSupported = supportedValue;
                boolean finalRequired = requiredValue;
                handler.post(() -> {
                    if (closed || !active || token != generation) return;
                    // If the form gained or changed its id during the request, the result is
                    // thrown away and the lookup runs again for the current id.
                    if (!Objects.equals(id, host.formId())) { load(); return; }
                    supported = finalSupported;
                    ready = true;
                    applyRequirement(finalRequired);
                    // The card stays visible when unsupported if a guarantor is already checked,
                    // so existing details are not hidden.
                    root.setVisibility(finalSupported || used() ? View.VISIBLE : View.GONE);
                    status.setText(required ? "Required for this enrollment" : "");
                    status.setVisibility(required ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (closed || !active || token != generation) return;
                    // On failure the section goes back to not ready, so validate blocks until Try
                    // again succeeds.
                    ready = false;
                    status.setText("Could not check company requirements.");
                    retry.setVisibility(View.VISIBLE);
                    host.unauthorized(e);
                });
            }
        });
    }

    @Override public void close() {
        // closed is set first so callbacks already posted bail out; shutdownNow then interrupts
        // any running request.
        closed = true;
        stop();
        executor.shutdownNow();
    }
}
