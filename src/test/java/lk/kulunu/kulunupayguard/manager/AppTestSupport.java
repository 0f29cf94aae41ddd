package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.backend.StandInBackend;

/** Shared test helpers: the stand-in backend, signed-in state, bounded waits and screen text. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static StandInBackend backend() {
        try {
            return StandInBackend.start();
        } catch (Exception error) {
            throw new AssertionError("The stand-in backend did not start", error);
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds of real time. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    /** Every visible text on the activity's screen, one per line. */
    static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView label && label.getText().length() > 0) text.append(label.getText()).append('\n');
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }

    /** Clicks the visible view under root whose text is exactly this. */
    static void click(View root, String text) {
        View target = find(root, text);
        assertTrue("No \"" + text + "\" to click", target != null);
        while (!target.isClickable() && target.getParent() instanceof View parent) target = parent;
        target.performClick();
    }

    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Clicks a button of the newest dialog. */
    static void clickInDialog(String text) {
        waitFor("a dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView label && label.getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An account session for a portal person: password, then the emailed device code. */
    static String accountToken(StandInBackend backend, String email, String password) throws Exception {
        org.json.JSONObject challenge = AdminApiClient.staffEmailRequest("session", new org.json.JSONObject()
                .put("email", email).put("password", password).put("client", "android").put("device_name", "Test"));
        return AdminApiClient.staffEmailRequest("email/verify", new org.json.JSONObject()
                .put("challenge_token", challenge.getString("challenge_token"))
                .put("code", backend.lastCode(email, "email_code")).put("client", "android").put("trust_device", false))
                .getString("account_token");
    }

    /** Signs in at a company with username and password, as the sign-in screen stores it. */
    static ManagerConfigRepository signedIn(String company, String companyName, String username, String password) throws Exception {
        backend();
        ManagerConfigRepository config = new ManagerConfigRepository(context());
        config.selectCompany(company, companyName);
        String base = config.getBackendBaseUrl();
        AdminApiClient.SessionResult session = AdminApiClient.signIn(base, username, password);
        config.saveSession(base, username, session.getSessionToken(), session.getRole(), base);
        return config;
    }

    /** The text of the newest dialog while it shows, else "". */
    static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** The visible text inputs under root, in screen order. */
    static java.util.List<android.widget.EditText> inputs(View root) {
        java.util.List<android.widget.EditText> found = new java.util.ArrayList<>();
        gather(root, found);
        return found;
    }

    private static void gather(View view, java.util.List<android.widget.EditText> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.EditText input) found.add(input);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) gather(group.getChildAt(i), found);
    }

    /** Gives the phone a validated internet connection, as screens that check for one need. */
    static void online() {
        android.net.ConnectivityManager manager = context().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static AdminApiClient adminClient() throws Exception {
        ManagerConfigRepository config = new ManagerConfigRepository(context());
        return new AdminApiClient(config.getBackendBaseUrl(), config.getAdminSessionToken());
    }

    static ManagerConfigRepository admin() throws Exception {
        return signedIn("acme", "Acme Mobile", "admin", "acme-admin-pass");
    }

    static ManagerConfigRepository staff() throws Exception {
        return signedIn("acme", "Acme Mobile", "staff", "acme-staff-pass");
    }

    static void waitForText(Activity activity, String expected) {
        try {
            waitFor("\"" + expected + "\" on screen", () -> screenText(activity).contains(expected));
        } catch (AssertionError missing) {
            throw new AssertionError(missing.getMessage() + "; the screen shows:\n" + screenText(activity));
        }
    }
}
