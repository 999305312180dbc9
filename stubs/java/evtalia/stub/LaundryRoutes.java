/*
 * STAND-IN routes of the stand-in backend (StubBackend) for a laundry owner's modules and the
 * courier app: services, personnel, initial passwords and courier permissions of a business
 * (companies[] in the seed), read from and written to the backend's state.
 */
package evtalia.stub;

import static evtalia.stub.StubBackend.*;

import java.time.Instant;
import org.json.JSONArray;
import org.json.JSONObject;

final class LaundryRoutes {
    static void register() throws Exception {
        registerRecords();
        registerSms();
        registerReports();
        registerCourier();
        registerDelivery();
        registerPickupReceipts();
        route("GET", "services-sync", c -> {
            JSONObject company = company(c, true);
            return company == null ? denied(c) : ok(AuthRoutes.done(true).put("data", list(company, "services")));
        });
        route("GET", "personnel-sync", c -> {
            JSONObject company = company(c, true);
            return company == null ? denied(c) : ok(AuthRoutes.done(true).put("data", list(company, "laundryPersonnel")));
        });
        route("POST", "personnel-credentials/set-initial-password", c -> {
            JSONObject person = laundryPerson(c);
            if (person == null) return denied(c);
            String password = c.s("password");
            if (password.length() < 5 || !password.equals(password.trim())) return fail(400, AuthRoutes.done(false).put("message", "رمز اولیه معتبر نیست."));
            person.put("initialPassword", password).put("mobileVerifiedAt", JSONObject.NULL);
            // The person signs in to the courier app with it after activating (personnel-activation).
            JSONObject account = find(list(db, "personnel"), "mobile", person.getString("mobile"));
            if (account == null) list(db, "personnel").put(account = new JSONObject().put("mobile", person.getString("mobile")).put("fullName", person.optString("fullName")));
            account.put("activated", false).put("initialPassword", password).remove("password");
            return ok(AuthRoutes.done(true).put("message", "رمز اولیه ثبت شد."));
        });
        route("GET", "personnel-courier-permissions", c -> {
            JSONObject person = laundryPerson(c);
            if (person == null) return denied(c);
            JSONObject out = AuthRoutes.done(true);
            for (String flag : FLAGS) out.put(flag, person.optBoolean(flag));
            return ok(out);
        });
        route("PUT", "personnel-courier-permissions", c -> {
            JSONObject person = laundryPerson(c);
            if (person == null) return denied(c);
            for (String flag : FLAGS) person.put(flag, c.body.optBoolean(flag));
            return ok(AuthRoutes.done(true).put("message", "دسترسی‌ها ذخیره شد."));
        });
    }

    private static void registerRecords() throws Exception {
        route("GET", "laundry/pickup-missions/manager", c -> listOf(c, "missions"));
        route("GET", "laundry/pickup-receipts/manager", c -> {
            JSONObject company = company(c, false);
            if (company == null) return denied(c);
            JSONArray out = new JSONArray(), receipts = list(company, "pickupReceipts");
            for (int i = 0; i < receipts.length(); i++) {
                JSONObject receipt = new JSONObject(receipts.getJSONObject(i).toString());
                receipt.remove("items");
                out.put(receipt);
            }
            return ok(AuthRoutes.done(true).put("data", out));
        });
        route("GET", "laundry/pickup-receipts/manager/(\\d+)/details", c -> {
            JSONObject company = company(c, false);
            if (company == null) return denied(c);
            JSONObject receipt = find(list(company, "pickupReceipts"), "id", c.p(1));
            return receipt == null ? fail(404, AuthRoutes.done(false).put("message", "رسید یافت نشد."))
                : ok(AuthRoutes.done(true).put("items", list(receipt, "items")));
        });
        route("GET", "laundry/delivery-missions/manager/status", c -> listOf(c, "deliveryMissions"));
    }

