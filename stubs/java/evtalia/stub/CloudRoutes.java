/*
 * STAND-IN routes of the stand-in backend (StubBackend) for a cloud laundry
 * (cloud-laundry/{code}/…, cloudLaundries[code] in the seed): its status and activation, the
 * standard service template, the record lists (customers, service groups, services, holidays,
 * colours, fixed notes, staff) with search, paging and rowVer checks, settings, SMS settings and
 * history, finance definitions, and the staff session's calls, each limited by the staff
 * member's permissions.
 */
package evtalia.stub;

import static evtalia.stub.StubBackend.*;

import java.math.BigDecimal;
import org.json.JSONArray;
import org.json.JSONObject;

final class CloudRoutes {
    private static final String BASE = "cloud-laundry/(\\d{6})/";
    private static final String LISTS = "(customers|service-groups|services|holidays|colors|fixed-notes|staff)";

    static void register() throws Exception {
        route("GET", BASE + "status", c -> owner(c, l -> data(new JSONObject().put("isActive", l.optBoolean("isActive")).put("setupCompleted", l.optBoolean("setupCompleted")))));
        route("POST", BASE + "activate", c -> owner(c, l -> { l.put("isActive", true); return ok(AuthRoutes.done(true)); }));
        route("GET", BASE + "setup/template", c -> owner(c, l -> data(new JSONObject().put("items", list(l, "template")))));
        route("POST", BASE + "setup/template", c -> owner(c, l -> applyTemplate(l, c.body)));
        route("PUT", BASE + "services/prices", c -> owner(c, l -> {
            for (JSONObject line : objects(c.body.optJSONArray("items"))) {
                JSONObject service = find(list(l, "services"), "id", line.optLong("id"));
                if (service == null) return fail(404, message("خدمت یافت نشد."));
                String problem = price(line.opt("price"));
                if (problem != null) return fail(400, message(problem));
                service.put("price", line.get("price").toString()).put("rowVer", service.optInt("rowVer") + 1);
            }
            return data(new JSONObject().put("updated", c.body.optJSONArray("items").length()));
        }));
        route("GET", BASE + LISTS, c -> owner(c, l -> data(page(l, c.p(2), c))));
        route("POST", BASE + LISTS, c -> owner(c, l -> create(l, c.p(2), c.body)));
        route("PUT", BASE + LISTS + "/(\\d+)", c -> owner(c, l -> update(l, c.p(2), Long.parseLong(c.p(3)), c.body)));
        route("GET", BASE + "settings", c -> owner(c, l -> data(map(l, "settings"))));
        route("PUT", BASE + "settings", c -> owner(c, l -> {
            JSONObject settings = map(l, "settings");
            if (settings.optInt("rowVer") != c.body.optInt("rowVer", -1)) return fail(409, message("اطلاعات توسط کاربر دیگری تغییر کرده است."));
            for (String key : c.body.keySet()) if (!key.equals("rowVer")) settings.put(key, c.body.get(key));
            return data(settings.put("rowVer", settings.optInt("rowVer") + 1));
        }));
        route("GET", BASE + "sms-settings", c -> owner(c, l -> data(map(l, "smsSettings"))));
        route("PUT", BASE + "sms-settings", c -> owner(c, l -> saveSms(l, c.body)));
        route("GET", BASE + "sms-history", c -> owner(c, l -> data(new JSONObject().put("items", list(l, "smsHistory")))));
        route("GET", BASE + "finance/definitions", c -> owner(c, l -> data(map(l, "finance"))));
        route("POST", BASE + "finance/definitions", c -> owner(c, l -> saveFinance(l, c.body)));
        route("GET", BASE + "invoice-policy", c -> owner(c, l -> data(policy(l))));
        route("GET", BASE + "invoices", c -> owner(c, l -> data(invoices(l, Integer.parseInt(c.query.getOrDefault("type", "0")), c.query.getOrDefault("work", ""), c.query.getOrDefault("q", "")))));
        route("POST", BASE + "invoices", c -> owner(c, l -> createInvoice(l, c.body)));
        route("GET", BASE + "invoices/(\\d+)", c -> owner(c, l -> invoice(l, c.p(2), inv -> data(inv))));
        route("POST", BASE + "invoices/(\\d+)/piece-status", c -> owner(c, l -> invoice(l, c.p(2), inv -> pieceStatus(inv, c.body))));
        route("PUT", BASE + "invoices/(\\d+)/pieces/(\\d+)", c -> owner(c, l -> invoice(l, c.p(2), inv -> editPiece(inv, c.p(3), c.body))));
        route("POST", BASE + "staff-auth/session/(profile|customers|customer-create|customer-edit|customer-next|finance|finance-save|invoices|invoice|invoice-policy|invoice-status|work-list|work-invoice|work-status)", CloudRoutes::staffAction);
    }

