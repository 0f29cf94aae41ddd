/*
 * Shows staff the outcome of a device enrollment workflow, all read from the launching intent's
 * string extras: the setup QR and an optional install QR (SVG strings shown in WebViews), the
 * one-time code, and a collapsible list of workflow details. onCreate wires the buttons and calls
 * renderWorkflow, which normalizes every extra so a blank value counts as absent. Admins on a
 * lab_qr workflow can regenerate the QR. requestQrRefresh hides the old code, runs a background
 * task, and on success starts a copy of this intent carrying the new values, then finishes.
 * refreshingQr survives recreation through saved state, and pendingQrViews counts unfinished QR
 * page loads, which keep the screen busy and block regeneration.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ProvisioningQrActivity extends ManagerActivitySupport {
    /**
     * Keys of the string extras that renderWorkflow reads; the nearby button copies five of them,
     * and a successful regeneration overwrites several with fresh server values.
     */
    static final String EXTRA_FORM_ID = "form_id";

    static final String EXTRA_ENROLLMENT_ID = "enrollment_id";

    static final String EXTRA_WORKFLOW_KIND = "workflow_kind";

    static final String EXTRA_PROVIDER_STATUS = "provider_status";

    static final String EXTRA_CONTROL_MODE = "control_mode";

    static final String EXTRA_ENROLLMENT_STATUS = "enrollment_status";

    static final String EXTRA_QR_STATUS = "qr_status";

    static final String EXTRA_QR_EXPIRES_AT = "qr_expires_at";

    static final String EXTRA_WORKFLOW_SUMMARY = "workflow_summary";

    static final String EXTRA_BACKEND_API_URL = "backend_api_url";

    static final String EXTRA_INSTALL_URL = "install_url";

    static final String EXTRA_INSTALL_QR_SVG = "install_qr_svg";

    static final String EXTRA_ONE_TIME_CODE = "one_time_code";

    static final String EXTRA_QR_SVG = "qr_svg";

    private WebView qrWebView;

    private View installCard;

    private WebView installQrWebView;

    private TextView installUrlValue;

    private TextView qrFallbackView;

    private TextView pageTitle;

    private TextView pageSummary;

    private TextView qrCardTitle;

    private TextView qrInstruction;

    private ActivationQrCard activationQrCard;

    private TextView workflowDetailsView;

    private TextView oneTimeCodeValue;

    /**
     * Number of QR WebView loads started by configureQrWebView that have not yet finished; for
     * example, with both QRs present it becomes 2, the first onPageFinished drops it to 1 (still
     * busy) and the second to 0.
     */
    private int pendingQrViews;

    /**
     * True once a regeneration has started; it is saved as "qr_refresh_uncertain", so a recreated
     * screen keeps the old QR hidden and does not start activationQrCard.
     */
    private boolean refreshingQr;

    /**
     * Kept so onDestroy can dismiss a dialog that is still open.
     */
    private AlertDialog regenerationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before rendering because the block after renderWorkflow and onStart both depend
        // on it.
        refreshingQr = savedInstanceState != null && savedInstanceState.getBoolean("qr_refresh_uncertain");
        // FLAG_SECURE keeps the window with setup codes out of screenshots and non-secure
        // displays.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_provisioning_qr);

        qrWebView = findViewById(R.id.provisioningQrWebView);
        installCard = findViewById(R.id.provisioningInstallCard);
        installQrWebView = findViewById(R.id.provisioningInstallQrWebView);
        installUrlValue = findViewById(R.id.provisioningInstallUrlValue);
        qrFallbackView = findViewById(R.id.provisioningQrFallbackView);
        pageTitle = findViewById(R.id.provisioningQrPageTitle);
        pageSummary = findViewById(R.id.provisioningQrPageSummary);
        qrCardTitle = findViewById(R.id.provisioningQrCardTitle);
        qrInstruction = findViewById(R.id.provisioningQrInstruction);
        workflowDetailsView = findViewById(R.id.provisioningWorkflowDetailsValue);
        // A visible details view means this tap collapses it, and the accessibility description is
        // updated to the new state.
        findViewById(R.id.staffProvisioningDetails).setOnClickListener(view -> {
            boolean collapsed = workflowDetailsView.getVisibility() == View.VISIBLE;
            workflowDetailsView.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            view.setContentDescription("Setup details, " + (collapsed ? "collapsed" : "expanded"));
        });
        oneTimeCodeValue = findViewById(R.id.provisioningOneTimeCodeValue);
        configureRegeneration();
        // Toggles the backup panel and swaps the button label to match its new visibility.
        findViewById(R.id.provisioningBackupButton).setOnClickListener(view -> {
            View panel = findViewById(R.id.provisioningBackupControls);
            boolean show = panel.getVisibility() != View.VISIBLE;
            panel.setVisibility(show ? View.VISIBLE : View.GONE);
            ((Button) view).setText(show ? R.string.activation_qr_hide_backup
                    : R.string.activation_qr_show_backup);
        });

        // Only these two workflow kinds get an ActivationQrCard, and they hide the separate code
        // card; other kinds keep showing the code card.
        if ("lab_qr".equals(getIntent().getStringExtra(EXTRA_WORKFLOW_KIND))
                || "manual_app_handoff".equals(getIntent().getStringExtra(EXTRA_WORKFLOW_KIND))) {
            activationQrCard = new ActivationQrCard(this);
            findViewById(R.id.provisioningCodeCard).setVisibility(View.GONE);
        }

        findViewById(R.id.provisioningDoneButton).setOnClickListener(view -> openDashboard());
        findViewById(R.id.provisioningDeviceOpsButton).setOnClickListener(view -> openDeviceOperations());
        // Nearby enrollment is offered only for lab_qr with a non-blank one-time code.
        boolean nearby = "lab_qr".equals(getIntent().getStringExtra(EXTRA_WORKFLOW_KIND))
                && normalized(getIntent().getStringExtra(EXTRA_ONE_TIME_CODE)) != null;
        findViewById(R.id.provisioningNearbyButton).setVisibility(
                nearby ? View.VISIBLE : View.GONE);
        findViewById(R.id.provisioningNearbyButton).setOnClickListener(view -> {
            Intent intent = new Intent(this, NearbyEnrollmentActivity.class);
            // Extras that are missing are passed on as null.
            for (String key : new String[]{EXTRA_ENROLLMENT_ID, EXTRA_WORKFLOW_KIND,
                    EXTRA_QR_EXPIRES_AT, EXTRA_BACKEND_API_URL, EXTRA_ONE_TIME_CODE}) {
                intent.putExtra(key, getIntent().getStringExtra(key));
            }
            startActivity(intent);
        });
        renderWorkflow();
        // Runs after renderWorkflow so this fallback overrides whatever rendering showed,
        // including the missing-QR text set by configureActivationCopy.
        if (refreshingQr) {
            qrWebView.setVisibility(View.GONE);
            findViewById(R.id.activationQrCard).setVisibility(View.GONE);
            qrFallbackView.setVisibility(View.VISIBLE);
            qrFallbackView.setText("The previous setup QR was replaced or its validity is uncertain. Check the enrollment before regenerating.");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("qr_refresh_uncertain", refreshingQr);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The card is not restarted while a regeneration is pending, so the replaced code is not
        // shown again.
        if (activationQrCard != null && !refreshingQr) {
            activationQrCard.start();
        }
    }

    @Override
    protected void onStop() {
        if (activationQrCard != null) {
            activationQrCard.stop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both WebViews are destroyed here because this screen created their content.
        if (qrWebView != null) {
            qrWebView.destroy();
        }
        if (installQrWebView != null) {
            installQrWebView.destroy();
        }
        if (regenerationDialog != null) {
            regenerationDialog.dismiss();
        }
        super.onDestroy();
    }

    private void configureRegeneration() {
        Button button = findViewById(R.id.opsRegenerateQr);
        // Visible only for an admin on lab_qr with a non-blank enrollment id; requestQrRefresh
        // checks role and kind again before acting.
        button.setVisibility("admin".equals(configRepository.getStaffRole())
                && "lab_qr".equals(getIntent().getStringExtra(EXTRA_WORKFLOW_KIND))
                && normalized(getIntent().getStringExtra(EXTRA_ENROLLMENT_ID)) != null
                ? View.VISIBLE : View.GONE);
        button.setOnClickListener(view -> {
            // Ignored while a task runs or any QR page is still loading.
            if (isTaskRunning() || pendingQrViews > 0) {
                return;
            }
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            int padding = RecordUi.dp(this, 16);
            content.setPadding(padding, 0, padding, 0);
            EditText reason = RecordUi.input(content, "Reason", "", 0);
            regenerationDialog = OpsUi.dialog(this).setTitle("Regenerate setup QR?")
                    .setMessage("Enrollment " + getIntent().getStringExtra(EXTRA_ENROLLMENT_ID)
                            + ". This replaces unused setup codes. Already bound phones cannot be regenerated.")
                    .setView(content)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("Regenerate", null).create();
            regenerationDialog.show();
            regenerationDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // The click listener is attached after show(), because the button exists only then;
            // replacing the listener keeps the dialog open when the reason is rejected.
            regenerationDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(dialogView -> {
                        String value = normalized(reason.getText().toString());
                        // The trimmed reason needs at least 3 characters: "ab" is rejected, while
                        // " abc " passes as "abc".
                        if (value == null || value.length() < 3) {
                            reason.setError("Enter a reason");
                            return;
                        }
                        regenerationDialog.dismiss();
                        requestQrRefresh(value);
                    });
        });
    }

    void requestQrRefresh(String reason) {
        if (isTaskRunning() || !"admin".equals(configRepository.getStaffRole())) {
            return;
        }
        String enrollmentId = getIntent().getStringExtra(EXTRA_ENROLLMENT_ID);
        // Unlike the button check, this tests the raw extra only for null.
        if (enrollmentId == null || !"lab_qr".equals(getIntent().getStringExtra(EXTRA_WORKFLOW_KIND))) {
            return;
        }
        // Set before the task starts, so a recreation mid-request still hides the old QR.
        refreshingQr = true;
        if (activationQrCard != null) {
            activationQrCard.stop();
        }
        // The old code and QR SVG are cleared from the intent and from the screen, so nothing from
        // the previous session stays visible while the request runs.
        getIntent().removeExtra(EXTRA_ONE_TIME_CODE);
        getIntent().removeExtra(EXTRA_QR_SVG);
        findViewById(R.id.activationQrCard).setVisibility(View.GONE);
        qrWebView.setVisibility(View.GONE);
        oneTimeCodeValue.setText("");
        findViewById(R.id.provisioningBackupControls).setVisibility(View.GONE);
        setLoadingMessage("Regenerating setup QR…");
        runTask(
                () -> buildClientFromStoredSession()
                        .regenerateEnrollmentQr(enrollmentId, reason),
                result -> {
                    // The reply is accepted only if it names the same enrollment, has a
                    // provisioning_session object and a non-blank one_time_code; otherwise the
                    // fallback is shown, the old QR stays hidden and refreshingQr stays true.
                    JSONObject session = result.optJSONObject("provisioning_session");
                    if (!enrollmentId.equals(result.optString("enrollment_id"))
                            || session == null
                            || normalized(result.optString("one_time_code", null)) == null) {
                        qrFallbackView.setVisibility(View.VISIBLE);
                        qrFallbackView.setText("The new setup code could not be read. Check this enrollment in web administration.");
                        return;
                    }
                    // Copying the current intent keeps the form id, workflow kind and statuses,
                    // and the new values overwrite the rest. optString returns "" for a missing
                    // key, and normalized turns that into absent on the new screen; for example, a
                    // missing install_url hides the install card.
                    Intent refreshed = new Intent(getIntent());
                    refreshed.putExtra(EXTRA_ONE_TIME_CODE,
                            result.optString("one_time_code"));
                    refreshed.putExtra(EXTRA_QR_SVG, result.optString("qr_svg"));
                    refreshed.putExtra(EXTRA_INSTALL_URL, result.optString("install_url"));
                    refreshed.putExtra(EXTRA_INSTALL_QR_SVG, result.optString("install_qr_svg"));
                    refreshed.putExtra(EXTRA_QR_EXPIRES_AT, session.optString("expires_at"));
                    refreshed.putExtra(EXTRA_QR_STATUS,
                            session.optString("provisioning_qr_status"));
                    refreshed.putExtra(EXTRA_BACKEND_API_URL,
                            session.optString("api_base_url"));
                    // The new instance starts without saved state, so refreshingQr is false there
                    // and it renders the fresh extras normally.
                    startActivity(refreshed);
                    finish();
                },
                error -> {
                    // When handleUnauthorized reports that it handled the error, no message is
                    // shown here.
                    if (handleUnauthorized(error)) {
                        return;
                    }
                    // On failure the old QR stays hidden and refreshingQr stays true, so onStart
                    // will not restart the card.
                    qrFallbackView.setVisibility(View.VISIBLE);
                    qrFallbackView.setText(formatErrorMessage(error)
                            + " The previous QR is hidden because its validity is uncertain. Check the enrollment before retrying.");
                });
    }

    private void renderWorkflow() {
        Intent intent = getIntent();
        String formId = normalized(intent.getStringExtra(EXTRA_FORM_ID));
        String enrollmentId = normalized(intent.getStringExtra(EXTRA_ENROLLMENT_ID));
        String workflowKind = normalized(intent.getStringExtra(EXTRA_WORKFLOW_KIND));
        String providerStatus = normalized(intent.getStringExtra(EXTRA_PROVIDER_STATUS));
        String controlMode = normalized(intent.getStringExtra(EXTRA_CONTROL_MODE));
        String enrollmentStatus = normalized(intent.getStringExtra(EXTRA_ENROLLMENT_STATUS));
        String qrStatus = normalized(intent.getStringExtra(EXTRA_QR_STATUS));
        String qrExpiresAt = normalized(intent.getStringExtra(EXTRA_QR_EXPIRES_AT));
        String workflowSummary = normalized(intent.getStringExtra(EXTRA_WORKFLOW_SUMMARY));
        String backendApiUrl = normalized(intent.getStringExtra(EXTRA_BACKEND_API_URL));
        String installUrl = normalized(intent.getStringExtra(EXTRA_INSTALL_URL));
        String installQrSvg = normalized(intent.getStringExtra(EXTRA_INSTALL_QR_SVG));
        String oneTimeCode = normalized(intent.getStringExtra(EXTRA_ONE_TIME_CODE));
        String qrSvg = normalized(intent.getStringExtra(EXTRA_QR_SVG));

        // The details text is always rebuilt from the same extras, so it reflects exactly what
        // this intent carried.
        workflowDetailsView.setText(buildWorkflowDetails(
                formId,
                enrollmentId,
                workflowKind,
                providerStatus,
                controlMode,
                enrollmentStatus,
                qrStatus,
                qrExpiresAt,
                workflowSummary,
                backendApiUrl)
        );
        oneTimeCodeValue.setText(displayValue(oneTimeCode));
        renderInstallQr(installUrl, installQrSvg);
        configureActivationCopy(workflowKind);

        // Manual handoff hides the whole setup QR card; the install QR, code and page text have
        // already been rendered above.
        if ("manual_app_handoff".equals(workflowKind)) {
            findViewById(R.id.provisioningSetupQrCard).setVisibility(View.GONE);
            qrWebView.setVisibility(View.GONE);
            qrFallbackView.setVisibility(View.GONE);
            return;
        }
        // With no SVG the fallback shows the missing-QR text chosen by configureActivationCopy.
        if (qrSvg == null) {
            qrWebView.setVisibility(View.GONE);
            qrFallbackView.setVisibility(View.VISIBLE);
            return;
        }
        qrFallbackView.setVisibility(View.GONE);
        qrWebView.setVisibility(View.VISIBLE);
        // Transparent, so the page's white body gives the only QR background.
        qrWebView.setBackgroundColor(Color.TRANSPARENT);
        configureQrWebView(qrWebView, qrSvg);
    }

    /**
     * Chooses between two sets of string resources, the manual handoff set or the QR set, for the
     * title, summary, card title, instruction and fallback text.
     */
    private void configureActivationCopy(String workflowKind) {
        boolean manual = "manual_app_handoff".equals(workflowKind);
        pageTitle.setText(manual ? R.string.provisioning_activation_title
                : R.string.provisioning_qr_title);
        pageSummary.setText(manual ? R.string.provisioning_activation_summary
                : R.string.provisioning_qr_summary);
        qrCardTitle.setText(manual ? R.string.provisioning_activation_qr_title
                : R.string.provisioning_qr_card_title);
        qrInstruction.setText(manual
                ? R.string.provisioning_activation_qr_instruction
                : R.string.provisioning_qr_instruction);
        qrFallbackView.setText(manual ? R.string.provisioning_activation_qr_missing
                : R.string.provisioning_qr_missing);
    }

    /**
     * Lines appear in a fixed order, with summary last even though it is passed before
     * backendApiUrl; absent values are skipped, and if every value is absent the placeholder
     * string is returned.
     */
    private String buildWorkflowDetails(
            String formId,
            String enrollmentId,
            String workflowKind,
            String providerStatus,
            String controlMode,
            String enrollmentStatus,
            String qrStatus,
            String qrExpiresAt,
            String summary,
            String backendApiUrl) {
        List<String> parts = new ArrayList<>();
        addIfPresent(parts, formatLine(R.string.workflow_result_form, formId));
        addIfPresent(parts, formatLine(R.string.workflow_result_enrollment, enrollmentId));
        addIfPresent(parts, formatLine(R.string.workflow_result_kind, workflowKind));
        addIfPresent(parts, formatLine(R.string.workflow_result_provider_status, providerStatus));
        addIfPresent(parts, formatLine(R.string.workflow_result_control_mode, controlMode));
        addIfPresent(parts, formatLine(R.string.workflow_result_enrollment_status, enrollmentStatus));
        addIfPresent(parts, formatLine(R.string.workflow_result_qr_status, qrStatus));
        addIfPresent(parts, formatLine(R.string.workflow_result_qr_expires, qrExpiresAt));
        addIfPresent(parts, formatLine(R.string.workflow_result_backend_api, backendApiUrl));
        addIfPresent(parts, formatLine(R.string.workflow_result_summary, summary));
        if (parts.isEmpty()) {
            return getString(R.string.workflow_result_placeholder);
        }
        return String.join("\n", parts);
    }

    /**
     * Passes null through, so addIfPresent drops the line instead of formatting a resource with an
     * empty value.
     */
    private String formatLine(int resId, String value) {
        if (value == null) {
            return null;
        }
        return getString(resId, value);
    }

    private void openDashboard() {
        startActivity(new Intent(this, ManagerHomeActivity.class));
        finish();
    }

    /**
     * The enrollment id is passed as "exact_enrollment_id" only when it is non-blank; either way
     * this screen finishes.
     */
    private void openDeviceOperations() {
        Intent intent = new Intent(this, DeviceOperationsActivity.class);
        String enrollmentId = normalized(getIntent().getStringExtra(EXTRA_ENROLLMENT_ID));
        if (enrollmentId != null) {
            intent.putExtra("exact_enrollment_id", enrollmentId);
        }
        startActivity(intent);
        finish();
    }

    private void renderInstallQr(String installUrl, String installQrSvg) {
        // The install card needs both the URL and its QR SVG; if either is missing, the card is
        // hidden.
        if (installUrl == null || installQrSvg == null) {
            installCard.setVisibility(View.GONE);
            return;
        }
        installCard.setVisibility(View.VISIBLE);
        installQrWebView.setBackgroundColor(Color.TRANSPARENT);
        installUrlValue.setText(installUrl);
        configureQrWebView(installQrWebView, installQrSvg);
    }

    /**
     * Each call adds one pending load and turns the busy state on. The client's finished flag
     * ensures one page finish decrements the counter only once, and finishes that arrive after the
     * screen is finishing or destroyed are ignored. JavaScript and zoom controls are off, and the
     * page is loaded from a string with no base URL.
     */
    private void configureQrWebView(WebView webView, String qrSvg) {
        pendingQrViews++;
        setLoadingMessage(getString(R.string.manager_qr_loading));
        onBusyChanged(true);
        webView.setWebViewClient(new WebViewClient() {
            private boolean finished;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (finished || isDestroyed() || isFinishing()) {
                    return;
                }
                finished = true;
                pendingQrViews--;
                onBusyChanged(pendingQrViews > 0);
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        webView.loadDataWithBaseURL(null, buildQrHtml(qrSvg), "text/html", "utf-8", null);
    }

    /**
     * Wraps the SVG in a white page that centers it at min(92vw, 512px) wide; crispEdges keeps the
     * QR module edges sharp when scaled.
     */
    private String buildQrHtml(String qrSvg) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />"
                + "<style>body{margin:0;background:#FFFFFF;display:flex;align-items:center;justify-content:center;min-height:100vh;}"
                + "svg{width:min(92vw,512px);height:auto;shape-rendering:crispEdges;}</style></head><body>"
                + qrSvg + "</body></html>";
    }

    /**
     * Absent values are shown as the not_available string instead of blank text.
     */
    private String displayValue(String value) {
        return value == null ? getString(R.string.not_available) : value;
    }

    private static void addIfPresent(List<String> lines, String value) {
        if (value != null) {
            lines.add(value);
        }
    }

    /**
     * Trims the value and treats empty as absent: "  " gives null, while " abc " gives "abc".
     */
    private static String normalized(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