    private static void registerSms() throws Exception {
        route("GET", "management/sms-settings", c -> {
            JSONObject company = company(c, false);
            if (company == null) return denied(c);
            JSONObject sms = map(company, "smsSettings");
            return ok(AuthRoutes.done(true).put("panelUserName", sms.optString("panelUserName")).put("senderNumber", sms.optString("senderNumber"))
                .put("hasApiKey", !sms.optString("apiKey").isEmpty()).put("isEnabled", sms.optBoolean("isEnabled")));
        });
        Handler saveSettings = c -> {
            JSONObject company = company(c, false);
            if (company == null) return denied(c);
            if (c.body.optBoolean("isEnabled") && c.s("senderNumber").isBlank()) return fail(400, AuthRoutes.done(false).put("message", "برای فعال‌سازی، شماره ارسالی لازم است."));
            JSONObject sms = map(company, "smsSettings");
            sms.put("panelUserName", c.s("panelUserName")).put("senderNumber", c.s("senderNumber")).put("isEnabled", c.body.optBoolean("isEnabled"));
            // A blank key keeps the stored one.
            if (!c.s("apiKey").isBlank()) sms.put("apiKey", c.s("apiKey").trim());
            return ok(AuthRoutes.done(true).put("message", "تنظیمات پنل ذخیره شد.").put("hasApiKey", !sms.optString("apiKey").isEmpty()).put("isEnabled", sms.optBoolean("isEnabled")));
        };
        route("POST", "management/sms-settings", saveSettings);
        route("PUT", "management/sms-settings", saveSettings);
        route("GET", "management/sms-templates", c -> {
            JSONObject company = company(c, false);
            if (company == null) return denied(c);
            JSONObject template = map(company, "smsTemplates").optJSONObject(String.valueOf(c.query.get("eventType")));
            return ok(AuthRoutes.done(true).put("templateText", template == null ? "" : template.optString("templateText")).put("isEnabled", template != null && template.optBoolean("isEnabled")));
        });
        Handler saveTemplate = c -> {
            JSONObject company = company(c, false);
            if (company == null) return denied(c);
            if (c.s("templateText").length() > 2000) return fail(400, AuthRoutes.done(false).put("message", "متن پیامک طولانی است."));
            map(company, "smsTemplates").put(c.s("eventType"), new JSONObject().put("templateText", c.s("templateText")).put("isEnabled", c.body.optBoolean("isEnabled")));
            return ok(AuthRoutes.done(true).put("message", "متن پیامک ذخیره شد.").put("isEnabled", c.body.optBoolean("isEnabled")));
        };
        route("POST", "management/sms-templates", saveTemplate);
        route("PUT", "management/sms-templates", saveTemplate);
    }

    private static void registerReports() throws Exception {
        route("GET", "laundry/reports/(management|payments)", c -> {
            JSONObject company = company(c, false);
            return company == null ? denied(c) : ok(AuthRoutes.done(true).put("data", list(map(company, "reports"), c.p(1))));
        });
        route("GET", "laundry/invoice-history/(edited|deleted)", c -> {
            JSONObject company = company(c, false);
            if (company == null) return denied(c);
            String from = c.query.getOrDefault("from", ""), to = c.query.getOrDefault("to", "9999");
            long cursor = Long.parseLong(c.query.getOrDefault("cursor", String.valueOf(Long.MAX_VALUE)));
            JSONArray all = list(map(company, "invoiceHistory"), c.p(1)), page = new JSONArray();
            Long next = null;
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                // Seed rows give their age in days; their time is fixed the first time they are read.
                if (!row.has("changedAtUtc")) row.put("changedAtUtc", Instant.now().minusSeconds(86400L * row.optInt("daysAgo")).toString());
                String day = row.getString("changedAtUtc").substring(0, 10);
                if (row.getLong("id") >= cursor || day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
                if (page.length() == 2) { next = page.getJSONObject(1).getLong("id"); break; }
                page.put(row);
            }
            return ok(AuthRoutes.done(true).put("data", page).put("nextCursor", next == null ? JSONObject.NULL : next));
        });
    }

    private static void registerCourier() throws Exception {
        route("GET", "laundry/pickup-missions/courier", c -> courierList(c, "missions", "assignedCourierId", null));
        route("GET", "laundry/pickup-receipts/courier", c -> courierList(c, "pickupReceipts", "driverId", "receiptId"));
        route("GET", "laundry/delivery-missions/courier", c -> courierList(c, "deliveryMissions", "courierId", null));
        route("GET", "laundry/pickup-receipts/courier/(\\d+)/sms-status", c -> {
            JSONObject company = company(c, true);
            if (company == null) return denied(c);
            JSONObject receipt = find(list(company, "pickupReceipts"), "id", c.p(1));
            if (receipt == null) return fail(404, AuthRoutes.done(false).put("message", "رسید یافت نشد."));
            JSONObject sms = map(company, "smsSettings");
            boolean ready = sms.optBoolean("isEnabled") && !sms.optString("apiKey").isEmpty();
            return ok(AuthRoutes.done(true).put("smsStatus", ready ? 2 : JSONObject.NULL).put("smsErrorCode", JSONObject.NULL)
                .put("configurationWarning", ready ? JSONObject.NULL : "SMS_PROVIDER_NOT_CONFIGURED"));
        });
    }

