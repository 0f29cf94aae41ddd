// Part of the stand-in backend (see StandInBackend): payment plans, sales, customer accounts and
// payments, all in minor units (cents of LKR).
package standin.backend;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Finance {
    static final ZoneId COLOMBO = ZoneId.of("Asia/Colombo");
    private final Store store;

    Finance(Store store) {
        this.store = store;
    }

    Reply handle(CompanyApi.Call call) throws Exception {
        String[] part = call.path.split("/");
        if (call.is("POST", "admin/finance/preview")) return Reply.ok(new JSONObject().put("plan", plan(call.request.json())));
        if (call.is("POST", "admin/finance/sales")) return sale(call);
        if (call.is("GET", "admin/finance/contracts")) return list(call);
        if (part.length == 4 && part[2].equals("devices") && call.request.method.equals("GET")) {
            for (JSONObject contract : call.company.contracts.values()) {
                if (part[3].equals(contract.optString("enrollment_id"))) return Reply.ok(new JSONObject().put("contract", view(contract)));
            }
            return Reply.ok(new JSONObject().put("contract", JSONObject.NULL));
        }
        if (part.length >= 4 && part[2].equals("contracts")) {
            JSONObject contract = call.company.contracts.get(part[3]);
            if (contract == null) throw Reply.fail(404, "FINANCE_CONTRACT_NOT_FOUND");
            if (part.length == 4 && call.request.method.equals("GET")) return Reply.ok(new JSONObject().put("contract", view(contract)));
            if (part.length == 5 && part[4].equals("payments") && call.request.method.equals("POST")) return pay(call, contract);
        }
        throw Reply.fail(404, "NOT_FOUND");
    }

    /** The instalment plan for these terms; the remainder of an uneven split goes to the first instalments. */
    static JSONObject plan(JSONObject terms) throws Exception {
        long total = terms.optLong("total_price_minor", -1);
        long upfront = terms.optLong("upfront_minor", -1);
        int count = terms.optInt("installment_count", -1);
        String interval = terms.optString("interval");
        LocalDate first = date(terms.optString("first_due_date"), "INVALID_PAYMENT_PLAN");
        long financed = total - upfront;
        if (total <= 0 || upfront < 0 || count < 1 || count > 120 || financed < count
                || !(interval.equals("MONTHLY") || interval.equals("WEEKLY"))) throw Reply.fail(400, "INVALID_PAYMENT_PLAN");
        JSONArray installments = new JSONArray();
        long base = financed / count;
        long extra = financed % count;
        for (int i = 0; i < count; i++) {
            LocalDate due = interval.equals("MONTHLY") ? first.plusMonths(i) : first.plusWeeks(i);
            installments.put(new JSONObject().put("sequence", i + 1).put("due_date", due.toString()).put("amount_minor", base + (i < extra ? 1 : 0)));
        }
        return new JSONObject().put("total_price_minor", total).put("upfront_minor", upfront).put("financed_minor", financed)
                .put("installment_count", count).put("interval", interval).put("first_due_date", first.toString())
                .put("min_installment_minor", base).put("max_installment_minor", base + (extra > 0 ? 1 : 0)).put("installments", installments);
    }

    /** A yyyy-MM-dd date, or a 400 with this code. */
    private static LocalDate date(String text, String code) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException bad) {
            throw Reply.fail(400, code);
        }
    }

    /** A new ACTIVE customer account from a sale; the same reference again answers with the same account. */
    static JSONObject contract(Store.Company company, String id, JSONObject sale, String enrollmentId) throws Exception {
        JSONObject plan = plan(sale);
        JSONArray installments = plan.getJSONArray("installments");
        for (int i = 0; i < installments.length(); i++) {
            JSONObject item = installments.getJSONObject(i);
            item.put("outstanding_minor", item.getLong("amount_minor"));
        }
        JSONObject contract = new JSONObject().put("contract_id", id).put("reference", sale.getString("reference"))
                .put("customer_name", sale.getString("customer_name")).put("customer_phone", sale.optString("customer_phone"))
                .put("device_brand", sale.optString("device_brand")).put("device_model", sale.optString("device_model"))
                .put("imei", sale.opt("imei") == null ? JSONObject.NULL : sale.opt("imei"))
                .put("enrollment_id", enrollmentId == null ? JSONObject.NULL : enrollmentId)
                .put("status", sale.optString("status", "ACTIVE")).put("currency", "LKR")
                .put("total_price_minor", plan.getLong("total_price_minor")).put("upfront_minor", plan.getLong("upfront_minor"))
                .put("installment_count", plan.getInt("installment_count")).put("interval", plan.getString("interval"))
                .put("first_due_date", plan.getString("first_due_date")).put("installments", installments).put("payments", new JSONArray())
                .put("created_at", Store.now());
        company.contracts.put(id, contract);
        return contract;
    }

    private Reply sale(CompanyApi.Call call) throws Exception {
        JSONObject body = call.request.json();
        JSONObject sale = body.optJSONObject("contract");
        if (sale == null) throw Reply.fail(400, "INVALID_SALE");
        String reference = sale.optString("reference").trim();
        for (JSONObject existing : call.company.contracts.values()) {
            if (existing.getString("reference").equalsIgnoreCase(reference)) return Reply.ok(new JSONObject().put("contract", view(existing)));
        }
        if (reference.length() < 3 || sale.optString("customer_name").trim().length() < 2 || sale.optString("customer_phone").trim().length() < 7
                || !body.optBoolean("upfront_received")) throw Reply.fail(400, "INVALID_SALE");
        String enrollment = body.isNull("enrollment_id") ? null : body.optString("enrollment_id", null);
        if (enrollment != null && !call.company.devices.containsKey(enrollment)) throw Reply.fail(404, "DEVICE_NOT_FOUND");
        JSONObject contract = contract(call.company, "C-" + (1000 + call.company.contracts.size() + 1), sale.put("status", "ACTIVE"), enrollment);
        return Reply.ok(new JSONObject().put("contract", view(contract)));
    }

    private Reply list(CompanyApi.Call call) throws Exception {
        String search = call.request.query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        int offset = Math.max(0, Integer.parseInt(call.request.query.getOrDefault("offset", "0")));
        int limit = Math.max(1, Math.min(50, Integer.parseInt(call.request.query.getOrDefault("limit", "30"))));
        JSONArray page = new JSONArray();
        int total = 0;
        for (JSONObject contract : call.company.contracts.values()) {
            boolean hit = search.isEmpty();
            for (String field : new String[]{"contract_id", "reference", "customer_name", "customer_phone", "imei"}) {
                hit |= contract.optString(field).toLowerCase(Locale.ROOT).contains(search);
            }
            if (!hit) continue;
            if (total >= offset && page.length() < limit) {
                JSONObject shown = view(contract);
                page.put(new JSONObject().put("contract_id", shown.getString("contract_id")).put("customer_name", shown.getString("customer_name"))
                        .put("device_model", shown.optString("device_model")).put("outstanding_minor", shown.getLong("outstanding_minor"))
                        .put("overdue_minor", shown.getLong("overdue_minor")).put("status", shown.getString("status")));
            }
            total++;
        }
        return Reply.ok(new JSONObject().put("total", total).put("contracts", page));
    }

    /** The account as the app reads it: balances and instalment states worked out for today in Colombo. */
    static JSONObject view(JSONObject contract) throws Exception {
        JSONObject view = new JSONObject(contract.toString());
        LocalDate today = LocalDate.now(COLOMBO);
        long outstanding = 0;
        long overdue = 0;
        JSONArray installments = view.getJSONArray("installments");
        for (int i = 0; i < installments.length(); i++) {
            JSONObject item = installments.getJSONObject(i);
            long left = item.getLong("outstanding_minor");
            boolean late = LocalDate.parse(item.getString("due_date")).isBefore(today);
            outstanding += left;
            if (late) overdue += left;
            item.put("status", left == 0 ? "PAID" : late ? "OVERDUE" : left < item.getLong("amount_minor") ? "PARTIAL" : "UPCOMING");
        }
        return view.put("outstanding_minor", outstanding).put("overdue_minor", overdue);
    }

    private Reply pay(CompanyApi.Call call, JSONObject contract) throws Exception {
        if (!call.admin() && !"manager".equals(call.session.getString("role"))) throw Reply.fail(403, "FORBIDDEN");
        JSONObject body = call.request.json();
        String reference = body.optString("reference");
        JSONArray payments = contract.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject earlier = payments.getJSONObject(i);
            if (!earlier.getString("reference").equals(reference)) continue;
            // The same attempt sent again gets the same receipt; a different payment with a used reference is refused.
            boolean same = earlier.getLong("amount_minor") == body.optLong("amount_minor") && earlier.getString("method").equals(body.optString("method"))
                    && earlier.getString("received_on").equals(body.optString("received_on")) && earlier.getString("note").equals(body.optString("note"));
            if (same) return Reply.ok(new JSONObject().put("contract", view(contract)).put("payment", earlier));
            throw Reply.fail(409, "PAYMENT_REFERENCE_ALREADY_USED");
        }
        if (!"ACTIVE".equals(contract.getString("status"))) throw Reply.fail(409, "CONTRACT_CANCELLED");
        long amount = body.optLong("amount_minor", 0);
        String method = body.optString("method");
        LocalDate received = date(body.optString("received_on"), "INVALID_PAYMENT");
        if (!reference.matches("[A-Z0-9][A-Z0-9._:/-]{2,79}") || amount < 1 || !(method.equals("CASH") || method.equals("BANK_TRANSFER"))
                || body.optString("note").length() > 240 || received.isBefore(LocalDate.of(2000, 1, 1))) throw Reply.fail(400, "INVALID_PAYMENT");
        if (received.isAfter(LocalDate.now(COLOMBO))) throw Reply.fail(400, "PAYMENT_DATE_IN_FUTURE");
        if (amount > view(contract).getLong("outstanding_minor")) throw Reply.fail(409, "PAYMENT_EXCEEDS_OUTSTANDING_BALANCE");
        long left = amount;
        JSONArray installments = contract.getJSONArray("installments");
        for (int i = 0; i < installments.length() && left > 0; i++) {
            JSONObject item = installments.getJSONObject(i);
            long take = Math.min(left, item.getLong("outstanding_minor"));
            item.put("outstanding_minor", item.getLong("outstanding_minor") - take);
            left -= take;
        }
        JSONObject payment = new JSONObject().put("payment_id", "PAY-" + store.number()).put("contract_id", contract.getString("contract_id"))
                .put("reference", reference).put("method", method).put("received_on", received.toString()).put("note", body.optString("note"))
                .put("amount_minor", amount).put("recorded_by", call.actor()).put("reversal_id", JSONObject.NULL).put("created_at", Store.now());
        payments.put(payment);
        return Reply.ok(new JSONObject().put("contract", view(contract)).put("payment", payment));
    }
}