    interface LaundryHandler { Reply handle(JSONObject laundry) throws Exception; }

    /** Runs the handler for the laundry when the call's manager owns it. */
    private static Reply owner(Call c, LaundryHandler handler) throws Exception {
        JSONObject laundry = map(db, "cloudLaundries").optJSONObject(c.p(1));
        JSONObject company = find(list(db, "companies"), "code", c.p(1));
        JSONObject manager = AuthRoutes.manager(c);
        if (manager == null) return AuthRoutes.managerDenied();
        if (laundry == null || company == null || !manager.getString("mobile").equals(company.optString("ownerMobile"))) return fail(403, message("دسترسی به این مجموعه ندارید."));
        return handler.handle(laundry);
    }

    static JSONObject message(String text) throws Exception {
        return AuthRoutes.done(false).put("message", text);
    }

    private static Reply data(Object value) throws Exception {
        return ok(AuthRoutes.done(true).put("data", value));
    }

    private static java.util.List<JSONObject> objects(JSONArray array) {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
        return out;
    }

    /** A page of 50 (or pageSize) rows matching q in any field and, for services, groupId; customers newest code first. */
    private static JSONObject page(JSONObject laundry, String key, Call c) throws Exception {
        String q = c.query.getOrDefault("q", "").trim();
        int page = Integer.parseInt(c.query.getOrDefault("page", "1")), size = Integer.parseInt(c.query.getOrDefault("pageSize", "50"));
        long groupId = Long.parseLong(c.query.getOrDefault("groupId", "0"));
        java.util.List<JSONObject> rows = new java.util.ArrayList<>();
        for (JSONObject row : objects(list(laundry, key))) {
            if (groupId > 0 && row.optLong("groupId") != groupId) continue;
            if (!q.isEmpty() && !row.toString().contains(q)) continue;
            JSONObject copy = new JSONObject(row.toString());
            copy.remove("password");
            // Customers as the invoice draft shows them.
            if (key.equals("customers")) copy.put("displayName", row.optString("fullName")).put("primaryMobile", row.optString("mobile"));
            rows.add(copy);
        }
        rows.sort(key.equals("customers") ? (a, b) -> Long.compare(b.optLong("customerCode"), a.optLong("customerCode"))
            : (a, b) -> a.optInt("displayOrder") != b.optInt("displayOrder") ? Integer.compare(a.optInt("displayOrder"), b.optInt("displayOrder")) : Long.compare(a.optLong("id"), b.optLong("id")));
        int from = Math.min((page - 1) * size, rows.size()), to = Math.min(from + size, rows.size());
        return new JSONObject().put("items", new JSONArray(rows.subList(from, to))).put("hasMore", to < rows.size());
    }

    private static long nextId(JSONArray rows) throws Exception {
        long id = 0;
        for (int i = 0; i < rows.length(); i++) id = Math.max(id, rows.getJSONObject(i).optLong("id"));
        return id + 1;
    }

    /** A message when the value is not a price of at most two decimals, else null. */
    private static String price(Object value) {
        try {
            BigDecimal price = new BigDecimal(String.valueOf(value));
            return price.signum() < 0 || price.stripTrailingZeros().scale() > 2 ? "مبلغ معتبر نیست." : null;
        } catch (NumberFormatException e) {
            return "مبلغ معتبر نیست.";
        }
    }

