/*
 * Builds the More screen in code inside the records layout: an account card with company, username
 * and role badge, workspace shortcuts, company settings for administrators only, support tools and
 * a sign-out button. Signing out runs on a background task that deletes the account token and then
 * the current session. Whether that task succeeds or fails, local session state is cleared and
 * login starts on a fresh task stack.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MoreActivity extends ManagerActivitySupport {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); if (!hasStoredSession()) { openLoginAndFinish(); return; }
        setContentView(R.layout.activity_records); LinearLayout root = findViewById(R.id.recordsRoot); OpsUi.heading(root, "More", null, null);
        LinearLayout account = RecordUi.card(root); StaffUi.title(account, configRepository.getCompanyName(), 20); StaffUi.muted(account, orEmpty(configRepository.getAdminUsername()));
        // The badge reads Administrator only when the stored staff role is exactly "admin"; any
        // other value shows Staff.
        TextView role = new TextView(this); account.addView(role, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); StaffUi.badge(role, "admin".equals(configRepository.getStaffRole()) ? "Administrator" : "Staff", false);
        LinearLayout workspace = RecordUi.card(root); StaffUi.title(workspace, "Workspace", 17);
        OpsUi.action(workspace, "Customer accounts", "Balances, schedules and receipts", R.drawable.ic_staff_finance, () -> startActivity(new Intent(this, FinanceActivity.class)));
        OpsUi.action(workspace, "Customer files", "Enrollment records and documents", R.drawable.ic_ops_records, () -> startActivity(new Intent(this, RecordBrowserActivity.class).putExtra("initial_kind", "form")));
        OpsUi.action(workspace, "Scan device QR", "Find the exact customer phone", R.drawable.ic_ops_scan, () -> startActivity(new Intent(this, DeviceQrScanActivity.class).putExtra("workspace_scan", true)));
        OpsUi.action(workspace, "Payment calculator", "Prepare and review an installment plan", R.drawable.ic_staff_finance,
                () -> startActivity(new Intent(this, PaymentCalculatorActivity.class)));
        // The role is checked once here, so the Company card does not change if the role changes
        // while this screen stays open.
        if ("admin".equals(configRepository.getStaffRole())) {
            LinearLayout company = RecordUi.card(root); StaffUi.title(company, "Company", 17);
            OpsUi.action(company, "Licences", "Capacity, expiry and requests", R.drawable.ic_ops_sync, () -> startActivity(new Intent(this, LicensesActivity.class)));
            OpsUi.action(company, "Company branding", "Logo, name and support details", R.drawable.ic_ops_person, () -> startActivity(new Intent(this, CompanyBrandingActivity.class)));
            OpsUi.action(company, "Add staff", "Create a company staff account", R.drawable.ic_ops_person, () -> startActivity(new Intent(this, StaffAccountsActivity.class)));
            OpsUi.action(company, "Invite staff", "Send an invitation by email", R.drawable.ic_ops_person, () -> startActivity(new Intent(this, InviteStaffActivity.class)));
        }
        LinearLayout tools = RecordUi.card(root); StaffUi.title(tools, "Support & tools", 17);
        OpsUi.action(tools, "Device operations", "Identity checks and advanced controls", R.drawable.ic_ops_sync, () -> startActivity(new Intent(this, DeviceOperationsActivity.class)));
        OpsUi.action(tools, "Web administration", "Opens in your browser", R.drawable.ic_ops_records, () -> openWeb(false));
        // The sheet always shows the backend URL, and adds the safe API URL only when one is
        // stored and it differs from the backend URL.
        OpsUi.action(tools, "Connection details", "Company server information", R.drawable.ic_ops_sync, () -> OpsUi.sheet(this, "Connection details", sheet -> {
            StaffUi.line(sheet, "Company", configRepository.getCompanyName()); StaffUi.muted(sheet, configRepository.getBackendBaseUrl());
            String safe = configRepository.getSafeApiBaseUrl(); if (safe != null && !safe.equals(configRepository.getBackendBaseUrl())) StaffUi.muted(sheet, safe);
        }));
        // Trusted devices appears only for email sessions that have device verification turned on.
        if (configRepository.isEmailSession() && configRepository.isEmailDeviceVerificationEnabled()) {
            OpsUi.action(tools, "Trusted devices", "Manage remembered sign-ins", R.drawable.ic_ops_sync, () -> TrustedDevicesUi.show(this, false));
        }
        StaffUi.muted(root, "Devicavo · 0.7.21");
        // Sign-out goes through a confirmation dialog; only its positive button calls signOut.
        Button signOut = RecordUi.button(root, "Sign out", 0, v -> OpsUi.dialog(this).setTitle("Sign out?").setMessage("Your saved enrollment draft stays on this phone.").setNegativeButton("Stay signed in", null).setPositiveButton("Sign out", (dialog, which) -> signOut()).show()); OpsUi.link(signOut); signOut.setTextColor(getColor(R.color.ops_error));
    }
    /**
     * Leaves for login if the session was cleared while this screen was in the background.
     */
    @Override protected void onResume() { super.onResume(); if (!hasStoredSession()) openLoginAndFinish(); }
    private void openWeb(boolean finance) {
        // With finance=true, the last "/admin".length() characters are replaced, so a console URL
        // ending in "/admin" ends in "/finance" instead. A client that cannot be built or a
        // missing browser only shows a toast.
        try { String url = buildClientFromStoredSession().getAdminConsoleUrl(); if (finance) url = url.substring(0, url.length() - "/admin".length()) + "/finance"; startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (IllegalArgumentException | ActivityNotFoundException ignored) { showToast(getString(R.string.console_unavailable)); }
    }
    private void signOut() {
        // The finally block deletes the server session even when account deletion throws. Both
        // callbacks call finishSignOut, so local sign-out happens even when the server cannot be
        // reached.
        if (isTaskRunning()) return; setLoadingMessage("Signing out…"); runTask(() -> { try { String token = configRepository.getAccountToken(); if (token != null) AdminApiClient.accountRequest(token, "account", null, "DELETE"); } finally { buildClientFromStoredSession().deleteCurrentSession(); } return true; }, v -> finishSignOut(), e -> finishSignOut());
    }
    /**
     * CLEAR_TASK together with NEW_TASK drops every manager screen from the back stack, so Back
     * from login cannot return to them.
     */
    private void finishSignOut() { configRepository.clearAccountSession(); configRepository.clearSessionState(); startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish(); }
    @Override protected int workspaceDestination() { return 4; }
}
