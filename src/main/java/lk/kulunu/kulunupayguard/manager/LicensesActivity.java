/*
 * Shows a company administrator's licence balance, grant history and licence requests on two tabs.
 * onCreate checks the session and admin role, then reads the last saved overview from
 * LicenseSnapshotStore so a balance can appear before any network call, builds the header, tabs
 * and content area, and renders. onResume and the refresh button both call load, which fetches the
 * overview, grants and requests on a background task, saves the overview to the cache and
 * re-renders. render rebuilds the content from the overview, grants, requests, showingRequests and
 * fresh fields, and is also the tab buttons' only action.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LicensesActivity extends ManagerActivitySupport {
    /**
     * Backend-and-account scope captured at creation; load compares it with the current stored
     * values and closes the screen if they no longer match.
     */
    private String scope;
    private LinearLayout root;
    private LinearLayout content;
    private TextView message;
    private Button overviewTab;
    private Button requestsTab;
    private TextView updated;
    private ImageButton refresh;
    /**
     * Only the overview passes through this store, so grants and requests stay null until a load
     * succeeds in this instance, and both lists show a "Connect…" hint until then.
     */
    private LicenseSnapshotStore cache;
    private JSONObject overview;
    private JSONObject grants;
    private JSONObject requests;
    /**
     * Survives recreation through the "requests" key written in onSaveInstanceState and read back
     * in onCreate.
     */
    private boolean showingRequests;
    /**
     * True only after a successful load and cleared on any failure; it picks the "Updated" or
     * "Saved balance" wording for the timestamp line.
     */
    private boolean fresh;

    @Override
    protected int workspaceDestination() {
        return 4;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a stored session the screen hands off to login and stops before any field is
        // set, which leaves cache null for the onResume guard.
        if (!hasStoredSession()) {
            openLoginAndFinish();
            return;
        }
        if (!"admin".equals(configRepository.getStaffRole())) {
            showToast("Company administrator access is required.");
            finish();
            return;
        }
        // Remember which backend and account this screen was opened for
        scope = CompanyConnection.documentScope(
                configRepository.getBackendBaseUrl(),
                configRepository.getAdminUsername()
        );
        // Reading the cached overview before building the layout lets the first render show the
        // last saved balance even when offline.
        cache = new LicenseSnapshotStore(this);
        overview = cache.read();
        showingRequests = state != null && state.getBoolean("requests");
        setContentView(R.layout.activity_records);
        root = findViewById(R.id.recordsRoot);
        // The header action's click runs load; onBusyChanged disables it while a task runs.
        refresh = OpsUi.headerAction(
                OpsUi.heading(root, "Licences", configRepository.getCompanyName(), this::finish),
                0,
                R.drawable.ic_ops_sync,
                "Refresh licences",
                view -> load()
        );
        message = RecordUi.text(root, "", 14);
        // A polite live region lets screen readers announce refresh errors written into this view.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        message.setVisibility(View.GONE);
        updated = StaffUi.muted(root, "");
        LinearLayout tabs = new LinearLayout(this);
        StaffUi.tabs(tabs);
        root.addView(tabs);
        overviewTab = RecordUi.button(tabs, "Overview", 0, view -> {
            showingRequests = false;
            render();
        });
        requestsTab = RecordUi.button(tabs, "Requests", 0, view -> {
            showingRequests = true;
            render();
        });
        // Zero width with weight 1 on both tabs splits the row evenly between them.
        overviewTab.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        requestsTab.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);
        // This first render uses only cached data; the network fetch starts in onResume, which
        // runs after onCreate.
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // cache is null only when onCreate returned early and is finishing, so load never runs
        // with an unset scope.
        if (cache != null) {
            load();
        }
    }

    private void load() {
        // A refresh already in flight is left to finish rather than starting a second, overlapping
        // fetch.
        if (isTaskRunning()) {
            return;
        }
        // The stored backend, account or role may have changed while this screen was in the
        // background; data for another scope must not be shown, so the screen closes instead.
        if (!scope.equals(CompanyConnection.documentScope(
                configRepository.getBackendBaseUrl(), configRepository.getAdminUsername()))
                || !"admin".equals(configRepository.getStaffRole())) {
            finish();
            return;
        }
        setLoadingMessage("Refreshing licences…");
        runTask(
                () -> {
                    AdminApiClient client = buildClientFromStoredSession();
                    JSONObject workspace = client.workspaceOverview();
                    // The three requests run one after another on the background task; if any of
                    // them throws, the error callback runs and none of the results are applied.
                    return new JSONObject()
                            .put("overview", workspace)
                            .put("grants", client.workspaceLicenses())
                            .put("requests", client.workspaceDeposits());
                },
                result -> {
                    overview = result.optJSONObject("overview");
                    grants = result.optJSONObject("grants");
                    requests = result.optJSONObject("requests");
                    fresh = true;
                    // The overview is saved and then read back, so what the screen shows is
                    // exactly what the next onCreate will load from the cache.
                    cache.save(overview);
                    overview = cache.read();
                    // Clears any earlier error text now that the refresh has succeeded.
                    OpsUi.feedback(message, "", false);
                    render();
                },
                error -> {
                    // Grants and requests keep their last values, but the timestamp wording falls
                    // back to "Saved balance".
                    fresh = false;
                    if (handleUnauthorized(error)) {
                        return;
                    }
                    if (error instanceof AdminApiClient.AdminApiException
                            && ((AdminApiClient.AdminApiException) error).getStatusCode() == 403) {
                        showToast("Company administrator access is required.");
                        finish();
                        return;
                    }
                    // Other failures show their message and re-render so the cached data stays
                    // visible beneath it.
                    OpsUi.feedback(message, formatErrorMessage(error), true);
                    render();
                }
        );
    }

    private void render() {
        // Guards against a render before onCreate has built the content container.
        if (content == null) {
            return;
        }
        content.removeAllViews();
        StaffUi.selected(overviewTab, !showingRequests);
        StaffUi.selected(requestsTab, showingRequests);
        // A missing or zero updated_at yields 0, which blanks the timestamp line; otherwise, for
        // example, a fresh load reads "Updated " followed by the store's formatted time.
        long savedAt = overview == null ? 0L : overview.optLong("updated_at");
        updated.setText(savedAt > 0L
                ? (fresh ? "Updated " : "Saved balance · ")
                + LicenseSnapshotStore.updated(this, savedAt)
                : "");
        JSONObject company = overview == null ? null : overview.optJSONObject("company");
        JSONObject licences = overview == null ? null : overview.optJSONObject("licenses");
        // Legacy companies have no licence limit, so neither tab shows lists or the request
        // button.
        if (company != null && company.optBoolean("legacy")) {
            StaffUi.title(content, "Licences are not required", 20);
            StaffUi.muted(content, "Your workspace has no licence limit.");
            return;
        }
        if (showingRequests) {
            addRequestAction();
            JSONArray data = requests == null ? null : requests.optJSONArray("deposits");
            // A null array means no request list has been loaded in this instance, which differs
            // from an empty list loaded from the server.
            if (data == null) {
                StaffUi.muted(content, "Connect to view licence requests.");
                return;
            }
            if (data.length() == 0) {
                StaffUi.muted(content, "No licence requests yet.");
            }
            for (int index = 0; index < data.length(); index++) {
                JSONObject request = data.optJSONObject(index);
                if (request == null) {
                    continue;
                }
                LinearLayout card = RecordUi.card(content);
                StaffUi.title(card, request.optInt("requested_slots") + " licences", 19);
                final String status;
                // Any status other than APPROVED or REJECTED, including a missing one, is shown as
                // pending.
                switch (request.optString("status")) {
                    case "APPROVED":
                        status = "Approved";
                        break;
                    case "REJECTED":
                        status = "Rejected";
                        break;
                    default:
                        status = "Pending approval";
                        break;
                }
                TextView badge = RecordUi.text(card, "", 14);
                // The badge's flag is set for every status except Approved, so both Rejected and
                // Pending share one style.
                StaffUi.badge(badge, status, !"Approved".equals(status));
                badge.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                StaffUi.line(card, "Amount", FinanceMoney.format(request.optLong("amount_minor")));
                StaffUi.line(card, "Submitted", displayDate(request, "created_at"));
                LinearLayout details = OpsUi.disclosure(card, "View details");
                StaffUi.muted(details, request.optString("reference"));
                // Granted slots and the expiry date are only meaningful once a request is
                // approved.
                if ("Approved".equals(status)) {
                    StaffUi.line(details, "Licences granted",
                            String.valueOf(request.optInt("slots")));
                    StaffUi.line(details, "Valid until", displayDate(request, "valid_until"));
                }
                String reason = request.optString("review_reason", "");
                // Skips a review reason that is blank or holds the literal text "null".
                if (!reason.isBlank() && !"null".equals(reason)) {
                    StaffUi.muted(details, reason);
                }
            }
            return;
        }
        // The balance card needs the licenses object from a cached or fetched overview.
        if (licences == null) {
            StaffUi.muted(content, "Connect and refresh to view your licence balance.");
            return;
        }
        LinearLayout balance = RecordUi.card(content);
        balance.setBackgroundResource(R.drawable.devicavo_hero);
        RecordUi.text(balance, "Available licences", 14).setTextColor(0xffd1e4ed);
        TextView available = StaffUi.title(balance, String.valueOf(licences.optInt("available")), 40);
        available.setTextColor(Color.WHITE);
        available.setContentDescription(licences.optInt("available")
                + " licences available");
        LinearLayout stats = RecordUi.card(content);
        StaffUi.line(stats, "In use", String.valueOf(licences.optInt("assigned")));
        StaffUi.line(stats, "Next expiry", displayDate(licences, "next_expiry"));
        // With zero available licences, enrolling another phone needs more licences first.
        if (licences.optInt("available") == 0) {
            StaffUi.muted(stats, "Add licences before enrolling another phone.");
        }
        if (licences.optInt("over_capacity") > 0) {
            StaffUi.muted(stats, "Review expired licences to restore capacity.");
        }
        LinearLayout details = OpsUi.disclosure(stats, "Balance details");
        StaffUi.line(details, "Total", String.valueOf(licences.optInt("total")));
        StaffUi.line(details, "Pending setups", String.valueOf(licences.optInt("reserved")));
        addRequestAction();
        StaffUi.title(content, "Recent grants", 19);
        JSONArray data = grants == null ? null : grants.optJSONArray("grants");
        if (data == null) {
            StaffUi.muted(content, "Connect to view grant history.");
            return;
        }
        if (data.length() == 0) {
            StaffUi.muted(content, "No licence grants yet.");
        }
        for (int index = 0; index < data.length(); index++) {
            JSONObject grant = data.optJSONObject(index);
            if (grant == null) {
                continue;
            }
            LinearLayout card = RecordUi.card(content);
            // effective_slots takes priority and slots is only a fallback; for example slots 10
            // with effective_slots 0 shows "0 licences" and the Reversed status.
            StaffUi.title(card, grant.optInt("effective_slots", grant.optInt("slots")) + " licences", 19);
            final String status;
            // Checks run in order: reversed, then not yet started, then not yet expired. A start
            // or end date that fails to parse counts as not in the future, so a grant without
            // valid_until shows as Expired.
            if (grant.optInt("effective_slots", grant.optInt("slots")) == 0) {
                status = "Reversed";
            } else if (future(grant.optString("valid_from"))) {
                status = "Scheduled";
            } else if (future(grant.optString("valid_until"))) {
                status = "Active";
            } else {
                status = "Expired";
            }
            TextView statusView = RecordUi.text(card, "", 14);
            StaffUi.badge(statusView, status, "Expired".equals(status));
            statusView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            StaffUi.line(card, "Expires", displayDate(grant, "valid_until"));
            // A grant with no grant_type is labelled Paid, as is any unknown type.
            StaffUi.muted(card, type(grant.optString("grant_type", "PAID")));
            LinearLayout grantDetails = OpsUi.disclosure(card, "View details");
            StaffUi.line(grantDetails, "Starts", displayDate(grant, "valid_from"));
            StaffUi.line(grantDetails, "Issued by", "Devicavo");
            String reason = grant.optString("reason", "");
            if (!reason.isBlank()) {
                StaffUi.muted(grantDetails, reason);
            }
        }
    }

    private void addRequestAction() {
        OpsUi.primary(RecordUi.button(content, "Request licences", 0,
                view -> startActivity(new Intent(this, LicenseRequestActivity.class))));
    }

    /**
     * Null or blank values become a dash. Values containing 'T' are parsed as instants and
     * converted to a calendar date in the fixed Asia/Colombo zone, so an instant at 20:00 UTC
     * lands on the next day there. Other values are passed to StaffDisplay.calendar unchanged, and
     * any parse or format failure also yields a dash.
     */
    static String displayDate(JSONObject value, String key) {
        String raw = value.optString(key, "");
        if (value.isNull(key) || raw.isBlank()) {
            return "—";
        }
        try {
            return StaffDisplay.calendar(raw.contains("T")
                    ? Instant.parse(raw).atZone(ZoneId.of("Asia/Colombo")).toLocalDate().toString()
                    : raw);
        } catch (Exception ignored) {
            return "—";
        }
    }

    /**
     * Compares against the device clock; a missing or unparseable value returns false rather than
     * throwing.
     */
    private static boolean future(String value) {
        try {
            return Instant.parse(value).toEpochMilli() > System.currentTimeMillis();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String type(String value) {
        switch (value) {
            case "COMPLIMENTARY": return "Complimentary";
            case "TRIAL": return "Trial";
            default: return "Paid";
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only the selected tab is saved; the data is reloaded from the cache and the network
        // after recreation.
        state.putBoolean("requests", showingRequests);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        // refresh is still null when onCreate returned before building the header.
        if (refresh != null) {
            refresh.setEnabled(!busy);
        }
    }

}
