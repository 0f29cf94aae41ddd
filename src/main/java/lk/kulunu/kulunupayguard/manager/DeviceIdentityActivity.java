/*
 * Runs a device identification exchange for one enrollment. Request starts it on the server,
 * Refresh polls it, Confirm accepts it once the phone has responded, and Cancel drops it. Every
 * server response passes through render, which checks the enrollment id, the request id format,
 * the comparison code and the remaining time, then sets requestId, phoneResponded, confirmed and a
 * local deadline; any mismatch goes to failed. A main-thread countdown ticks each second and
 * clears the state at zero. clear resets all request state and also runs on stop, and buttons
 * derives every control's visibility and enabled state from that state.
 */
package lk.kulunu.kulunupayguard.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public final class DeviceIdentityActivity extends ManagerActivitySupport {
    static final String EXTRA_ENROLLMENT = "identity_enrollment";
    static final String EXTRA_LABEL = "identity_label";

    /**
     * Bound to the main looper so tick can update views directly.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private String enrollment;
    private String requestId;
    /**
     * elapsedRealtime millisecond at which the code stops being valid; 0 means no active request.
     */
    private long deadline;
    /**
     * Taken just before each call, so network delay counts against the code's lifetime instead of
     * extending it.
     */
    private long requestStartedAt;
    private boolean confirmed;
    private boolean phoneResponded;
    private boolean foreground;
    private TextView code;
    private TextView expiry;
    private TextView status;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (!hasStoredSession()) { openLoginAndFinish(); return; }
        // If the enrollment extra normalizes to null there is nothing to identify, so the screen
        // closes.
        enrollment = normalized(getIntent().getStringExtra(EXTRA_ENROLLMENT));
        if (enrollment == null) { finish(); return; }
        // FLAG_SECURE keeps the comparison code out of screenshots and the recent-apps preview.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_device_identity);
        code = findViewById(R.id.identityComparisonCode);
        expiry = findViewById(R.id.identityExpiry);
        status = findViewById(R.id.identityStatus);
        status.setVisibility(View.GONE);
        // The status line shows only while it has text.
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                status.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        String label = normalized(getIntent().getStringExtra(EXTRA_LABEL));
        String id = getString(R.string.identity_enrollment_label, enrollment);
        ((TextView) findViewById(R.id.identityTarget)).setText(label == null ? id : getString(R.string.identity_target, label, id));
        findViewById(R.id.identityRequest).setOnClickListener(v -> request());
        findViewById(R.id.identityRefresh).setOnClickListener(v -> refresh());
        findViewById(R.id.identityConfirm).setOnClickListener(v -> confirm());
        findViewById(R.id.identityCancel).setOnClickListener(v -> cancel());
        findViewById(R.id.identityBack).setOnClickListener(v -> finish());
        buttons();
    }

    private void request() {
        if (isTaskRunning()) return;
        // Clears any earlier request first, so its id and countdown never mix with the new one.
        clear();
        requestStartedAt = SystemClock.elapsedRealtime();
        runTask(() -> buildClientFromStoredSession().requestIdentification(enrollment), this::render, this::failed);
    }

    private void refresh() {
        if (isTaskRunning() || requestId == null) return;
        String id = requestId;
        requestStartedAt = SystemClock.elapsedRealtime();
        runTask(() -> buildClientFromStoredSession().checkIdentification(enrollment, id), this::render, this::failed);
    }

    private void confirm() {
        // Mirrors the Confirm button's enabled rule, and also rechecks the local deadline in case
        // the countdown has not yet caught up.
        if (isTaskRunning() || !phoneResponded || confirmed || deadline <= SystemClock.elapsedRealtime()) return;
        String id = requestId;
        requestStartedAt = SystemClock.elapsedRealtime();
        runTask(() -> buildClientFromStoredSession().confirmIdentification(enrollment, id), this::render, this::failed);
    }

    private void cancel() {
        if (isTaskRunning() || requestId == null) return;
        String id = requestId;
        // Local state is cleared before the server call, so the code disappears even if cancelling
        // fails.
        clear();
        runTask(() -> { buildClientFromStoredSession().cancelIdentification(enrollment, id); return true; },
                ignored -> status.setText(R.string.identity_confirm_instructions), this::failed);
    }

    private void render(JSONObject response) {
        // A response that arrives after the screen has stopped is discarded, since onStop already
        // cleared the state.
        if (!foreground) { clear(); return; }
        if (!enrollment.equals(response.optString("enrollment_id"))) {
            failed(new IllegalStateException());
            return;
        }
        String id = response.optString("request_id");
        String stateValue = response.optString("status");
        String displayCode = response.optString("comparison_code", "");
        int seconds = response.optInt("remaining_seconds", 0);
        confirmed = "CONFIRMED".equals(stateValue);
        // Unless confirmed, the comparison code must be exactly six digits.
        boolean validCode = confirmed || displayCode.matches("[0-9]{6}");
        // The request id must be 32 characters of letters, digits, '_' or '-', and some time must
        // remain.
        if (!id.matches("[A-Za-z0-9_-]{32}") || seconds <= 0 || !validCode) { failed(new IllegalStateException()); return; }
        requestId = id;
        phoneResponded = response.optBoolean("phone_responded", false);
        // The deadline counts from when the request was sent, capped at two minutes, less a second of margin.
        deadline = requestStartedAt + Math.min(seconds, 120) * 1000L - 999L;
        // If the round trip has already used up the time, the request is treated as expired.
        if (deadline <= SystemClock.elapsedRealtime()) { clear(); status.setText(R.string.identity_expired); return; }
        code.setText(confirmed ? "" : displayCode);
        // The screen is kept on only while a code is awaiting comparison.
        if (confirmed) getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        status.setText(confirmed ? R.string.identity_confirmed :
                phoneResponded ? R.string.identity_ready_compare : R.string.identity_waiting_phone);
        // Removing the pending tick before running it keeps exactly one countdown chain alive.
        timer.removeCallbacks(tick);
        tick.run();
        buttons();
    }

    private void failed(Exception error) {
        clear();
        // When handleUnauthorized takes over the error, no status message is shown.
        if (handleUnauthorized(error)) return;
        int message = R.string.identity_request_failed;
        if (error instanceof AdminApiClient.AdminApiException) {
            // The exception message carries the server's error identifier, which picks the
            // explanation; a 404 takes precedence over it.
            String id = ((AdminApiClient.AdminApiException) error).getMessage();
            int statusCode = ((AdminApiClient.AdminApiException) error).getStatusCode();
            if (statusCode == 404) message = R.string.identity_backend_update;
            else if ("IDENTIFICATION_EXPIRED_OR_REPLACED".equals(id)) message = R.string.identity_expired;
            else if ("IDENTIFICATION_IN_PROGRESS".equals(id)) message = R.string.identity_busy;
            else if ("IDENTIFICATION_PHONE_NOT_RESPONDED".equals(id)) message = R.string.identity_no_phone_response;
            else if ("IDENTIFICATION_PHONE_CHANGED".equals(id)) message = R.string.identity_phone_changed;
            else if ("STAFF_SESSION_REQUIRED".equals(id) || "IDENTIFICATION_SESSION_MISMATCH".equals(id))
                message = R.string.identity_session_required;
        }
        status.setText(message);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!foreground || deadline == 0L) return;
            // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms
            // gives 1; past the deadline the result is clamped to 0.
            long left = Math.max(0L, (deadline - SystemClock.elapsedRealtime() + 999L) / 1000L);
            expiry.setText(getResources().getQuantityString(R.plurals.identity_expires, (int) left, left));
            // At zero the request is dropped locally and the tick is not rescheduled.
            if (left == 0L) { clear(); status.setText(R.string.identity_expired); buttons(); }
            else timer.postDelayed(this, 1000L);
        }
    };

    /**
     * The null check on code covers stop after an early finish in onCreate, before the views
     * exist.
     */
    private void clear() {
        timer.removeCallbacks(tick);
        deadline = 0L; phoneResponded = false; confirmed = false; requestId = null;
        if (code != null) { code.setText(""); expiry.setText(""); }
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buttons();
    }

    private void buttons() {
        if (code == null) return;
        boolean busy = isTaskRunning();
        boolean active = requestId != null;
        code.setVisibility(active && !confirmed ? View.VISIBLE : View.GONE);
        expiry.setVisibility(active ? View.VISIBLE : View.GONE);
        findViewById(R.id.identityRequest).setEnabled(!busy);
        findViewById(R.id.identityRefresh).setVisibility(active ? View.VISIBLE : View.GONE);
        findViewById(R.id.identityCancel).setVisibility(active ? View.VISIBLE : View.GONE);
        findViewById(R.id.identityConfirm).setVisibility(active ? View.VISIBLE : View.GONE);
        findViewById(R.id.identityRefresh).setEnabled(!busy && active);
        findViewById(R.id.identityCancel).setEnabled(!busy && active);
        // Confirm is enabled only once the phone has responded, before confirmation and before the
        // deadline, matching the guard in confirm.
        findViewById(R.id.identityConfirm).setEnabled(!busy && phoneResponded && !confirmed && deadline > SystemClock.elapsedRealtime());
    }

    @Override protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        // Each background call shows the same checking message.
        if (busy) setLoadingMessage(getString(R.string.identity_checking));
        buttons();
    }

    @Override protected void onStart() { super.onStart(); foreground = true; }
    /**
     * Leaving the screen drops the request state and stops the countdown, so a stale code is never
     * shown on return.
     */
    @Override protected void onStop() { foreground = false; clear(); super.onStop(); }
    /**
     * Removes every pending tick so nothing runs against a destroyed activity.
     */
    @Override protected void onDestroy() { timer.removeCallbacksAndMessages(null); super.onDestroy(); }
}
