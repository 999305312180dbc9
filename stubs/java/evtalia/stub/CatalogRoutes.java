/*
 * STAND-IN routes of the stand-in backend (StubBackend) for the app shell: the public slider and
 * market (groups, sub-groups, products), a manager's companies and their products, the owner check,
 * and the tenants of a signed-in person. All answers are read from the backend's state.
 */
package evtalia.stub;

import static evtalia.stub.StubBackend.*;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogRoutes {
    static void register() throws Exception {
        route("GET", "v1/public/slider", c -> okData(list(db, "sliders")));
        route("GET", "v1/public/market/groups", c -> okData(children(0)));
        route("GET", "v1/public/market/groups/(\\d+)", c -> {
            int id = Integer.parseInt(c.p(1));
            if (find(list(db, "marketGroups"), "id", id) == null) return fail(404, new JSONObject().put("ok", false).put("message", "گروه یافت نشد."));
            JSONArray products = new JSONArray();
            JSONArray all = list(db, "marketProducts");
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optInt("groupId") == id) products.put(all.getJSONObject(i));
            return ok(new JSONObject().put("ok", true).put("data", new JSONObject().put("subCategories", children(id)).put("products", products)));
        });
        route("GET", "v1/market/product/(\\d+)", c -> {
            JSONObject product = find(list(db, "marketProducts"), "id", c.p(1));
            return product == null ? fail(404, new JSONObject().put("ok", false).put("message", "محصول یافت نشد.")) : ok(new JSONObject().put("ok", true).put("data", product));
        });
        route("GET", "v1/company/get/companies", c -> {
            JSONObject manager = AuthRoutes.manager(c);
            return manager == null ? AuthRoutes.managerDenied() : okData(ownedCompanies(manager));
        });
        route("GET", "v1/company/get/company-products", c -> {
            JSONObject manager = AuthRoutes.manager(c);
            if (manager == null) return AuthRoutes.managerDenied();
            JSONArray owned = ownedCompanies(manager), out = new JSONArray();
            for (int i = 0; i < owned.length(); i++) {
                JSONObject company = owned.getJSONObject(i);
                out.put(new JSONObject().put("code", company.getString("code")).put("products", list(company, "products")));
            }
            return okData(out);
        });
        route("POST", "owner-authorization/check", c -> {
            JSONObject manager = AuthRoutes.manager(c);
            if (manager == null) return AuthRoutes.managerDenied();
            boolean owns = find(ownedCompanies(manager), "code", c.s("customerCode")) != null;
            return ok(AuthRoutes.done(true).put("customerCode", c.s("customerCode")).put("authorized", owns));
        });
        route("GET", "personnel/tenants", c -> {
            JSONObject person = AuthRoutes.personnel(c);
            if (person == null) return fail(401, AuthRoutes.done(false));
            JSONArray out = new JSONArray(), companies = list(db, "companies");
            for (int i = 0; i < companies.length(); i++) {
                JSONObject company = companies.getJSONObject(i);
                JSONObject job = find(list(company, "personnel"), "mobile", person.getString("mobile"));
                if (job == null) continue;
                out.put(new JSONObject().put("tenantId", company.getInt("id")).put("customerCode", company.getString("code"))
                    .put("businessName", company.getString("name")).put("businessType", company.optString("businessType"))
                    .put("positionTitle", job.optString("positionTitle")).put("localDriverId", job.opt("localDriverId"))
                    .put("permissions", job.optJSONArray("permissions")));
            }
            return ok(AuthRoutes.done(true).put("data", out));
        });
    }

    static Reply okData(JSONArray data) throws Exception {
        return ok(new JSONObject().put("ok", true).put("data", data));
    }

    /** Market groups under parent (0: the top level). */
    private static JSONArray children(int parent) throws Exception {
        JSONArray out = new JSONArray(), all = list(db, "marketGroups");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optInt("parentId") == parent) out.put(all.getJSONObject(i));
        return out;
    }

    static JSONArray ownedCompanies(JSONObject manager) throws Exception {
        JSONArray out = new JSONArray(), all = list(db, "companies");
        for (int i = 0; i < all.length(); i++) if (manager.getString("mobile").equals(all.getJSONObject(i).optString("ownerMobile"))) out.put(all.getJSONObject(i));
        return out;
    }

    private CatalogRoutes() {}
}