    /** Pickup receipts that a courier issues for its missions and edits until they are invoiced. */
    private static void registerPickupReceipts() throws Exception {
        route("POST", "laundry/pickup-receipts", c -> {
            JSONObject company = company(c, true);
            Integer courier = company == null ? null : courierId(c, company);
            if (courier == null) return denied(c);
            JSONObject mission = find(list(company, "missions"), "id", c.body.optLong("missionId"));
            if (mission == null || mission.optInt("assignedCourierId", -1) != courier) return fail(404, AuthRoutes.done(false).put("message", "مأموریت یافت نشد."));
            if (find(list(company, "pickupReceipts"), "missionId", mission.getLong("id")) != null) return fail(409, AuthRoutes.done(false).put("message", "برای این مأموریت رسید ثبت شده است."));
            JSONObject receipt = new JSONObject().put("missionId", mission.getLong("id")).put("driverId", courier).put("createdAt", now())
                .put("receivedAtEpochMs", System.currentTimeMillis()).put("invoicedAt", JSONObject.NULL).put("invoicedAtEpochMs", 0);
            String problem = putReceiptItems(company, receipt, c.body.optJSONArray("items"));
            if (problem != null) return fail(400, AuthRoutes.done(false).put("message", problem));
            JSONArray receipts = list(company, "pickupReceipts");
            long id = 900;
            for (int i = 0; i < receipts.length(); i++) id = Math.max(id, receipts.getJSONObject(i).getLong("id"));
            receipts.put(receipt.put("id", id + 1).put("customerCode", "R-" + (id + 1)));
            return ok(AuthRoutes.done(true).put("receiptId", id + 1).put("message", "رسید " + (id + 1) + " ثبت شد."));
        });
        route("PUT", "laundry/pickup-receipts/courier/(\\d+)", c -> {
            JSONObject company = company(c, true);
            Integer courier = company == null ? null : courierId(c, company);
            if (courier == null) return denied(c);
            JSONObject receipt = find(list(company, "pickupReceipts"), "id", c.p(1));
            if (receipt == null || receipt.optInt("driverId", -1) != courier) return fail(404, AuthRoutes.done(false).put("message", "رسید یافت نشد."));
            if (!receipt.isNull("invoicedAt")) return fail(409, AuthRoutes.done(false).put("message", "رسید فاکتور شده و قابل اصلاح نیست."));
            String problem = putReceiptItems(company, receipt, c.body.optJSONArray("items"));
            return problem != null ? fail(400, AuthRoutes.done(false).put("message", problem))
                : ok(AuthRoutes.done(true).put("message", "اصلاح رسید " + receipt.getLong("id") + " ثبت شد."));
        });
        route("GET", "laundry/pickup-receipts/status", c -> {
            JSONObject company = company(c, true);
            if (company == null || courierId(c, company) == null) return denied(c);
            JSONObject receipt = find(list(company, "pickupReceipts"), "missionId", c.query.get("missionId"));
            return ok(AuthRoutes.done(true).put("hasReceipt", receipt != null).put("receiptId", receipt == null ? JSONObject.NULL : receipt.get("id")));
        });
    }

    /** Sets the receipt's lines from posted {localServiceId, quantity} items; returns a message when one is not valid. */
    private static String putReceiptItems(JSONObject company, JSONObject receipt, JSONArray posted) throws Exception {
        if (posted == null || posted.length() == 0) return "حداقل یک لباس باید انتخاب شود.";
        JSONArray items = new JSONArray();
        int total = 0;
        for (int i = 0; i < posted.length(); i++) {
            JSONObject line = posted.getJSONObject(i);
            JSONObject service = find(list(company, "services"), "id", line.optLong("localServiceId"));
            int quantity = line.optInt("quantity");
            if (service == null || quantity <= 0) return "شناسه خدمت یا تعداد لباس معتبر نیست.";
            total += quantity;
            items.put(new JSONObject().put("id", i + 1).put("localServiceId", service.getLong("id")).put("quantity", quantity)
                .put("serviceName", service.getString("name")).put("groupName", service.optString("group"))
                .put("productName", service.getString("name")).put("sentQuantity", quantity).put("deficitQuantity", 0).put("surplusQuantity", 0)
                .put("referenceCode", ""));
        }
        receipt.put("items", items).put("totalQuantity", total);
        return null;
    }

