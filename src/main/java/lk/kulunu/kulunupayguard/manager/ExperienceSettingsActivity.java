/*
 * Loads the lock-screen branding, connection-reminder and offline-lock settings of one enrolled
 * device, lets a signed-in manager edit them, previews the lock screen and publishes the edits.
 * onCreate builds the form into cards, and load fetches the settings in a background task with
 * deviceExperience(enrollment, null). render then fills the widgets. payload validates the widgets
 * and builds the request, carrying the loaded revision as expected_revision. confirmPublish sends
 * it through the same call and renders the response, so revision and supported always reflect the
 * last server reply; those two fields also decide which buttons onBusyChanged and render enable.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.ZoneId;

public final class ExperienceSettingsActivity extends ManagerActivitySupport {
    /**
     * Position i here pairs with position i of the spinner labels built in onCreate; render maps a
     * stored accent to a spinner index, and payload maps the selected index back, so both arrays
     * must keep the same order and length.
     */
    private static final String[] COLORS = new String[]{"#6246C2", "#1D4ED8", "#0F766E", "#9A3412"};

    private LinearLayout form;
    /**
     * Container that field() and check() append to; onCreate repoints it before each group, so the
     * order of those assignments decides where every control lands.
     */
    private LinearLayout section;
    private String enrollment;
    private EditText organization;
    private EditText title;
    private EditText message;
    private EditText phone;
    private CheckBox logo;
    private Spinner accent;
    private CheckBox reminders;
    private EditText quietStart;
    private EditText quietEnd;
    private EditText timezone;
    private EditText reminderTitle;
    private EditText reminderMessage;
    private CheckBox offlineLock;
    private EditText offlineHours;
    private EditText reason;
    private Button preview;
    private Button publish;
    private TextView status;
    /**
     * Stays -1 until render parses a reply and is reset to -1 when parsing fails; payload refuses
     * to build and the buttons stay disabled while it is negative.
     */
    private int revision = -1;
    /**
     * Taken from the server reply; publishing is enabled only when it is true, while preview does
     * not depend on it.
     */
    private boolean supported;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The session is checked before the extras are read, so a signed-out user is sent to login
        // even when an enrollment id is present.
        if (!hasStoredSession()) { openLoginAndFinish(); return; }
        enrollment = getIntent().getStringExtra("enrollment_id");
        if (enrollment == null || enrollment.isBlank()) { finish(); return; }
        setContentView(R.layout.activity_experience_settings);
        form = findViewById(R.id.experienceForm);
        // The header's reload action calls load, which ignores taps while another task is running.
        OpsUi.headerAction(OpsUi.heading(form, "Device settings", null, this::finish), 0,
                R.drawable.ic_ops_sync, "Reload settings", view -> load());
        status = RecordUi.text(form, "Loading settings…", 14);
        // A polite live region makes screen readers announce each new status message without
        // interrupting speech.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        section = RecordUi.card(form);
        StaffUi.title(section, "Lock screen", 18);
        organization = field("Organization", false);
        title = field("Lock-screen heading", false);
        message = field("Lock-screen message", true);
        phone = field("Support phone (optional)", false);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        int accentId = View.generateViewId();
        accent = RecordUi.spinner(section, "Accent color", new String[]{"Purple", "Blue", "Teal", "Orange"}, accentId);
        logo = check("Show Devicavo logo");
        StaffUi.muted(section, "Messages support English, Sinhala and Tamil.");

        section = RecordUi.card(form);
        StaffUi.title(section, "Connection reminders", 18);
        reminders = check("Enable connection reminders");
        StaffUi.muted(section, "Remind after 24 hours, then follow up after 48 hours.");
        reminderTitle = field("Reminder heading", false);
        reminderMessage = field("Reminder message", true);
        // Quiet hours and time zone live in a collapsed group; the link below toggles its
        // visibility and updates its own description so accessibility services report the expanded
        // or collapsed state.
        LinearLayout advanced = new LinearLayout(this); advanced.setOrientation(LinearLayout.VERTICAL);
        advanced.setVisibility(View.GONE);
        OpsUi.link(RecordUi.button(section, "Quiet hours and time zone", 0, view -> {
            boolean open = advanced.getVisibility() != View.VISIBLE;
            advanced.setVisibility(open ? View.VISIBLE : View.GONE);
            view.setContentDescription("Quiet hours and time zone, " + (open ? "expanded" : "collapsed"));
        }));
        // From here on, field() adds into the collapsible group until section is repointed to the
        // next card.
        section.addView(advanced); section = advanced;
        quietStart = field("Quiet hours start (0–23)", false); quietEnd = field("Quiet hours end (0–23)", false);
        quietStart.setInputType(InputType.TYPE_CLASS_NUMBER); quietEnd.setInputType(InputType.TYPE_CLASS_NUMBER);
        timezone = field("Time zone", false);

        section = RecordUi.card(form);
        StaffUi.title(section, "Offline protection", 18);
        offlineLock = check("Enable offline locking for this device");
        LinearLayout offlineGroup = new LinearLayout(this);
        offlineGroup.setOrientation(LinearLayout.VERTICAL);
        section.addView(offlineGroup);
        // section is pointed at offlineGroup only for the hours field, then restored, so the help
        // link below lands in the card itself and stays visible when the group is hidden.
        LinearLayout previousSection = section;
        section = offlineGroup;
        offlineHours = field("Offline timeout in hours (72–720)", false);
        offlineHours.setInputType(InputType.TYPE_CLASS_NUMBER);
        section = previousSection;
        // Checking offline lock also checks reminders because payload rejects offline lock without
        // reminders; unchecking it leaves reminders as they are.
        offlineLock.setOnCheckedChangeListener((view, checked) -> {
            offlineGroup.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (checked) reminders.setChecked(true);
        });
        // Starts hidden; render's setChecked(true) fires the listener and reveals it, while an
        // unchanged false state leaves it hidden.
        offlineGroup.setVisibility(View.GONE);
        OpsUi.link(RecordUi.button(section, "How offline protection works", 0, view -> OpsUi.dialog(this)
                .setTitle("Offline protection")
                .setMessage("The phone receives a warning before an offline lock. A fresh signed policy restores access when the server allows it. Emergency calls, network setup and recovery remain available. Time powered off is excluded; Android may delay enforcement.")
                .setPositiveButton("Done", null).show()));
        // Reason and the two action buttons go directly on the form, below all cards.
        section = form;
        reason = field("Reason for this change (8–240 characters)", true);
        preview = button("Preview lock screen", this::preview);
        publish = button("Review and publish", this::confirmPublish);
        OpsUi.primary(publish);
        // Loading happens last because render writes to every widget created above.
        load();
    }

    /**
     * Callers that need digits or phone input override the type set here after the call.
     */
    private EditText field(String label, boolean multiline) {
        EditText input = RecordUi.input(section, label, "", 0);
        input.setSingleLine(!multiline);
        input.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        return input;
    }

    private CheckBox check(String label) {
        // The 48dp minimum height gives each checkbox a usable touch target.
        CheckBox box = new CheckBox(this); box.setText(label); box.setMinHeight(RecordUi.dp(this, 48)); section.addView(box); return box;
    }

    private Button button(String label, Runnable action) { return RecordUi.button(form, label, 0, view -> action.run()); }

    private void load() {
        // A null payload makes deviceExperience a fetch; success goes to render and any exception
        // to failed.
        if (isTaskRunning()) return; runTask(() -> buildClientFromStoredSession().deviceExperience(enrollment, null), this::render, this::failed);
    }

    /**
     * The required keys are read with get methods, so a missing key throws JSONException, which
     * resets revision and reports the error; only offline_lock and the status fields are optional.
     */
    private void render(org.json.JSONObject settings) {
        try {
            revision = settings.getInt("revision"); supported = settings.optBoolean("supported");
            org.json.JSONObject branding = settings.getJSONObject("branding"); org.json.JSONObject reminder = settings.getJSONObject("reminders"); org.json.JSONObject deviceStatus = settings.getJSONObject("status");
            organization.setText(branding.getString("organization")); title.setText(branding.getString("title")); message.setText(branding.getString("message")); phone.setText(branding.getString("support_phone")); logo.setChecked(branding.getBoolean("show_logo"));
            // When no entry matches the stored accent, the spinner keeps its current selection.
            for (int i = 0; i < COLORS.length; i++) if (COLORS[i].equals(branding.getString("accent"))) accent.setSelection(i);
            reminders.setChecked(reminder.getBoolean("enabled")); quietStart.setText(String.valueOf(reminder.getInt("quiet_start"))); quietEnd.setText(String.valueOf(reminder.getInt("quiet_end")));
            org.json.JSONObject offline = settings.optJSONObject("offline_lock");
            // A missing offline_lock object means offline lock off with the minimum 72 hours
            // prefilled, so payload's range check passes unchanged.
            offlineLock.setChecked(offline != null && offline.optBoolean("enabled")); offlineHours.setText(String.valueOf(offline == null ? 72 : offline.optInt("after_hours", 72)));
            timezone.setText(reminder.getString("timezone")); reminderTitle.setText(reminder.getString("title")); reminderMessage.setText(reminder.getString("message"));
            deviceStatus.optJSONObject("device_report");
            String delivery = deviceStatus.optString("delivery");
            // optString yields an empty string when delivery is absent, which falls to the default
            // message.
            String state = switch (delivery) {
                case "RECEIVED" -> "Phone report received";
                case "PENDING_DEVICE_CONFIRMATION" -> "Waiting for the phone to receive these settings";
                default -> "No settings delivery reported yet";
            };
            OpsUi.feedback(status, supported ? state : "Update Guard on this phone before publishing these settings.", !supported);
            // After a publish this runs on the returned settings, so the next publish sends the
            // new revision.
            preview.setEnabled(!isTaskRunning()); publish.setEnabled(!isTaskRunning() && supported);
        } catch (org.json.JSONException error) { revision = -1; failed(error); }
    }

    /**
     * Validation order is quiet hours, time zone, phone, branding, offline hours, then the
     * reminders rule; the first failure throws and the caller shows its message. An empty
     * quiet-hours field throws NumberFormatException from parseInt, and an unknown zone makes
     * ZoneId.of throw.
     */
    private org.json.JSONObject payload() throws Exception {
        if (revision < 0) throw new IllegalStateException("Load the settings first.");
        org.json.JSONObject branding = new org.json.JSONObject().put("organization", organization.getText().toString().trim())
                .put("title", title.getText().toString().trim()).put("message", message.getText().toString().trim())
                .put("support_phone", phone.getText().toString().trim()).put("show_logo", logo.isChecked())
                .put("accent", COLORS[accent.getSelectedItemPosition()]);
        int start = Integer.parseInt(quietStart.getText().toString()); int end = Integer.parseInt(quietEnd.getText().toString());
        if (start < 0 || start > 23 || end < 0 || end > 23) throw new IllegalArgumentException("Quiet hours must be between 0 and 23."); ZoneId.of(timezone.getText().toString().trim());
        // Accepts empty, or an optional plus, one digit and 4 to 23 more digits, spaces,
        // parentheses or hyphens; "+94 77 123 4567" passes with 13 characters after the first
        // digit, while "123" fails.
        if (!branding.getString("support_phone").matches("^$|^\\+?[0-9][0-9 ()-]{4,23}$")) throw new IllegalArgumentException("Enter a valid support phone number.");
        if (branding.getString("organization").isBlank() || branding.getString("title").isBlank() || branding.getString("message").isBlank()) throw new IllegalArgumentException("Complete the branding fields.");
        org.json.JSONObject reminderPayload = new org.json.JSONObject().put("enabled", reminders.isChecked()).put("quiet_start", start).put("quiet_end", end)
                .put("timezone", timezone.getText().toString().trim()).put("title", reminderTitle.getText().toString().trim())
                .put("message", reminderMessage.getText().toString().trim());
        // The timeout is parsed and range-checked even when offline lock is off, so 48 is rejected
        // either way.
        int offlineAfterHours = Integer.parseInt(offlineHours.getText().toString().trim());
        if (offlineAfterHours < 72 || offlineAfterHours > 720) throw new IllegalArgumentException("Offline timeout must be 72–720 hours.");
        if (offlineLock.isChecked() && !reminders.isChecked()) throw new IllegalArgumentException("Enable reminders before offline locking.");
        return new org.json.JSONObject().put("expected_revision", revision).put("branding", branding).put("reminders", reminderPayload)
                .put("reason", reason.getText().toString().trim())
                .put("offline_lock", new org.json.JSONObject()
                        .put("enabled", offlineLock.isChecked()).put("after_hours", offlineAfterHours));
    }

    private void preview() {
        try {
            // Going through payload means the preview needs the same valid fields as publishing,
            // apart from the reason length checked in confirmPublish.
            org.json.JSONObject branding = payload().getJSONObject("branding"); int chosen = Color.parseColor(branding.getString("accent"));
            LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(RecordUi.dp(this, 20), RecordUi.dp(this, 16), RecordUi.dp(this, 20), RecordUi.dp(this, 16)); content.setBackgroundColor(Color.WHITE);
            if (branding.getBoolean("show_logo")) {
                ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.guard_brand_logo); logo.setContentDescription("Devicavo logo");
                content.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RecordUi.dp(this, 64)));
            }
            for (String key : new String[]{"organization", "title", "message"}) {
                // The heading is drawn larger and in the accent color; the organization and
                // message use a fixed dark text color.
                TextView text = new TextView(this); text.setText(branding.getString(key)); text.setTextSize(key.equals("title") ? 26 : 18);
                text.setTextColor(key.equals("title") ? chosen : Color.rgb(30, 41, 59)); text.setPadding(0, 12, 0, 12); content.addView(text);
            }
            // These buttons are inert mock-ups tinted with the accent; Call support is left out
            // when no support phone was entered.
            for (String label : new String[]{"Call support", "Sync now", "Network", "Emergency Call", "Offline recovery"}) {
                if (label.equals("Call support") && branding.getString("support_phone").isEmpty()) continue;
                Button button = new Button(this); button.setText(label); button.setClickable(false); button.setFocusable(false);
                button.setBackgroundTintList(ColorStateList.valueOf(chosen)); button.setTextColor(Color.WHITE);
                content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            ScrollView scroll = new ScrollView(this); scroll.addView(content);
            OpsUi.dialog(this).setTitle("Lock-screen preview").setView(scroll).setPositiveButton("Close", null).show();
        } catch (Exception error) { OpsUi.feedback(status, formatErrorMessage(error), true); }
    }

    private void confirmPublish() {
        // Ignored while a task runs, so a second publish cannot start alongside a load or publish.
        if (isTaskRunning()) return;
        try {
            org.json.JSONObject payload = payload();
            // The reason is measured after trimming, so "fix it" at 6 characters fails while an
            // 8-character reason passes.
            if (payload.getString("reason").length() < 8 || payload.getString("reason").length() > 240) throw new IllegalArgumentException("Enter a reason of 8–240 characters.");
            // The payload is built before the dialog opens, so edits made while it is showing are
            // not sent; the reply is rendered like a load.
            OpsUi.dialog(this).setTitle("Publish to this device?")
                    .setMessage("Update settings for " + enrollment + "? Offline locking: "
                            + (offlineLock.isChecked() ? offlineHours.getText() + " hours" : "Disabled")
                            + ". A fresh signed policy restores access when the server allows it."
                            + " The phone must connect to receive this update.")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("Publish", (dialog, which) -> runTask(() -> buildClientFromStoredSession().deviceExperience(enrollment, payload), this::render, this::failed)).show();
        } catch (Exception error) { OpsUi.feedback(status, formatErrorMessage(error), true); }
    }

    /**
     * handleUnauthorized gets the error first; only errors it does not handle are shown in the
     * status line.
     */
    private void failed(Exception error) { if (!handleUnauthorized(error)) OpsUi.feedback(status, formatErrorMessage(error), true); }

    @Override protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        // Null checks cover calls that arrive before onCreate has created these views.
        if (form != null) OnboardingUi.busy(form, busy);
        // Preview needs loaded settings, and publish also needs supported, mirroring the rules
        // render applies after each reply.
        if (preview != null) preview.setEnabled(!busy && revision >= 0); if (publish != null) publish.setEnabled(!busy && revision >= 0 && supported);
    }
}
