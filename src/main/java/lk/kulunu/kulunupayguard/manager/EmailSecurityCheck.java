/*
 * Runs an email-code re-authentication in two server calls. show first asks the server to send a
 * code, using either the account token or the stored admin session. On success it opens a
 * screenshot-blocked dialog where the user enters the six-digit code. The code and the challenge
 * token go back to the verify endpoint, and the caller's onVerified runs only after that call
 * succeeds.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Shared email-code re-authentication challenge. */
final class EmailSecurityCheck {
    /**
     * True only for an admin API exception whose message is exactly the reauthentication code;
     * callers can use it to decide when to show this challenge.
     */
    static boolean required(Exception failure) { return failure instanceof AdminApiClient.AdminApiException &&
            "EMAIL_REAUTH_REQUIRED".equals(failure.getMessage()); }

    static void show(ManagerActivitySupport activity, Runnable onVerified, Consumer<Exception> onError) {
        show(activity, false, onVerified, onError);
    }

    /**
     * account chooses the account-token endpoints; otherwise the client from the stored session is
     * used for both start and verify.
     */
    static void show(ManagerActivitySupport activity, boolean account, Runnable onVerified, Consumer<Exception> onError) {
        activity.runTask(() -> account ? AdminApiClient.accountRequest(activity.configRepository.getAccountToken(),
                "account/email/start", new JSONObject(), "POST") : activity.buildClientFromStoredSession()
                .startSecurityEmail(), challenge -> {
            LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
            int padding = RecordUi.dp(activity, 24); body.setPadding(padding, padding, padding, padding);
            // Falls back to a generic phrase when the response has no email hint.
            RecordUi.text(body, "Code sent to " + challenge.optString("email_hint", "your email"), 14);
            EditText code = RecordUi.input(body, "Email code", "", 0);
            // Digits only, at most six; the click handler still checks for exactly six.
            code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            // Keeps the entered code out of saved view state.
            code.setSaveEnabled(false);
            TextView status = RecordUi.text(body, "", 14);
            AlertDialog dialog = OpsUi.dialog(activity).setTitle("Verify your email").setView(body)
                    .setNegativeButton("Back", null).setPositiveButton("Verify and continue", null).create();
            // The click handler is set after show because dialog buttons exist only then;
            // replacing it keeps a tap from closing the dialog automatically.
            dialog.setOnShowListener(ignored -> {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    String entered = code.getText().toString().trim();
                    if (!entered.matches("[0-9]{6}")) { code.setError("Enter the 6-digit code"); return; }
                    // Both buttons stay disabled during verification so the user cannot submit
                    // twice or leave mid-request.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    activity.runTask(() -> account ? AdminApiClient.accountRequest(activity.configRepository
                            .getAccountToken(), "account/email/verify", new JSONObject()
                            .put("challenge_token", challenge.getString("challenge_token"))
                            .put("code", entered), "POST") : activity.buildClientFromStoredSession()
                            .verifySecurityEmail(challenge.getString("challenge_token"), entered),
                            result -> { dialog.dismiss(); onVerified.run(); }, failure -> {
                                // On failure the dialog stays open with the same challenge, so the
                                // user can correct the code and try again.
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                                status.setText("Could not verify. Check the code or go back and try again.");
                            });
                });
            });
            dialog.show();
        }, onError::accept);
    }

    private EmailSecurityCheck() {}
}
