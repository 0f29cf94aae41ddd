/*
 * Shows a signed-in account's status screen and drives its account-level actions: authenticator
 * setup and verification, company applications, invitations, opening a workspace, and sign-out.
 * Most server calls go through request, which sends the stored account token and drops the result
 * if that token changed meanwhile. render rebuilds the whole screen from the account JSON, and
 * handle routes action responses by their kind field to a session save, the authenticator screen
 * or a company session. The error field points at whichever message view the latest screen
 * created, so it is reassigned each time the view tree is rebuilt.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountActivity extends ManagerActivitySupport {
    private LinearLayout root;
    private TextView error;
    private String factorToken;
    private JSONObject account;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without an account token there is nothing to load, so the login screen replaces this one
        // before any layout is set.
        if (configRepository.getAccountToken() == null) {
            openLoginAndFinish();
            return;
        }
        setContentView(R.layout.activity_records);
        root = findViewById(R.id.recordsRoot);
        OpsUi.heading(root, "Your account", null, null);
        // This placeholder message view lasts only until render clears the tree and creates a new
        // one.
        error = RecordUi.text(root, "", 14);
        RecordUi.button(root, "Refresh", 0, view -> load());
        load();
    }

    private void request(String path, JSONObject body, TaskSuccess<JSONObject> success) {
        // A call made while a task is running is dropped without feedback, not queued.
        if (isTaskRunning()) return;
        // The token is captured before the task so the result check below can tell whether the
        // session changed.
        String token = configRepository.getAccountToken();
        setLoadingMessage("Loading…");
        // A null body means GET; any body, even an empty object, makes it a POST.
        runTask(() -> AdminApiClient.accountRequest(
                        token, path, body, body == null ? "GET" : "POST"),
                result -> {
                    // A response for a token that has since been replaced or cleared is discarded
                    // instead of rendered.
                    if (Objects.equals(token, configRepository.getAccountToken())) {
                        success.handle(result);
                    }
                }, e -> {
                    // The error code travels as the exception message; any other failure is shown
                    // in the current message view when one exists.
                    if ("ACCOUNT_SIGN_IN_REQUIRED".equals(e.getMessage())) {
                        // Only an explicit sign-in rejection clears the account session.
                        configRepository.clearAccountSession();
                        openLoginAndFinish();
                    } else if (error != null) OpsUi.feedback(error, OnboardingUi.error(e), true);
                });
    }

    private void load() {
        request("account", null, this::render);
    }

    private void render(JSONObject value) {
        // A missing required key such as email, applications, invitations, companies or an app or
        // invite field throws JSONException, which the catch below shows, leaving the screen
        // partly rebuilt.
        try {
        account = value;
        root.removeAllViews();
        OpsUi.heading(root, "Your account", value.getString("email"), null);
        error = RecordUi.text(root, "", 14);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The card shows only while MFA is required and not yet verified; mfa_enabled chooses
        // between verifying an existing authenticator and setting one up, and factor gets setup
        // true only in the latter case.
        if (value.optBoolean("mfa_required") && !value.optBoolean("mfa_verified")) {
            LinearLayout card = RecordUi.card(root);
            RecordUi.text(card, "Secure your account", 20);
            RecordUi.text(card,
                    "Use an authenticator to protect company access.", 14);
            boolean enabled = value.optBoolean("mfa_enabled");
            OpsUi.primary(RecordUi.button(card, enabled
                    ? "Verify authenticator" : "Set up authenticator", 0, view ->
                    request(enabled ? "account/mfa/start" : "account/mfa/setup",
                            new JSONObject(), response -> factor(response, !enabled))));
        }
        // Trusted devices are offered only for these two verification methods; a missing field
        // reads as an empty string and hides the button.
        if (Set.of("email_code", "trusted_device").contains(
                value.optString("verification_method"))) {
            RecordUi.button(root, "Trusted devices", 0, view ->
                    TrustedDevicesUi.show(this, true));
        }
        JSONArray apps = value.getJSONArray("applications");
        boolean pending = false;
        for (int index = 0; index < apps.length(); index++) {
            JSONObject app = apps.getJSONObject(index);
            // Status PENDING marks an application under review; any status other than PENDING or
            // APPROVED is shown as Not approved.
            boolean review = app.getString("status").equals("PENDING");
            pending |= review;
            LinearLayout card = RecordUi.card(root);
            RecordUi.text(card, app.getString("company_name"), 20);
            RecordUi.text(card, review ? "Awaiting approval"
                    : app.getString("status").equals("APPROVED") ? "Approved"
                    : "Not approved", 16);
            RecordUi.text(card, app.getString("contact_phone"), 14);
            if (!app.optString("review_reason").isEmpty()) {
                RecordUi.text(card, app.optString("review_reason"), 14);
            }
            // Only pending applications can be edited, through the dialog in application.
            if (review) RecordUi.button(card, "Edit details", 0,
                    view -> application(app));
        }
        JSONArray invites = value.getJSONArray("invitations");
        for (int index = 0; index < invites.length(); index++) {
            JSONObject invite = invites.getJSONObject(index);
            LinearLayout card = RecordUi.card(root);
            RecordUi.text(card, invite.getString("company_name"), 20);
            RecordUi.text(card, "Access as " + ("admin".equals(
                    invite.getString("role")) ? "Administrator" : "Staff"), 14);
            // The Accept and Decline buttons differ only in the accept flag sent to the same
            // invitation endpoint.
            boolean[] choices = {true, false};
            for (boolean accept : choices) {
                RecordUi.button(card, accept ? "Accept invitation" : "Decline",
                        0, view -> {
                            try {
                                // This runs later in a click handler, outside render's try block,
                                // so its JSON failures are caught here.
                                request("account/invitations/"
                                        + invite.getString("id"),
                                        new JSONObject().put("accept", accept),
                                        this::handle);
                            } catch (Exception e) {
                                error.setText(OnboardingUi.error(e));
                            }
                        });
            }
        }
        if (value.getJSONArray("companies").length() > 0) {
            RecordUi.button(root, "Open workspace", 0, view ->
                    request("account/continue", new JSONObject(), this::handle));
        }
        // The hint shows only with no pending application, no invitation and no company; approved
        // or rejected applications alone still show it.
        if (!pending && invites.length() == 0
                && value.getJSONArray("companies").length() == 0) {
            RecordUi.text(root, "Contact your administrator.", 16);
        }
        RecordUi.button(root, "Refresh", 0, view -> load());
        OpsUi.link(RecordUi.button(root, "Sign out", 0, view ->
                OpsUi.dialog(this).setTitle("Sign out?")
                        .setMessage("You can sign in again to continue.")
                        .setNegativeButton("Stay signed in", null)
                        .setPositiveButton("Sign out", (dialog, which) ->
                                signout()).show()));
        } catch (Exception e) {
            if (error != null) error.setText(OnboardingUi.error(e));
        }
    }

    private void handle(JSONObject response) {
        try {
        // A missing kind reads as an empty string, which matches no branch, so the response is
        // ignored.
        String kind = response.optString("kind");
        if (kind.equals("account")) {
            // Store the returned token before optionally showing the one-time
            // recovery codes.
            configRepository.saveAccountSession(response.getString("account_token"),
                    configRepository.getAccountEmail());
            // The recovery dialog's Continue button reloads, so load is posted only when no codes
            // are returned.
            if (response.has("recovery_codes")) {
                recovery(response.getJSONArray("recovery_codes"));
            } else postWhileAlive(this::load);
        } else if (kind.equals("session")) {
            // A session response is handed to OnboardingUi.companySession, posted through
            // postWhileAlive like the reload above.
            postWhileAlive(() -> OnboardingUi.companySession(
                    this, configRepository, response, error));
        } else if (kind.equals("staff_mfa")) {
            // With setup false, factor verifies through the staff endpoint, the same path used
            // after account/mfa/start.
            factor(response, false);
        }
        } catch (Exception e) {
            if (error != null) error.setText(OnboardingUi.error(e));
        }
    }

    private void factor(JSONObject challenge, boolean setup) {
        try {
        // The challenge token is kept in a field and read at tap time, so Verify sends the token
        // of the latest challenge shown.
        factorToken = challenge.getString("challenge_token");
        root.removeAllViews();
        // The heading's back action reloads the account screen, discarding this challenge view.
        OpsUi.heading(root, setup ? "Set up authenticator"
                : "Verify authenticator", null, this::load);
        if (setup) {
            String uri = challenge.getString("otp_uri");
            // The otp_uri becomes a 320 by 320 matrix drawn one pixel per cell, and the ImageView
            // scales it into a 240dp tall box.
            BitMatrix matrix = new QRCodeWriter().encode(
                    uri, BarcodeFormat.QR_CODE, 320, 320);
            Bitmap bitmap = Bitmap.createBitmap(320, 320,
                    Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 320; y++) {
                for (int x = 0; x < 320; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ImageView image = new ImageView(this);
            image.setImageBitmap(bitmap);
            image.setContentDescription("Scan with your authenticator");
            root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RecordUi.dp(this, 240)));
            // The secret is also shown as text so it can be typed in when the code cannot be
            // scanned.
            RecordUi.text(root, "Setup key: " + challenge.getString("secret"), 14);
        }
        EditText code = RecordUi.input(root, setup
                ? "Authenticator code" : "Authenticator or recovery code", "", 0);
        // Setup expects digits only; verification allows text because recovery codes are accepted
        // there too.
        code.setInputType(setup ? android.text.InputType.TYPE_CLASS_NUMBER
                : android.text.InputType.TYPE_CLASS_TEXT);
        error = RecordUi.text(root, "", 14);
        OpsUi.primary(RecordUi.button(root, "Verify", 0, view -> {
            // Taps while a task runs are ignored before the loading message is changed.
            if (isTaskRunning()) return;
            String token = factorToken;
            String value = code.getText().toString().trim();
            setLoadingMessage("Verifying…");
            // Setup verification goes through request, so it carries the account token and the
            // token-change check; the staff path below calls runTask directly and has neither.
            if (setup) {
                try {
                    request("account/mfa/setup/verify",
                            new JSONObject().put("challenge_token", token)
                                    .put("code", value), this::handle);
                } catch (Exception e) {
                    error.setText(OnboardingUi.error(e));
                }
                return;
            }
            // A failure here only shows a message; unlike request, it never clears the account
            // session.
            runTask(() -> AdminApiClient.staffEmailRequest("mfa/verify",
                            new JSONObject().put("challenge_token", token)
                                    .put("code", value)),
                    this::handle,
                    e -> error.setText(OnboardingUi.error(e)));
        }));
        } catch (Exception e) {
            if (error != null) error.setText(OnboardingUi.error(e));
        }
    }

    private void recovery(JSONArray codes) throws Exception {
        // Recovery codes appear in a dialog that cannot be cancelled, and its Continue button
        // stays disabled until the box is checked.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int padding = RecordUi.dp(this, 24);
        box.setPadding(padding, padding, padding, padding);
        RecordUi.text(box,
                "Keep these codes somewhere private. Each works once.", 14);
        for (int index = 0; index < codes.length(); index++) {
            RecordUi.text(box, codes.getString(index), 16);
        }
        CheckBox saved = new CheckBox(this);
        saved.setText("I saved these codes");
        box.addView(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        AlertDialog dialog = OpsUi.dialog(this).setTitle("Save recovery codes")
                .setView(scroll).setCancelable(false)
                .setPositiveButton("Continue", (dialogInterface, which) -> load())
                .create();
        // Dialog buttons exist only once the dialog is shown, so disabling and the checkbox wiring
        // happen in the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            saved.setOnCheckedChangeListener((button, checked) ->
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checked));
        });
        dialog.show();
    }

    /**
     * A null existing would send a create request to account/applications, but render calls this
     * only with a pending application.
     */
    private void application(JSONObject existing) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int padding = RecordUi.dp(this, 24);
        box.setPadding(padding, padding, padding, padding);
        EditText company = RecordUi.input(box, "Company name",
                existing == null ? "" : existing.optString("company_name"), 0);
        EditText phone = RecordUi.input(box, "Contact number",
                existing == null ? "" : existing.optString("contact_phone"), 0);
        phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        // This local message view shadows the field, so failures appear inside the dialog.
        TextView error = RecordUi.text(box, "", 14);
        AlertDialog dialog = OpsUi.dialog(this).setTitle("Company details")
                .setView(box).setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null).create();
        // Replacing the button's click listener after showing stops a tap from dismissing the
        // dialog; it closes only when the request succeeds.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (isTaskRunning()) return;
            try {
                JSONObject body = new JSONObject()
                        .put("company_name", company.getText().toString().trim())
                        .put("contact_phone", phone.getText().toString().trim());
                // expected_revision sends the revision the form was built from along with the
                // edit.
                if (existing != null) body.put("expected_revision",
                        existing.getInt("revision"));
                String path = "account/applications" + (existing == null
                        ? "" : "/" + existing.getString("id"));
                request(path, body, response -> {
                    dialog.dismiss();
                    // A response of kind account may carry a new token and recovery codes, so it
                    // goes through handle; anything else just reloads.
                    if ("account".equals(response.optString("kind"))) {
                        handle(response);
                    } else postWhileAlive(this::load);
                });
            } catch (Exception e) {
                error.setText(OnboardingUi.error(e));
            }
        }));
        dialog.show();
    }

    private void signout() {
        // Sign-out bypasses request: both server deletes are best-effort with their errors
        // swallowed, so local state is cleared even when they fail.
        if (isTaskRunning()) return;
        String token = configRepository.getAccountToken();
        runTask(() -> {
            try { AdminApiClient.accountRequest(token, "account", null, "DELETE"); }
            catch (Exception ignored) {}
            try { buildClientFromStoredSession().deleteCurrentSession(); }
            catch (Exception ignored) {}
            return true;
        }, unused -> {
            // Both the account session and the stored company session state are cleared before the
            // login screen replaces the task.
            configRepository.clearAccountSession();
            configRepository.clearSessionState();
            // CLEAR_TASK with NEW_TASK removes every activity in the task, so Back cannot return
            // to a signed-in screen.
            startActivity(new Intent(this, LoginActivity.class)
                    .putExtra("show_sign_in", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }, e -> error.setText(OnboardingUi.error(e)));
    }

    @Override protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        // root stays null when onCreate left early for login, hence the check.
        if (root != null) OnboardingUi.busy(root, busy);
    }
}
