// Part of the stand-in backend (see StandInBackend): the company API, /api/v1 for the legacy platform
// company and /t/<code>/api/v1 for the others.
package standin.backend;

import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CompanyApi {
    private static final Pattern PATH = Pattern.compile("^(?:/t/([a-z0-9-]+))?/api/v1/(.*)$");
    private static final long REAUTH_SECONDS = 600;
    private final Store store;
    private final Portal portal;
    final Records records;
    private final Finance finance;

    CompanyApi(Store store, Portal portal) throws Exception {
        this.store = store;
        this.portal = portal;
        this.records = new Records(store);
        this.finance = new Finance(store);
    }

    /** The company request's pieces: company, session (null before sign-in), path and body. */
    static final class Call {
        final StandInBackend.Request request;
        final Store.Company company;
        final String path;
        final String base;
        JSONObject session;

        Call(StandInBackend.Request request, Store.Company company, String path) throws Exception {
            this.request = request;
            this.company = company;
            this.path = path;
            base = "https://" + request.host + (company.slug().isEmpty() ? "" : "/t/" + company.slug()) + "/api/v1";
        }

        boolean is(String method, String route) throws Exception {
            return request.method.equals(method) && path.equals(route);
        }

        boolean admin() throws Exception {
            return "admin".equals(session.getString("role"));
        }

        void requireAdmin() throws Exception {
            if (!admin()) throw Reply.fail(403, "FORBIDDEN");
        }

        String actor() throws Exception {
            return session.getString("username");
        }
    }

    Reply handle(StandInBackend.Request request) throws Exception {
        Matcher match = PATH.matcher(request.path);
        if (!match.matches()) throw Reply.fail(404, "NOT_FOUND");
        Store.Company company = store.companies.get(match.group(1) == null ? "" : match.group(1));
        if (company == null || (match.group(1) != null && company.slug().isEmpty())) throw Reply.fail(404, "COMPANY_NOT_FOUND");
        Call call = new Call(request, company, match.group(2));
        if (call.is("GET", "company")) {
            return Reply.ok(new JSONObject().put("company", new JSONObject().put("slug", company.slug()).put("name", company.info.getString("name"))));
        }
        if (call.is("POST", "admin/session")) return signIn(company, request.json());
        call.session = store.session(request.bearer(), company);
        if (call.is("GET", "admin/me")) {
            return Reply.ok(new JSONObject().put("username", call.actor()).put("role", call.session.getString("role"))
                    .put("expires_at", call.session.getString("expires_at")));
        }
        if (call.is("DELETE", "admin/session")) {
            store.sessions.remove(request.bearer());
            return Reply.ok(new JSONObject().put("ok", true));
        }
        if (call.is("GET", "admin/provisioning-defaults")) {
            return Reply.ok(new JSONObject().put("safe_api_base_url", call.base).put("enrollment_payment_plan_version", 1)
                    .put("enrollment_guarantor_version", 1).put("guarantor_required", company.info.optBoolean("guarantor_required"))
                    .put("guard_release_nearby_version", 1).put("guard_setup_readiness_version", 1));
        }
        if (call.path.startsWith("workspace/")) return workspace(call);
        if (call.is("POST", "admin/staff-accounts")) return staffAccount(call);
        if (call.path.equals("admin/company-branding")) return branding(call);
        if (call.path.startsWith("admin/finance/")) return finance.handle(call);
        return records.handle(call);
    }

    private Reply signIn(Store.Company company, JSONObject body) throws Exception {
        if (company.failedSignIns >= 5) throw Reply.fail(429, "TOO_MANY_ATTEMPTS");
        JSONObject member = store.staffByName(company, body.optString("username").trim());
        if (member == null || !member.getString("password").equals(body.optString("password"))) {
            company.failedSignIns++;
            throw Reply.fail(401, "INVALID_CREDENTIALS");
        }
        company.failedSignIns = 0;
        String token = store.openSession(company, member.getString("username"), member.getString("role"), member.optString("email", null));
        JSONObject session = store.sessions.get(token);
        return Reply.ok(new JSONObject().put("username", member.getString("username")).put("session_token", token)
                .put("expires_at", session.getString("expires_at")).put("role", member.getString("role")));
    }

    private Reply workspace(Call call) throws Exception {
        Store.Company company = call.company;
        if (call.is("GET", "workspace/overview")) {
            return Reply.ok(new JSONObject().put("company", new JSONObject().put("slug", company.slug()).put("name", company.info.getString("name"))
                    .put("legacy", company.legacy())).put("licenses", store.licenses(company))
                    .put("payment_account", company.info.optJSONObject("payment_account")));
        }
        if (call.is("GET", "workspace/licenses")) return Reply.ok(new JSONObject().put("grants", new JSONArray(company.grants)));
        if (call.is("GET", "workspace/deposits")) {
            call.requireAdmin();
            return Reply.ok(new JSONObject().put("deposits", new JSONArray(company.deposits.values())));
        }
        if (call.is("POST", "workspace/deposits")) return deposit(call);
        if (call.is("POST", "workspace/security/email/start")) {
            String email = call.session.optString("email", "");
            if (email.isEmpty()) throw Reply.fail(403, "EMAIL_SIGN_IN_REQUIRED");
            return portal.startReauth(new JSONObject().put("email", email));
        }
        if (call.is("POST", "workspace/security/email/verify")) {
            portal.finishReauth(call.request.json());
            call.session.put("reauth_until", Instant.now().getEpochSecond() + REAUTH_SECONDS);
            return Reply.ok(new JSONObject().put("ok", true));
        }
        if (call.is("GET", "workspace/trusted-devices")) return Reply.ok(portal.devicesOf(call.session.optString("email", "")));
        if (call.request.method.equals("POST") && call.path.matches("workspace/trusted-devices/TD-[A-Za-z0-9_-]{16,80}/revoke")) {
            requireReauth(call);
            portal.revoke(call.session.optString("email", ""), call.path.split("/")[2]);
            return Reply.ok(new JSONObject().put("ok", true));
        }
        if (call.is("POST", "workspace/invitations")) {
            call.requireAdmin();
            requireReauth(call);
            JSONObject body = call.request.json();
            String email = body.optString("email").trim().toLowerCase();
            String role = body.optString("role");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !(role.equals("admin") || role.equals("manager"))) {
                throw Reply.fail(400, "INVALID_INVITATION");
            }
            JSONObject identity = store.identities.get(email);
            String id = "inv-" + StandInBackend.token(9);
            JSONObject invitation = new JSONObject().put("id", id).put("company", company.slug()).put("role", role);
            if (identity != null) identity.getJSONArray("invitations").put(invitation);
            company.invitations.add(invitation.put("email", email));
            store.server.send(email, "invitation", id);
            return Reply.ok(new JSONObject().put("invitation", new JSONObject().put("id", id).put("email", email).put("role", role)));
        }
        throw Reply.fail(404, "NOT_FOUND");
    }

    /** Actions that change who works here need an email check in the last ten minutes. */
    private static void requireReauth(Call call) throws Exception {
        if (call.session.optLong("reauth_until") < Instant.now().getEpochSecond()) throw Reply.fail(403, "EMAIL_REAUTH_REQUIRED");
    }

    /**
     * A licence request against a bank deposit. The same request_key answers with the same request;
     * it stays PENDING: only the platform's review approves it, and this stand-in has none.
     */
    private Reply deposit(Call call) throws Exception {
        call.requireAdmin();
        JSONObject body = call.request.json();
        String key = body.optString("request_key");
        JSONObject existing = call.company.deposits.get(key);
        if (existing != null) return Reply.ok(new JSONObject().put("deposit", existing));
        long amount = body.optLong("amount_minor");
        int slots = body.optInt("requested_slots");
        String reference = body.optString("reference").trim();
        if (!key.matches("[0-9a-fA-F-]{36}") || amount < 1 || amount > 1_000_000_000L || slots < 1 || slots > 100_000
                || reference.length() < 3 || reference.length() > 160 || !"LKR".equals(body.optString("currency"))) {
            throw Reply.fail(400, "INVALID_DEPOSIT");
        }
        for (JSONObject other : call.company.deposits.values()) {
            if (other.getString("reference").equalsIgnoreCase(reference)) throw Reply.fail(400, "DEPOSIT_REFERENCE_USED");
        }
        JSONObject deposit = new JSONObject().put("id", "dep-" + store.number()).put("request_key", key).put("amount_minor", amount)
                .put("currency", "LKR").put("reference", reference).put("requested_slots", slots).put("status", "PENDING")
                .put("created_at", Store.now()).put("review_reason", JSONObject.NULL);
        call.company.deposits.put(key, deposit);
        return Reply.ok(new JSONObject().put("deposit", deposit));
    }

    private Reply staffAccount(Call call) throws Exception {
        call.requireAdmin();
        requireReauth(call);
        JSONObject body = call.request.json();
        String username = body.optString("username").trim();
        String role = body.optString("role");
        if (!(username.matches("[a-zA-Z0-9._-]{3,120}") || username.matches("[^@\\s]{1,64}@[^@\\s]+\\.[^@\\s]+"))
                || body.optString("password").length() < 12 || !(role.equals("admin") || role.equals("manager"))) {
            throw Reply.fail(400, "INVALID_STAFF_ACCOUNT");
        }
        if (store.staffByName(call.company, username) != null) throw Reply.fail(409, "USERNAME_TAKEN");
        call.company.staff.add(new JSONObject().put("username", username).put("password", body.getString("password")).put("role", role)
                .put("email", username.contains("@") ? username : ""));
        return Reply.ok(new JSONObject().put("staff_account", new JSONObject().put("username", username).put("role", role)));
    }

    private Reply branding(Call call) throws Exception {
        call.requireAdmin();
        if (call.request.method.equals("GET")) return Reply.ok(call.company.branding);
        JSONObject body = call.request.json();
        JSONObject current = call.company.branding;
        if (body.optInt("expected_revision", -1) != current.getInt("revision")) throw Reply.fail(409, "REVISION_CONFLICT");
        String organization = body.optString("organization").trim();
        String phone = body.optString("support_phone").trim();
        String accent = body.optString("accent");
        Object logo = body.opt("logo_data_url");
        if (organization.isEmpty() || organization.length() > 60 || !(phone.isEmpty() || phone.matches("\\+?[0-9][0-9 ()-]{4,23}"))
                || !accent.matches("#(6246C2|1D4ED8|0F766E|9A3412)")
                || !(logo == null || logo == JSONObject.NULL || String.valueOf(logo).matches("data:image/(png|jpeg);base64,[A-Za-z0-9+/=]+"))) {
            throw Reply.fail(400, "INVALID_BRANDING");
        }
        call.company.branding = new JSONObject().put("revision", current.getInt("revision") + 1).put("enabled", body.optBoolean("enabled"))
                .put("organization", organization).put("support_phone", phone).put("accent", accent)
                .put("logo_data_url", logo == null ? JSONObject.NULL : logo);
        return Reply.ok(call.company.branding);
    }
}
