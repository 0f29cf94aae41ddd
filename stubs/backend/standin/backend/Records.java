// Part of the stand-in backend (see StandInBackend): customer enrollments and their documents,
// provisioning, devices and their controls, and the records view over both.
package standin.backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

final class Records {
    static final int MAX_DOCUMENT = 12 * 1024 * 1024;
    static final Set<String> DOCUMENT_TYPES = Set.of("front_national_id", "back_national_id", "agreement_document",
            "extra_document_1", "extra_document_2", "guarantor_agreement");
    private static final Set<String> REQUIRED = Set.of("front_national_id", "back_national_id", "agreement_document");
    private static final Set<String> COMMANDS = Set.of("lock", "unlock", "sync", "grace", "release");
    private final Store store;
    /** Document bytes by form/type/version. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    Records(Store store) {
        this.store = store;
    }

    Reply handle(CompanyApi.Call call) throws Exception {
        String[] part = call.path.split("/");
        String method = call.request.method;
        if (call.is("GET", "admin/customer-enrollments")) return listForms(call);
        if (call.is("POST", "admin/customer-enrollments")) return saveDraft(call);
        if (part.length >= 3 && part[0].equals("admin") && part[1].equals("customer-enrollments")) {
            JSONObject form = form(call, part[2]);
            if (part.length == 3 && method.equals("GET")) return Reply.ok(new JSONObject().put("customer_enrollment", formView(call.company, form)));
            if (part.length == 5 && part[3].equals("documents") && method.equals("PUT")) return upload(call, form, part[4]);
            if (part.length == 6 && part[3].equals("documents") && part[5].equals("download") && method.equals("GET")) return download(form, part[4], call);
            if (part.length == 4 && part[3].equals("finalize") && method.equals("POST")) return finalizeForm(call, form);
        }
        if (call.is("POST", "admin/provisioning-workflows")) return workflow(call);
        if (method.equals("POST") && part.length == 4 && part[0].equals("admin") && part[1].equals("enrollments") && part[3].equals("regenerate-qr")) {
            return regenerate(call, device(call, part[2]));
        }
        if (call.is("GET", "admin/devices")) return listDevices(call);
        if (call.is("POST", "device-control")) return control(call);
        if (part.length >= 3 && part[0].equals("admin") && part[1].equals("devices")) return deviceRoute(call, device(call, part[2]), part);
        if (call.is("GET", "admin/records")) return listRecords(call);
        if (part.length >= 4 && part[0].equals("admin") && part[1].equals("records")) return recordRoute(call, part);
        throw Reply.fail(404, "NOT_FOUND");
    }

    // ---- customer enrollments ----

    private JSONObject form(CompanyApi.Call call, String id) {
        JSONObject form = call.company.forms.get(id);
        if (form == null || form.optBoolean("deleted")) throw Reply.fail(404, "CUSTOMER_ENROLLMENT_NOT_FOUND");
        return form;
    }

    private static void activity(JSONObject item, String action, String actor, String reason) throws Exception {
        JSONArray list = item.optJSONArray("activity");
        if (list == null) item.put("activity", list = new JSONArray());
        list.put(new JSONObject().put("action", action).put("actor", actor).put("created_at", Store.now())
                .put("reason", reason == null ? JSONObject.NULL : reason));
    }

    private Reply listForms(CompanyApi.Call call) throws Exception {
        String search = call.request.query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        String status = call.request.query.getOrDefault("status", "");
        int limit = Math.max(1, Math.min(50, Integer.parseInt(call.request.query.getOrDefault("limit", "20"))));
        JSONArray items = new JSONArray();
        for (JSONObject form : newestFirst(call.company.forms.values())) {
            if (form.optBoolean("deleted") || !form.isNull("archived_at")) continue;
            if (!status.isEmpty() && !status.equals(form.getString("status"))) continue;
            if (!search.isEmpty() && !matches(search, form, "form_id", "customer_name", "contact_number", "product_imei")) continue;
            if (items.length() < limit) items.put(new JSONObject().put("form_id", form.getString("form_id"))
                    .put("customer_name", form.optString("customer_name")).put("product_model", form.optString("product_model"))
                    .put("status", form.getString("status")).put("updated_at", form.getString("updated_at")));
        }
        return Reply.ok(new JSONObject().put("items", items));
    }

    private static List<JSONObject> newestFirst(java.util.Collection<JSONObject> values) {
        List<JSONObject> list = new ArrayList<>(values);
        java.util.Collections.reverse(list);
        return list;
    }

    private static boolean matches(String search, JSONObject item, String... fields) {
        for (String field : fields) if (item.optString(field).toLowerCase(Locale.ROOT).contains(search)) return true;
        return false;
    }

    /** Creates the draft, or updates the draft with the same request_key or form_id. */
    private Reply saveDraft(CompanyApi.Call call) throws Exception {
        JSONObject body = call.request.json();
        String key = body.optString("request_key");
        JSONObject form = null;
        for (JSONObject existing : call.company.forms.values()) {
            if (!existing.optBoolean("deleted") && (existing.optString("request_key").equals(key)
                    || existing.getString("form_id").equals(body.optString("form_id", "-")))) form = existing;
        }
        if (form != null && !"DRAFT".equals(form.getString("status"))) return Reply.ok(new JSONObject().put("customer_enrollment", formView(call.company, form)));
        String name = body.optString("customer_name").trim();
        if (!key.matches("[0-9a-fA-F-]{36}") || name.length() < 2 || name.length() > 120 || body.optString("nic").trim().length() < 5
                || body.optString("contact_number").trim().length() < 7 || !body.optString("imei").matches("[0-9]{15}")
                || body.optString("address").trim().length() < 5 || body.optString("model").trim().isEmpty()) {
            throw Reply.fail(400, "INVALID_CUSTOMER_ENROLLMENT");
        }
        if (form == null) {
            String id;
            do id = "op" + StandInBackend.token(8).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "").concat("000000").substring(0, 6);
            while (call.company.forms.containsKey(id));
            form = new JSONObject().put("form_id", id).put("request_key", key).put("status", "DRAFT").put("revision", 1).put("archive_revision", 1)
                    .put("archived_at", JSONObject.NULL).put("created_at", Store.now()).put("documents", new JSONObject())
                    .put("guarantor_required", call.company.info.optBoolean("guarantor_required")).put("created_by", call.actor());
            call.company.forms.put(id, form);
            activity(form, "created", call.actor(), null);
        }
        for (String field : new String[]{"customer_name", "nic", "contact_number", "province", "district", "city", "address", "note"}) {
            form.put(field, body.optString(field, "").trim());
        }
        form.put("product_brand", body.optString("brand")).put("product_model", body.optString("model").trim()).put("product_imei", body.optString("imei"))
                .put("payment_plan", body.opt("payment_plan") == null ? JSONObject.NULL : body.opt("payment_plan"))
                .put("guarantor", body.has("guarantor") ? body.opt("guarantor") : JSONObject.NULL).put("updated_at", Store.now());
        return Reply.ok(new JSONObject().put("customer_enrollment", formView(call.company, form)));
    }

    private Reply upload(CompanyApi.Call call, JSONObject form, String type) throws Exception {
        if (!DOCUMENT_TYPES.contains(type)) throw Reply.fail(404, "NOT_FOUND");
        byte[] data = call.request.body;
        if (data.length > MAX_DOCUMENT) throw Reply.fail(413, "CUSTOMER_ENROLLMENT_DOCUMENT_TOO_LARGE");
        String mime = String.valueOf(call.request.header("Content-Type"));
        if (data.length == 0 || !(mime.startsWith("image/") || mime.equals("application/pdf"))) {
            throw Reply.fail(415, "CUSTOMER_ENROLLMENT_DOCUMENT_UNSUPPORTED");
        }
        String reason = decode(call.request.header("X-Change-Reason"));
        if (!"DRAFT".equals(form.getString("status")) && (reason == null || reason.trim().length() < 3)) throw Reply.fail(400, "CHANGE_REASON_REQUIRED");
        JSONObject documents = form.getJSONObject("documents");
        JSONObject document = documents.optJSONObject(type);
        int version = document == null ? 1 : document.getInt("document_version") + 1;
        String name = decode(call.request.header("X-File-Name"));
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        JSONObject entry = new JSONObject().put("document_version", version).put("uploaded_by", call.actor()).put("created_at", Store.now())
                .put("change_reason", reason == null ? JSONObject.NULL : reason).put("sha256", sha).put("mime_type", mime)
                .put("original_file_name", name == null ? type : name);
        JSONArray versions = document == null ? new JSONArray() : document.getJSONArray("versions");
        versions.put(entry);
        documents.put(type, new JSONObject().put("document_type", type).put("document_version", version).put("original_file_name", entry.get("original_file_name"))
                .put("uploaded_by", call.actor()).put("updated_at", Store.now()).put("mime_type", mime).put("sha256", sha).put("versions", versions));
        files.put(form.getString("form_id") + "/" + type + "/" + version, data);
        form.put("updated_at", Store.now());
        if (version > 1) activity(form, "document_replaced", call.actor(), reason);
        return Reply.ok(new JSONObject().put("document", documents.getJSONObject(type)));
    }

    private static String decode(String header) {
        return header == null ? null : URLDecoder.decode(header, StandardCharsets.UTF_8);
    }

    private Reply download(JSONObject form, String type, CompanyApi.Call call) {
        byte[] data = files.get(form.optString("form_id") + "/" + type + "/" + call.request.query.getOrDefault("version", ""));
        if (data == null) throw Reply.fail(404, "DOCUMENT_NOT_FOUND");
        JSONObject document = form.optJSONObject("documents").optJSONObject(type);
        String mime = document == null ? "application/octet-stream" : document.optString("mime_type");
        return Reply.bytes(data, mime);
    }

    private Reply finalizeForm(CompanyApi.Call call, JSONObject form) throws Exception {
        if (!"DRAFT".equals(form.getString("status"))) return Reply.ok(new JSONObject().put("customer_enrollment", formView(call.company, form)));
        JSONObject body = call.request.json();
        for (String type : REQUIRED) {
            if (!form.getJSONObject("documents").has(type)) throw Reply.fail(409, "CUSTOMER_ENROLLMENT_DOCUMENTS_MISSING");
        }
        if (form.optBoolean("guarantor_required") && form.isNull("guarantor")) throw Reply.fail(409, "GUARANTOR_REQUIRED");
        if (!same(body.opt("expected_payment_plan"), form.opt("payment_plan")) || !same(body.opt("expected_guarantor"), form.opt("guarantor"))) {
            throw Reply.fail(409, "CUSTOMER_ENROLLMENT_CHANGED");
        }
        if (!call.company.legacy() && store.licenses(call.company).getInt("available") < 1) throw Reply.fail(409, "NO_LICENSES_AVAILABLE");
        form.put("status", "PENDING_REVIEW").put("submitted_at", Store.now()).put("updated_at", Store.now());
        activity(form, "submitted", call.actor(), null);
        return Reply.ok(new JSONObject().put("customer_enrollment", formView(call.company, form)));
    }

    private static boolean same(Object left, Object right) {
        if (left == null || left == JSONObject.NULL) return right == null || right == JSONObject.NULL;
        if (right == null || right == JSONObject.NULL) return false;
        return left.toString().equals(right.toString());
    }

    JSONObject formView(Store.Company company, JSONObject form) throws Exception {
        JSONObject view = new JSONObject(form.toString());
        view.remove("request_key");
        JSONArray documents = new JSONArray();
        JSONObject byType = form.getJSONObject("documents");
        for (String type : new String[]{"front_national_id", "back_national_id", "agreement_document", "extra_document_1", "extra_document_2", "guarantor_agreement"}) {
            if (byType.has(type)) documents.put(byType.getJSONObject(type));
        }
        view.put("documents", documents);
        JSONArray linked = new JSONArray();
        for (JSONObject device : company.devices.values()) {
            if (device.getString("form_id").equals(form.getString("form_id"))) {
                linked.put(new JSONObject().put("enrollment_id", device.getString("enrollment_id")).put("desired_state", device.opt("desired_state")));
            }
        }
        view.put("linked_devices", linked);
        return view;
    }

    // ---- provisioning ----

    private Reply workflow(CompanyApi.Call call) throws Exception {
        JSONObject body = call.request.json();
        JSONObject form = form(call, body.optString("sale_reference"));
        if (!"PENDING_REVIEW".equals(form.getString("status"))) throw Reply.fail(409, "CUSTOMER_ENROLLMENT_NOT_SUBMITTED");
        for (JSONObject device : call.company.devices.values()) {
            if (device.getString("form_id").equals(form.getString("form_id")) && device.isNull("desired_state")) {
                return Reply.ok(workflowView(call, device, body.optString("api_base_url", call.base)));
            }
        }
        if (!call.company.legacy() && store.licenses(call.company).getInt("available") < 1) throw Reply.fail(409, "NO_LICENSES_AVAILABLE");
        String id = "en" + StandInBackend.token(12).replaceAll("[^A-Za-z0-9]", "x");
        JSONObject device = new JSONObject().put("enrollment_id", id).put("form_id", form.getString("form_id"))
                .put("customer_name", form.optString("customer_name")).put("customer_phone", form.optString("contact_number"))
                .put("imei", form.optString("product_imei")).put("device_model", (body.optString("oem_brand", form.optString("product_brand")) + " "
                        + body.optString("oem_model", form.optString("product_model"))).trim())
                .put("management_provider", "lab_custom_dpc").put("desired_state", JSONObject.NULL).put("revision", 1).put("archive_revision", 1)
                .put("archived_at", JSONObject.NULL).put("updated_at", Store.now()).put("last_heartbeat_at", JSONObject.NULL)
                .put("last_seen_at", JSONObject.NULL).put("created_at", Store.now());
        call.company.devices.put(id, device);
        issueCode(device, body.optInt("expires_in_minutes", 30));
        audit(device, "setup_created", call.actor(), null);
        return Reply.ok(workflowView(call, device, body.optString("api_base_url", call.base)));
    }

    private static void issueCode(JSONObject device, int minutes) throws Exception {
        device.put("one_time_code", StandInBackend.digits(8)).put("code_expires_at", Instant.now().plus(Duration.ofMinutes(minutes)).toString());
    }

    private static JSONObject workflowView(CompanyApi.Call call, JSONObject device, String apiBase) throws Exception {
        String code = device.getString("one_time_code");
        String installUrl = "https://api.vendor.example/downloads/guard.apk";
        String activation = new JSONObject().put("type", "kulunupay_guard_activation").put("version", 2).put("activation_code", code)
                .put("api_base_url", apiBase).toString();
        return new JSONObject().put("enrollment_id", device.getString("enrollment_id")).put("workflow_kind", "lab_qr")
                .put("provider_status", "READY").put("control_mode", "device_owner")
                .put("sale_record", new JSONObject().put("enrollment_status", "AWAITING_DEVICE"))
                .put("provisioning_session", new JSONObject().put("provisioning_qr_status", "ACTIVE")
                        .put("expires_at", device.getString("code_expires_at")).put("api_base_url", call.base))
                .put("enrollment_plan", new JSONObject().put("summary", "Set up " + device.optString("device_model") + " for " + device.optString("customer_name")))
                .put("install_url", installUrl).put("install_qr_svg", svg(installUrl)).put("one_time_code", code).put("qr_svg", svg(activation));
    }

    /** A QR code drawn as SVG, one square per dark module. */
    static String svg(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        StringBuilder out = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ")
                .append(matrix.getWidth()).append(' ').append(matrix.getHeight()).append("\"><rect width=\"100%\" height=\"100%\" fill=\"#fff\"/><path fill=\"#000\" d=\"");
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) if (matrix.get(x, y)) out.append('M').append(x).append(' ').append(y).append("h1v1h-1z");
        }
        return out.append("\"/></svg>").toString();
    }

    private Reply regenerate(CompanyApi.Call call, JSONObject device) throws Exception {
        call.requireAdmin();
        JSONObject body = call.request.json();
        if (body.optString("reason").trim().length() < 3) throw Reply.fail(400, "REASON_REQUIRED");
        if (!device.isNull("desired_state")) throw Reply.fail(409, "ENROLLMENT_ALREADY_BOUND");
        issueCode(device, body.optInt("expires_in_minutes", 30));
        audit(device, "setup_code_regenerated", call.actor(), body.optString("reason"));
        return Reply.ok(workflowView(call, device, call.base));
    }

    // ---- devices ----

    private JSONObject device(CompanyApi.Call call, String id) {
        JSONObject device = call.company.devices.get(id);
        if (device == null) throw Reply.fail(404, "DEVICE_NOT_FOUND");
        return device;
    }

    private static void audit(JSONObject device, String action, String actor, String reason) throws Exception {
        JSONArray list = device.optJSONArray("device_activity");
        if (list == null) device.put("device_activity", list = new JSONArray());
        list.put(new JSONObject().put("action", action).put("requested_by", actor).put("actor", actor).put("created_at", Store.now())
                .put("reason", reason == null ? JSONObject.NULL : reason));
        device.put("updated_at", Store.now());
    }

    private Reply listDevices(CompanyApi.Call call) throws Exception {
        String search = call.request.query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        int limit = Math.max(1, Math.min(50, Integer.parseInt(call.request.query.getOrDefault("limit", "50"))));
        JSONArray items = new JSONArray();
        for (JSONObject device : newestFirst(call.company.devices.values())) {
            if (!device.isNull("archived_at")) continue;
            if (!search.isEmpty() && !matches(search, device, "enrollment_id", "customer_name", "customer_phone", "imei", "form_id")) continue;
            if (items.length() < limit) items.put(deviceView(device));
        }
        return Reply.ok(new JSONObject().put("items", items));
    }

    private static JSONObject deviceView(JSONObject device) throws Exception {
        JSONObject view = new JSONObject(device.toString());
        for (String secret : new String[]{"one_time_code", "code_expires_at", "experience", "location", "recovery_secret"}) view.remove(secret);
        // A managed phone out of contact for 48 hours needs a follow-up, and for 72 hours a review.
        if (!device.isNull("last_seen_at") && !device.isNull("desired_state") && !"RELEASED".equals(device.optString("desired_state"))) {
            long hours = Duration.between(Instant.parse(device.getString("last_seen_at")), Instant.now()).toHours();
            if (hours >= 48) view.put("experience_status", new JSONObject().put("stage", hours >= 72 ? "REVIEW_REQUIRED" : "FOLLOW_UP"));
        }
        JSONObject management = view.optJSONObject("management");
        if (management != null) {
            management.put("fresh", Instant.parse(management.getString("reported_at")).isAfter(Instant.now().minus(Duration.ofMinutes(15))));
        }
        return view;
    }

    private Reply deviceRoute(CompanyApi.Call call, JSONObject device, String[] part) throws Exception {
        String method = call.request.method;
        String tail = part.length > 3 ? part[3] : "";
        if (part.length == 3 && method.equals("GET")) return Reply.ok(deviceView(device));
        if (tail.equals("audit") && method.equals("GET")) {
            int limit = Math.max(1, Math.min(100, Integer.parseInt(call.request.query.getOrDefault("limit", "20"))));
            JSONArray items = new JSONArray();
            JSONArray all = device.optJSONArray("device_activity");
            for (int i = all == null ? -1 : all.length() - 1; i >= 0 && items.length() < limit; i--) items.put(all.get(i));
            return Reply.ok(new JSONObject().put("items", items));
        }
        if (tail.equals("experience")) return experience(call, device);
        if (tail.equals("offline-recovery") && method.equals("POST")) return recovery(call, device);
        if (tail.equals("location")) return location(call, device, part.length > 4 ? part[4] : "");
        if (tail.equals("identification")) return identification(call, device, part);
        throw Reply.fail(404, "NOT_FOUND");
    }

    /** Records a command for the phone; the phone applies it later, so it stays REQUESTED here. */
    private Reply control(CompanyApi.Call call) throws Exception {
        JSONObject body = call.request.json();
        JSONObject device = device(call, body.optString("enrollment_id"));
        String command = body.optString("command");
        String reason = body.optString("reason").trim();
        if (!COMMANDS.contains(command)) throw Reply.fail(400, "INVALID_COMMAND");
        if (reason.length() < 3) throw Reply.fail(400, "REASON_REQUIRED");
        if (command.equals("release")) call.requireAdmin();
        if ("RELEASED".equals(device.optString("desired_state"))) throw Reply.fail(409, "DEVICE_RELEASED");
        if (device.isNull("desired_state")) throw Reply.fail(409, "DEVICE_NOT_ACTIVATED");
        String state = switch (command) {
            case "lock" -> "RESTRICTED";
            case "unlock" -> "ACTIVE";
            case "grace" -> "GRACE";
            case "release" -> "RELEASED";
            default -> device.getString("desired_state");
        };
        JSONObject latest = new JSONObject().put("command_id", "cmd-" + store.number()).put("command", command).put("status", "REQUESTED")
                .put("reason", reason).put("requested_by", call.actor()).put("created_at", Store.now());
        device.put("desired_state", state).put("latest_command", latest).put("revision", device.getInt("revision") + 1);
        audit(device, command, call.actor(), reason);
        return Reply.ok(new JSONObject().put("status", "REQUESTED").put("command", latest).put("desired_state", state));
    }

    private Reply experience(CompanyApi.Call call, JSONObject device) throws Exception {
        call.requireAdmin();
        JSONObject current = device.optJSONObject("experience");
        if (current == null) {
            current = new JSONObject().put("revision", 1).put("supported", true)
                    .put("branding", new JSONObject().put("organization", call.company.info.getString("name")).put("title", "Payment reminder")
                            .put("message", "Please pay your instalment on time.").put("support_phone", "").put("show_logo", false).put("accent", "#1D4ED8"))
                    .put("reminders", new JSONObject().put("enabled", true).put("quiet_start", 21).put("quiet_end", 8).put("timezone", "Asia/Colombo")
                            .put("title", "Instalment due").put("message", "Your instalment is due soon."))
                    .put("offline_lock", new JSONObject().put("enabled", false).put("after_hours", 72))
                    .put("status", new JSONObject().put("delivery", "RECEIVED"));
            device.put("experience", current);
        }
        if (call.request.method.equals("GET")) return Reply.ok(current);
        JSONObject body = call.request.json();
        if (body.optInt("expected_revision", -1) != current.getInt("revision")) throw Reply.fail(409, "REVISION_CONFLICT");
        JSONObject reminders = body.optJSONObject("reminders");
        JSONObject offline = body.optJSONObject("offline_lock");
        JSONObject branding = body.optJSONObject("branding");
        String reason = body.optString("reason").trim();
        if (reminders == null || offline == null || branding == null || reason.length() < 8 || reason.length() > 240
                || reminders.optInt("quiet_start", -1) < 0 || reminders.optInt("quiet_start") > 23 || reminders.optInt("quiet_end", -1) < 0
                || reminders.optInt("quiet_end") > 23 || !branding.optString("accent").matches("#(6246C2|1D4ED8|0F766E|9A3412)")
                || offline.optInt("after_hours") < 72 || offline.optInt("after_hours") > 720
                || (offline.optBoolean("enabled") && !reminders.optBoolean("enabled"))) {
            throw Reply.fail(400, "INVALID_EXPERIENCE");
        }
        try {
            java.time.ZoneId.of(reminders.optString("timezone"));
        } catch (java.time.DateTimeException bad) {
            throw Reply.fail(400, "INVALID_EXPERIENCE");
        }
        JSONObject next = new JSONObject().put("revision", current.getInt("revision") + 1).put("supported", true).put("branding", branding)
                .put("reminders", reminders).put("offline_lock", offline).put("status", new JSONObject().put("delivery", "PENDING_DEVICE_CONFIRMATION"));
        device.put("experience", next);
        audit(device, "experience_changed", call.actor(), reason);
        return Reply.ok(next);
    }

    /** A recovery code for the challenge a locked, offline phone shows: HMAC of the challenge under the phone's secret. */
    private Reply recovery(CompanyApi.Call call, JSONObject device) throws Exception {
        call.requireAdmin();
        JSONObject body = call.request.json();
        String challenge = body.optString("challenge").trim().toUpperCase(Locale.ROOT);
        if (!challenge.matches("[A-Z0-9-]{6,40}") || body.optString("reason").trim().length() < 3) throw Reply.fail(400, "INVALID_RECOVERY_REQUEST");
        if (device.isNull("desired_state")) throw Reply.fail(409, "DEVICE_NOT_ACTIVATED");
        if (!device.has("recovery_secret")) device.put("recovery_secret", StandInBackend.token(32));
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(device.getString("recovery_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] digest = mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8));
        String code = String.format(Locale.ROOT, "%08d", (java.nio.ByteBuffer.wrap(digest).getInt() & 0x7fffffff) % 100_000_000);
        audit(device, "offline_recovery", call.actor(), body.optString("reason"));
        return Reply.ok(new JSONObject().put("recovery_code", code).put("challenge", challenge));
    }

    private Reply location(CompanyApi.Call call, JSONObject device, String action) throws Exception {
        JSONObject state = device.optJSONObject("location");
        if (state == null) device.put("location", state = new JSONObject().put("enabled", false).put("location", JSONObject.NULL));
        if (action.isEmpty() && call.request.method.equals("GET")) return Reply.ok(state);
        JSONObject body = call.request.json();
        String reason = body.optString("reason").trim();
        if (reason.length() < 3) throw Reply.fail(400, "REASON_REQUIRED");
        if (action.equals("request")) {
            if (!state.optBoolean("enabled")) throw Reply.fail(409, "LOCATION_DISABLED");
            state.put("status", "REQUESTED").put("requested_at", Store.now());
            audit(device, "location_requested", call.actor(), reason);
            return Reply.ok(state);
        }
        if (!action.equals("settings")) throw Reply.fail(404, "NOT_FOUND");
        call.requireAdmin();
        boolean enable = body.optBoolean("enabled");
        if (enable) {
            JSONObject agreement = body.optJSONObject("agreement");
            JSONObject form = call.company.forms.get(device.getString("form_id"));
            JSONObject document = form == null ? null : form.getJSONObject("documents").optJSONObject("agreement_document");
            if (agreement == null || document == null || !agreement.optBoolean("confirmed")
                    || !agreement.optString("form_id").equals(form.getString("form_id"))
                    || agreement.optInt("document_version") != document.getInt("document_version")
                    || !agreement.optString("sha256").equalsIgnoreCase(document.getString("sha256"))) {
                throw Reply.fail(409, "LOCATION_AGREEMENT_REQUIRED");
            }
        }
        state.put("enabled", enable).remove("status");
        audit(device, enable ? "location_enabled" : "location_disabled", call.actor(), reason);
        return Reply.ok(state);
    }

    /** Comparison codes: the phone shows the same six digits once it has answered; staff confirm they match. */
    private Reply identification(CompanyApi.Call call, JSONObject device, String[] part) throws Exception {
        String method = call.request.method;
        String id = device.getString("enrollment_id");
        if (part.length == 4 && method.equals("POST")) {
            if (device.isNull("desired_state")) throw Reply.fail(409, "IDENTIFICATION_PHONE_NOT_RESPONDED");
            String requestId = StandInBackend.token(24).substring(0, 32);
            JSONObject request = new JSONObject().put("request_id", requestId).put("enrollment_id", id).put("status", "PENDING")
                    .put("comparison_code", StandInBackend.digits(6)).put("expires_at", Instant.now().plusSeconds(120).toString())
                    .put("phone_responded", false).put("session", call.request.bearer());
            call.company.identifications.values().removeIf(other -> other.optString("enrollment_id").equals(id));
            call.company.identifications.put(requestId, request);
            return Reply.ok(identificationView(request));
        }
        JSONObject request = part.length >= 5 ? call.company.identifications.get(part[4]) : null;
        if (request == null || !request.getString("enrollment_id").equals(id)
                || Instant.parse(request.getString("expires_at")).isBefore(Instant.now())) throw Reply.fail(409, "IDENTIFICATION_EXPIRED_OR_REPLACED");
        if (!request.getString("session").equals(call.request.bearer())) throw Reply.fail(403, "IDENTIFICATION_SESSION_MISMATCH");
        if (part.length == 5 && method.equals("GET")) return Reply.ok(identificationView(request));
        if (part.length == 5 && method.equals("DELETE")) {
            call.company.identifications.remove(part[4]);
            return Reply.ok(new JSONObject().put("ok", true));
        }
        if (part.length == 6 && part[5].equals("confirm") && method.equals("POST")) {
            if (!request.getBoolean("phone_responded")) throw Reply.fail(409, "IDENTIFICATION_PHONE_NOT_RESPONDED");
            request.put("status", "CONFIRMED");
            audit(device, "identity_confirmed", call.actor(), null);
            return Reply.ok(identificationView(request));
        }
        throw Reply.fail(404, "NOT_FOUND");
    }

    private static JSONObject identificationView(JSONObject request) throws Exception {
        long left = Math.max(1, Duration.between(Instant.now(), Instant.parse(request.getString("expires_at"))).getSeconds());
        JSONObject view = new JSONObject().put("request_id", request.getString("request_id")).put("enrollment_id", request.getString("enrollment_id"))
                .put("status", request.getString("status")).put("remaining_seconds", left).put("phone_responded", request.getBoolean("phone_responded"));
        if (!"CONFIRMED".equals(request.getString("status"))) view.put("comparison_code", request.getString("comparison_code"));
        return view;
    }

    /** The phone fetched the pending comparison code of this device (the Guard app's side, which tests play). */
    boolean phoneResponds(Store.Company company, String enrollmentId) throws Exception {
        for (JSONObject request : company.identifications.values()) {
            if (request.getString("enrollment_id").equals(enrollmentId)) {
                request.put("phone_responded", true);
                return true;
            }
        }
        return false;
    }

    /** Guard on the phone reports its management state and push registration (the phone's side, which tests play); the first report activates the phone. */
    void guardReport(Store.Company company, String enrollmentId, String pushToken, JSONObject report) throws Exception {
        JSONObject device = company.devices.get(enrollmentId);
        String now = Store.now();
        device.put("management", new JSONObject().put("reported_at", now).put("report", report)).put("device_fcm_token", pushToken)
                .put("last_seen_at", now).put("last_heartbeat_at", now);
        if (device.isNull("desired_state")) device.put("desired_state", "ACTIVE").put("updated_at", now);
    }

    // ---- records ----

    private Reply listRecords(CompanyApi.Call call) throws Exception {
        Map<String, String> q = call.request.query;
        boolean devices = "device".equals(q.get("kind"));
        String search = q.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        String archive = q.getOrDefault("archive", "active");
        String status = q.getOrDefault("status", "");
        String connectivity = q.getOrDefault("connectivity", "all");
        int offset = Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0")));
        int limit = Math.max(1, Math.min(50, Integer.parseInt(q.getOrDefault("limit", "30"))));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : newestFirst((devices ? call.company.devices : call.company.forms).values())) {
            if (item.optBoolean("deleted")) continue;
            boolean archived = !item.isNull("archived_at");
            if (archive.equals("active") && archived || archive.equals("archived") && !archived) continue;
            String itemStatus = devices ? item.optString("desired_state", "") : item.getString("status");
            if (!status.isEmpty() && !status.equals(itemStatus)) continue;
            if (devices && !connectivity.equals("all")) {
                String seen = item.optString("last_seen_at", "");
                boolean recent = !seen.isEmpty() && !seen.equals("null") && Instant.parse(seen).isAfter(Instant.now().minusSeconds(900));
                if (connectivity.equals("recent") != recent) continue;
            }
            if (!search.isEmpty() && !matches(search, item, devices
                    ? new String[]{"enrollment_id", "customer_name", "customer_phone", "imei"}
                    : new String[]{"form_id", "customer_name", "contact_number", "product_imei", "nic"})) continue;
            found.add(item);
        }
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            JSONObject item = found.get(i);
            items.put(new JSONObject().put("id", item.getString(devices ? "enrollment_id" : "form_id")).put("customer_name", item.optString("customer_name"))
                    .put("model", devices ? item.optString("device_model") : item.optString("product_model"))
                    .put("imei", devices ? item.optString("imei") : item.optString("product_imei"))
                    .put("status", devices ? item.opt("desired_state") : item.getString("status"))
                    .put("last_seen_at", devices ? item.opt("last_seen_at") : JSONObject.NULL).put("archived_at", item.opt("archived_at")));
        }
        return Reply.ok(new JSONObject().put("total", found.size()).put("items", items));
    }

    private JSONObject recordView(CompanyApi.Call call, String kind, String id) throws Exception {
        JSONObject view = new JSONObject();
        if (kind.equals("device")) {
            JSONObject device = device(call, id);
            JSONObject form = call.company.forms.get(device.getString("form_id"));
            view.put("device", deviceView(device)).put("revision", device.getInt("revision")).put("archive_revision", device.getInt("archive_revision"))
                    .put("archived_at", device.opt("archived_at")).put("device_activity", device.optJSONArray("device_activity") == null
                            ? new JSONArray() : device.getJSONArray("device_activity")).put("activity", new JSONArray());
            if (form != null) view.put("customer_enrollment", formView(call.company, form));
        } else {
            JSONObject form = form(call, id);
            JSONObject formView = formView(call.company, form);
            view.put("customer_enrollment", formView).put("revision", form.getInt("revision")).put("archive_revision", form.getInt("archive_revision"))
                    .put("archived_at", form.opt("archived_at")).put("linked_devices", formView.getJSONArray("linked_devices"))
                    .put("activity", form.optJSONArray("activity") == null ? new JSONArray() : form.getJSONArray("activity"));
            // A form's record also carries the phone it set up: the latest of its linked devices that activated.
            for (JSONObject device : call.company.devices.values()) {
                if (device.getString("form_id").equals(form.getString("form_id")) && !device.isNull("desired_state")) view.put("device", deviceView(device));
            }
        }
        return view;
    }

    private Reply recordRoute(CompanyApi.Call call, String[] part) throws Exception {
        String kind = part[2];
        String id = part[3];
        if (!kind.equals("device") && !kind.equals("form")) throw Reply.fail(404, "NOT_FOUND");
        String method = call.request.method;
        if (part.length == 4 && method.equals("GET")) return Reply.ok(recordView(call, kind, id));
        JSONObject item = kind.equals("device") ? device(call, id) : form(call, id);
        JSONObject body = call.request.json();
        String reason = body.optString("reason").trim();
        if (part.length == 5 && part[4].equals("update") && method.equals("POST")) {
            if (body.optInt("revision", -1) != item.getInt("revision")) throw Reply.fail(409, "RECORD_CHANGED");
            JSONObject changes = body.optJSONObject("changes");
            if (reason.length() < 3 || changes == null || changes.optString("customer_name").trim().length() < 2
                    || changes.optString("contact_number").trim().length() < 7) throw Reply.fail(400, "INVALID_RECORD_UPDATE");
            // A device record's customer is its linked form's customer, so the form takes the change too.
            JSONObject form = kind.equals("device") ? call.company.forms.get(item.getString("form_id")) : null;
            for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!Set.of("customer_name", "contact_number", "province", "district", "city", "address", "note").contains(key)) continue;
                item.put(kind.equals("device") && key.equals("contact_number") ? "customer_phone" : key, changes.getString(key).trim());
                if (form != null) form.put(key, changes.getString(key).trim());
            }
            item.put("revision", item.getInt("revision") + 1).put("updated_at", Store.now());
            if (form != null) {
                form.put("revision", form.getInt("revision") + 1).put("updated_at", Store.now());
                activity(form, "customer_updated", call.actor(), reason);
            }
            if (kind.equals("device")) audit(item, "customer_updated", call.actor(), reason);
            else activity(item, "customer_updated", call.actor(), reason);
            return Reply.ok(recordView(call, kind, id));
        }
        call.requireAdmin();
        if (part.length == 5 && part[4].equals("archive") && method.equals("POST")) {
            if (body.optInt("revision", -1) != item.getInt("archive_revision")) throw Reply.fail(409, "RECORD_CHANGED");
            if (reason.length() < 3) throw Reply.fail(400, "REASON_REQUIRED");
            boolean archived = body.optBoolean("archived");
            item.put("archived_at", archived ? Store.now() : JSONObject.NULL).put("archive_revision", item.getInt("archive_revision") + 1);
            if (kind.equals("form") && archived) {
                // Unused setup codes of an archived form stop working.
                for (JSONObject device : call.company.devices.values()) {
                    if (device.getString("form_id").equals(id) && device.isNull("desired_state")) device.put("code_expires_at", Store.now());
                }
                activity(item, "archived", call.actor(), reason);
            } else if (kind.equals("form")) {
                activity(item, "restored", call.actor(), reason);
            } else {
                audit(item, archived ? "archived" : "restored", call.actor(), reason);
            }
            return Reply.ok(recordView(call, kind, id));
        }
        if (part.length == 4 && method.equals("DELETE") && kind.equals("form")) {
            if (body.optInt("revision", -1) != item.getInt("revision")) throw Reply.fail(409, "RECORD_CHANGED");
            if (reason.length() < 3) throw Reply.fail(400, "REASON_REQUIRED");
            if (!"DRAFT".equals(item.getString("status")) || formView(call.company, item).getJSONArray("linked_devices").length() > 0) {
                throw Reply.fail(409, "CUSTOMER_ENROLLMENT_IN_USE");
            }
            item.put("deleted", true);
            activity(item, "deleted", call.actor(), reason);
            return Reply.ok(new JSONObject().put("ok", true));
        }
        throw Reply.fail(404, "NOT_FOUND");
    }
}