    /** The record's own rules; a message when it breaks one, else null. */
    private static String check(JSONObject laundry, String key, JSONObject record, long id) throws Exception {
        if (key.equals("customers") || key.equals("staff")) {
            if (!record.optString("mobile").matches("09\\d{9}")) return "شماره همراه معتبر نیست.";
            JSONObject same = find(list(laundry, key), "mobile", record.optString("mobile"));
            if (key.equals("staff") && same != null && same.optLong("id") != id) return "این شماره همراه برای کارمند دیگری ثبت شده است.";
        }
        if (key.equals("services")) {
            if (find(list(laundry, "service-groups"), "id", record.optLong("groupId")) == null) return "گروه خدمات یافت نشد.";
            return price(record.opt("price"));
        }
        return null;
    }

    private static Reply create(JSONObject laundry, String key, JSONObject body) throws Exception {
        JSONArray rows = list(laundry, key);
        // A repeated clientRequestId gives back the record that the first request made.
        JSONObject earlier = body.has("clientRequestId") ? find(rows, "clientRequestId", body.getString("clientRequestId")) : null;
        if (earlier != null) return data(earlier);
        String problem = check(laundry, key, body, 0);
        if (problem != null) return fail(400, message(problem));
        if (key.equals("customers") && find(rows, "customerCode", body.opt("customerCode")) != null) return fail(409, message("این کد اشتراک قبلاً ثبت شده است."));
        JSONObject record = new JSONObject(body.toString()).put("id", nextId(rows)).put("rowVer", 1);
        if (key.equals("staff")) record.put("active", body.optBoolean("isActive", true));
        rows.put(record);
        return data(record);
    }

    private static Reply update(JSONObject laundry, String key, long id, JSONObject body) throws Exception {
        JSONObject record = find(list(laundry, key), "id", id);
        if (record == null) return fail(404, message("رکورد یافت نشد."));
        if (!String.valueOf(record.optInt("rowVer")).equals(body.optString("rowVer"))) return fail(409, message("اطلاعات توسط کاربر دیگری تغییر کرده است؛ صفحه را دوباره باز کنید."));
        JSONObject merged = new JSONObject(record.toString());
        for (String field : body.keySet()) if (!field.equals("rowVer")) merged.put(field, body.get(field));
        String problem = check(laundry, key, merged, id);
        if (problem != null) return fail(400, message(problem));
        for (String field : merged.keySet()) record.put(field, merged.get(field));
        if (key.equals("staff")) record.put("active", record.optBoolean("isActive", true));
        return data(record.put("rowVer", record.optInt("rowVer") + 1));
    }

    /** Creates the template's groups and services, at the posted prices where given. */
    private static Reply applyTemplate(JSONObject laundry, JSONObject body) throws Exception {
        java.util.Map<Long, Object> prices = new java.util.HashMap<>();
        for (JSONObject line : objects(body.optJSONArray("prices"))) {
            String problem = price(line.opt("price"));
            if (problem != null) return fail(400, message(problem));
            prices.put(line.optLong("id"), line.get("price"));
        }
        JSONArray groups = list(laundry, "service-groups"), services = list(laundry, "services");
        int created = 0;
        for (JSONObject item : objects(list(laundry, "template"))) {
            JSONObject group = find(groups, "groupName", item.getString("groupName"));
            if (group == null) {
                group = new JSONObject().put("id", nextId(groups)).put("groupName", item.getString("groupName")).put("displayOrder", groups.length() + 1)
                    .put("invoiceType", 1).put("isActive", true).put("rowVer", 1);
                groups.put(group);
            }
            if (find(services, "serviceName", item.getString("serviceName")) != null) continue;
            services.put(new JSONObject().put("id", nextId(services)).put("serviceName", item.getString("serviceName")).put("groupId", group.getLong("id"))
                .put("price", String.valueOf(prices.getOrDefault(item.getLong("id"), item.get("price")))).put("displayOrder", services.length() + 1)
                .put("labelCount", 1).put("coverCount", 1).put("discountPercent", 0).put("countAsSingleItem", false).put("excludeInvoiceDiscount", false)
                .put("isActive", true).put("rowVer", 1));
            created++;
        }
        laundry.put("setupCompleted", true);
        return data(new JSONObject().put("created", created));
    }

