/*
 * Wraps the backend's JSON-over-HTTP admin and staff endpoints for the manager app. Static methods
 * handle sign-in, the company check and the staff sign-in and account calls. They go through
 * requestWithoutAuth, which carries either no token or a token the caller supplies. Instance
 * methods send the bearer token given to the constructor and go through request and requestRaw.
 * Both routes end in executeRequest, which writes any body, reads the reply and either parses it
 * as JSON or raises AdminApiException from the error body. downloadRecordDocument is the one call
 * that streams bytes to a file, checking a size cap and a SHA-256 hash.
 */
package lk.kulunu.kulunupayguard.manager;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdminApiClient {
    /**
     * Timeouts shared by every connection this class opens, including the document download.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;

    /**
     * Set by normalizeApiBaseUrl, so its path ends in /api/v1 and it carries no query or fragment.
     */
    private final String baseUrl;
    private final String bearerToken;

    /**
     * A null or whitespace-only token becomes null through normalized and is rejected here, so
     * every instance request sends a non-empty Bearer header.
     */
    AdminApiClient(String apiBaseUrl, String bearerToken) {
        this.baseUrl = normalizeApiBaseUrl(apiBaseUrl);
        this.bearerToken = normalized(bearerToken);
        if (this.bearerToken == null) {
            throw new IllegalArgumentException("Admin session token is required");
        }
    }

    /**
     * The username is trimmed and a null password is sent as an empty string. In the reply, a
     * missing username falls back to the trimmed input, and a missing token, expiry or role falls
     * back to null.
     */
    static SessionResult signIn(String apiBaseUrl, String username, String password)
            throws IOException, AdminApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("username", normalized(username));
            body.put("password", password == null ? "" : password);
        } catch (JSONException exception) {
            throw new IllegalStateException("Failed to build admin-session payload", exception);
        }

        // No Authorization header is sent, and the base URL is normalized here because static
        // calls have no stored baseUrl.
        JSONObject response = requestWithoutAuth(
                "POST",
                normalizeApiBaseUrl(apiBaseUrl),
                "admin/session",
                null,
                null,
                body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json"
        );
        return new SessionResult(
                response.optString("username", normalized(username)),
                response.optString("session_token", null),
                response.optString("expires_at", null),
                response.optString("role", null)
        );
    }

    /**
     * Fetches the company record without auth and accepts it only when the slug equals
     * expectedSlug exactly and the trimmed name is non-empty, at most 80 characters and free of
     * control characters. Each failed check raises the same generic IOException. For example, a
     * name of "  Acme  " with a matching slug returns "Acme".
     */
    static String companyName(String apiBaseUrl, String expectedSlug)
            throws IOException, AdminApiException {
        JSONObject response = requestWithoutAuth(
                "GET",
                normalizeApiBaseUrl(apiBaseUrl),
                "company",
                null,
                null,
                null,
                null
        );
        JSONObject company = response.optJSONObject("company");
        String name = company == null ? null : normalized(company.optString("name", null));
        // The (?s) flag lets .* cross line breaks, so a control character anywhere in the name,
        // newlines included, fails the match.
        if (company == null
                || !expectedSlug.equals(company.optString("slug"))
                || name == null
                || name.length() > 80
                || name.matches("(?s).*[\\p{Cntrl}].*")) {
            throw new IOException("Company details could not be verified");
        }
        return name;
    }

    /**
     * Only the listed operations are accepted, and each is posted without auth to the fixed staff
     * base under "staff/" plus the operation name.
     */
    static JSONObject staffEmailRequest(String operation, JSONObject body)
            throws IOException, AdminApiException {
        if (!Set.of("session", "verify", "company", "cancel", "password/start",
                "password/verify", "email/verify", "email/resend",
                "register/start", "register/verify", "mfa/verify")
                .contains(operation))
            throw new IllegalArgumentException("Invalid sign-in operation");
        return requestWithoutAuth("POST", normalizeApiBaseUrl("https://api.staffportal.example/api/v1"),
                "staff/" + operation, null, null,
                body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }
    /**
     * Reads the staff sign-in options without auth from the same fixed staff base.
     */
    static JSONObject staffSignInOptions() throws Exception {
        return requestWithoutAuth("GET", normalizeApiBaseUrl("https://api.staffportal.example/api/v1"),
                "staff/options", null, null, null, null);
    }
    JSONObject workspaceOverview() throws Exception {
        return request("GET", "workspace/overview", null, null);
    }
    JSONObject workspaceLicenses() throws Exception {
        return request("GET", "workspace/licenses", null, null);
    }
    JSONObject workspaceDeposits() throws Exception {
        return request("GET", "workspace/deposits", null, null);
    }
    JSONObject submitLicenseDeposit(JSONObject body) throws Exception {
        return request("POST", "workspace/deposits", null, body);
    }
    JSONObject trustedSigninDevices() throws Exception {
        return request("GET", "workspace/trusted-devices", null, null);
    }
    /**
     * The id must be "TD-" followed by 16 to 80 letters, digits, underscores or hyphens. Because
     * of that shape it can go into the path without encoding and cannot add path separators.
     */
    JSONObject forgetSigninDevice(String id) throws Exception {
        if (!id.matches("TD-[A-Za-z0-9_-]{16,80}"))
            throw new IllegalArgumentException("Invalid device");
        // An empty JSONObject still sends a "{}" body with a JSON Content-Type; a null body would
        // send neither.
        return request("POST", "workspace/trusted-devices/" + id + "/revoke", null, new JSONObject());
    }
    JSONObject startSecurityEmail() throws Exception {
        return request("POST", "workspace/security/email/start", null, new JSONObject());
    }
    /**
     * put can throw JSONException, which reaches the caller through the throws Exception clause.
     */
    JSONObject verifySecurityEmail(String challenge, String code) throws Exception {
        return request("POST", "workspace/security/email/verify", null,
                new JSONObject().put("challenge_token", challenge).put("code", code));
    }


    /**
     * Each field is null when the backend leaves it out.
     */
    SessionInfo fetchCurrentSession() throws IOException, AdminApiException {
        JSONObject response = request("GET", "admin/me", null, null);
        return new SessionInfo(
                response.optString("username", null),
                response.optString("role", null),
                response.optString("expires_at", null)
        );
    }

    /**
     * The reply body is discarded, but a non-2xx status still throws AdminApiException.
     */
    void deleteCurrentSession() throws IOException, AdminApiException {
        request("DELETE", "admin/session", null, null);
    }

    /**
     * A static call that authenticates with a token the caller passes, not the instance token. The
     * caller also picks the HTTP method, and a null body sends no body and no Content-Type.
     */
    static JSONObject accountRequest(String token, String operation, JSONObject body, String method)
            throws Exception {
        // An operation passes if it is in the fixed set or has one of the id shapes. For example,
        // "account/trusted-devices/all/revoke" and "account/invitations/abcd1234" pass, while
        // "account/applications/abc" fails because the id needs at least 8 characters.
        if (!(Set.of("account", "account/continue", "account/mfa/setup", "account/mfa/start",
                "account/mfa/setup/verify", "account/applications", "account/trusted-devices",
                "account/email/start", "account/email/verify").contains(operation)
                || operation.matches("account/(applications|invitations)/[A-Za-z0-9_-]{8,100}")
                || operation.matches("account/trusted-devices/(?:all|TD-[A-Za-z0-9_-]{16,80})/revoke")))
            throw new IllegalArgumentException("Invalid account action");
        return requestWithoutAuth(method, normalizeApiBaseUrl("https://api.staffportal.example/api/v1"),
                "staff/" + operation, null, Map.of("Authorization", "Bearer " + token),
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
                body == null ? null : "application/json");
    }

    JSONObject inviteStaff(JSONObject body) throws Exception {
        return request("POST", "workspace/invitations", null, body);
    }

    /**
     * A null body reads the branding with GET; a non-null body updates it with POST.
     */
    JSONObject companyBranding(JSONObject body) throws Exception {
        return request(body == null ? "GET" : "POST", "admin/company-branding", null, body);
    }

    JSONObject financePreview(JSONObject body) throws Exception {
        return request("POST", "admin/finance/preview", null, body);
    }

    JSONObject confirmFinanceSale(JSONObject body) throws Exception {
        return request("POST", "admin/finance/sales", null, body);
    }

    JSONObject financeForDevice(String id) throws Exception {
        return request("GET", "admin/finance/devices/" + Uri.encode(id), null, null);
    }

    /**
     * Map.of rejects null values, so a null search throws NullPointerException before any request;
     * each page holds at most 30 items.
     */
    JSONObject financeContracts(String search, int offset) throws Exception {
        return request("GET", "admin/finance/contracts", Map.of("search", search,
                "limit", "30", "offset", String.valueOf(offset)), null);
    }

    JSONObject financeContract(String id) throws Exception {
        return request("GET", "admin/finance/contracts/" + Uri.encode(id), null, null);
    }

    JSONObject recordFinancePayment(String id, JSONObject body) throws Exception {
        return request("POST", "admin/finance/contracts/" + Uri.encode(id) + "/payments",
                null, body);
    }
    JSONObject fetchProvisioningDefaults() throws IOException, AdminApiException {
        return request("GET", "admin/provisioning-defaults", null, null);
    }

    /**
     * Like companyBranding, a null body reads with GET and a non-null body writes with POST.
     */
    JSONObject deviceExperience(String id, JSONObject body) throws Exception {
        return request(body == null ? "GET" : "POST",
                "admin/devices/" + Uri.encode(id) + "/experience", null, body);
    }

    JSONObject issueOfflineRecovery(String id, String challenge, String reason)
            throws Exception {
        JSONObject body = new JSONObject().put("challenge", challenge).put("reason", reason);
        return request("POST", "admin/devices/" + Uri.encode(id) + "/offline-recovery",
                null, body);
    }

    JSONObject deviceLocation(String id, String command, String reason) throws Exception {
        return deviceLocation(id, command, reason, null);
    }

    /**
     * "view" issues a GET and "request" posts the reason to /request. Any other command posts to
     * /settings with enabled true only for "enable", so "disable" or an unknown command both send
     * enabled false. The agreement block is attached only when enabling with a form, and getString
     * or getInt throw JSONException if the form lacks form_id, document_version or sha256.
     */
    JSONObject deviceLocation(String id, String command, String reason, JSONObject form)
            throws Exception {
        String path = "admin/devices/" + Uri.encode(id) + "/location";
        if ("view".equals(command)) return request("GET", path, null, null);
        JSONObject body = new JSONObject().put("reason", reason);
        if ("request".equals(command))
            return request("POST", path + "/request", null, body);
        body.put("enabled", "enable".equals(command));
        if ("enable".equals(command) && form != null) {
            body.put("agreement", new JSONObject()
                    .put("form_id", form.getString("form_id"))
                    .put("document_version", form.getInt("document_version"))
                    .put("sha256", form.getString("sha256"))
                    .put("confirmed", true));
        }
        return request("POST", path + "/settings", null, body);
    }

    /**
     * Sends the trimmed username and role with the password (null becomes empty). If the reply
     * lacks staff_account, or a field inside it, the trimmed inputs are returned instead.
     */
    StaffAccountResult createStaffAccount(String username, String password, String role)
            throws IOException, AdminApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("username", normalized(username));
            body.put("password", password == null ? "" : password);
            body.put("role", normalized(role));
        } catch (JSONException exception) {
            throw new IllegalStateException("Failed to build staff-account payload", exception);
        }

        JSONObject response = request("POST", "admin/staff-accounts", null, body).optJSONObject("staff_account");
        String createdUsername = response == null
                ? normalized(username)
                : response.optString("username", normalized(username));
        String createdRole = response == null
                ? normalized(role)
                : response.optString("role", normalized(role));
        return new StaffAccountResult(createdUsername, createdRole);
    }

    JSONObject createCustomerEnrollmentDraft(JSONObject body) throws IOException, AdminApiException {
        return request("POST", "admin/customer-enrollments", null, body);
    }

    JSONObject fetchCustomerEnrollment(String enrollmentId) throws IOException, AdminApiException {
        return request("GET", "admin/customer-enrollments/" + Uri.encode(enrollmentId), null, null);
    }

    /**
     * The display name is percent-encoded because it travels in a header. A blank mimeType falls
     * back to application/octet-stream; otherwise the untrimmed value is sent as given.
     */
    JSONObject uploadCustomerEnrollmentDocument(String enrollmentId, DocumentSlot slot, String displayName,
                                                String mimeType, byte[] bytes) throws IOException, AdminApiException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-File-Name", Uri.encode(displayName));
        String contentType = normalized(mimeType);
        return requestRaw("PUT", "admin/customer-enrollments/" + Uri.encode(enrollmentId)
                        + "/documents/" + Uri.encode(slot.backendDocumentType), null, headers, bytes,
                contentType == null ? "application/octet-stream" : mimeType);
    }

    /**
     * Finalizes with no body, so no Content-Type header is set.
     */
    JSONObject finalizeCustomerEnrollment(String enrollmentId) throws IOException, AdminApiException {
        return request("POST", "admin/customer-enrollments/" + Uri.encode(enrollmentId) + "/finalize", null, null);
    }

    JSONObject finalizeCustomerEnrollment(String enrollmentId,
                                          JSONObject paymentPlan) throws IOException,
            AdminApiException, org.json.JSONException {
        return request("POST", "admin/customer-enrollments/" + Uri.encode(enrollmentId)
                + "/finalize", null, new JSONObject().put("expected_payment_plan", paymentPlan));
    }

    JSONObject createProvisioningWorkflow(JSONObject body) throws IOException, AdminApiException {
        return request("POST", "admin/provisioning-workflows", null, body);
    }

    /**
     * A null guarantor is sent as JSONObject.NULL because org.json's put removes the key for a
     * plain null. This way the backend always sees an explicit expected_guarantor.
     */
    JSONObject finalizeCustomerEnrollment(String enrollmentId,
                                          JSONObject paymentPlan,
                                          JSONObject guarantor)
            throws IOException, AdminApiException, org.json.JSONException {
        return request("POST", "admin/customer-enrollments/" + Uri.encode(enrollmentId)
                        + "/finalize", null,
                new JSONObject()
                        .put("expected_payment_plan", paymentPlan)
                        .put("expected_guarantor", guarantor == null
                                ? JSONObject.NULL : guarantor));
    }

    /**
     * Asks for 50 devices and adds the trimmed search only when it is non-blank. getJSONArray
     * throws JSONException if the reply has no items array.
     */
    JSONArray listDevices(String searchQuery) throws IOException, AdminApiException, JSONException {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("limit", "50");
        if (normalized(searchQuery) != null) {
            query.put("search", searchQuery.trim());
        }
        JSONObject response = request("GET", "admin/devices", query, null);
        return response.getJSONArray("items");
    }

    JSONArray listCustomerEnrollments(String searchQuery, String statusFilter, int limit)
            throws IOException, AdminApiException, JSONException {
        Map<String, String> query = new LinkedHashMap<>();
        // Clamps the page size to between 1 and 50, so 0 becomes 1 and 200 becomes 50.
        query.put("limit", String.valueOf(Math.max(1, Math.min(50, limit))));
        if (normalized(searchQuery) != null) query.put("search", searchQuery.trim());
        if (normalized(statusFilter) != null) query.put("status", statusFilter.trim());
        return request("GET", "admin/customer-enrollments", query, null).getJSONArray("items");
    }

    JSONObject getDevice(String deviceId) throws IOException, AdminApiException {
        return request("GET", "admin/devices/" + Uri.encode(deviceId), null, null);
    }
    /**
     * Every filter goes through Map.of, so any null argument throws NullPointerException; each
     * page holds at most 30 items.
     */
    JSONObject listRecords(String type, String search, String archive, String status,
                           String connectivity, int offset) throws Exception {
        return request("GET", "admin/records", Map.of("kind", type, "search", search,
                "archive", archive, "status", status, "connectivity", connectivity,
                "offset", String.valueOf(offset), "limit", "30"), null);
    }
    /**
     * Accepts only the "device" and "form" kinds and queries active records with a page size of 1.
     */
    JSONObject countRecords(String type) throws Exception {
        if (!"device".equals(type) && !"form".equals(type))
            throw new IllegalArgumentException("Invalid record kind");
        return request("GET", "admin/records", Map.of("kind", type, "archive", "active",
                "limit", "1"), null);
    }
    /**
     * The new QR code is requested with a fixed 30-minute expiry.
     */
    JSONObject regenerateEnrollmentQr(String enrollmentId, String reason) throws Exception {
        return request("POST", "admin/enrollments/" + Uri.encode(enrollmentId) + "/regenerate-qr",
                null, new JSONObject().put("reason", reason).put("expires_in_minutes", 30));
    }
    JSONObject getRecord(String type, String id) throws Exception {
        return request("GET", recordPath(type, id), null, null);
    }
    JSONObject updateRecord(String type, String id, JSONObject body) throws Exception {
        return request("POST", recordPath(type, id) + "/update", null, body);
    }
    JSONObject archiveRecord(String type, String id, JSONObject body) throws Exception {
        return request("POST", recordPath(type, id) + "/archive", null, body);
    }
    /**
     * Sends DELETE with a JSON body, on the form-kind record path.
     */
    JSONObject deleteDraft(String id, JSONObject body) throws Exception {
        return request("DELETE", recordPath("form", id), null, body);
    }
    /**
     * Shared by getRecord, updateRecord, archiveRecord and deleteDraft. It rejects any kind other
     * than "device" or "form" and encodes the id as one path segment.
     */
    private String recordPath(String type, String id) {
        if (!"device".equals(type) && !"form".equals(type))
            throw new IllegalArgumentException("Invalid record kind");
        return "admin/records/" + type + "/" + Uri.encode(id);
    }
    /**
     * The original name and change reason are percent-encoded into headers. Map.of throws
     * NullPointerException if either is null.
     */
    JSONObject replaceDocument(String enrollmentId, DocumentSlot slot, String originalName,
                               String mimeType, byte[] bytes, String reason)
            throws Exception {
        return requestRaw("PUT", "admin/customer-enrollments/" + Uri.encode(enrollmentId)
                        + "/documents/" + slot.backendDocumentType, null,
                Map.of("X-File-Name", Uri.encode(originalName), "X-Change-Reason", Uri.encode(reason)),
                bytes, mimeType);
    }
    /**
     * Every reference check runs before anything touches the disk. The id must be "op" plus six
     * lowercase letters or digits, the type must match some DocumentSlot's backend type, the
     * version must be at least 1, and the hash must be 64 hex characters. For example, "opa1b2c3"
     * passes the id check but "OPA1B2C3" does not.
     */
    File downloadRecordDocument(File directory, String enrollmentId, String type,
                                int version, String expectedHash) throws Exception {
        boolean known = false;
        for (DocumentSlot slot : DocumentSlot.values())
            if (slot.backendDocumentType.equals(type)) known = true;
        if (!enrollmentId.matches("op[a-z0-9]{6}") || !known || version < 1
                || !expectedHash.matches("[a-fA-F0-9]{64}"))
            throw new IOException("Invalid document reference");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Preview storage unavailable");
        // createTempFile gives each preview a unique name inside the directory, so concurrent
        // downloads do not overwrite each other.
        File output = File.createTempFile("document-", ".preview", directory);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(buildUrl(baseUrl, "admin/customer-enrollments/"
                    + Uri.encode(enrollmentId) + "/documents/" + type + "/download",
                    Map.of("version", String.valueOf(version))));
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx status is not HTTP_OK and ends in
            // buildApiException.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            connection.setRequestProperty("Cache-Control", "no-store");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw buildApiException(code, readResponseBody(connection.getErrorStream()));
            // The declared length rejects obvious oversize early. A length of -1 means unknown and
            // passes, so the loop enforces the 12 MiB cap on the bytes actually read.
            long length = connection.getContentLengthLong();
            if (length > 12L * 1024L * 1024L) throw new IOException("Document exceeds preview limit");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream stream = new FileOutputStream(output)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Checking for interruption on each chunk lets a cancelled preview stop
                    // mid-stream. The partial file is then removed by the catch block.
                    if (Thread.currentThread().isInterrupted()
                            || total > 12L * 1024L * 1024L) {
                        throw new IOException("Document preview cancelled or too large");
                    }
                    digest.update(buffer, 0, read);
                    stream.write(buffer, 0, read);
                }
            }
            // Hex-encodes the digest in lowercase, two characters per byte. The comparison ignores
            // case because the expected hash may be uppercase.
            StringBuilder actual = new StringBuilder();
            for (byte item : digest.digest())
                actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            if (!actual.toString().equalsIgnoreCase(expectedHash))
                throw new IOException("Document changed. Refresh the record.");
            return output;
        } catch (Throwable failure) {
            // Drop the partial preview file on any failure.
            output.delete();
            throw failure;
        } finally {
            // Disconnects on both the success and the failure path.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The identification calls share one path: this POST creates a request, GET on its requestId
     * reads it, and confirm (POST) or cancel (DELETE) act on it.
     */
    JSONObject requestIdentification(String deviceId) throws Exception {
        return request("POST", "admin/devices/" + Uri.encode(deviceId)
                + "/identification", null, new JSONObject());
    }
    JSONObject checkIdentification(String deviceId, String requestId) throws Exception {
        return request("GET", "admin/devices/" + Uri.encode(deviceId)
                + "/identification/" + Uri.encode(requestId), null, null);
    }
    JSONObject confirmIdentification(String deviceId, String requestId) throws Exception {
        return request("POST", "admin/devices/" + Uri.encode(deviceId)
                + "/identification/" + Uri.encode(requestId) + "/confirm",
                null, new JSONObject());
    }
    void cancelIdentification(String deviceId, String requestId) throws Exception {
        request("DELETE", "admin/devices/" + Uri.encode(deviceId)
                + "/identification/" + Uri.encode(requestId), null, null);
    }


    /**
     * The limit is passed through unclamped, and a missing items array throws JSONException.
     */
    JSONArray getAudit(String deviceId, int limit) throws IOException, AdminApiException, JSONException {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("limit", String.valueOf(limit));
        JSONObject response = request("GET", "admin/devices/" + Uri.encode(deviceId) + "/audit", query, null);
        return response.getJSONArray("items");
    }

    /**
     * Posts the enrollment id, command and reason to device-control directly under the base URL.
     */
    JSONObject sendDeviceControl(String enrollmentId, String command, String reason)
            throws IOException, AdminApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("enrollment_id", enrollmentId);
            body.put("command", command);
            body.put("reason", reason);
        } catch (JSONException exception) {
            throw new IllegalStateException("Failed to build device-control payload", exception);
        }
        return request("POST", "device-control", null, body);
    }

    /**
     * Because baseUrl always ends in /api/v1 after normalization, the first branch is the one
     * taken, so "…/x/api/v1" becomes "…/x/admin". The other branches cover base strings that lack
     * that suffix.
     */
    String getAdminConsoleUrl() {
        if (baseUrl.endsWith("/api/v1")) {
            return baseUrl.substring(0, baseUrl.length() - "/api/v1".length()) + "/admin";
        }
        if (baseUrl.endsWith("/api")) {
            return baseUrl.substring(0, baseUrl.length() - "/api".length()) + "/admin";
        }
        return baseUrl + "/admin";
    }

    /**
     * A non-null body is serialized as UTF-8 JSON; a null body sends nothing and sets no
     * Content-Type.
     */
    private JSONObject request(String method, String path, Map<String, String> query, JSONObject body)
            throws IOException, AdminApiException {
        return requestRaw(method, path, query, null,
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
                body == null ? null : "application/json");
    }

    /**
     * Extra headers are set after Authorization, so an entry with the same name replaces it.
     * Content-Type is set only when there is data and the type is non-blank.
     */
    private JSONObject requestRaw(String method, String path, Map<String, String> query,
                                  Map<String, String> headers, byte[] data, String contentType)
            throws IOException, AdminApiException {
        URL requestUrl = new URL(buildUrl(baseUrl, path, query));
        HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        if (headers != null) for (Map.Entry<String, String> item : headers.entrySet())
            connection.setRequestProperty(item.getKey(), item.getValue());
        if (data != null) {
            connection.setDoOutput(true);
            if (normalized(contentType) != null)
                connection.setRequestProperty("Content-Type", contentType);
        }
        return executeRequest(connection, data);
    }

    /**
     * Sets up the connection the same way as requestRaw but adds no Authorization of its own. Any
     * token arrives through headers, and the base URL is passed in.
     */
    private static JSONObject requestWithoutAuth(String method, String baseUrl, String path,
                                                 Map<String, String> query, Map<String, String> headers,
                                                 byte[] data, String contentType)
            throws IOException, AdminApiException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                buildUrl(baseUrl, path, query)).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        if (headers != null) for (Map.Entry<String, String> item : headers.entrySet())
            connection.setRequestProperty(item.getKey(), item.getValue());
        if (data != null) {
            connection.setDoOutput(true);
            if (normalized(contentType) != null)
                connection.setRequestProperty("Content-Type", contentType);
        }
        return executeRequest(connection, data);
    }

    /**
     * Writes the body when present, then reads the 2xx input stream or the error stream.
     * getErrorStream can return null, which readResponseBody turns into "". A blank success body
     * becomes an empty JSONObject, and an unparsable one becomes an IOException.
     */
    private static JSONObject executeRequest(HttpURLConnection connection, byte[] data)
            throws IOException, AdminApiException {
        try {
            if (data != null) try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            int statusCode = connection.getResponseCode();
            InputStream stream = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String body = readResponseBody(stream);
            if (statusCode < 200 || statusCode >= 300) {
                throw buildApiException(statusCode, body);
            }
            return body.isBlank() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException exception) {
            throw new IOException("Backend returned invalid JSON", exception);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The message is the body's "error" field, falling back to "HTTP <code>", and details holds
     * the raw "details" value. For example, an empty 404 body gives "HTTP 404", and a body that is
     * not JSON gives RESPONSE_UNAVAILABLE.
     */
    private static AdminApiException buildApiException(int statusCode, String body) {
        try {
            JSONObject object = body.isBlank() ? null : new JSONObject(body);
            String message = object == null ? "HTTP " + statusCode : object.optString("error", "HTTP " + statusCode);
            return new AdminApiException(statusCode, message, object == null ? null : object.opt("details"));
        } catch (JSONException exception) {
            return new AdminApiException(statusCode, "RESPONSE_UNAVAILABLE", null);
        }
    }

    /**
     * Strips trailing slashes from the base and leading slashes from the path, then joins them
     * with one slash. appendQueryParameter encodes each query pair in the map's iteration order,
     * which is insertion order for LinkedHashMap and unspecified for Map.of.
     */
    private static String buildUrl(String baseUrl, String path, Map<String, String> query) {
        String normalizedBase = baseUrl.replaceAll("/+$", "");
        String normalizedPath = path.replaceFirst("^/+", "");
        Uri.Builder builder = Uri.parse(normalizedBase + "/" + normalizedPath).buildUpon();
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * Lines are joined with no separator, so newlines are dropped; JSON parsing does not depend on
     * them.
     */
    private static String readResponseBody(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        }
    }

    /**
     * Trims the base, removes trailing slashes from its path and appends /api/v1 unless the path
     * already ends with it. A blank value throws. For example, a host with no path gains /api/v1,
     * and one ending in "/api/v1/" keeps a single /api/v1. Any query and fragment are dropped.
     */
    private static String normalizeApiBaseUrl(String apiBaseUrl) {
        String normalizedBase = normalized(apiBaseUrl);
        if (normalizedBase == null) {
            throw new IllegalArgumentException("Backend API URL is required");
        }
        Uri baseUri = Uri.parse(normalizedBase);
        String path = baseUri.getPath() == null ? "" : baseUri.getPath().replaceAll("/+$", "");
        if (!path.endsWith("/api/v1")) {
            path = path + "/api/v1";
        }
        return baseUri.buildUpon().path(path).encodedQuery(null).fragment(null).build().toString();
    }

    /**
     * Returns the trimmed value, or null for null, empty or whitespace-only input.
     */
    private static String normalized(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Fields hold whatever signIn read from the reply; sessionToken, expiresAt and role may be
     * null.
     */
    static final class SessionResult {
        private final String username;
        private final String sessionToken;
        private final String expiresAt;
        private final String role;

        SessionResult(String username, String sessionToken, String expiresAt, String role) {
            this.username = username;
            this.sessionToken = sessionToken;
            this.expiresAt = expiresAt;
            this.role = role;
        }

        String getUsername() {
            return username;
        }

        String getSessionToken() {
            return sessionToken;
        }

        String getExpiresAt() {
            return expiresAt;
        }

        String getRole() {
            return role;
        }
    }

    /**
     * Values from admin/me, each possibly null when the reply omits it.
     */
    static final class SessionInfo {
        private final String username;
        private final String role;
        private final String expiresAt;

        SessionInfo(String username, String role, String expiresAt) {
            this.username = username;
            this.role = role;
            this.expiresAt = expiresAt;
        }

        String getUsername() {
            return username;
        }

        String getRole() {
            return role;
        }

        String getExpiresAt() {
            return expiresAt;
        }
    }

    /**
     * Username and role as confirmed by the backend, or the trimmed inputs when the reply omits
     * them.
     */
    static final class StaffAccountResult {
        private final String username;
        private final String role;

        StaffAccountResult(String username, String role) {
            this.username = username;
            this.role = role;
        }

        String getUsername() {
            return username;
        }

        String getRole() {
            return role;
        }
    }

    /**
     * The message is the backend's error code or an HTTP fallback. details is the raw JSON value
     * from the error body, or null when there was none.
     */
    static final class AdminApiException extends Exception {
        private final int statusCode;
        private final Object details;

        AdminApiException(int statusCode, String errorCode, Object details) {
            super(errorCode);
            this.statusCode = statusCode;
            this.details = details;
        }

        int getStatusCode() {
            return statusCode;
        }

        Object getDetails() {
            return details;
        }
    }
}
