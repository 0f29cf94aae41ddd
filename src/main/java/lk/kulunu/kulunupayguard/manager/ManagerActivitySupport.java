/*
 * Base for the manager screens: it marks the window secure, wraps each screen's layout in a frame
 * with a loading overlay and an optional bottom navigation bar, and routes back presses for every
 * Android version. Background work runs on one worker thread, and results come back to the main
 * thread through a handler that skips delivery once the activity is gone. Each task records the
 * stored backend URL and session token when it starts, and drops its result if either has changed
 * by the time it finishes. It also turns exceptions into short user messages and provides text
 * helpers shared by subclasses.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lk.kulunu.kulunupayguard.R;

abstract class ManagerActivitySupport extends Activity {
    /**
     * A single thread, so tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onDestroy so that posted callbacks never touch views after teardown.
     */
    private boolean destroyed;
    /**
     * Counts tasks that have started but whose results have not yet been handled; it is raised in
     * runTask and lowered in the posted callback.
     */
    private int activeTasks;

    protected ManagerConfigRepository configRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        configRepository = new ManagerConfigRepository(this);
        // From Android 13 the back gesture arrives through the dispatcher; older versions reach
        // handleBack through onKeyUp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBack);
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // shutdownNow interrupts the running task and drops queued ones, and clearing the handler
        // drops results already posted.
        ioExecutor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResId) {
        // Builds a vertical frame: the loading overlay first, then the screen with height 0 and
        // weight 1 so it takes the leftover space, then the navigation bar if there is one.
        android.widget.LinearLayout frame = new android.widget.LinearLayout(this);
        frame.setOrientation(android.widget.LinearLayout.VERTICAL);
        frame.setBackgroundColor(getColor(lk.kulunu.kulunupayguard.R.color.ops_background));
        getLayoutInflater().inflate(lk.kulunu.kulunupayguard.R.layout.manager_loading, frame, true);
        frame.addView(getLayoutInflater().inflate(layoutResId, frame, false),
                new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // A value of 0 means the screen has no navigation bar.
        int destination = workspaceDestination();
        if (destination != 0) {
            View navigation = getLayoutInflater().inflate(
                    lk.kulunu.kulunupayguard.R.layout.ops_bottom_navigation, frame, false);
            frame.addView(navigation);
            OpsUi.bindNavigation(this, navigation, destination);
        }
        // Pads the frame by the system bars, the cutout and the keyboard so content stays visible;
        // returning CONSUMED stops child views from applying the same insets again.
        frame.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        });
        super.setContentView(frame);
        OpsUi.labelFields(frame);
    }

    /**
     * Subclasses return a nonzero value to get the navigation bar; the value is also passed to
     * OpsUi.bindNavigation and used by handleBack.
     */
    protected int workspaceDestination() { return 0; }

    protected void handleBack() {
        int destination = workspaceDestination();
        // Destination 3, for example, brings the existing home screen to the front and clears the
        // screens above it; destinations 0 and 1 just close this screen.
        if (destination > 1) {
            startActivity(new Intent(this, ManagerHomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A canceled key event is passed on to the default handling; otherwise the press is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
            handleBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    protected final boolean isTaskRunning() { return activeTasks > 0; }

    protected final void setLoadingMessage(CharSequence message) {
        ((TextView) findViewById(lk.kulunu.kulunupayguard.R.id.managerLoadingMessage)).setText(message);
    }

    /**
     * By default this only shows or hides the overlay; subclasses may override it to disable
     * controls as well.
     */
    protected void onBusyChanged(boolean busy) {
        findViewById(lk.kulunu.kulunupayguard.R.id.managerLoading).setVisibility(
                busy ? View.VISIBLE : View.GONE);
    }

    protected final void postWhileAlive(Runnable action) {
        mainHandler.post(() -> {
            if (!destroyed && !isFinishing()) action.run();
        });
    }

    /**
     * Runs action on the worker thread, then calls success or error on the main thread, keeping
     * the busy indicator on while any task is still counted.
     */
    protected final <T> void runTask(TaskAction<T> action, TaskSuccess<T> success, TaskError error) {
        // Nothing is started or counted once the activity is closing.
        if (destroyed || isFinishing()) return;
        // Snapshot of the session in use when the task starts; after a sign-out or company switch,
        // the result belongs to the old session.
        String company = configRepository.getBackendBaseUrl();
        String session = configRepository.getAdminSessionToken();
        activeTasks++;
        onBusyChanged(true);
        ioExecutor.execute(() -> {
            // Exceptions are caught here and passed to the error callback on the main thread
            // instead of being lost on the worker.
            T value = null;
            Exception failure = null;
            try {
                value = action.run();
            } catch (Exception exception) {
                failure = exception;
            }
            T finalValue = value;
            Exception finalFailure = failure;
            postWhileAlive(() -> {
                activeTasks--;
                // Stale result: the count is still lowered and the overlay updated, but neither
                // callback runs.
                if (!java.util.Objects.equals(company, configRepository.getBackendBaseUrl())
                        || !java.util.Objects.equals(session, configRepository.getAdminSessionToken())) {
                    onBusyChanged(isTaskRunning());
                    return;
                }
                try {
                    if (finalFailure == null) success.handle(finalValue);
                    else error.handle(finalFailure);
                } finally {
                    // In a finally block so the overlay is updated even if a callback throws; it
                    // is checked again because a callback such as handleUnauthorized may have just
                    // finished the activity.
                    if (!destroyed && !isFinishing()) onBusyChanged(isTaskRunning());
                }
            });
        });
    }

    protected final void requireStoredSession() {
        if (!hasStoredSession()) openLoginAndFinish();
    }

    protected final boolean hasStoredSession() {
        return configRepository.getBackendBaseUrl() != null
                && configRepository.getAdminSessionToken() != null;
    }

    /**
     * Missing values throw IllegalArgumentException with a readable message, which
     * formatErrorMessage passes on unchanged.
     */
    protected final AdminApiClient buildClientFromStoredSession() {
        String backendBaseUrl = configRepository.getBackendBaseUrl();
        String sessionToken = configRepository.getAdminSessionToken();
        if (backendBaseUrl == null) {
            throw new IllegalArgumentException(getString(R.string.auth_backend_missing_message));
        }
        if (sessionToken == null) {
            throw new IllegalArgumentException(getString(R.string.auth_session_required_message));
        }
        return new AdminApiClient(backendBaseUrl, sessionToken);
    }

    /**
     * Only an API status of 401 counts; the token, role and safe API URL are cleared and the user
     * is sent to login, and true tells the caller to stop its own error handling.
     */
    protected final boolean handleUnauthorized(Exception exception) {
        if (exception instanceof AdminApiClient.AdminApiException
                && ((AdminApiClient.AdminApiException) exception).getStatusCode() == 401) {
            configRepository.clearSessionState();
            openLoginAndFinish();
            return true;
        }
        return false;
    }

    protected final void openLoginAndFinish() {
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    protected final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Order matters: NumberFormatException is checked before its parent IllegalArgumentException,
     * and FileNotFoundException before IOException.
     */
    protected final String formatErrorMessage(Exception exception) {
        if (exception instanceof NumberFormatException) {
            return "Enter a valid number and try again.";
        }
        if (exception instanceof java.time.DateTimeException) {
            return "Choose a valid date or time.";
        }
        if (exception instanceof IllegalArgumentException) {
            String message = exception.getMessage();
            // Hides messages that look like raw data: a message starting with "{" or an all-caps
            // code such as INVALID_CODE becomes the generic text.
            return message == null || message.length() > 300
                    || message.stripLeading().startsWith("{")
                    || message.matches("[A-Z0-9_]+")
                    ? "Check the details and try again."
                    : message;
        }
        if (exception instanceof AdminApiClient.AdminApiException) {
            AdminApiClient.AdminApiException apiException =
                    (AdminApiClient.AdminApiException) exception;
            return StaffErrorMessages.forApi(
                    apiException.getStatusCode(), apiException.getMessage());
        }
        if (exception instanceof java.io.FileNotFoundException) {
            return "This file is unavailable. Choose it again.";
        }
        if (exception instanceof java.io.IOException) {
            return "Couldn\u2019t reach the server. Check your connection and try again.";
        }
        return "This action could not be completed. Please try again.";
    }

    protected final String displayValue(String value, int fallbackResId) {
        if (value == null) return getString(fallbackResId);
        return value;
    }

    /**
     * Trims the text; " abc " gives "abc", and blank or null gives null.
     */
    protected static String normalized(CharSequence value) {
        if (value == null) return null;
        String trimmed = value.toString().trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Unlike normalized, whitespace is kept and only an empty string becomes null.
     */
    protected static String rawValue(CharSequence value) {
        if (value == null) return null;
        String text = value.toString();
        return text.isEmpty() ? null : text;
    }

    protected static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    protected static String trimForPreview(String value, int maxLength) {
        String normalizedValue = normalized(value);
        if (normalizedValue == null) return null;
        if (normalizedValue.length() <= maxLength) return normalizedValue;
        // Keeps the result within maxLength: "Hello world" with 8 gives "Hello" plus "...", which
        // is 8 characters.
        return normalizedValue.substring(0, maxLength - 3) + "...";
    }

    /**
     * TaskAction runs on the worker thread; TaskSuccess and TaskError run on the main thread.
     */
    protected interface TaskAction<T> { T run() throws Exception; }
    protected interface TaskSuccess<T> { void handle(T value); }
    protected interface TaskError { void handle(Exception exception); }
}