    private static Reply saveSms(JSONObject laundry, JSONObject body) throws Exception {
        JSONObject sms = map(laundry, "smsSettings");
        if (sms.optInt("rowVer") != body.optInt("rowVer", -1)) return fail(409, message("تنظیمات پیامک تغییر کرده است؛ دوباره باز کنید."));
        for (JSONObject posted : objects(body.optJSONArray("templates"))) {
            JSONObject template = find(list(sms, "templates"), "eventType", posted.optString("eventType"));
            if (template == null) return fail(400, message("قالب پیامک یافت نشد."));
            if (posted.optBoolean("enabled") && posted.optString("text").isBlank()) return fail(400, message("متن پیامک «" + template.optString("eventType") + "» خالی است."));
            template.put("enabled", posted.optBoolean("enabled")).put("text", posted.optString("text"));
        }
        return data(sms.put("enabled", body.optBoolean("enabled")).put("rowVer", sms.optInt("rowVer") + 1));
    }

    /** Creates or (with id and rowVer) edits a finance definition; answers with all of them. */
    private static Reply saveFinance(JSONObject laundry, JSONObject body) throws Exception {
        JSONObject finance = map(laundry, "finance");
        if (finance.optBoolean("blocked")) return fail(423, message(finance.optString("blockedReason", "ثبت تعاریف مالی مسدود است.")));
        JSONArray rows = list(finance, "definitions");
        if (body.optString("name").isBlank()) return fail(400, message("نام الزامی است."));
        if (!body.optString("kind").equals("Bank") && find(rows, "id", body.opt("parentId")) == null) return fail(400, message("تعریف مرتبط یافت نشد."));
        JSONObject record = body.has("id") ? find(rows, "id", body.optLong("id")) : null;
        if (body.has("id") && record == null) return fail(404, message("تعریف یافت نشد."));
        if (record != null && !String.valueOf(record.optInt("rowVer")).equals(body.optString("rowVer"))) return fail(409, message("این تعریف تغییر کرده است."));
        if (record == null) rows.put(record = new JSONObject().put("id", nextId(rows)).put("rowVer", 0));
        for (String field : body.keySet()) if (!field.equals("id") && !field.equals("rowVer")) record.put(field, body.get(field));
        record.put("rowVer", record.optInt("rowVer") + 1);
        return data(finance);
    }

