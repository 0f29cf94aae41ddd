/*
 * Lets an administrator create a staff account. onCreate turns away users without a session or
 * without the locally stored admin role, then builds the form. create() validates the username and
 * password on the main thread and sends them through createStaffAccount as a background task. On
 * success a dialog closes the screen. A required email security check shows the verification flow
 * and retries create(), and a 409 response reports the username as taken. onBusyChanged disables
 * every form field and the button while a request runs.
 */
package lk.kulunu.kulunupayguard.manager;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class StaffAccountsActivity extends ManagerActivitySupport {
    private EditText username;
    private EditText password;
    private EditText confirmation;
    private Spinner role;
    private TextView status;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!hasStoredSession()) {
            openLoginAndFinish();
            return;
        }
        // The role check uses the locally stored staff role, before any view is built.
        if (!"admin".equals(configRepository.getStaffRole())) {
            showToast("Administrator access required");
            finish();
            return;
        }
        setContentView(R.layout.activity_records);
        LinearLayout root = findViewById(R.id.recordsRoot);
        OpsUi.heading(root, "Add staff", configRepository.getCompanyName(), this::finish);
        LinearLayout card = RecordUi.card(root);
        username = RecordUi.input(card, "Email or username", "", R.id.createAccountUsernameInput);
        username.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        username.setSingleLine(true);
        password = RecordUi.input(card, "Password", "", R.id.createAccountPasswordInput);
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmation = RecordUi.input(card, "Confirm password", "", R.id.createAccountConfirmPasswordInput);
        confirmation.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        OpsUi.password(password);
        OpsUi.password(confirmation);
        role = RecordUi.spinner(card, "Role", new String[]{"Staff", "Administrator"}, R.id.staffRoleInput);
        status = RecordUi.text(root, "", 14);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Button create = RecordUi.button(root, "Create account", R.id.createAccountButton, view -> create());
        OpsUi.primary(create);
    }

    private void create() {
        if (isTaskRunning()) return;
        // A null result from normalized counts as invalid input.
        String account = normalized(username.getText());
        boolean hasAt = account != null && account.contains("@");
        // A value containing "@" must be at most 254 characters and match the email pattern.
        // Otherwise it must be 3–120 letters, digits, dots, underscores or hyphens, e.g. "ab"
        // fails and "j.doe" passes.
        if (account == null || (hasAt
                ? account.length() > 254 || !Patterns.EMAIL_ADDRESS.matcher(account).matches()
                : !account.matches("[a-zA-Z0-9._-]{3,120}"))) {
            username.setError("Enter an email address or username"); return;
        }
        String secret = password.getText().toString();
        // The password is neither trimmed nor normalized: length is counted and the confirmation
        // compared exactly as typed.
        if (secret.length() < 12) { password.setError("Use at least 12 characters"); return; }
        if (!secret.equals(confirmation.getText().toString())) {
            confirmation.setError("Passwords don't match"); return;
        }
        // "Administrator" sends the role "admin"; any other selection sends "manager".
        String selected = role.getSelectedItemPosition() == 1 ? "admin" : "manager";
        status.setText("");
        setLoadingMessage("Creating account…");
        runTask(() -> buildClientFromStoredSession().createStaffAccount(account, secret, selected),
                created -> {
                    // The password fields are cleared at once on success; "Done" closes the
                    // screen.
                    password.setText(""); confirmation.setText("");
                    OpsUi.dialog(this)
                            .setTitle("Staff account created")
                            .setMessage(created.getUsername())
                            .setPositiveButton("Done", (dialog, which) -> finish()).show();
                }, error -> {
                    // When the server asks for an email security check, the verification flow is
                    // shown and create() runs again afterwards; if sending the code fails, a
                    // message appears in the status line.
                    if (EmailSecurityCheck.required(error)) {
                        EmailSecurityCheck.show(this, this::create, sendError -> OpsUi.feedback(status,
                                "Could not send the verification code. Try again shortly.", true));
                        return;
                    }
                    if (!handleUnauthorized(error)) {
                        // HTTP 409 means the username is already taken; any other failure gets a
                        // generic access-and-connection message.
                        OpsUi.feedback(status, error instanceof AdminApiClient.AdminApiException
                                && ((AdminApiClient.AdminApiException) error).getStatusCode() == 409
                                ? "This username is already in use. Choose another."
                                : "Could not create the account. Check your access and connection.", true);
                    }
                });
    }

    /**
     * Enables or disables the three inputs, the role spinner and the create button together by id.
     */
    @Override protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        int[] ids = {R.id.createAccountUsernameInput,R.id.createAccountPasswordInput,
                R.id.createAccountConfirmPasswordInput,R.id.staffRoleInput,R.id.createAccountButton};
        for (int id : ids) findViewById(id).setEnabled(!busy);
    }
}
