/*
 * Runs a staff-side setup wizard that connects to a nearby customer phone over wireless debugging,
 * installs and prepares the Guard app on it, then polls the backend until the phone reports that
 * it is activated and ready. Discovery results feed choosePairingPhone and openCodeSheet. These
 * lead to connectAutomatically, or in manual mode to pair and inspect. Each of these runs its work
 * through runTask and reports to connected or failed. One client at a time is kept in a volatile
 * field, swapped under connectionLock, and the connectionAttempt counter lets results from
 * superseded attempts be dropped. Progress flags live in the saved-instance bundle, per-enrollment
 * SharedPreferences and the setup journal, and updateButtons and renderSetupStage redraw the
 * screen from those flags after each change.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lk.kulunu.kulunupayguard.activation.ActivationPayload;

import org.json.JSONObject;

/**
 * Drives one enrollment through four visible stages: connect, install, activate and ready. Most
 * fields below are UI flags read by updateButtons and renderSetupStage, so any code that changes
 * one should call those methods afterwards.
 */
public final class NearbyEnrollmentActivity extends ManagerActivitySupport {
    private String enrollmentId;
    private EditText hostView;
    private EditText pairingPortView;
    private EditText codeView;
    private EditText connectionPortView;
    private TextView statusView;
    private Button pairButton;
    private Button inspectButton;
    private Button installButton;
    private Button verifyButton;
    /**
     * True when staff type host and ports by hand instead of picking a discovered phone. The
     * pairing code sheet then calls pair rather than connectAutomatically.
     */
    private boolean manual;
    /**
     * Once true, pairing, discovery and recovery controls are disabled or hidden, and the screen
     * only polls the backend for activation.
     */
    private boolean installed;
    /**
     * Result of the last successful inspection. Together with a non-null client, it means the
     * phone is connected and installation may start.
     */
    private NearbyAdbClient.Inspection inspection;
    private NearbySetupJournal journal;
    private SharedPreferences setupState;
    /**
     * Kept as a field so the way clients are built can be replaced; createClient always goes
     * through it.
     */
    private ClientFactory clientFactory = NearbyAdbClient::new;
    /**
     * Volatile because background tasks set it to null on failure while the UI thread reads it.
     * Assignments that must not race with cancellation go through connectionLock.
     */
    private volatile NearbyAdbClient client;
    private NearbyDiscovery discovery;

