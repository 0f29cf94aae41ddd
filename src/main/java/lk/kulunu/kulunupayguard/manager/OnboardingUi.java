/*
 * Helpers for onboarding screens: they turn input controls on and off during work, map exceptions
 * to user text, and switch from an account session into a company session. companySession runs
 * network calls through support.runTask. On success it saves the company session and clears the
 * account session, revokes the old tokens on a separate thread, and restarts at
 * ManagerHomeActivity.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONObject;

final class OnboardingUi {
    /**
     * Walks the whole view tree recursively. Only these widget kinds, including Button subclasses,
     * change their enabled state; containers keep theirs.
     */
    static void busy(View view, boolean isBusy) {
        if (view instanceof EditText || view instanceof Button
                || view instanceof Spinner || view instanceof ImageButton) view.setEnabled(!isBusy);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                busy(((ViewGroup) view).getChildAt(index), isBusy);
            }
        }
    }

    /**
     * An IllegalArgumentException message is already user-facing text and is returned unchanged.
     * For any other exception the message is treated as a server error code. Code checks come
     * before status checks, so a 400 carrying INVALID_EMAIL_CODE gets the specific email-code
     * text.
     */
    static String error(Exception error) {
        String code = error.getMessage();
        if (error instanceof IllegalArgumentException) return code;
        if ("STAFF_COMPANY_ALREADY_ASSIGNED".equals(code)) {
            return "This email is already assigned to a company. Contact your administrator.";
        }
        if ("EMAIL_CODE_COOLDOWN".equals(code)) return "Wait a minute before requesting another code.";
        if ("EMAIL_CODE_LIMITED".equals(code) || "EMAIL_VERIFICATION_LOCKED".equals(code)) {
            return "Too many attempts. Try again in 15 minutes.";
        }
        if ("EMAIL_SIGN_IN_REQUIRED".equals(code)) return "Sign in with your verified email address.";
        if ("EMAIL_REAUTH_REQUIRED".equals(code)) return "Verify your email to continue.";
        if ("INVALID_EMAIL_CODE".equals(code)) return "Check the email code and try again.";
        if ("INVALID_VERIFICATION_CODE".equals(code)) return "Check your authenticator or recovery code.";
        if ("SIGN_IN_EXPIRED".equals(code)) return "This request expired. Start again.";
        if ("ACCOUNT_SIGN_IN_REQUIRED".equals(code)) return "Sign in again to continue.";
        if ("CHOOSE_PERSONAL_PASSWORD".equals(code)) {
            return "Choose a personal password different from your company password.";
        }
        if ("STAFF_MFA_REQUIRED".equals(code)) return "Verify your authenticator before opening the workspace.";
        if ("APPLICATION_ALREADY_PENDING".equals(code)) return "Your company registration is already awaiting approval.";
        if ("APPLICATION_CHANGED".equals(code)) return "This registration changed. Refresh and try again.";
        if ("INVITATION_UNAVAILABLE".equals(code)) return "This invitation is no longer available.";
        if ("EMAIL_SIGN_IN_UNAVAILABLE".equals(code)) return "Email registration is unavailable. Try again later.";
        if ("EMAIL_DELIVERY_UNAVAILABLE".equals(code)) return "Could not send the email. Try again shortly.";
        if (error instanceof AdminApiClient.AdminApiException api) {
            if (api.getStatusCode() == 401) return "Check your details or sign in again.";
            // MFA_TEMPORARILY_LOCKED is recognised only when it comes from an AdminApiException.
            if (api.getStatusCode() == 429 || "MFA_TEMPORARILY_LOCKED".equals(code)) {
                return "Too many attempts. Try again in 15 minutes.";
            }
            if (api.getStatusCode() == 400) return "Check the form and try again.";
        }
        // Also covers a null message and codes that are not listed.
        return "Could not complete this request. Check your connection and try again.";
    }

    static void companySession(ManagerActivitySupport support,
                               ManagerConfigRepository repository,
                               JSONObject response,
                               TextView status) {
        // Captured before the task starts so the callbacks compare against and revoke the values
        // from before the switch.
        String previous = repository.getBackendBaseUrl(),
                admin = repository.getAdminSessionToken();
        String account = repository.getAccountToken(),
                email = repository.getAccountEmail();
        support.setLoadingMessage("Opening company…");
        support.runTask(() -> {
            JSONObject selected = response.getJSONObject("company");
            // A legacy company uses an empty slug when building its API URL.
            String slug = selected.getBoolean("legacy") ? ""
                    : CompanyConnection.normalizeCode(selected.getString("slug"));
            String apiUrl = repository.apiUrlForCompany(slug);
            String sessionToken = response.getString("session_token");
            AdminApiClient client = new AdminApiClient(
                    apiUrl,
                    sessionToken);
            // Fetching the session and the provisioning defaults proves the new token works. If
            // either fails, the new session is deleted on a best-effort basis and the original
            // error is rethrown, so no unused token is left open.
            try {
                AdminApiClient.SessionInfo session = client.fetchCurrentSession();
                JSONObject provisioning = client.fetchProvisioningDefaults();
                return new String[]{
                        slug,
                        selected.getString("name"),
                        session.getUsername(),
                        sessionToken,
                        session.getRole(),
                        provisioning.optString("safe_api_base_url", null),
                };
            } catch (Exception error) {
                try {
                    client.deleteCurrentSession();
                } catch (Exception ignored) {
                }
                throw error;
            }
        }, values -> {
            // If the account token changed while the task ran, for example through a sign-out, the
            // result is dropped without saving.
            if (!Objects.equals(account, repository.getAccountToken())) return;
            repository.saveEmailSession(values[0], values[1],
                    values[2], values[3], values[4], values[5], email);
            // The company session is saved before the account session is cleared, so there is
            // always one stored session.
            repository.clearAccountSession();
            // Revocation runs on its own named thread and ignores failures, so navigation never
            // waits on the network. The previous admin session is deleted only when it differs
            // from the new token.
            new Thread(() -> {
                try {
                    AdminApiClient.accountRequest(account, "account", null, "DELETE");
                } catch (Exception ignored) {
                }
                if (admin != null && !admin.equals(values[3])) {
                    try {
                        new AdminApiClient(previous, admin).deleteCurrentSession();
                    } catch (Exception ignored) {
                    }
                }
            }, "onboarding-signout").start();
            // Clearing the task removes the onboarding screens from the back stack.
            support.startActivity(new Intent(support, ManagerHomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            support.finish();
        }, error -> status.setText(error(error)));
    }
}