    /** A new invoice from the posted lines: prices from the services (or an allowed override), discounts and extras, totals computed here. */
    private static Reply createInvoice(JSONObject laundry, JSONObject body) throws Exception {
        JSONArray invoices = list(laundry, "invoices");
        JSONObject earlier = find(invoices, "clientRequestId", body.optString("clientRequestId"));
        if (earlier != null) return data(earlier);
        JSONObject customer = find(list(laundry, "customers"), "id", body.optLong("customerId"));
        if (customer == null) return fail(400, message("مشتری یافت نشد."));
        JSONObject policy = map(laundry, "invoicePolicy");
        java.util.List<JSONObject> posted = objects(body.optJSONArray("lines"));
        if (posted.isEmpty()) return fail(400, message("فاکتور بدون خدمت ثبت نمی‌شود."));
        BigDecimal main = BigDecimal.ZERO, serviceDiscount = BigDecimal.ZERO, eligible = BigDecimal.ZERO;
        JSONArray items = new JSONArray(), lines = new JSONArray();
        long pieceId = 1000L * (invoices.length() + 1);
        for (JSONObject line : posted) {
            JSONObject service = find(list(laundry, "services"), "id", line.optLong("serviceId"));
            if (service == null) return fail(400, message("خدمت یافت نشد."));
            int quantity = line.optInt("quantity");
            if (quantity < 1 || quantity > 999) return fail(400, message("تعداد معتبر نیست."));
            BigDecimal unit = new BigDecimal(service.optString("price", "0"));
            if (!line.isNull("unitPrice") && line.has("unitPrice")) {
                if (!policy.optBoolean("allowPriceOverride")) return fail(400, message("اصلاح قیمت مجاز نیست."));
                unit = new BigDecimal(line.get("unitPrice").toString());
            }
            BigDecimal total = unit.multiply(BigDecimal.valueOf(quantity));
            BigDecimal discount = total.multiply(new BigDecimal(service.optString("discountPercent", "0"))).divide(BigDecimal.valueOf(100), 0, java.math.RoundingMode.DOWN);
            main = main.add(total);
            serviceDiscount = serviceDiscount.add(discount);
            if (!service.optBoolean("excludeInvoiceDiscount")) eligible = eligible.add(total.subtract(discount));
            JSONObject group = find(list(laundry, "service-groups"), "id", service.optLong("groupId"));
            JSONArray pieces = new JSONArray();
            int no = 0;
            for (JSONObject piece : objects(line.optJSONArray("pieces"))) {
                if (piece.optString("colorName").length() > 100 || piece.optString("targetColorName").length() > 100 || piece.optString("notes").length() > 1000) return fail(400, message("مشخصات قلم طولانی است."));
                pieces.put(new JSONObject().put("id", ++pieceId).put("pieceNo", ++no).put("status", 0).put("colorName", piece.optString("colorName"))
                    .put("targetColorName", piece.optString("targetColorName")).put("notes", piece.optString("notes")).put("extras", new JSONArray()).put("rowVer", 1));
            }
            if (no == 0) return fail(400, message("قلم‌های خدمت ثبت نشده است."));
            items.put(new JSONObject().put("productName", service.optString("serviceName")).put("quantity", String.valueOf(quantity)).put("lineTotal", total.subtract(discount).toPlainString()));
            lines.put(new JSONObject().put("id", pieceId * 10).put("serviceName", service.optString("serviceName")).put("groupName", group == null ? "" : group.optString("groupName"))
                .put("quantity", String.valueOf(quantity)).put("pieces", pieces));
        }
        BigDecimal invoiceDiscount = new BigDecimal(body.optString("discountAmount", "0"));
        if (invoiceDiscount.signum() < 0 || invoiceDiscount.compareTo(eligible) > 0) return fail(400, message("تخفیف فاکتور بیش از حد مجاز است."));
        int sequence = 1;
        for (JSONObject other : objects(invoices)) if (other.optLong("customerId") == customer.optLong("id")) sequence++;
        JSONObject invoice = new JSONObject().put("id", nextId(invoices)).put("invoiceType", body.optInt("invoiceType", 1))
            .put("orderNumber", customer.opt("customerCode") + "-" + sequence).put("customerId", customer.optLong("id")).put("customerName", customer.optString("fullName"))
            .put("deliveryDate", body.opt("deliveryDate")).put("notes", body.optString("notes")).put("clientRequestId", body.optString("clientRequestId"))
            .put("discountAmount", invoiceDiscount.toPlainString()).put("totalAmount", main.subtract(serviceDiscount).subtract(invoiceDiscount).toPlainString())
            .put("paid", "0").put("paymentStatus", 0).put("items", items).put("lines", lines).put("rowVer", 1);
        invoices.put(invoice);
        return data(invoice);
    }

    interface InvoiceHandler { Reply handle(JSONObject invoice) throws Exception; }

    private static Reply invoice(JSONObject laundry, Object id, InvoiceHandler handler) throws Exception {
        JSONObject invoice = find(list(laundry, "invoices"), "id", id);
        return invoice == null ? fail(404, message("فاکتور یافت نشد.")) : handler.handle(invoice);
    }

