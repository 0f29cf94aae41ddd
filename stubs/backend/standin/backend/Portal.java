// Part of the stand-in backend (see StandInBackend): the staff portal, /api/v1/staff/<operation>.
package standin.backend;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Portal {
    private static final long CODE_LIFETIME_SECONDS = 600;
    private static final int MAX_ATTEMPTS = 5;
    private static final int MAX_SENDS = 5;
    private static final long REAUTH_SECONDS = 600;
    private final Store store;

    Portal(Store store) throws Exception {
        this.store = store;
    }

    Reply handle(StandInBackend.Request request, String operation) throws Exception {
        if (operation.startsWith("account")) return account(request, operation);
        if (!request.method.equals("GET") && !request.method.equals("POST")) throw Reply.fail(405, "METHOD_NOT_ALLOWED");
        JSONObject body = request.json();
        switch (operation) {
            case "options":
                return Reply.ok(new JSONObject().put("device_verification_enabled", store.deviceVerification));
            case "session":
                return signIn(body);
            case "email/verify":
                return emailCode(body);
            case "email/resend":
                return resend(body);
            case "verify":
                return verifyEmail(body);
            case "mfa/verify":
                return mfa(body);
            case "password/start":
                return startReset(body);
            case "password/verify":
                return finishReset(body);
            case "cancel":
                store.challenges.remove(body.optString("token"));
                return Reply.ok(new JSONObject().put("ok", true));
            default:
                throw Reply.fail(404, "NOT_FOUND");
        }
    }

    private Reply signIn(JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        JSONObject identity = store.identities.get(email);
        // Addresses the portal does not know sign in at their company with username and password.
        if (identity == null) throw Reply.fail(503, "EMAIL_SIGN_IN_UNAVAILABLE");
        if (!identity.getString("password").equals(body.optString("password"))) throw Reply.fail(401, "INVALID_CREDENTIALS");
        JSONObject context = new JSONObject().put("device_name", body.optString("device_name", "Staff app"))
                .put("client", body.optString("client", ""));
        if (!identity.optBoolean("verified")) return challenge("verify_email", identity, context);
        JSONObject trusted = trustedByToken(body.optString("trusted_device_token", null), email);
        if (trusted != null) trusted.put("last_used_at", Store.now());
        return advance(identity, context.put("device_checked", trusted != null || !store.deviceVerification
                || !"android".equals(context.optString("client"))));
    }

    /** The next step after a proven password: a device check, the authenticator, then the account or company. */
    private Reply advance(JSONObject identity, JSONObject context) throws Exception {
        if (!context.optBoolean("device_checked")) return challenge("email_code", identity, context);
        if (identity.has("mfa_secret") && !context.optBoolean("mfa_checked")) return challenge("staff_mfa", identity, context);
        JSONObject reply = finish(identity, context.optBoolean("mfa_checked"));
        if (context.has("trusted_device")) reply.put("trusted_device", context.getJSONObject("trusted_device"));
        return Reply.ok(reply);
    }

    /** A company session for the first company the person works at, or else their account. */
    private JSONObject finish(JSONObject identity, boolean mfaChecked) throws Exception {
        JSONObject companies = identity.getJSONObject("companies");
        Iterator<String> slugs = companies.keys();
        if (slugs.hasNext()) {
            Store.Company company = store.companies.get(slugs.next());
            String role = companies.getString(company.slug());
            String token = store.openSession(company, identity.getString("email"), role, identity.getString("email"));
            return new JSONObject().put("kind", "session").put("session_token", token).put("company", new JSONObject()
                    .put("slug", company.slug()).put("name", company.info.getString("name")).put("legacy", company.legacy()));
        }
        return new JSONObject().put("kind", "account").put("account_token", openAccount(identity, mfaChecked));
    }

    /** An account session; it counts as verified when the sign-in that opened it passed the authenticator. */
    String openAccount(JSONObject identity, boolean mfaChecked) throws Exception {
        String token = "acct_" + StandInBackend.token(24);
        store.accountTokens.put(token, identity.getString("email"));
        identity.put("mfa_verified", mfaChecked);
        return token;
    }

    private Reply challenge(String kind, JSONObject identity, JSONObject context) throws Exception {
        String token = "ch_" + StandInBackend.token(24);
        JSONObject challenge = new JSONObject().put("kind", kind).put("email", identity == null ? "" : identity.getString("email"))
                .put("context", context).put("attempts", 0).put("sends", 0)
                .put("expires_at", Instant.now().plusSeconds(CODE_LIFETIME_SECONDS).toString());
        store.challenges.put(token, challenge);
        if (!kind.equals("staff_mfa")) mail(challenge);
        JSONObject reply = new JSONObject().put("kind", kind).put("challenge_token", token);
        if (!kind.equals("staff_mfa")) reply.put("email_hint", hint(challenge.getString("email"))).put("resend_after", resendAfter());
        return Reply.ok(reply);
    }

    private int resendAfter() throws Exception {
        return Integer.getInteger("backend.resendAfter", 30);
    }

    private void mail(JSONObject challenge) throws Exception {
        String code = StandInBackend.digits(6);
        challenge.put("code", code).put("sent_at", Instant.now().toString()).put("sends", challenge.getInt("sends") + 1);
        // Unknown addresses get a sign-in challenge too, so the answer does not tell who has an
        // account; no mail goes out. A re-check always goes to the signed-in person's address.
        if (store.identities.containsKey(challenge.getString("email")) || challenge.getString("kind").equals("email_reauth")) store.server.send(challenge.getString("email"), challenge.getString("kind"), code);
    }

    private static String hint(String email) throws Exception {
        int at = email.indexOf('@');
        return at <= 1 ? email : email.charAt(0) + "•••" + email.substring(at);
    }

    /** The live challenge of this kind; throws for an unknown, expired or locked one. */
    private JSONObject open(JSONObject body, String kind) throws Exception {
        JSONObject challenge = store.challenges.get(body.optString("challenge_token"));
        if (challenge == null || !challenge.getString("kind").equals(kind)) throw Reply.fail(400, "SIGN_IN_EXPIRED");
        if (Instant.parse(challenge.getString("expires_at")).isBefore(Instant.now())) {
            store.challenges.remove(body.optString("challenge_token"));
            throw Reply.fail(400, "SIGN_IN_EXPIRED");
        }
        if (challenge.getInt("attempts") >= MAX_ATTEMPTS) throw Reply.fail(429, "EMAIL_VERIFICATION_LOCKED");
        return challenge;
    }

    private void checkCode(JSONObject challenge, String code, String wrong) throws Exception {
        if (!challenge.optString("code").equals(code)) {
            challenge.put("attempts", challenge.getInt("attempts") + 1);
            throw Reply.fail(400, challenge.getInt("attempts") >= MAX_ATTEMPTS ? "EMAIL_VERIFICATION_LOCKED" : wrong);
        }
    }

    private Reply emailCode(JSONObject body) throws Exception {
        JSONObject challenge = open(body, "email_code");
        checkCode(challenge, body.optString("code"), "INVALID_EMAIL_CODE");
        store.challenges.remove(body.optString("challenge_token"));
        JSONObject identity = store.identities.get(challenge.getString("email"));
        JSONObject context = challenge.getJSONObject("context").put("device_checked", true);
        if (body.optBoolean("trust_device")) {
            String id = "TD-" + StandInBackend.token(16);
            String token = "tdt_" + StandInBackend.token(32);
            store.trustedDevices.put(id, new JSONObject().put("id", id).put("token", token).put("email", identity.getString("email"))
                    .put("label", context.optString("device_name")).put("last_used_at", Store.now()));
            context.put("trusted_device", new JSONObject().put("id", id).put("token", token).put("label", context.optString("device_name")));
        }
        return advance(identity, context);
    }

    private Reply resend(JSONObject body) throws Exception {
        JSONObject challenge = open(body, "email_code");
        if (Instant.parse(challenge.getString("sent_at")).plusSeconds(resendAfter()).isAfter(Instant.now())) {
            throw Reply.fail(429, "EMAIL_CODE_COOLDOWN");
        }
        if (challenge.getInt("sends") >= MAX_SENDS) throw Reply.fail(429, "EMAIL_CODE_LIMITED");
        mail(challenge);
        return Reply.ok(new JSONObject().put("kind", "email_code").put("challenge_token", body.optString("challenge_token"))
                .put("email_hint", hint(challenge.getString("email"))).put("resend_after", resendAfter()));
    }

    private Reply verifyEmail(JSONObject body) throws Exception {
        JSONObject challenge = open(body, "verify_email");
        checkCode(challenge, body.optString("code"), "INVALID_EMAIL_CODE");
        JSONObject identity = store.identities.get(challenge.getString("email"));
        String password = body.optString("password");
        if (password.length() < 12 || password.equals(identity.getString("password"))) throw Reply.fail(400, "CHOOSE_PERSONAL_PASSWORD");
        store.challenges.remove(body.optString("challenge_token"));
        identity.put("password", password).put("verified", true);
        // Proving the mailbox also proves this device for this sign-in.
        return advance(identity, challenge.getJSONObject("context").put("device_checked", true));
    }

    private Reply mfa(JSONObject body) throws Exception {
        JSONObject challenge = store.challenges.get(body.optString("challenge_token"));
        if (challenge == null || !challenge.getString("kind").equals("staff_mfa")
                || Instant.parse(challenge.getString("expires_at")).isBefore(Instant.now())) throw Reply.fail(400, "SIGN_IN_EXPIRED");
        if (challenge.getInt("attempts") >= MAX_ATTEMPTS) throw Reply.fail(429, "MFA_TEMPORARILY_LOCKED");
        JSONObject identity = store.identities.get(challenge.getString("email"));
        if (!authenticator(identity, body.optString("code"))) {
            challenge.put("attempts", challenge.getInt("attempts") + 1);
            throw Reply.fail(400, "INVALID_VERIFICATION_CODE");
        }
        store.challenges.remove(body.optString("challenge_token"));
        JSONObject context = challenge.getJSONObject("context");
        String account = context.optString("account_token", null);
        if (account != null) {
            identity.put("mfa_verified", true);
            return Reply.ok(new JSONObject().put("kind", "account").put("account_token", account));
        }
        return advance(identity, context.put("mfa_checked", true));
    }

    /** A current authenticator code (RFC 6238, 30 s steps, one step either side) or an unused recovery code. */
    static boolean authenticator(JSONObject identity, String code) throws Exception {
        String secret = identity.optString("mfa_secret", "");
        if (secret.isEmpty()) return false;
        JSONArray recovery = identity.optJSONArray("recovery_codes");
        for (int i = 0; recovery != null && i < recovery.length(); i++) {
            if (recovery.getString(i).equalsIgnoreCase(code.trim())) {
                recovery.remove(i);
                return true;
            }
        }
        long step = Instant.now().getEpochSecond() / 30;
        for (long offset = -1; offset <= 1; offset++) {
            if (totp(secret, step + offset).equals(code.trim())) return true;
        }
        return false;
    }

    static String totp(String base32Secret, long step) throws Exception {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0xf;
            int value = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format(Locale.ROOT, "%06d", value % 1_000_000);
        } catch (java.security.GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    private static byte[] base32(String text) throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.toUpperCase(Locale.ROOT).replace("=", "").toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    private Reply startReset(JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        JSONObject identity = store.identities.get(email);
        return challenge("reset_password", identity == null ? new JSONObject().put("email", email) : identity, new JSONObject());
    }

    private Reply finishReset(JSONObject body) throws Exception {
        JSONObject challenge = open(body, "reset_password");
        checkCode(challenge, body.optString("code"), "INVALID_EMAIL_CODE");
        String password = body.optString("password");
        if (password.length() < 12) throw Reply.fail(400, "CHOOSE_PERSONAL_PASSWORD");
        store.challenges.remove(body.optString("challenge_token"));
        store.identities.get(challenge.getString("email")).put("password", password).put("verified", true);
        return Reply.ok(new JSONObject().put("ok", true));
    }

    private JSONObject trustedByToken(String token, String email) throws Exception {
        if (token == null) return null;
        for (JSONObject device : store.trustedDevices.values()) {
            if (device.getString("token").equals(token) && device.getString("email").equals(email)) return device;
        }
        return null;
    }

    /** The trusted sign-in devices of one person, as the lists show them. */
    JSONObject devicesOf(String email) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject device : store.trustedDevices.values()) {
            if (device.getString("email").equals(email)) {
                list.put(new JSONObject().put("id", device.getString("id")).put("label", device.getString("label"))
                        .put("last_used_at", device.getString("last_used_at")));
            }
        }
        return new JSONObject().put("devices", list);
    }

    /** Revokes one of this person's devices, or all with "all"; 404 for a device that is not theirs. */
    void revoke(String email, String id) throws Exception {
        boolean found = false;
        for (Iterator<JSONObject> all = store.trustedDevices.values().iterator(); all.hasNext(); ) {
            JSONObject device = all.next();
            if (device.getString("email").equals(email) && (id.equals("all") || device.getString("id").equals(id))) {
                all.remove();
                found = true;
            }
        }
        if (!found && !id.equals("all")) throw Reply.fail(404, "TRUSTED_DEVICE_NOT_FOUND");
    }

    private Reply account(StandInBackend.Request request, String operation) throws Exception {
        String token = request.bearer();
        String email = token == null ? null : store.accountTokens.get(token);
        if (email == null) throw Reply.fail(401, "ACCOUNT_SIGN_IN_REQUIRED");
        JSONObject identity = store.identities.get(email);
        JSONObject body = request.json();
        if (operation.equals("account") && request.method.equals("DELETE")) {
            store.accountTokens.remove(token);
            return Reply.ok(new JSONObject().put("ok", true));
        }
        if (operation.equals("account")) return Reply.ok(view(identity));
        if (operation.equals("account/mfa/setup")) {
            String secret = base32Secret();
            identity.put("pending_mfa_secret", secret);
            JSONObject context = new JSONObject().put("account_token", token);
            store.challenges.put("ch_" + secret, new JSONObject().put("kind", "mfa_setup").put("email", email).put("context", context));
            return Reply.ok(new JSONObject().put("challenge_token", "ch_" + secret).put("secret", secret)
                    .put("otp_uri", "otpauth://totp/Devicavo:" + email + "?secret=" + secret + "&issuer=Devicavo"));
        }
        if (operation.equals("account/mfa/setup/verify")) {
            JSONObject challenge = store.challenges.get(body.optString("challenge_token"));
            String secret = identity.optString("pending_mfa_secret", "");
            if (challenge == null || !challenge.getString("kind").equals("mfa_setup") || secret.isEmpty()) throw Reply.fail(400, "SIGN_IN_EXPIRED");
            JSONObject trial = new JSONObject().put("mfa_secret", secret);
            if (!authenticator(trial, body.optString("code"))) throw Reply.fail(400, "INVALID_VERIFICATION_CODE");
            store.challenges.remove(body.optString("challenge_token"));
            JSONArray codes = new JSONArray();
            for (int i = 0; i < 8; i++) codes.put(StandInBackend.token(6).toUpperCase(Locale.ROOT));
            identity.remove("pending_mfa_secret");
            identity.put("mfa_secret", secret).put("recovery_codes", new JSONArray(codes.toString())).put("mfa_verified", true);
            return Reply.ok(new JSONObject().put("kind", "account").put("account_token", token).put("recovery_codes", codes));
        }
        if (operation.equals("account/mfa/start")) {
            return challenge("staff_mfa", identity, new JSONObject().put("account_token", token));
        }
        if (operation.equals("account/continue")) {
            if (identity.has("mfa_secret") && !identity.optBoolean("mfa_verified")) throw Reply.fail(403, "STAFF_MFA_REQUIRED");
            if (identity.getJSONObject("companies").length() == 0) throw Reply.fail(403, "FORBIDDEN");
            return Reply.ok(finish(identity, identity.optBoolean("mfa_verified")));
        }
        if (operation.startsWith("account/invitations/")) return invitation(identity, operation.substring(20), body, token);
        if (operation.startsWith("account/applications/")) return application(identity, operation.substring(21), body);
        if (operation.equals("account/trusted-devices")) return Reply.ok(devicesOf(email));
        if (operation.startsWith("account/trusted-devices/")) {
            if (identity.optLong("reauth_until") < Instant.now().getEpochSecond()) throw Reply.fail(403, "EMAIL_REAUTH_REQUIRED");
            revoke(email, operation.substring(24, operation.length() - "/revoke".length()));
            return Reply.ok(new JSONObject().put("ok", true));
        }
        if (operation.equals("account/email/start")) return challenge("email_reauth", identity, new JSONObject());
        if (operation.equals("account/email/verify")) {
            JSONObject challenge = open(body, "email_reauth");
            checkCode(challenge, body.optString("code"), "INVALID_EMAIL_CODE");
            store.challenges.remove(body.optString("challenge_token"));
            identity.put("reauth_until", Instant.now().getEpochSecond() + REAUTH_SECONDS);
            return Reply.ok(new JSONObject().put("ok", true));
        }
        throw Reply.fail(404, "NOT_FOUND");
    }

    /** Starts an email re-check for a company session's person: mails a code, answers with the challenge. */
    Reply startReauth(JSONObject identityOrStaff) throws Exception {
        return challenge("email_reauth", identityOrStaff, new JSONObject());
    }

    /** Checks a re-check code; true once the code matches. */
    void finishReauth(JSONObject body) throws Exception {
        JSONObject challenge = open(body, "email_reauth");
        checkCode(challenge, body.optString("code"), "INVALID_EMAIL_CODE");
        store.challenges.remove(body.optString("challenge_token"));
    }

    private Reply invitation(JSONObject identity, String id, JSONObject body, String token) throws Exception {
        JSONArray invitations = identity.getJSONArray("invitations");
        for (int i = 0; i < invitations.length(); i++) {
            JSONObject invitation = invitations.getJSONObject(i);
            if (!invitation.getString("id").equals(id)) continue;
            invitations.remove(i);
            if (body.optBoolean("accept")) identity.getJSONObject("companies").put(invitation.getString("company"), invitation.getString("role"));
            return Reply.ok(new JSONObject().put("kind", "account").put("account_token", token));
        }
        throw Reply.fail(404, "INVITATION_UNAVAILABLE");
    }

    private Reply application(JSONObject identity, String id, JSONObject body) throws Exception {
        JSONArray applications = identity.getJSONArray("applications");
        for (int i = 0; i < applications.length(); i++) {
            JSONObject application = applications.getJSONObject(i);
            if (!application.getString("id").equals(id)) continue;
            if (!"PENDING".equals(application.getString("status")) || application.getInt("revision") != body.optInt("expected_revision", -1)) {
                throw Reply.fail(409, "APPLICATION_CHANGED");
            }
            String name = body.optString("company_name").trim();
            String phone = body.optString("contact_phone").trim();
            if (name.length() < 2 || name.length() > 80 || !phone.matches("\\+?[0-9 ]{7,20}")) throw Reply.fail(400, "INVALID_APPLICATION");
            application.put("company_name", name).put("contact_phone", phone).put("revision", application.getInt("revision") + 1);
            return Reply.ok(new JSONObject().put("application", application));
        }
        throw Reply.fail(404, "NOT_FOUND");
    }

    private JSONObject view(JSONObject identity) throws Exception {
        JSONArray invitations = new JSONArray();
        JSONArray pending = identity.getJSONArray("invitations");
        for (int i = 0; i < pending.length(); i++) {
            JSONObject invitation = pending.getJSONObject(i);
            Store.Company company = store.companies.get(invitation.getString("company"));
            invitations.put(new JSONObject().put("id", invitation.getString("id")).put("company_name", company.info.getString("name"))
                    .put("role", invitation.getString("role")));
        }
        JSONArray companies = new JSONArray();
        for (Iterator<String> slugs = identity.getJSONObject("companies").keys(); slugs.hasNext(); ) {
            Store.Company company = store.companies.get(slugs.next());
            companies.put(new JSONObject().put("slug", company.slug()).put("name", company.info.getString("name")));
        }
        boolean mfa = identity.has("mfa_secret");
        return new JSONObject().put("email", identity.getString("email")).put("mfa_enabled", mfa).put("mfa_required", mfa || identity.optBoolean("mfa_required"))
                .put("mfa_verified", identity.optBoolean("mfa_verified")).put("verification_method", store.deviceVerification ? "email_code" : "password")
                .put("applications", identity.getJSONArray("applications")).put("invitations", invitations).put("companies", companies);
    }

    private static String base32Secret() throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder secret = new StringBuilder();
        java.security.SecureRandom random = new java.security.SecureRandom();
        for (int i = 0; i < 16; i++) secret.append(alphabet.charAt(random.nextInt(32)));
        return secret.toString();
    }
}