    private static void registerDelivery() throws Exception {
        route("POST", "laundry/delivery-missions/complete", c -> {
            JSONObject company = company(c, true);
            Integer courier = company == null ? null : courierId(c, company);
            if (courier == null) return denied(c);
            JSONObject mission = find(list(company, "deliveryMissions"), "id", c.body.optLong("missionId"));
            if (mission == null || mission.optInt("courierId") != courier) return fail(404, AuthRoutes.done(false).put("message", "مأموریت تحویل یافت نشد."));
            String completion = c.s("clientCompletionId");
            if (mission.has("completedAt")) {
                // A repeated completion (the same clientCompletionId) is accepted once more; another one is not.
                return completion.equals(mission.optString("clientCompletionId"))
                    ? ok(AuthRoutes.done(true).put("missionId", mission.getLong("id")))
                    : fail(409, AuthRoutes.done(false).put("message", "این فاکتور قبلاً تحویل شده است."));
            }
            JSONArray payments = c.body.optJSONArray("payments");
            for (int i = 0; payments != null && i < payments.length(); i++) {
                if (payments.getJSONObject(i).optDouble("amount", 0) <= 0) return fail(400, AuthRoutes.done(false).put("message", "مبلغ دریافت معتبر نیست."));
            }
            mission.put("completedAt", now()).put("clientCompletionId", completion).put("payments", payments == null ? new JSONArray() : payments)
                .put("deliveryNote", c.body.opt("deliveryNote")).put("status", "تحویل شد");
            return ok(AuthRoutes.done(true).put("missionId", mission.getLong("id")));
        });
    }

    /** The signed-in courier's localDriverId in the call's business, or null. */
    static Integer courierId(Call c, JSONObject company) throws Exception {
        JSONObject person = AuthRoutes.personnel(c);
        JSONObject member = person == null ? null : find(list(company, "laundryPersonnel"), "mobile", person.getString("mobile"));
        return member == null ? null : member.getInt("localDriverId");
    }

    /** The rows of the business's list under key whose field is the courier's id, newest first. */
    private static Reply courierList(Call c, String key, String field, String idAlias) throws Exception {
        JSONObject company = company(c, true);
        Integer courier = company == null ? null : courierId(c, company);
        if (courier == null) return denied(c);
        JSONArray all = list(company, key), out = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject row = all.getJSONObject(i);
            if (row.optInt(field, -1) != courier || row.has("completedAt")) continue;
            JSONObject copy = new JSONObject(row.toString());
            if (idAlias != null) copy.put(idAlias, row.get("id"));
            out.put(copy);
        }
        return ok(AuthRoutes.done(true).put("data", out));
    }

    /** The owner's list under key of the call's business. */
    static Reply listOf(Call c, String key) throws Exception {
        JSONObject company = company(c, false);
        return company == null ? denied(c) : ok(AuthRoutes.done(true).put("data", list(company, key)));
    }

    static final String[] FLAGS = {"canUseCourierApp", "canViewCourierWorklist", "canCreatePickupReceipt", "canCompleteDelivery"};

    /** The customer code of a call, from its query or its body. */
    static String code(Call c) {
        return c.query.containsKey("customerCode") ? c.query.get("customerCode") : c.s("customerCode");
    }

    /**
     * The business of the call's customer code when its owner signed in, or (with personnel true)
     * one of its people; else null.
     */
    static JSONObject company(Call c, boolean personnel) throws Exception {
        JSONObject company = find(list(db, "companies"), "code", code(c));
        if (company == null) return null;
        JSONObject manager = AuthRoutes.manager(c);
        if (manager != null && manager.getString("mobile").equals(company.optString("ownerMobile"))) return company;
        JSONObject person = AuthRoutes.personnel(c);
        boolean member = personnel && person != null && find(list(company, "personnel"), "mobile", person.getString("mobile")) != null;
        return member ? company : null;
    }

    static Reply denied(Call c) throws Exception {
        return AuthRoutes.manager(c) == null && AuthRoutes.personnel(c) == null
            ? fail(401, AuthRoutes.done(false).put("message", "نشست معتبر نیست."))
            : fail(403, AuthRoutes.done(false).put("message", "دسترسی به این مجموعه ندارید."));
    }

    /** The person of the owner's business named by localDriverId (query or body). */
    private static JSONObject laundryPerson(Call c) throws Exception {
        JSONObject company = company(c, false);
        String id = c.query.containsKey("localDriverId") ? c.query.get("localDriverId") : String.valueOf(c.body.opt("localDriverId"));
        return company == null ? null : find(list(company, "laundryPersonnel"), "localDriverId", id);
    }

    private LaundryRoutes() {}
}
