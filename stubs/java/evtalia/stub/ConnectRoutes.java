/*
 * STAND-IN routes of the stand-in backend (StubBackend) for support tickets (v1/connect): the
 * tenants of the signed-in manager or person, their tickets and the messages of a ticket, kept in
 * the backend's state.
 */
package evtalia.stub;

import static evtalia.stub.StubBackend.*;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConnectRoutes {
    static void register() throws Exception {
        route("GET", "v1/connect/my/tenants", c -> {
            String actor = actor(c);
            if (actor == null) return AuthRoutes.managerDenied();
            JSONArray out = new JSONArray(), companies = list(db, "companies");
            for (int i = 0; i < companies.length(); i++) {
                JSONObject company = companies.getJSONObject(i);
                boolean mine = actor.equals(company.optString("ownerMobile")) || find(list(company, "personnel"), "mobile", actor) != null;
                if (mine) out.put(new JSONObject().put("tenantId", company.getInt("id")).put("customerCode", company.getString("code")));
            }
            return ok(new JSONObject().put("data", out));
        });
        route("GET", "v1/connect/my/tickets", c -> {
            if (actor(c) == null) return AuthRoutes.managerDenied();
            JSONArray out = new JSONArray(), all = list(db, "tickets");
            for (int i = 0; i < all.length(); i++) {
                JSONObject ticket = all.getJSONObject(i);
                boolean scoped = c.query.getOrDefault("scope", "").isEmpty() || c.query.get("scope").equals(ticket.optString("scope"));
                if (String.valueOf(ticket.opt("tenantId")).equals(c.query.get("tenantId")) && scoped) out.put(summary(ticket));
            }
            return ok(new JSONObject().put("data", out));
        });
        route("POST", "v1/connect/my/tickets", c -> {
            String actor = actor(c);
            if (actor == null) return AuthRoutes.managerDenied();
            if (c.s("subject").isBlank() || c.s("body").isBlank()) return fail(400, new JSONObject().put("message", "موضوع و متن تیکت لازم است."));
            JSONArray all = list(db, "tickets");
            long id = 1000 + all.length() + 1;
            JSONObject ticket = new JSONObject().put("id", id).put("number", "T-" + id).put("subject", c.s("subject")).put("status", "باز")
                .put("scope", c.s("scope")).put("tenantId", c.body.optLong("tenantId")).put("priority", c.s("priority")).put("updatedAtUtc", now());
            all.put(ticket);
            addMessage(ticket, actor, c.s("body"));
            return ok(new JSONObject().put("id", id));
        });
        route("GET", "v1/connect/tickets/(\\d+)/messages", c -> {
            String actor = actor(c);
            JSONObject ticket = find(list(db, "tickets"), "id", c.p(1));
            if (actor == null || ticket == null) return fail(404, new JSONObject().put("message", "تیکت یافت نشد."));
            JSONArray out = new JSONArray(), messages = list(ticket, "messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = new JSONObject(messages.getJSONObject(i).toString());
                m.put("isMine", actor.equals(m.optString("sender")));
                out.put(m);
            }
            return ok(new JSONObject().put("data", out));
        });
        route("POST", "v1/connect/tickets/(\\d+)/messages", c -> {
            String actor = actor(c);
            JSONObject ticket = find(list(db, "tickets"), "id", c.p(1));
            if (actor == null || ticket == null) return fail(404, new JSONObject().put("message", "تیکت یافت نشد."));
            if (c.s("body").isBlank()) return fail(400, new JSONObject().put("message", "متن پاسخ لازم است."));
            addMessage(ticket, actor, c.s("body"));
            return ok(new JSONObject().put("id", list(ticket, "messages").length()));
        });
        route("POST", "v1/connect/tickets/(\\d+)/read", c -> {
            JSONObject ticket = find(list(db, "tickets"), "id", c.p(1));
            if (ticket == null) return fail(404, new JSONObject().put("message", "تیکت یافت نشد."));
            JSONArray messages = list(ticket, "messages");
            long last = Long.parseLong(c.query.getOrDefault("lastMessageId", "0"));
            for (int i = 0; i < messages.length(); i++) if (messages.getJSONObject(i).getLong("id") <= last) messages.getJSONObject(i).put("isRead", true);
            return ok(new JSONObject().put("ok", true));
        });
    }

    /** The mobile of the signed-in manager or person, or null. */
    private static String actor(Call c) throws Exception {
        JSONObject user = AuthRoutes.manager(c);
        if (user == null) user = AuthRoutes.personnel(c);
        return user == null ? null : user.getString("mobile");
    }

    private static JSONObject summary(JSONObject ticket) throws Exception {
        JSONObject out = new JSONObject(ticket.toString());
        out.remove("messages");
        return out;
    }

    private static void addMessage(JSONObject ticket, String sender, String body) throws Exception {
        JSONArray messages = list(ticket, "messages");
        messages.put(new JSONObject().put("id", messages.length() + 1).put("senderActorId", Long.parseLong(sender)).put("sender", sender)
            .put("body", body).put("createdAtUtc", now()).put("isRead", false));
        ticket.put("updatedAtUtc", now());
    }

    private ConnectRoutes() {}
}