    /** The laundry's invoice rules, with its active colours and fixed notes. */
    private static JSONObject policy(JSONObject laundry) throws Exception {
        JSONObject policy = new JSONObject(map(laundry, "invoicePolicy").toString());
        JSONArray colors = new JSONArray(), notes = new JSONArray();
        for (JSONObject row : objects(list(laundry, "colors"))) if (row.optBoolean("isActive", true)) colors.put(row.optString("colorName"));
        for (JSONObject row : objects(list(laundry, "fixed-notes"))) if (row.optBoolean("isActive", true)) notes.put(row.optString("noteText"));
        return policy.put("colors", colors).put("fixedNotes", notes);
    }

    private static java.util.List<JSONObject> pieces(JSONObject invoice) throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (JSONObject line : objects(invoice.optJSONArray("lines"))) out.addAll(objects(line.optJSONArray("pieces")));
        return out;
    }

    /** Invoices of a type (0: all) whose pieces fit the work filter (open: some in work; ready: none in work, some ready). */
    private static JSONObject invoices(JSONObject laundry, int type, String work, String q) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject invoice : objects(list(laundry, "invoices"))) {
            if (type > 0 && invoice.optInt("invoiceType") != type) continue;
            if (!q.isBlank() && !invoice.toString().contains(q.trim())) continue;
            boolean inWork = false, ready = false;
            for (JSONObject piece : pieces(invoice)) { inWork |= piece.optInt("status") == 0; ready |= piece.optInt("status") == 1; }
            if (work.equals("open") && !inWork || work.equals("ready") && (inWork || !ready)) continue;
            out.put(invoice);
        }
        return new JSONObject().put("items", out).put("hasMore", false);
    }

    /** Moves pieces to a status: 1 ready (from work, or back from delivered), 0 back to work, 2 delivered, 3 cancelled (from work). */
    private static Reply pieceStatus(JSONObject invoice, JSONObject body) throws Exception {
        int status = body.optInt("status", -1);
        JSONArray ids = body.optJSONArray("pieceIds");
        if (ids == null || ids.length() == 0) return fail(400, message("قلمی انتخاب نشده است."));
        java.util.List<JSONObject> chosen = new java.util.ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject piece = null;
            for (JSONObject p : pieces(invoice)) if (p.optLong("id") == ids.optLong(i)) piece = p;
            if (piece == null) return fail(404, message("قلم یافت نشد."));
            int from = piece.optInt("status");
            boolean allowed = switch (status) {
                case 0 -> from == 1;
                case 1 -> from == 0 || from == 2;
                case 2 -> from == 0 || from == 1;
                case 3 -> from == 0;
                default -> false;
            };
            if (!allowed) return fail(409, message("تغییر وضعیت قلم " + piece.optLong("id") + " مجاز نیست."));
            chosen.add(piece);
        }
        for (JSONObject piece : chosen) piece.put("status", status).put("rowVer", piece.optInt("rowVer") + 1);
        return data(invoice);
    }

    private static Reply editPiece(JSONObject invoice, String pieceId, JSONObject body) throws Exception {
        JSONObject piece = null;
        for (JSONObject p : pieces(invoice)) if (String.valueOf(p.optLong("id")).equals(pieceId)) piece = p;
        if (piece == null) return fail(404, message("قلم یافت نشد."));
        if (!String.valueOf(piece.optInt("rowVer")).equals(body.optString("rowVer"))) return fail(409, message("این قلم تغییر کرده است؛ فاکتور را دوباره باز کنید."));
        if (body.optString("colorName").length() > 100 || body.optString("targetColorName").length() > 100) return fail(400, message("نام رنگ طولانی است."));
        if (body.optString("notes").length() > 1000) return fail(400, message("یادداشت طولانی است."));
        piece.put("colorName", body.optString("colorName")).put("targetColorName", body.optString("targetColorName")).put("notes", body.optString("notes"))
            .put("rowVer", piece.optInt("rowVer") + 1);
        return data(invoice);
    }

    /** A staff session's call, allowed by the staff member's permissions. */
    private static Reply staffAction(Call c) throws Exception {
        String session = AuthRoutes.staffSessions.get(String.valueOf(c.bearer));
        JSONObject laundry = map(db, "cloudLaundries").optJSONObject(c.p(1));
        if (session == null || laundry == null || !session.startsWith(c.p(1) + ":")) return fail(401, message("نشست پرسنل معتبر نیست؛ دوباره وارد شوید."));
        JSONObject member = find(list(laundry, "staff"), "mobile", session.substring(session.indexOf(':') + 1));
        if (member == null || !member.optBoolean("active", true)) return fail(401, message("نشست پرسنل معتبر نیست؛ دوباره وارد شوید."));
        java.util.Set<String> granted = new java.util.HashSet<>();
        for (int i = 0; member.optJSONArray("permissions") != null && i < member.getJSONArray("permissions").length(); i++) granted.add(member.getJSONArray("permissions").getString(i));
        String action = c.p(2);
        String needed = switch (action) {
            case "customers" -> "customers.view";
            case "customer-create", "customer-next" -> "customers.create";
            case "customer-edit" -> "customers.edit";
            case "finance" -> "finance.view";
            case "finance-save" -> "finance.manage";
            case "invoices", "invoice", "invoice-policy" -> "invoices.view";
            case "invoice-status" -> c.body.optJSONObject("pieceStatus") != null && c.body.getJSONObject("pieceStatus").optInt("status") == 1 ? "invoices.delivery-undo" : "invoices.deliver";
            case "work-list", "work-invoice" -> "work.view";
            case "work-status" -> c.body.optJSONObject("pieceStatus") != null && c.body.getJSONObject("pieceStatus").optInt("status") == 0 ? "work.undo" : "work.ready";
            default -> null;
        };
        if (needed != null && !granted.contains(needed)) return fail(403, message("این عملیات برای شما مجاز نیست."));
        JSONArray customers = list(laundry, "customers");
        switch (action) {
            case "profile": {
                JSONObject staff = new JSONObject(member.toString());
                staff.remove("password");
                return data(new JSONObject().put("staff", staff).put("permissions", member.optJSONArray("permissions") == null ? new JSONArray() : member.getJSONArray("permissions")));
            }
            case "customers": {
                c.query.put("q", c.body.optString("query"));
                c.query.put("page", String.valueOf(c.body.optInt("page", 1)));
                return data(page(laundry, "customers", c));
            }
            case "customer-next": {
                long max = 0;
                for (JSONObject row : objects(customers)) max = Math.max(max, row.optLong("customerCode"));
                return data(new JSONObject().put("nextCode", String.valueOf(max + 1)));
            }
            case "customer-create": {
                JSONObject customer = c.body.getJSONObject("customer");
                JSONObject same = find(customers, "mobile", customer.optString("mobile"));
                JSONObject earlier = find(customers, "clientRequestId", customer.optString("clientRequestId"));
                if (same != null && earlier == null && !c.body.optBoolean("allowDuplicate")) return fail(409, message("این شماره همراه قبلاً با کد اشتراک " + same.opt("customerCode") + " ثبت شده است."));
                if (!customer.has("customerCode")) {
                    long max = 0;
                    for (JSONObject row : objects(customers)) max = Math.max(max, row.optLong("customerCode"));
                    customer.put("customerCode", max + 1);
                }
                return create(laundry, "customers", customer);
            }
            case "customer-edit":
                return update(laundry, "customers", c.body.optLong("customerId"), c.body.getJSONObject("customer"));
            case "finance":
                return data(map(laundry, "finance"));
            case "invoices":
                return data(invoices(laundry, c.body.optInt("invoiceType"), "", c.body.optString("query")));
            case "work-list":
                return data(invoices(laundry, 0, c.body.optString("workFilter"), c.body.optString("query")));
            case "invoice", "work-invoice":
                return invoice(laundry, c.body.optLong("invoiceId"), inv -> data(inv));
            case "invoice-policy":
                return data(policy(laundry));
            case "invoice-status", "work-status":
                return invoice(laundry, c.body.optLong("invoiceId"), inv -> pieceStatus(inv, c.body.getJSONObject("pieceStatus")));
            default:
                return saveFinance(laundry, c.body.getJSONObject("financeDefinition"));
        }
    }

    private CloudRoutes() {}
}