    /**
     * Bound to the main looper, so poll runs on the UI thread. onStop clears every pending
     * callback on it.
     */
    private final Handler activationPoll = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling activation check that runs while the screen is visible and the phone is
     * installed. It checks quietly every 12 seconds.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop. onStart and a successful install restart
            // it.
            if (!foreground || !installed) {
                return;
            }
            // A running task is never interrupted; this round is skipped and the next one comes 12
            // seconds later.
            if (!isTaskRunning()) {
                verify(true);
            }
            activationPoll.postDelayed(this, 12_000L);
        }
    };
    /**
     * Guards the hand-off of client between createClient, which runs on a worker thread, and
     * closeConnection.
     */
    private final Object connectionLock = new Object();
    private PairingCodeSheet pairingSheet;
    private AlertDialog phoneChoice;
    /**
     * Latest discovery snapshot, held as an immutable copy so dialogs can index it while discovery
     * keeps updating.
     */
    private List<NearbyEndpoint> pairingPhones = List.of();
    /**
     * Phone picked in the chooser, matched again by name and host against fresh discovery results
     * when the code is submitted.
     */
    private NearbyEndpoint selectedPairing;
    private volatile boolean foreground;
    private volatile boolean destroyed;
    /**
     * Bumped whenever a new connection starts or the current one must be abandoned. Tasks compare
     * their captured value with it and drop their result when they differ.
     */
    private volatile int connectionAttempt;
    /**
     * Stops discovery from opening the pairing UI again on its own after it has been offered once;
     * Search again resets it.
     */
    private boolean pairingOffered;
    /**
     * Set when onStop drops a live inspection, so the next onStart can explain why the connection
     * is gone.
     */
    private boolean reconnectRequired;
    /**
     * Tells NearbySetupReadiness whether a setup report is required from this phone, which changes
     * how missing reports are judged.
     */
    private boolean readinessExpected;
    private boolean activationConfirmed;
    private boolean backgroundConfirmed;
    private boolean phoneActivated;
    /**
     * When true, onBusyChanged hides the loading overlay, so background polls do not block the
     * screen.
     */
    private boolean quietVerification;
    private ActivationQrCard activationQrCard;
    private NearbySetupReadiness.State readiness;
    private boolean downloadQrVisible;
    /**
     * Three states. Null means no pending recovery. TRUE or FALSE is the argument to pass to
     * install once connected delivers a new inspection.
     */
    private Boolean resumeAfterConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this screen out of screenshots and the recents preview while pairing
        // codes and activation QR codes are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Without a stored session, the screen hands over to login and stops before any views are
        // set up. Later callbacks check pairButton for null to spot this case.
        if (!hasStoredSession()) {
            openLoginAndFinish();
            return;
        }
        // Only the lab_qr workflow kind is handled here; any other kind, or none at all, closes
        // the screen.
        if (!"lab_qr".equals(getIntent().getStringExtra("workflow_kind"))) {
            showToast(getString(R.string.nearby_lab_only));
            finish();
            return;
        }
        // Both the enrollment id and the one-time code must be present. Only the id is kept, but a
        // missing code also ends the screen.
        enrollmentId = normalized(getIntent().getStringExtra("enrollment_id"));
        if (enrollmentId == null
                || normalized(getIntent().getStringExtra("one_time_code")) == null) {
            showToast(getString(R.string.nearby_workflow_required));
            finish();
            return;
        }
        setContentView(R.layout.activity_nearby_enrollment);
        activationQrCard = new ActivationQrCard(this);
        findViewById(R.id.staffSetupMore).setOnClickListener(view -> {
            View tools = findViewById(R.id.staffSetupTools);
            tools.setVisibility(tools.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        // Preferences are scoped by backend URL and admin user, so the same enrollment id under
        // another company or user does not share flags.
        setupState = getSharedPreferences("devicavo_setup_"
                + CompanyConnection.documentScope(configRepository.getBackendBaseUrl(), configRepository.getAdminUsername()),
                MODE_PRIVATE);
        // The journal is keyed by enrollment id and survives process death. Its prepared state
        // overrides both the bundle and the preferences below.
        journal = new NearbySetupJournal(this, enrollmentId);
        boolean qrShown = journal.qrShown();
        // Any one of three sources marks the phone as installed: the journal, the saved bundle or
        // the stored preference. A flag set in any of them is never cleared here.
        installed = journal.prepared()
                || (savedInstanceState != null && savedInstanceState.getBoolean("installed"))
                || setupState.getBoolean(enrollmentId + "_installed", false);
        backgroundConfirmed = journal.prepared()
                || (savedInstanceState != null && savedInstanceState.getBoolean("background_confirmed"))
                || setupState.getBoolean(enrollmentId + "_background", false);
        // Activation is never restored from preferences; after a cold start it must be confirmed
        // again by a fresh backend check.
        activationConfirmed = savedInstanceState != null
                && savedInstanceState.getBoolean("activation_confirmed");
        pairingOffered = journal.started()
                || (savedInstanceState != null && savedInstanceState.getBoolean("pairing_offered"));
        // The bundle takes precedence over preferences when it exists. For example, after a
        // rotation the bundle value is used even if preferences say true; after a cold start the
        // preference is read.
        readinessExpected = journal.prepared()
                || (savedInstanceState != null
                ? savedInstanceState.getBoolean("readiness_expected")
                : setupState.getBoolean(enrollmentId + "_readiness_expected", false));

        hostView = findViewById(R.id.nearbyHost);
        pairingPortView = findViewById(R.id.nearbyPairingPort);
        codeView = findViewById(R.id.nearbyPairingCode);
        connectionPortView = findViewById(R.id.nearbyConnectionPort);
        statusView = findViewById(R.id.nearbyStatus);
        // Shows the status line only while it has text, so clearing it with setText("") also hides
        // it.
        statusView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                statusView.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        statusView.setVisibility(View.GONE);
        pairButton = findViewById(R.id.nearbyPairButton);
        inspectButton = findViewById(R.id.nearbyInspectButton);
        installButton = findViewById(R.id.nearbyInstallButton);
        verifyButton = findViewById(R.id.nearbyVerifyButton);

        TextView enrollment = findViewById(R.id.nearbyEnrollment);
        enrollment.setText(getString(R.string.nearby_enrollment, enrollmentId));
        // In manual mode the code sheet opens with no target phone; otherwise the discovery
        // chooser decides which phone to pair.
        pairButton.setOnClickListener(view -> {
            if (manual) {
                openCodeSheet(null);
            } else {
                choosePairingPhone();
            }
        });
        // Clearing pairingOffered lets the next discovery result open the pairing UI again. The
        // manual flag is reset only when a phone was already inspected, which is the "Change
        // phone" case.
        findViewById(R.id.nearbySearchAgain).setOnClickListener(view -> {
            pairingOffered = false;
            closePairingUi();
            if (inspection != null) {
                manual = false;
                codeView.setText("");
            }
            startDiscovery();
        });
        // Switching modes drops any open connection and inspection, so state from one mode never
        // carries into the other. The toggle is ignored during a task or after installation.
        findViewById(R.id.nearbyManualToggle).setOnClickListener(view -> {
            if (isTaskRunning() || installed) {
                return;
            }
            closePairingUi();
            pairingOffered = true;
            inspection = null;
            closeConnection();
            manual = !manual;
            findViewById(R.id.nearbyManualFields).setVisibility(
                    manual ? View.VISIBLE : View.GONE);
            findViewById(R.id.nearbyManualConnect).setVisibility(
                    manual ? View.VISIBLE : View.GONE);
            ((Button) view).setText(manual ? "Find automatically" : "Manual connection");
            codeView.setText("");
            statusView.setText("");
            // Passes false because the toggle already returned when a task was running.
            updateButtons(false);
        });
        findViewById(R.id.nearbyFinish).setOnClickListener(view -> finishSetup());
        inspectButton.setOnClickListener(view -> inspect());
        installButton.setOnClickListener(view -> confirmInstall());
        verifyButton.setOnClickListener(view -> verify());
        findViewById(R.id.nearbyRetryInstall).setOnClickListener(view -> recoverInstallation(false));
        findViewById(R.id.nearbyDownloadQrButton).setOnClickListener(view -> showDownloadQr());
        findViewById(R.id.nearbyCheckInstallation).setOnClickListener(view -> recoverInstallation(true));
        findViewById(R.id.nearbyWirelessRetry).setOnClickListener(view -> recoverInstallation(false));
        findViewById(R.id.nearbyReviewManagement).setOnClickListener(view -> startActivity(
                new Intent(this, DeviceOperationsActivity.class)
                        .putExtra("exact_enrollment_id", enrollmentId)));
        // The journal remembers that the download QR was shown, so it comes back after the
        // activity is recreated.
        if (qrShown) {
            downloadQrVisible = true;
            renderDownloadQr();
        }
        findViewById(R.id.nearbyBackButton).setOnClickListener(view -> finish());
        findViewById(R.id.nearbyOperationsButton).setOnClickListener(view -> startActivity(
                new Intent(this, DeviceOperationsActivity.class)
                        .putExtra("device_search", enrollmentId)));
        findViewById(R.id.nearbyLibrariesButton).setOnClickListener(view -> showLibraries());
        // A restored install goes straight to the activation message, or to a background warning
        // when background access was not confirmed.
        if (installed) {
            statusView.setText(backgroundConfirmed
                    ? R.string.nearby_activate : R.string.nearby_error_background);
        }
        updateButtons(false);
    }

    /**
     * Throws IllegalArgumentException with a user-facing message when the journal scope, the
     * company or the QR expiry no longer matches. Callers pass it to failed, which shows that
     * message as the status.
     */
    private void requireFreshWorkflow() {
        if (journal != null) {
            journal.requireCurrentScope();
        }
        // The backend URL from the intent must belong to the same company as the current
        // configuration. If the intent carries no URL, this check is skipped.
        String expectedApi = getIntent().getStringExtra("backend_api_url");
        if (expectedApi != null && !ActivationPayload.sameCompany(
                expectedApi, configRepository.getBackendBaseUrl(), "https://api.backend.example/api/v1")) {
            throw new IllegalArgumentException(
                    "Return to this enrollment's company before continuing setup.");
        }
        String expiry = getIntent().getStringExtra("qr_expires_at");
        try {
            // A missing, unparseable, past or current expiry all lead here. The catch below turns
            // each of them, including the bare exception thrown here, into the same expiry
            // message.
            if (expiry == null || !Instant.parse(expiry).isAfter(Instant.now())) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ignored) {
            throw new IllegalArgumentException(
                    getString(R.string.nearby_workflow_expired));
        }
    }

    /**
     * Runs on a worker thread. It makes a network call for the current role, then checks that the
     * screen is still open before any phone work starts.
     */
    private void requireSession() throws Exception {
        if (journal != null) {
            journal.requireCurrentScope();
        }
        String role = buildClientFromStoredSession().fetchCurrentSession().getRole();
        // The screen may have closed during the network call; the IOException makes the task fail,
        // and callers ignore results from stale attempts.
        if (destroyed || !foreground || Thread.currentThread().isInterrupted()) {
            throw new IOException("Setup screen closed.");
        }
        // Only admin and manager roles may run setup; any other role, including none, gets the
        // staff-required message.
        if (!"admin".equals(role) && !"manager".equals(role)) {
            throw new IllegalArgumentException(getString(R.string.nearby_staff_required));
        }
    }

    /**
     * Manual pairing. The host and port are validated first; those checks throw before any state
     * is reset, so a typo leaves an existing connection open.
     */
    private void pair(String pairingCode) {
        try {
            requireFreshWorkflow();
            String host = NearbyEnrollmentChecks.host(hostView.getText().toString());
            int port = NearbyEnrollmentChecks.port(pairingPortView.getText().toString());
            // The code is cleared from the field at once and passed along only as the parameter.
            codeView.setText("");
            inspection = null;
            installed = false;
            backgroundConfirmed = false;
            closeConnection();
            statusView.setText(R.string.nearby_pairing);
            // Capturing a fresh attempt number cancels every earlier attempt. Its callbacks, and
            // createClient, compare against this value.
            int attempt = ++connectionAttempt;
            runTask(() -> {
                requireSession();
                // Throws when the screen closed or a newer attempt started while requireSession
                // was waiting.
                NearbyAdbClient attemptClient = createClient(attempt);
                try {
                    attemptClient.pair(host, port, pairingCode);
                    return true;
                } catch (Exception exception) {
                    attemptClient.close();
                    client = null;
                    throw exception;
                }
            }, paired -> {
                // A result from a superseded attempt is dropped; otherwise it could close a
                // pairing sheet that belongs to a newer attempt.
                if (attempt != connectionAttempt) {
                    return;
                }
                closePairingUi();
                statusView.setText(R.string.nearby_paired);
            }, exception -> {
                if (attempt == connectionAttempt) {
                    failed(exception);
                }
            });
        } catch (Exception exception) {
            failed(exception);
        }
    }

    /**
     * Connects to an already paired phone on the connection port and inspects it. Unlike pair, it
     * does not bump connectionAttempt, so it uses whatever attempt number is current.
     */
    private void inspect() {
        try {
            requireFreshWorkflow();
            String host = NearbyEnrollmentChecks.host(hostView.getText().toString());
            int port = NearbyEnrollmentChecks.port(connectionPortView.getText().toString());
            inspection = null;
            installed = false;
            backgroundConfirmed = false;
            closeConnection();
            statusView.setText(R.string.nearby_inspecting);
            runTask(() -> {
                requireSession();
                NearbyAdbClient attemptClient = createClient();
                try {
                    attemptClient.connect(host, port);
                    // Inspection receives the journal, so recovery data about this phone is
                    // recorded under the current enrollment.
                    return attemptClient.inspect(journal);
                } catch (Exception exception) {
                    attemptClient.close();
                    client = null;
                    throw exception;
                }
            }, this::connected, this::failed);
        } catch (Exception exception) {
            failed(exception);
        }
    }

    /**
     * Asks for confirmation, naming the inspected model and the enrollment id, before anything is
     * written to the phone. It does nothing until inspect or connectAutomatically has produced
     * both an inspection and a client.
     */
    private void confirmInstall() {
        if (inspection == null || client == null || isTaskRunning()) {
            return;
        }
        OpsUi.dialog(this)
                .setTitle(R.string.nearby_confirm_title)
                .setMessage(getString(R.string.nearby_release_confirm_message,
                        inspection.model, enrollmentId))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.nearby_install, (dialog, which) -> install())
                .show();
    }

    private void install() {
        install(false);
    }

    /**
     * resumeExistingInstallation is passed through to installAndPrepare; recoverInstallation
     * supplies it as its checkOnly flag.
     */
    private void install(boolean resumeExistingInstallation) {
        try {
            requireFreshWorkflow();
            // The client and inspection are captured on the UI thread, so the background task
            // keeps using them even if the fields are cleared while it runs.
            NearbyAdbClient attemptClient = client;
            NearbyAdbClient.Inspection confirmedInspection = inspection;
            if (attemptClient == null || confirmedInspection == null) {
                throw new IllegalArgumentException(getString(R.string.nearby_inspect_first));
            }
            statusView.setText(R.string.nearby_installing);
            runTask(() -> {
                requireSession();
                // Before the phone is touched, the server must report at least version 1 of both
                // features. A missing key counts as 0 and blocks installation.
                JSONObject defaults = buildClientFromStoredSession().fetchProvisioningDefaults();
                if (defaults.optInt("guard_release_nearby_version", 0) < 1
                        || defaults.optInt("guard_setup_readiness_version", 0) < 1) {
                    throw new IllegalArgumentException(
                            "Phone setup needs a server update. Contact your administrator.");
                }
                // The workflow is checked again because the defaults request can take long enough
                // for the QR to expire.
                requireFreshWorkflow();
                attemptClient.installAndPrepare(confirmedInspection,
                        (stage, done, total) -> postWhileAlive(() -> {
                            if (foreground && isTaskRunning()) {
                                String message = progressMessage(stage, done, total);
                                statusView.setText(message);
                                setLoadingMessage(message);
                            }
                        }), journal, resumeExistingInstallation);
                return true;
            }, installed -> {
                this.installed = true;
                backgroundConfirmed = true;
                readinessExpected = true;
                inspection = null;
                closeConnection();
                saveSetupState();
                // Discovery stops because no further pairing is possible once the phone is
                // installed.
                if (discovery != null) {
                    discovery.close();
                    discovery = null;
                }
                // Removing first keeps a single poll chain. The first quiet check comes 8 seconds
                // after installation and then every 12 seconds.
                activationPoll.removeCallbacks(poll);
                activationPoll.postDelayed(poll, 8_000L);
                statusView.setText(R.string.nearby_activate);
                if (foreground) {
                    activationQrCard.start();
                }
            }, this::failed);
        } catch (Exception exception) {
            failed(exception);
        }
    }

    /**
     * Receives an inspection from a background task and shows the model and whether Guard is
     * already installed.
     */
    private void connected(NearbyAdbClient.Inspection result) {
        inspection = result;
        statusView.setText("Connected · " + result.model + "\n"
                + (result.guardInstalled
                ? "Guard installation verified"
                : "Ready to set up"));
        // Consumed once, so a later reconnect does not trigger a second install.
        Boolean resume = resumeAfterConnection;
        if (resume != null) {
            resumeAfterConnection = null;
            install(resume);
        }
    }

    /**
     * Recovery when the journal shows an interrupted installation. With a live connection it
     * installs at once; otherwise it stores the request and starts reconnection.
     */
    private void recoverInstallation(boolean checkOnly) {
        if (isTaskRunning() || installed || journal == null || !journal.canRecoverInstallation()) {
            return;
        }
        try {
            requireFreshWorkflow();
            if (inspection == null || client == null) {
                // Remember the recovery request and continue it once the phone is reconnected.
                resumeAfterConnection = checkOnly;
                updateButtons(false);
                // Scrolls the connect section into view, using a fixed height of 120 pixels as the
                // target rectangle.
                findViewById(R.id.staffSetupConnect).requestRectangleOnScreen(
                        new Rect(0, 0,
                                findViewById(R.id.staffSetupConnect).getWidth(), 120), false);
                statusView.setText("Reconnect " + journal.model()
                        + " to continue this enrollment. Open its pairing-code window.");
                // The pending resume is read by renderSetupStage, which shows the connect controls
                // even while the recovery card is visible.
                choosePairingPhone();
                return;
            }
            // checkOnly becomes install's resumeExistingInstallation argument.
            install(checkOnly);
        } catch (Exception exception) {
            failed(exception);
        }
    }

    /**
     * Shows a QR code for downloading Guard, for recovery when wireless installation keeps
     * failing. The code only appears after the session, the workflow and the download have been
     * checked.
     */
    private void showDownloadQr() {
        if (isTaskRunning() || installed || !journal.canRecoverInstallation()) {
            return;
        }
        try {
            requireFreshWorkflow();
            // A pending reconnect-and-install is dropped because the QR path replaces it.
            resumeAfterConnection = null;
            runTask(() -> {
                requireSession();
                requireFreshWorkflow();
                GuardDownload.requireAvailable();
                return true;
            }, ready -> {
                try {
                    // Recorded in the journal first, so onCreate can show the QR again after
                    // recreation.
                    journal.showQr();
                    downloadQrVisible = true;
                    renderDownloadQr();
                    statusView.setText("");
                    // Posted so the scroll runs after layout, when the image has a real width and
                    // height.
                    findViewById(R.id.nearbyDownloadQrImage).post(() -> findViewById(
                            R.id.nearbyDownloadQrImage).requestRectangleOnScreen(
                            new Rect(0, 0,
                                    findViewById(R.id.nearbyDownloadQrImage).getWidth(),
                                    findViewById(R.id.nearbyDownloadQrImage).getHeight()),
                            false));
                } catch (Exception exception) {
                    failed(exception);
                }
            }, exception -> {
                // Apart from authorization errors, every failure shows one generic unavailable
                // message and leaves connection state untouched.
                if (!handleUnauthorized(exception)) {
                    statusView.setText(R.string.nearby_download_unavailable);
                }
            });
        } catch (Exception exception) {
            failed(exception);
        }
    }

    /**
     * If the QR bitmap cannot be built, the visible flag is reset, so updateButtons shows the
     * download button again instead of an empty image.
     */
    private void renderDownloadQr() {
        try {
            ((ImageView) findViewById(R.id.nearbyDownloadQrImage)).setImageBitmap(
                    GuardDownload.qr());
        } catch (Exception exception) {
            downloadQrVisible = false;
            statusView.setText(R.string.nearby_download_unavailable);
        }
    }

    private void verify() {
        verify(false);
    }

    /**
     * Queries the backend for this enrollment and checks a chain of conditions in order. The first
     * unmet condition sets a waiting message and stops, and readiness is evaluated only when all
     * of them pass.
     */
    private void verify(boolean quiet) {
        if (isTaskRunning()) {
            return;
        }
        // A quiet check comes from the poll loop, so it keeps the status text and hides the
        // loading overlay.
        quietVerification = quiet;
        if (!quiet) {
            statusView.setText("Checking phone setup…");
        }
        runTask(() -> {
            requireSession();
            return buildClientFromStoredSession().getDevice(enrollmentId);
        }, result -> {
            quietVerification = false;
            JSONObject management = result.optJSONObject("management");
            JSONObject guard = management == null ? null : management.optJSONObject("report");
            // The device must match this enrollment and the lab_custom_dpc provider, have a fresh
            // management report, be device owner and speak protocol version 2. A missing object or
            // key fails the check.
            boolean complete = enrollmentId.equals(result.optString("enrollment_id"))
                    && "lab_custom_dpc".equals(result.optString("management_provider"))
                    && management != null
                    && management.optBoolean("fresh")
                    && guard != null
                    && guard.optBoolean("is_device_owner")
                    && guard.optInt("protocol_version") == 2;
            if (!complete) {
                waiting("Waiting for Guard to connect.");
                return;
            }
            // Activation is recorded before the remaining checks, so the step bar moves to the
            // Ready stage even while later checks are still waiting.
            phoneActivated = true;
            activationQrCard.markActivated();
            renderSetupStage();
            if (!backgroundConfirmed) {
                waiting(getString(R.string.nearby_background_unverified));
                return;
            }
            // The JSON object is copied into a plain map, the form NearbyReleaseChecks takes.
            JSONObject security = guard.optJSONObject("security");
            Map<String, Object> securityValues = new HashMap<>();
            if (security != null) {
                security.keys().forEachRemaining(
                        key -> securityValues.put(key, security.opt(key)));
            }
            // Protection counts as confirmed only when the security values pass and the policy
            // state is ACTIVE or GRACE.
            if (!NearbyReleaseChecks.confirmed(securityValues)
                    || !("ACTIVE".equals(guard.optString("policy_state"))
                    || "GRACE".equals(guard.optString("policy_state")))) {
                waiting("Waiting for Guard to confirm its protection settings.");
                return;
            }
            // A missing or blank push token means the phone cannot yet receive commands over the
            // internet.
            boolean pushRegistered = normalized(result.optString("device_fcm_token", null)) != null;
            if (!pushRegistered) {
                waiting(getString(R.string.nearby_waiting_push));
                return;
            }
            JSONObject setup = guard.optJSONObject("setup");
            Map<String, Object> setupValues = new HashMap<>();
            if (setup != null) {
                setup.keys().forEachRemaining(key -> setupValues.put(key, setup.opt(key)));
            }
            // A setup report counts as fresh only if it is at most two minutes old.
            boolean setupFresh = false;
            try {
                Duration age = Duration.between(
                        Instant.parse(management.optString("reported_at")), Instant.now());
                // For example, a report from 90 seconds ago gives 90000 ms, which is at most
                // 120000, so it is fresh. A timestamp in the future gives a negative age and is
                // not fresh. A missing or malformed timestamp throws and leaves the value false.
                setupFresh = !age.isNegative() && age.toMillis() <= 120_000L;
            } catch (Exception ignored) {
            }
            readiness = NearbySetupReadiness.evaluate(setupValues, readinessExpected,
                    setupFresh);
            renderReadiness();
            // Finishing is allowed only when the readiness result says so; the button label
            // changes when location is still pending.
            activationConfirmed = readiness.finishAllowed();
            findViewById(R.id.nearbyFinish).setVisibility(
                    activationConfirmed ? View.VISIBLE : View.GONE);
            ((Button) findViewById(R.id.nearbyFinish)).setText(readiness.locationPending()
                    ? "Finish without location" : "Finish setup");
            // With core readiness, the message depends on location. Otherwise it depends on
            // whether a report was expected and, if so, whether one fresh report is known.
            statusView.setText(readiness.coreReady()
                    ? (readiness.locationPending()
                    ? "Guard is ready. Location is optional and can be set up separately."
                    : "Ready for handover")
                    : readinessExpected
                    ? (readiness.known() && readiness.fresh()
                    ? "Complete the remaining setup on the customer phone."
                    : "Waiting for a fresh setup report from the phone.")
                    : "Guard is connected. Check any remaining permissions on the customer phone.");
        }, exception -> {
            // Any failure clears activation, so Finish stays hidden until a later check succeeds.
            quietVerification = false;
            activationConfirmed = false;
            readiness = null;
            renderReadiness();
            findViewById(R.id.nearbyFinish).setVisibility(View.GONE);
            if (!handleUnauthorized(exception)) {
                statusView.setText("Could not check setup. Keep the customer phone online and try again.");
            }
        });
    }

    /**
     * Clears any earlier ready state before showing why setup is not done yet, so a phone that
     * regresses between polls hides Finish again.
     */
    private void waiting(String message) {
        activationConfirmed = false;
        readiness = null;
        renderReadiness();
        renderSetupStage();
        findViewById(R.id.nearbyFinish).setVisibility(View.GONE);
        statusView.setText(message);
    }

    /**
     * With no readiness result, placeholder text is shown and the location row is hidden.
     * Otherwise each row reads Not checked, Waiting for phone, Ready or Needs setup, in that order
     * of precedence.
     */
    private void renderReadiness() {
        findViewById(R.id.nearbyReadiness).setVisibility(installed ? View.VISIBLE : View.GONE);
        if (readiness == null) {
            ((TextView) findViewById(R.id.nearbyNotificationsReady)).setText(
                    "Notifications · Waiting for a fresh phone report");
            ((TextView) findViewById(R.id.nearbyBackgroundReady)).setText(
                    "Background connection · Waiting for a fresh phone report");
            findViewById(R.id.nearbyLocationReady).setVisibility(View.GONE);
            return;
        }
        ((TextView) findViewById(R.id.nearbyNotificationsReady)).setText(
                "Notifications · " + (!readiness.known() ? "Not checked"
                : !readiness.fresh() ? "Waiting for phone"
                : readiness.notifications() ? "Ready" : "Needs setup"));
        ((TextView) findViewById(R.id.nearbyBackgroundReady)).setText(
                "Background connection · " + (!readiness.known() ? "Not checked"
                : !readiness.fresh() ? "Waiting for phone"
                : readiness.background() ? "Ready" : "Needs setup"));
        TextView location = findViewById(R.id.nearbyLocationReady);
        location.setVisibility(readiness.locationShown() ? View.VISIBLE : View.GONE);
        // The location row does not check known; unlike the other rows, it goes straight to the
        // fresh check.
        location.setText("Location permissions · " + (!readiness.fresh()
                ? "Waiting for phone"
                : readiness.locationReady() ? "Ready" : "Needs setup"));
    }

    /**
     * Asks for final confirmation; the message warns when location permission setup is still
     * pending.
     */
    private void finishSetup() {
        if (isTaskRunning() || !activationConfirmed) {
            return;
        }
        OpsUi.dialog(this)
                .setTitle("Finish setup")
                .setMessage(readiness != null && readiness.locationPending()
                        ? "Guard is ready. Location sharing will remain unavailable until its permission setup is complete."
                        : "Guard is active and debugging is disabled. Management will continue over the internet.")
                .setNegativeButton("Back", null)
                .setPositiveButton("Done", (dialog, which) -> {
                    // Checked again because a poll may clear activation while the dialog is open.
                    if (!activationConfirmed) {
                        return;
                    }
                    // When setup started from a saved enrollment form, that draft is marked
                    // complete before the screen closes.
                    String draftId = getIntent().getStringExtra("enrollment_form_id");
                    if (draftId != null) {
                        new EnrollmentDraftStore(this).complete(draftId);
                    }
                    finish();
                })
                .show();
    }

    /**
     * Central error handler for every task and validation step. It resets connection state, maps
     * the error to a status message and redraws the controls.
     */
    private void failed(Exception exception) {
        // A missing Guard app keeps the inspected connection so installation can continue.
        if (!(exception instanceof NearbyAdbClient.SetupFailure failure)
                || !"GUARD_NOT_INSTALLED".equals(failure.code)) {
            // Every other error discards the connection, so install cannot run on a client left in
            // an unknown state.
            inspection = null;
            closeConnection();
        }
        // A failure cancels any pending recovery resume.
        resumeAfterConnection = null;
        // An authorization failure closes the pairing UI and skips the status update;
        // handleUnauthorized is expected to deal with the session.
        if (handleUnauthorized(exception)) {
            closePairingUi();
            return;
        }
        // Connection failures from connectAutomatically name the step that stopped, and the
        // message gives step-specific advice.
        if (exception instanceof ConnectionFailure connection) {
            statusView.setText(switch (connection.step) {
                case PAIR -> "Pairing failed. Open a fresh pairing-code window on the customer phone and try again.";
                case FIND_CONNECTION -> "Paired, but the connection was not found. Search again or use Manual connection.";
                case CONNECT -> "Could not connect to the paired phone. Keep Wi-Fi on and try again.";
                case IDENTITY -> "This phone could not be verified. Reconnect to the intended customer phone.";
            });
            // The same text is mirrored on the open pairing sheet, where the staff member is
            // looking.
            if (pairingSheet != null) {
                pairingSheet.error(statusView.getText().toString());
            }
            updateButtons(false);
            return;
        }
        if (exception instanceof NearbyAdbClient.SetupFailure failure) {
            // A failure at these two stages means the earlier stages already finished, so the
            // phone is treated as installed. Background access is marked confirmed only when the
            // failure came after it was verified, that is, while opening Guard.
            if (failure.stage == NearbyAdbClient.Stage.OPEN_GUARD
                    || failure.stage == NearbyAdbClient.Stage.VERIFY_BACKGROUND) {
                installed = true;
                backgroundConfirmed = failure.stage != NearbyAdbClient.Stage.VERIFY_BACKGROUND;
                inspection = null;
                closeConnection();
                saveSetupState();
                if (foreground) {
                    activationQrCard.start();
                }
            }
            statusView.setText(getString(switch (failure.stage) {
                case INSTALL -> R.string.nearby_error_install;
                case TRANSFER -> R.string.nearby_error_transfer;
                case VERIFY_APK -> R.string.nearby_error_apk;
                case CHECK_INSTALLATION -> R.string.nearby_installation_missing;
                case SET_OWNER, VERIFY_OWNER -> R.string.nearby_error_owner;
                case VERIFY_BACKGROUND -> R.string.nearby_error_background;
                case OPEN_GUARD -> R.string.nearby_error_open;
                case RECHECK -> R.string.nearby_error_recheck;
            }));
            ((TextView) findViewById(R.id.nearbyEnrollment)).setText(getString(
                    R.string.nearby_enrollment, enrollmentId)
                    + "\nSetup reference: " + failure.code);
        } else {
            // IllegalArgumentException messages are written for users, so they are shown as they
            // are; other errors get a generic connection message.
            statusView.setText(exception instanceof IllegalArgumentException
                    ? exception.getMessage() : getString(R.string.nearby_connection_error));
        }
        if (pairingSheet != null) {
            pairingSheet.error(statusView.getText().toString());
        }
        updateButtons(false);
        // When the journal offers recovery, the recovery card is scrolled into view after layout.
        if (journal != null && journal.canRecoverInstallation() && !installed) {
            View card = findViewById(R.id.nearbyRecoveryCard);
            card.post(() -> card.requestRectangleOnScreen(
                    new Rect(0, 0, card.getWidth(), card.getHeight()), false));
        }
    }

    /**
     * Maps an installation stage to status text. For TRANSFER, 5 MiB of 20 MiB gives 5.0, 20.0 and
     * 25%. When done equals a total above zero, it shows the confirming message instead, and a
     * total of zero gives 0% rather than a division by zero.
     */
    private String progressMessage(NearbyAdbClient.Stage stage, long done, long total) {
        return switch (stage) {
            case RECHECK -> getString(R.string.nearby_inspecting);
            case VERIFY_APK -> getString(R.string.nearby_preparing_apk);
            case TRANSFER -> total > 0 && done == total
                    ? getString(R.string.nearby_transfer_confirming)
                    : getString(R.string.nearby_transfer_progress,
                    done / (1024.0 * 1024.0), total / (1024.0 * 1024.0),
                    total == 0 ? 0 : (int) (done * 100 / total));
            case INSTALL -> getString(R.string.nearby_android_installing);
            case CHECK_INSTALLATION -> "Checking the installed Guard app…";
            case SET_OWNER -> getString(R.string.nearby_setting_owner);
            case VERIFY_OWNER -> getString(R.string.nearby_confirming_owner);
            case VERIFY_BACKGROUND -> getString(R.string.nearby_checking_background);
            case OPEN_GUARD -> getString(R.string.nearby_opening_guard);
        };
    }

    /**
     * Hides the overlay during quiet checks instead of showing it, keeps the screen awake while
     * busy, then redraws the controls.
     */
    @Override
    protected void onBusyChanged(boolean busy) {
        if (quietVerification) {
            findViewById(R.id.managerLoading).setVisibility(View.GONE);
        } else {
            super.onBusyChanged(busy);
        }
        setLoadingMessage(getString(R.string.nearby_working));
        if (busy) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        updateButtons(busy);
    }

    /**
     * Recomputes every control from the current flags. The null check covers calls that arrive
     * before onCreate has found the views, or after it stopped early.
     */
    private void updateButtons(boolean busy) {
        if (pairButton == null) {
            return;
        }
        // Ready means a phone is inspected and connected but not yet installed; in that state the
        // pairing controls give way to install.
        boolean ready = inspection != null && client != null && !installed;
        pairButton.setEnabled(!busy && !installed);
        pairButton.setVisibility(installed || ready ? View.GONE : View.VISIBLE);
        codeView.setVisibility(View.GONE);
        pairButton.setText("Enter pairing code");
        findViewById(R.id.nearbyReadiness).setVisibility(installed ? View.VISIBLE : View.GONE);
        findViewById(R.id.nearbyPairingCodeLabel).setVisibility(View.GONE);
        for (int id : new int[]{
                R.id.nearbyManualToggle,
                R.id.nearbyDiscoveryStatus}) {
            // Discovery status and the manual toggle are hidden once a phone is ready or
            // installed.
            findViewById(id).setVisibility(installed || ready ? View.GONE : View.VISIBLE);
        }
        findViewById(R.id.nearbySearchAgain).setVisibility(installed ? View.GONE : View.VISIBLE);
        ((Button) findViewById(R.id.nearbySearchAgain)).setText(ready ? "Change phone" : "Search again");
        ((Button) findViewById(R.id.nearbyManualToggle)).setText(
                manual ? "Find automatically" : "Manual connection");
        findViewById(R.id.nearbyManualToggle).setEnabled(!busy && !installed);
        findViewById(R.id.nearbySearchAgain).setEnabled(!busy && !installed);
        // Manual entry fields appear only in manual mode before a phone is connected.
        findViewById(R.id.nearbyManualFields).setVisibility(!installed && !ready && manual
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.nearbyManualConnect).setVisibility(!installed && !ready && manual
                ? View.VISIBLE : View.GONE);
        // The recovery card replaces the install button while an interrupted installation can be
        // recovered.
        boolean recoveryVisible = journal != null && journal.canRecoverInstallation()
                && !installed;
        findViewById(R.id.nearbyRecoveryCard).setVisibility(
                recoveryVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.nearbyDownloadQrContent).setVisibility(
                downloadQrVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.nearbyDownloadQrButton).setVisibility(
                downloadQrVisible ? View.GONE : View.VISIBLE);
        findViewById(R.id.nearbyRetryInstall).setVisibility(
                downloadQrVisible ? View.GONE : View.VISIBLE);
        for (int id : new int[]{
                R.id.nearbyRetryInstall, R.id.nearbyDownloadQrButton,
                R.id.nearbyCheckInstallation, R.id.nearbyWirelessRetry}) {
            findViewById(id).setEnabled(!busy);
        }
        ((TextView) findViewById(R.id.nearbyRecoveryTitle)).setText(downloadQrVisible
                ? getString(R.string.nearby_download_title, journal.model())
                : getString(R.string.nearby_recovery_title));
        ((TextView) findViewById(R.id.nearbyRecoveryBody)).setText(downloadQrVisible
                ? R.string.nearby_download_body : R.string.nearby_recovery_body);
        // After an owner attempt, staff are sent to review management rather than offered a fresh
        // install.
        boolean ownerReviewVisible = journal != null && journal.ownerAttempted() && !installed;
        findViewById(R.id.nearbyReviewManagement).setVisibility(
                ownerReviewVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.nearbyReviewManagement).setEnabled(!busy);
        // Install is hidden after installation, without an inspection, or while recovery or owner
        // review is shown.
        installButton.setVisibility(
                installed || inspection == null || recoveryVisible || ownerReviewVisible
                        ? View.GONE : View.VISIBLE);
        verifyButton.setVisibility(installed ? View.VISIBLE : View.GONE);
        inspectButton.setEnabled(!busy && !installed);
        installButton.setEnabled(!busy && !installed && inspection != null && client != null);
        verifyButton.setEnabled(!busy);
        // Host and connection port are locked once a phone is inspected, so the connection in use
        // cannot be edited.
        hostView.setEnabled(!busy && inspection == null && !installed);
        connectionPortView.setEnabled(!busy && inspection == null && !installed);
        pairingPortView.setEnabled(!busy && !installed);
        codeView.setEnabled(!busy && !installed);
        renderSetupStage();
    }

    /**
     * Rebuilds the four-step bar and the stage text. Stage 0 is connect, 1 is install, 2 is
     * activate and 3 is ready.
     */
    private void renderSetupStage() {
        if (pairButton == null) {
            return;
        }
        boolean recoveryVisible = journal != null && journal.canRecoverInstallation()
                && !installed;
        boolean ownerReviewVisible = journal != null && journal.ownerAttempted() && !installed;
        boolean connected = installed || ownerReviewVisible || recoveryVisible
                || (inspection != null && client != null);
        // For example, an installed but not yet activated phone gives stage 2. A recoverable
        // journal alone counts as connected and gives stage 1.
        int stage = phoneActivated ? 3 : installed ? 2 : connected ? 1 : 0;
        LinearLayout steps = findViewById(R.id.staffSetupSteps);
        // The step views are rebuilt on each call, so the labels follow configuration and stage
        // changes.
        steps.removeAllViews();
        String[] labels = {"Connect", "Install", "Activate", "Ready"};
        // Narrow screens and large fonts put the step number on its own line.
        boolean compact = getResources().getConfiguration().screenWidthDp < 360
                || getResources().getConfiguration().fontScale > 1.15f;
        // Steps before and at the current stage use the primary colour; only the current one is
        // bold and highlighted. The content description states each step's status for
        // accessibility.
        for (int index = 0; index < labels.length; index++) {
            TextView label = new TextView(this);
            label.setText((index + 1) + (compact ? ".\n" : ". ") + labels[index]);
            label.setTextSize(compact ? 12f : 13f);
            label.setGravity(android.view.Gravity.CENTER);
            label.setPadding(2, RecordUi.dp(this, 10), 2, RecordUi.dp(this, 10));
            label.setTextColor(getColor(
                    index <= stage ? R.color.ops_primary : R.color.ops_muted));
            label.setBackgroundResource(index == stage
                    ? R.drawable.ops_tab_selected : R.drawable.ops_nav_unselected);
            label.setTypeface(null, index == stage ? Typeface.BOLD : Typeface.NORMAL);
            label.setContentDescription(labels[index]
                    + (index < stage ? ", complete" : index == stage
                    ? ", current step" : ", upcoming"));
            // A zero width with weight 1 gives each of the four steps an equal share of the row.
            steps.addView(label, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        String[] titles = {"Connect the phone.", "Set up Guard.", "Activate this phone.",
                activationConfirmed ? "Ready for handover." : "A few final checks."};
        String[] descriptions = {
                "Keep both phones on the same Wi-Fi.",
                "Keep the customer phone unlocked while setup runs.",
                "Open Guard on the customer phone and scan this activation QR.",
                "Review the required settings before returning the phone."};
        ((TextView) findViewById(R.id.staffSetupTitle)).setText(titles[stage]);
        ((TextView) findViewById(R.id.staffSetupDescription)).setText(descriptions[stage]);
        // Owner review replaces the stage title and description set just above.
        boolean needsConnection = !installed && (inspection == null || client == null);
        if (ownerReviewVisible) {
            ((TextView) findViewById(R.id.staffSetupTitle)).setText("Check this phone's setup.");
            ((TextView) findViewById(R.id.staffSetupDescription)).setText(
                    "Guard installation finished. Review management before continuing.");
        }
        // While recovery is visible, the connection controls appear only when a reconnect was
        // requested for a resumed install.
        boolean showConnection = needsConnection && !ownerReviewVisible
                && (!recoveryVisible || resumeAfterConnection != null);
        findViewById(R.id.staffSetupInstructions).setVisibility(
                showConnection ? View.VISIBLE : View.GONE);
        findViewById(R.id.staffSetupConnect).setVisibility(
                showConnection ? View.VISIBLE : View.GONE);
        // The activation QR section shows only in stage 2, and readiness only in stage 3.
        findViewById(R.id.staffSetupActivation).setVisibility(
                stage == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.nearbyReadiness).setVisibility(
                stage == 3 ? View.VISIBLE : View.GONE);
        verifyButton.setText(stage == 3 ? "Refresh checks" : "Check activation");
    }

    /**
     * Uses the current attempt number, so this client is cancelled by any later bump.
     */
    private NearbyAdbClient createClient() throws Exception {
        return createClient(connectionAttempt);
    }

    /**
     * Builds the client outside the lock, then registers it only if the screen is still open and
     * the attempt is still current; otherwise the new client is closed.
     */
    private NearbyAdbClient createClient(int attempt) throws Exception {
        NearbyAdbClient attemptClient = clientFactory.create(this);
        synchronized (connectionLock) {
            // A newer attempt or a closed screen makes this client obsolete.
            if (destroyed || !foreground || attempt != connectionAttempt) {
                attemptClient.close();
                throw new IOException("Setup connection cancelled.");
            }
            // Publishing under the lock means closeConnection either sees this client and closes
            // it, or runs before and the check above rejects it.
            client = attemptClient;
            return attemptClient;
        }
    }

    /**
     * Takes the client out under the lock and closes it outside, so closing never blocks other
     * threads on connectionLock.
     */
    private void closeConnection() {
        NearbyAdbClient activeClient;
        synchronized (connectionLock) {
            activeClient = client;
            client = null;
        }
        if (activeClient != null) {
            activeClient.close();
        }
    }

    /**
     * destroyed stops in-flight tasks at their next requireSession or createClient check.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        closeConnection();
        super.onDestroy();
    }

    /**
     * Saves the flags that onCreate restores from the bundle; the connection and inspection are
     * not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("installed", installed);
        outState.putBoolean("pairing_offered", pairingOffered);
        outState.putBoolean("readiness_expected", readinessExpected);
        outState.putBoolean("background_confirmed", backgroundConfirmed);
        outState.putBoolean("activation_confirmed", activationConfirmed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Marks the screen foreground before redrawing, so the checks in startDiscovery and
     * createClient pass.
     */
    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;
        updateButtons(isTaskRunning());
        // Null means onCreate finished the activity before setting up views.
        if (pairButton == null) {
            return;
        }
        // The reconnect notice is shown once and only before installation.
        if (reconnectRequired && !installed) {
            statusView.setText("Connection closed while setup was away. Reconnect to continue.");
            reconnectRequired = false;
        }
        if (!installed) {
            startDiscovery();
        } else {
            // After installation, finishing stays blocked until a quiet check one second later
            // confirms the phone again.
            activationConfirmed = false;
            findViewById(R.id.nearbyFinish).setVisibility(View.GONE);
            activationPoll.removeCallbacks(poll);
            activationPoll.postDelayed(poll, 1_000L);
        }
        if (installed && activationQrCard != null) {
            if (activationConfirmed) {
                activationQrCard.markActivated();
            }
            activationQrCard.start();
        }
    }

    @Override
    protected void onStop() {
        // Clearing foreground and bumping the attempt makes running tasks drop their results and
        // blocks new clients from registering.
        foreground = false;
        connectionAttempt++;
        closePairingUi();
        // An inspected phone loses its connection here, so onStart explains why a reconnect is
        // needed.
        if (inspection != null) {
            reconnectRequired = true;
        }
        inspection = null;
        closeConnection();
        if (codeView != null) {
            codeView.setText("");
        }
        // Removes every pending poll and posted callback on the main-thread handler.
        activationPoll.removeCallbacksAndMessages(null);
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
        if (activationQrCard != null) {
            activationQrCard.stop();
        }
        super.onStop();
    }

    /**
     * Writes the three flags that onCreate reads back from preferences. apply writes them
     * asynchronously.
     */
    private void saveSetupState() {
        setupState.edit()
                .putBoolean(enrollmentId + "_installed", installed)
                .putBoolean(enrollmentId + "_background", backgroundConfirmed)
                .putBoolean(enrollmentId + "_readiness_expected", readinessExpected)
                .apply();
    }

    /**
     * Restarts discovery from scratch: it drops any connection and replaces an existing discovery.
     * It does nothing after installation, in the background or during a task.
     */
    private void startDiscovery() {
        if (installed || !foreground || isTaskRunning()) {
            return;
        }
        inspection = null;
        closeConnection();
        updateButtons(false);
        if (discovery != null) {
            discovery.close();
        }
        pairingPhones = List.of();
        ((TextView) findViewById(R.id.nearbyDiscoveryStatus))
                .setText("Looking for a pairing window…");
        discovery = new NearbyDiscovery(this, new NearbyDiscovery.Listener() {
            @Override
            public void changed(List<NearbyEndpoint> phones) {
                discovered(phones);
            }

            @Override
            public void unavailable() {
                if (foreground) {
                    ((TextView) findViewById(R.id.nearbyDiscoveryStatus))
                            .setText("Discovery is unavailable. Use Manual connection.");
                }
            }
        });
        discovery.start();
    }

    /**
     * Called by discovery with the current list of phones; it is ignored after installation or
     * while the screen is backgrounded.
     */
    void discovered(List<NearbyEndpoint> phones) {
        if (!foreground || installed) {
            return;
        }
        pairingPhones = List.copyOf(phones);
        ((TextView) findViewById(R.id.nearbyDiscoveryStatus)).setText(
                phones.isEmpty() ? "Open the pairing-code window on the customer phone."
                        : phones.size() == 1 ? "Customer phone found"
                        : phones.size() + " phones found");
        // The pairing UI opens on its own only once, and only outside manual mode with at least
        // one phone found.
        if (!manual && !isTaskRunning() && !pairingOffered && !phones.isEmpty()) {
            pairingOffered = true;
            choosePairingPhone();
        }
    }

    /**
     * With one phone, it opens the code sheet at once; with several, it offers a chooser. The list
     * is copied so the chooser index still points to the same phone if discovery updates
     * meanwhile.
     */
    private void choosePairingPhone() {
        if (isTaskRunning() || installed || !foreground) {
            return;
        }
        try {
            requireFreshWorkflow();
        } catch (Exception exception) {
            failed(exception);
            return;
        }
        // An open pairing sheet means a code is already being entered, so no second sheet or
        // chooser opens.
        if (pairingSheet != null && pairingSheet.visible()) {
            return;
        }
        List<NearbyEndpoint> snapshot = List.copyOf(pairingPhones);
        // Marked as offered even when nothing was found, so discovery does not reopen the UI by
        // itself.
        pairingOffered = true;
        if (snapshot.isEmpty()) {
            statusView.setText(
                    "No pairing window found. Keep it open, search again or use Manual connection.");
            return;
        }
        if (snapshot.size() == 1) {
            openCodeSheet(snapshot.get(0));
            return;
        }
        if (phoneChoice != null && phoneChoice.isShowing()) {
            return;
        }
        String[] names = snapshot.stream()
                .map(NearbyEndpoint::displayName)
                .toArray(String[]::new);
        phoneChoice = OpsUi.dialog(this)
                .setTitle("Choose customer phone")
                .setItems(names, (dialog, which) -> openCodeSheet(snapshot.get(which)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Opens the pairing-code sheet for the chosen phone, or for none in manual mode. Only one
     * sheet is open at a time.
     */
    private void openCodeSheet(NearbyEndpoint phone) {
        if (isTaskRunning() || installed || !foreground) {
            return;
        }
        try {
            requireFreshWorkflow();
        } catch (Exception exception) {
            failed(exception);
            return;
        }
        if (pairingSheet != null && pairingSheet.visible()) {
            return;
        }
        pairingOffered = true;
        selectedPairing = phone;
        pairingSheet = new PairingCodeSheet(this, new PairingCodeSheet.Host() {
            @Override
            public void connect(String pairingCode) {
                // In manual mode the typed host and pairing port are used instead of a discovered
                // phone.
                if (manual) {
                    pair(pairingCode);
                    return;
                }
                // Match the chosen phone against the latest discovery results; ambiguity aborts.
                NearbyEndpoint currentSelection = null;
                // Two matches on both name and host make the choice ambiguous, so the staff member
                // must choose again.
                for (NearbyEndpoint current : pairingPhones) {
                    if (selectedPairing != null
                            && current.name.equals(selectedPairing.name)
                            && current.host.equals(selectedPairing.host)) {
                        if (currentSelection != null) {
                            pairingSheet.error(
                                    "Choose the customer phone again before pairing.");
                            return;
                        }
                        currentSelection = current;
                    }
                }
                // If the name changed but exactly one phone remains on the same host, that phone
                // is taken as the same target.
                if (currentSelection == null && selectedPairing != null
                        && pairingPhones.size() == 1
                        && pairingPhones.get(0).host.equals(selectedPairing.host)) {
                    currentSelection = pairingPhones.get(0);
                }
                if (currentSelection == null) {
                    pairingSheet.error(
                            "Pairing window changed. Cancel and choose the customer phone again.");
                    return;
                }
                selectedPairing = currentSelection;
                connectAutomatically(currentSelection, pairingCode);
            }

            // Cancelling bumps the attempt, so a pairing still in flight is discarded.
            @Override
            public void cancelled() {
                pairingSheet = null;
                connectionAttempt++;
                inspection = null;
                closeConnection();
                statusView.setText("Pairing cancelled. Tap Enter pairing code when ready.");
                updateButtons(isTaskRunning());
            }
        });
    }

    /**
     * Closes the sheet and chooser if they are open and clears the code field; it can be called at
     * any time.
     */
    private void closePairingUi() {
        if (pairingSheet != null) {
            pairingSheet.close();
            pairingSheet = null;
        }
        if (phoneChoice != null) {
            phoneChoice.dismiss();
            phoneChoice = null;
        }
        if (codeView != null) {
            codeView.setText("");
        }
    }

    /**
     * Pairs with a discovered phone, waits for its connection endpoint, connects, confirms its
     * identity and inspects it, all in one background task. It needs active discovery to find the
     * connection endpoint.
     */
    private void connectAutomatically(NearbyEndpoint target, String code) {
        if (isTaskRunning() || discovery == null) {
            return;
        }
        try {
            requireFreshWorkflow();
        } catch (Exception exception) {
            failed(exception);
            return;
        }
        codeView.setText("");
        inspection = null;
        closeConnection();
        // The discovery instance is captured, so the task keeps its reference even if the field is
        // replaced.
        NearbyDiscovery activeDiscovery = discovery;
        int attempt = ++connectionAttempt;
        statusView.setText("Connecting to customer phone…");
        runTask(() -> {
            requireSession();
            NearbyAdbClient attemptClient = createClient(attempt);
            // Tracks the step in progress, so a failure can name it in ConnectionFailure.
            ConnectionStep step = ConnectionStep.PAIR;
            try {
                attemptClient.pair(target.host, target.port, code);
                step = ConnectionStep.FIND_CONNECTION;
                postWhileAlive(() -> statusView.setText("Paired · finding the connection…"));
                // Waits up to 15 seconds for the paired phone to advertise its connection. The
                // wait ends early when a newer attempt starts or the screen leaves the foreground.
                NearbyEndpoint connection = activeDiscovery.awaitConnection(
                        target, 15_000L, () -> attempt != connectionAttempt || !foreground);
                step = ConnectionStep.CONNECT;
                attemptClient.connect(connection.host, connection.port);
                step = ConnectionStep.IDENTITY;
                // Checks that the connected device is the discovered phone before inspection
                // records anything about it.
                attemptClient.confirmDiscoveredIdentity(target);
                postWhileAlive(() -> statusView.setText("Checking customer phone…"));
                return attemptClient.inspect(journal);
            } catch (Exception exception) {
                attemptClient.close();
                client = null;
                // Validation and session errors keep their user-facing message; every other error
                // is wrapped with the step it came from.
                if (exception instanceof IllegalArgumentException) {
                    throw exception;
                }
                throw new ConnectionFailure(step, exception);
            }
        }, result -> {
            // A stale or backgrounded result is dropped, so it cannot replace the current phone's
            // inspection.
            if (attempt != connectionAttempt || !foreground) {
                return;
            }
            closePairingUi();
            connected(result);
        }, exception -> {
            if (attempt == connectionAttempt && foreground) {
                failed(exception);
            }
        });
    }

    /**
     * Reads the bundled third-party notices asset as UTF-8 and shows them in a scrolling dialog.
     * If reading fails, only a toast with the title is shown.
     */
    private void showLibraries() {
        try (InputStream input = getAssets().open("nearby-third-party-notices.txt")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            TextView text = new TextView(this);
            text.setPadding(32, 20, 32, 20);
            text.setText(output.toString("UTF-8"));
            ScrollView scroll = new ScrollView(this);
            scroll.addView(text);
            OpsUi.dialog(this)
                    .setTitle(R.string.nearby_libraries)
                    .setView(scroll)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Exception exception) {
            showToast(getString(R.string.nearby_libraries));
        }
    }

    /**
     * Steps of automatic connection, in the order connectAutomatically runs them.
     */
    private enum ConnectionStep {PAIR, FIND_CONNECTION, CONNECT, IDENTITY}

    /**
     * Carries the step at which automatic connection stopped, so failed can choose advice for that
     * step; the original exception is kept as the cause.
     */
    private static final class ConnectionFailure extends IOException {
        final ConnectionStep step;

        ConnectionFailure(ConnectionStep step, Exception exception) {
            super("Phone connection stopped", exception);
            this.step = step;
        }
    }

    /**
     * Builds a NearbyAdbClient for a context and may throw; createClient closes the client it gets
     * when the attempt is already obsolete.
     */
    interface ClientFactory {
        NearbyAdbClient create(Context context) throws Exception;
    }
}
