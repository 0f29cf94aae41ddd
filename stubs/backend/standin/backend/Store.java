// Part of the stand-in backend (see StandInBackend): everything it holds, in memory.
package standin.backend;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    /** One company: its people, licences, records, devices and accounts. */
    static final class Company {
        final JSONObject info;
        final List<JSONObject> staff = new ArrayList<>();
        final List<JSONObject> grants = new ArrayList<>();
        final Map<String, JSONObject> deposits = new LinkedHashMap<>();
        final Map<String, JSONObject> forms = new LinkedHashMap<>();
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        final Map<String, JSONObject> contracts = new LinkedHashMap<>();
        final Map<String, JSONObject> identifications = new LinkedHashMap<>();
        final List<JSONObject> invitations = new ArrayList<>();
        JSONObject branding;
        int failedSignIns;

        Company(JSONObject info) throws Exception {
            this.info = info;
            branding = new JSONObject().put("revision", 1).put("enabled", false).put("organization", info.getString("name"))
                    .put("support_phone", "").put("accent", "#1D4ED8").put("logo_data_url", JSONObject.NULL);
        }

        String slug() { return info.optString("slug"); }
        boolean legacy() { return info.optBoolean("legacy"); }
    }

    final StandInBackend server;
    final boolean deviceVerification;
    final Map<String, Company> companies = new LinkedHashMap<>();
    final Map<String, JSONObject> identities = new LinkedHashMap<>();
    final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    final Map<String, String> accountTokens = new LinkedHashMap<>();
    final Map<String, JSONObject> challenges = new LinkedHashMap<>();
    final Map<String, JSONObject> trustedDevices = new LinkedHashMap<>();
    int nextNumber = 1;

    Store(JSONObject seed, StandInBackend server) throws Exception {
        this.server = server;
        deviceVerification = seed.optBoolean("device_verification_enabled", true);
        JSONArray list = seed.getJSONArray("companies");
        for (int i = 0; i < list.length(); i++) {
            Company company = new Company(list.getJSONObject(i));
            companies.put(company.slug(), company);
            JSONArray grants = company.info.optJSONArray("grants");
            for (int g = 0; grants != null && g < grants.length(); g++) company.grants.add(grants.getJSONObject(g));
        }
        for (Company company : companies.values()) seedRecords(company);
        JSONArray staff = seed.getJSONArray("staff");
        for (int i = 0; i < staff.length(); i++) {
            JSONObject member = staff.getJSONObject(i);
            companies.get(member.getString("company")).staff.add(member);
        }
        JSONArray people = seed.getJSONArray("identities");
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            if (!person.has("applications")) person.put("applications", new JSONArray());
            if (!person.has("invitations")) person.put("invitations", new JSONArray());
            identities.put(person.getString("email").toLowerCase(), person);
        }
    }

    /** Forms, devices and customer accounts from the seed; "last_seen_minutes_ago" becomes a time before now. */
    private void seedRecords(Company company) throws Exception {
        JSONArray forms = company.info.optJSONArray("forms");
        for (int i = 0; forms != null && i < forms.length(); i++) {
            JSONObject form = forms.getJSONObject(i);
            form.put("documents", new JSONObject()).put("revision", 1).put("archive_revision", 1).put("archived_at", JSONObject.NULL)
                    .put("created_at", now()).put("updated_at", now()).put("guarantor", JSONObject.NULL).put("payment_plan", JSONObject.NULL);
            if (!form.getString("status").equals("DRAFT")) form.put("submitted_at", now());
            company.forms.put(form.getString("form_id"), form);
        }
        JSONArray devices = company.info.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            String seen = Instant.now().minusSeconds(60L * device.optLong("last_seen_minutes_ago", 0)).toString();
            device.remove("last_seen_minutes_ago");
            device.put("last_seen_at", seen).put("last_heartbeat_at", seen).put("updated_at", seen).put("management_provider", "lab_custom_dpc")
                    .put("revision", 1).put("archive_revision", 1).put("archived_at", JSONObject.NULL).put("device_activity", new JSONArray());
            company.devices.put(device.getString("enrollment_id"), device);
        }
        JSONArray contracts = company.info.optJSONArray("contracts");
        for (int i = 0; contracts != null && i < contracts.length(); i++) {
            JSONObject sale = contracts.getJSONObject(i);
            Finance.contract(company, sale.getString("contract_id"), sale, sale.optString("enrollment_id", null));
        }
    }

    String number() {
        return String.valueOf(nextNumber++);
    }

    static String now() throws Exception {
        return Instant.now().toString();
    }

    /** A company session valid at this company, or a 401. */
    JSONObject session(String token, Company company) throws Exception {
        JSONObject session = token == null ? null : sessions.get(token);
        if (session == null || !session.getString("company").equals(company.slug())
                || Instant.parse(session.getString("expires_at")).isBefore(Instant.now())) {
            throw Reply.fail(401, "SESSION_EXPIRED");
        }
        return session;
    }

    String openSession(Company company, String username, String role, String email) throws Exception {
        String token = "st_" + StandInBackend.token(24);
        sessions.put(token, new JSONObject().put("company", company.slug()).put("username", username).put("role", role)
                .put("email", email == null ? JSONObject.NULL : email).put("expires_at", Instant.now().plusSeconds(12 * 3600).toString())
                .put("reauth_until", 0L));
        return token;
    }

    JSONObject staffByName(Company company, String username) throws Exception {
        for (JSONObject member : company.staff) {
            if (member.getString("username").equalsIgnoreCase(username) || member.optString("email").equalsIgnoreCase(username)) return member;
        }
        return null;
    }

    /** Licences: active grants give the total; setups waiting for a phone reserve one, activated phones use one. */
    JSONObject licenses(Company company) throws Exception {
        int total = 0;
        String nextExpiry = null;
        Instant now = Instant.now();
        for (JSONObject grant : company.grants) {
            Instant from = Instant.parse(grant.getString("valid_from"));
            Instant until = Instant.parse(grant.getString("valid_until"));
            if (!from.isAfter(now) && until.isAfter(now)) {
                total += grant.optInt("effective_slots", grant.getInt("slots"));
                if (nextExpiry == null || until.isBefore(Instant.parse(nextExpiry))) nextExpiry = until.toString();
            }
        }
        int reserved = 0;
        int assigned = 0;
        for (JSONObject device : company.devices.values()) {
            if ("RELEASED".equals(device.optString("desired_state"))) continue;
            if (device.isNull("desired_state")) reserved++;
            else assigned++;
        }
        return new JSONObject().put("total", total).put("assigned", assigned).put("reserved", reserved)
                .put("available", Math.max(0, total - assigned - reserved)).put("over_capacity", Math.max(0, assigned + reserved - total))
                .put("next_expiry", nextExpiry == null ? JSONObject.NULL : nextExpiry);
    }
}
