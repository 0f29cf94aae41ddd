/*
 * Lets a manager choose a company from a typed, scanned or deep-linked setup link. The link is
 * parsed into a company code, the company name is fetched in a background task, and a preview is
 * shown for confirmation. verifiedCode and verifiedName hold the previewed company and are cleared
 * whenever the entry form is shown again, so Confirm does nothing until a preview exists.
 * Confirming stores the company and restarts the app at login in a fresh task. If a stored session
 * belongs to another company, the user is asked first, and that session is deleted on the server
 * on a best-effort basis.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class CompanySetupActivity extends ManagerActivitySupport {
    /**
     * Request code for the QR scanner, matched in onActivityResult.
     */
    private static final int SCAN = 8401;

    private EditText link;
    private TextView status;
    /**
     * Null means no company has been previewed, and confirmCompany returns early in that case.
     */
    private String verifiedCode;
    private String verifiedName;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Users already signed in skip setup: an account token opens AccountActivity, otherwise a
        // stored email session opens ManagerHomeActivity; finish keeps Back from returning here.
        if ((hasStoredSession() && configRepository.isEmailSession()) || configRepository.getAccountToken() != null) {
            startActivity(new Intent(this, configRepository.getAccountToken() != null ? AccountActivity.class : ManagerHomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_company_setup);
        link = findViewById(R.id.companyLinkInput);
        status = findViewById(R.id.companySetupStatus);
        findViewById(R.id.companyBackButton).setOnClickListener(v -> finish());
        findViewById(R.id.companyScanButton).setOnClickListener(v -> startActivityForResult(
                new Intent(this, DeviceQrScanActivity.class).putExtra("company_setup_scan", true), SCAN));
        findViewById(R.id.companyContinueButton).setOnClickListener(v -> verify(link.getText().toString()));
        findViewById(R.id.companyUseKulunuButton).setOnClickListener(v -> preview("", "Example Company"));
        findViewById(R.id.companyConfirmButton).setOnClickListener(v -> confirmCompany());
        findViewById(R.id.companyEditLinkButton).setOnClickListener(v -> {
            findViewById(R.id.companyPreview).setVisibility(View.GONE);
            findViewById(R.id.companyEntryForm).setVisibility(View.VISIBLE);
            verifiedCode = verifiedName = null;
        });
        // A deep link is verified at once; http is upgraded first because CompanySetupLink accepts
        // only https for web links.
        if (getIntent().getData() != null) {
            Uri uri = getIntent().getData();
            if ("http".equals(uri.getScheme())) uri = uri.buildUpon().scheme("https").build();
            link.setText(uri.toString());
            verify(uri.toString());
        }
    }

    /**
     * Hides the preview and clears the verified values before parsing, so a failed or pending
     * lookup can never leave an older company confirmable.
     */
    private void verify(String value) {
        if (isTaskRunning()) return;
        findViewById(R.id.companyPreview).setVisibility(View.GONE);
        verifiedCode = verifiedName = null;
        findViewById(R.id.companyEntryForm).setVisibility(View.VISIBLE);
        final String code;
        try { code = CompanySetupLink.parse("https://api.backend.example/api/v1", value); }
        catch (IllegalArgumentException error) { status(error.getMessage()); return; }
        status("");
        setLoadingMessage("Finding your company…");
        // The name lookup goes to the API URL chosen for this code; a 404 means the company is
        // unavailable, and any other error is reported as a connection problem.
        runTask(() -> AdminApiClient.companyName(configRepository.apiUrlForCompany(code), code), name -> preview(code, name),
                error -> status(error instanceof AdminApiClient.AdminApiException && ((AdminApiClient.AdminApiException) error).getStatusCode() == 404
                        ? "This company is unavailable. Ask your administrator for a new link."
                        : "Can't verify the company. Check your connection and try again."));
    }

    /**
     * Records the code and name that Confirm will apply, then swaps the entry form for the preview
     * card.
     */
    private void preview(String code, String name) {
        verifiedCode = code; verifiedName = name; status("");
        ((TextView) findViewById(R.id.companyPreviewName)).setText(name);
        findViewById(R.id.companyPreview).setVisibility(View.VISIBLE);
        findViewById(R.id.companyEntryForm).setVisibility(View.GONE);
    }

    private void confirmCompany() {
        if (isTaskRunning() || verifiedCode == null) return;
        // Switching away from the company of a stored session signs the user out, so it needs
        // explicit consent; the same company, or no session, applies directly.
        if (hasStoredSession() && !configRepository.getCompanyCode().equals(verifiedCode)) {
            OpsUi.dialog(this).setTitle("Switch company?")
                    .setMessage("You’ll sign out of this account and continue to " + verifiedName + ".")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Switch company", (dialog, which) -> applyCompany()).show();
            return;
        }
        applyCompany();
    }

    private void applyCompany() {
        final String code = verifiedCode;
        final String name = verifiedName;
        // The old client is built before selectCompany changes the stored configuration, so it
        // still addresses the session being abandoned; it is null unless the company actually
        // changes.
        final AdminApiClient old = hasStoredSession() && !configRepository.getCompanyCode().equals(code)
                ? buildClientFromStoredSession() : null;
        setLoadingMessage("Connecting to " + name + "…");
        // Delete errors are swallowed so the switch still happens when the old server is
        // unreachable; the task always returns true.
        runTask(() -> { if (old != null) try { old.deleteCurrentSession(); } catch (Exception ignored) { } return true; }, ignored -> {
            configRepository.selectCompany(code, name);
            // Clearing the task removes any screen still tied to the previous company.
            startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }, error -> status("Could not switch company. Try again."));
    }

    /**
     * An empty message hides the status line entirely.
     */
    private void status(String message) { status.setText(message); status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE); }

    /**
     * Disables every input while a task runs, so a second verify or confirm cannot start
     * mid-request.
     */
    @Override protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        int[] ids = {R.id.companyScanButton, R.id.companyContinueButton, R.id.companyUseKulunuButton, R.id.companyConfirmButton, R.id.companyLinkInput, R.id.companyEditLinkButton};
        for (int id : ids) findViewById(id).setEnabled(!busy);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The scanner returns the link under "company_setup_link", and it is verified exactly as
        // if it had been typed.
        if (request == SCAN && result == RESULT_OK && data != null) {
            String value = data.getStringExtra("company_setup_link");
            link.setText(value); verify(value);
        }
    }
}
