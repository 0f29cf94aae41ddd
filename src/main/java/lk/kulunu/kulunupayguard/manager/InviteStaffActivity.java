/*
 * Lets an administrator invite a staff member by email as a manager or administrator. onCreate
 * builds the form only for a stored session whose staff role is admin. send validates the address,
 * then runs the invite request as a background task and reports success or failure in the error
 * text. When the failure calls for an email security check, the check is shown and send runs again
 * once it succeeds.
 */
package lk.kulunu.kulunupayguard.manager;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public final class InviteStaffActivity extends ManagerActivitySupport {
    private LinearLayout root;
    private EditText email;
    private Spinner role;
    private TextView error;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (!hasStoredSession()) { openLoginAndFinish(); return; }
        // Users without the admin role leave the screen without seeing the form.
        if (!"admin".equals(configRepository.getStaffRole())) { finish(); return; }
        setContentView(R.layout.activity_records);
        root = findViewById(R.id.recordsRoot);
        OpsUi.heading(root, "Invite staff", configRepository.getCompanyName(), this::finish);
        var card = RecordUi.card(root);
        email = RecordUi.input(card, "Email", "", 0);
        email.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        role = RecordUi.spinner(card, "Role", new String[]{"Manager", "Administrator"}, View.generateViewId());
        error = RecordUi.text(root, "", 14);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        OpsUi.primary(RecordUi.button(root, "Send invitation", 0, view -> send()));
    }

    private void send() {
        // Taps while a request is running are ignored.
        if (isTaskRunning()) return;
        // Trimmed and lower-cased with Locale.ROOT so the result does not depend on the device
        // language.
        var address = email.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.setError("Enter a valid email."); return;
        }
        // Spinner position 0 is Manager; any other position sends admin.
        var selected = role.getSelectedItemPosition() == 0 ? "manager" : "admin";
        setLoadingMessage("Sending invitation…");
        runTask(() -> buildClientFromStoredSession().inviteStaff(new JSONObject()
                        .put("email", address).put("role", selected)),
                ignored -> OpsUi.feedback(error, "Invitation sent.", false),
                exception -> {
                    if (EmailSecurityCheck.required(exception)) {
                        // After a passed check, send runs again and re-reads the form; a failed
                        // check shows its error in the same text.
                        EmailSecurityCheck.show(this, this::send,
                                failure -> OpsUi.feedback(error, OnboardingUi.error(failure), true));
                    } else OpsUi.feedback(error, OnboardingUi.error(exception), true);
                });
    }

    @Override protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        // root is null when onCreate ended early, so nothing is toggled then.
        if (root != null) OnboardingUi.busy(root, busy);
    }
}
