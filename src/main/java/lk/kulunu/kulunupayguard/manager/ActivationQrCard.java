/*
 * Shows a one-time activation QR code on an activity's card and counts it down once per second.
 * The code, backend URL and expiry come from the launching intent. start shows the card and begins
 * a self-rescheduling tick on the main looper. Each tick calls render, which checks activation,
 * then expiry, then backend agreement before drawing. markActivated ends the countdown with a
 * confirmed message, and stop only cancels pending ticks.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.common.BitMatrix;

import java.time.Duration;
import java.time.Instant;

import lk.kulunu.kulunupayguard.activation.ActivationPayload;

final class ActivationQrCard {
    private final Activity activity;
    private final View card;
    private final ImageView image;
    private final TextView status;
    private final View backup;
    private final TextView backupCode;
    private final Button backupButton;
    private final String code;
    private final String backend;
    private final String expiresAt;
    /**
     * Bound to the main looper, so every tick and every view update in render runs on the UI
     * thread.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private Bitmap bitmap;
    private boolean running;
    private boolean activated;
    /**
     * Reschedules itself a second later only while running, not activated and still fresh;
     * otherwise the chain ends after this last render.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            render();
            if (!activated && ActivationQr.isFresh(expiresAt, Instant.now())) {
                timer.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Must be built after the activity's layout is set, because every view is looked up here and
     * the backup button gets its listener at once. The intent extras are read once and kept.
     */
    ActivationQrCard(Activity activity) {
        this.activity = activity;
        card = activity.findViewById(R.id.activationQrCard);
        image = activity.findViewById(R.id.activationQrImage);
        status = activity.findViewById(R.id.activationQrStatus);
        backup = activity.findViewById(R.id.activationQrBackup);
        backupCode = activity.findViewById(R.id.activationQrBackupCode);
        backupButton = activity.findViewById(R.id.activationQrBackupButton);
        code = activity.getIntent().getStringExtra("one_time_code");
        backend = activity.getIntent().getStringExtra("backend_api_url");
        expiresAt = activity.getIntent().getStringExtra("qr_expires_at");
        backupButton.setOnClickListener(value -> {
            // Flips the backup panel: a hidden panel becomes visible and the button then offers to
            // hide it, and the reverse.
            boolean shown = backup.getVisibility() != View.VISIBLE;
            backup.setVisibility(shown ? View.VISIBLE : View.GONE);
            backupButton.setText(shown ? R.string.activation_qr_hide_backup
                : R.string.activation_qr_show_backup);
        });
    }

    void start() {
        // Clearing any pending tick first keeps a repeated start from running two one-second
        // chains at once.
        stop();
        running = true;
        card.setVisibility(View.VISIBLE);
        tick.run();
    }

    void stop() {
        running = false;
        timer.removeCallbacks(tick);
    }

    void markActivated() {
        activated = true;
        // No later tick can reschedule, and render shows the confirmed message because activated
        // is checked first.
        timer.removeCallbacks(tick);
        render();
    }

    private void render() {
        if (activated) {
            unavailable(R.string.activation_qr_confirmed);
            return;
        }
        Instant now = Instant.now();
        if (!ActivationQr.isFresh(expiresAt, now)) {
            unavailable(R.string.activation_qr_expired);
            return;
        }
        // The configured backend is re-read on every tick, so a settings change hides the code
        // within a second.
        String config = new ManagerConfigRepository(activity).getBackendBaseUrl();
        if (!ActivationPayload.sameCompany(
            backend,
            config,
            BuildConfig.ADMIN_BACKEND_BASE_URL
        )) {
            unavailable(R.string.activation_qr_backend_mismatch);
            return;
        }
        try {
            backupCode.setText(ActivationPayload.fallback(
                code,
                backend,
                BuildConfig.ADMIN_BACKEND_BASE_URL
            ));
            backupButton.setVisibility(View.VISIBLE);
            // The matrix depends only on the code and backend, which never change, so it is built
            // once and reused until something clears the cached bitmap.
            if (bitmap == null) {
                BitMatrix matrix = ActivationQr.matrix(code, backend);
                // The width serves as both sides; rows are stored one after another, so cell (x,
                // y) lands at index y * size + x.
                int size = matrix.getWidth();
                int[] pixels = new int[size * size];
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        pixels[y * size + x] =
                            matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                bitmap = Bitmap.createBitmap(
                    pixels,
                    size,
                    size,
                    Bitmap.Config.ARGB_8888
                );
            }
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
            // Rounds the remaining time up to whole seconds and never shows less than one; 61.2 s
            // left gives (61200 + 999) / 1000 = 62, shown as 1 minute 2 seconds.
            long seconds = Math.max(
                1,
                (Duration.between(now, Instant.parse(expiresAt)).toMillis()
                    + 999) / 1000
            );
            status.setText(activity.getString(
                R.string.activation_qr_expires,
                seconds / 60,
                seconds % 60
            ));
        } catch (Exception e) {
            // Any failure here, including an expiry that Instant.parse rejects, clears the card
            // the same way unavailable does, with a generic status.
            image.setImageDrawable(null);
            image.setVisibility(View.GONE);
            bitmap = null;
            backupCode.setText("");
            backup.setVisibility(View.GONE);
            backupButton.setVisibility(View.GONE);
            status.setText(R.string.activation_qr_unavailable);
        }
    }

    /**
     * Dropping the cached bitmap makes a later successful render rebuild it.
     */
    private void unavailable(int message) {
        image.setImageDrawable(null);
        image.setVisibility(View.GONE);
        bitmap = null;
        backupCode.setText("");
        backup.setVisibility(View.GONE);
        backupButton.setVisibility(View.GONE);
        status.setText(message);
    }
}
