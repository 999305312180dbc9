/*
 * STAND-IN sign-in service of the stand-in backend (StubBackend): manager sign-in by mobile and a
 * five-digit code, personnel sign-in, activation and sessions, and cloud-laundry staff sign-in and
 * password reset. Codes are written to the log instead of being sent by SMS.
 */
package evtalia.stub;

import static evtalia.stub.StubBackend.*;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

final class AuthRoutes {
    /** temporary token → {mobile, code} of a manager code request. */
    private static final Map<String, String[]> loginCodes = new HashMap<>();
    /** token → mobile of a signed-in manager. */
    static final Map<String, String> managerTokens = new HashMap<>();
    /** access token → mobile, refresh token → mobile of personnel sessions. */
    static final Map<String, String> personnelAccess = new HashMap<>();
    private static final Map<String, String> personnelRefresh = new HashMap<>();
    /** mobile → activation code. */
    private static final Map<String, String> activationCodes = new HashMap<>();
    /** session token → "company:mobile" of cloud staff sessions. */
    static final Map<String, String> staffSessions = new HashMap<>();
    /** challenge id → {company, mobile, code} of staff password resets. */
    private static final Map<String, String[]> staffChallenges = new HashMap<>();

    static void register() throws Exception {
        route("POST", "auth/login", AuthRoutes::managerLogin);
        route("POST", "auth/login/otp", AuthRoutes::managerOtp);
        route("POST", "auth/login/complete-register", AuthRoutes::managerRegister);
        route("GET", "auth/me", c -> {
            JSONObject user = manager(c);
            return user == null ? managerDenied() : ok(new JSONObject().put("ok", true).put("data", user));
        });
        route("POST", "auth/logout", c -> {
            managerTokens.remove(String.valueOf(c.bearer));
            return ok(new JSONObject().put("ok", true).put("message", "خروج انجام شد."));
        });
        route("POST", "personnel-auth/login", AuthRoutes::personnelLogin);
        route("POST", "personnel-activation/request-otp", AuthRoutes::activationCode);
        route("POST", "personnel-activation/complete", AuthRoutes::activationComplete);
        route("POST", "personnel-auth/refresh", c -> {
            String mobile = personnelRefresh.remove(c.s("refreshToken"));
            return mobile == null ? fail(401, done(false)) : ok(personnelSession(mobile));
        });
        route("POST", "personnel-auth/logout", c -> {
            String mobile = personnelRefresh.remove(c.s("refreshToken"));
            if (mobile != null) personnelAccess.values().removeIf(mobile::equals);
            return ok(done(true));
        });
        route("POST", "cloud-laundry/([^/]+)/staff-auth/login", AuthRoutes::staffLogin);
        route("POST", "cloud-laundry/([^/]+)/staff-auth/request-password-reset", AuthRoutes::staffResetCode);
        route("POST", "cloud-laundry/([^/]+)/staff-auth/verify-reset", AuthRoutes::staffReset);
        route("POST", "cloud-laundry/([^/]+)/staff-auth/session/logout", c -> {
            staffSessions.remove(String.valueOf(c.bearer));
            return ok(done(true));
        });
    }

    // ---- manager ----

    private static Reply managerLogin(Call c) throws Exception {
        String mobile = c.s("mobile");
        if (!mobile.matches("09\\d{9}")) return fail(400, new JSONObject().put("ok", false).put("message", "شماره موبایل معتبر نیست."));
        String token = hex(16);
        String code = digits(5);
        loginCodes.put(token, new String[] {mobile, code});
        log("SMS to " + mobile + ": manager sign-in code " + code);
        return ok(new JSONObject().put("ok", true).put("message", "کد تأیید ارسال شد.").put("data", new JSONObject().put("token", token)));
    }

    private static String[] checkedCode(Call c) throws Exception {
        String[] sent = loginCodes.get(c.s("token"));
        return sent != null && sent[0].equals(c.s("mobile")) && sent[1].equals(c.s("otp_code")) ? sent : null;
    }

    private static Reply wrongCode() throws Exception {
        return fail(400, new JSONObject().put("ok", false).put("message", "کد تأیید نادرست یا منقضی است."));
    }

    private static Reply managerOtp(Call c) throws Exception {
        String[] sent = checkedCode(c);
        if (sent == null) return wrongCode();
        if (find(list(db, "managers"), "mobile", sent[0]) == null) {
            return ok(new JSONObject().put("ok", true).put("message", "برای ادامه، ثبت‌نام را تکمیل کنید."));
        }
        loginCodes.remove(c.s("token"));
        return ok(new JSONObject().put("ok", true).put("data", new JSONObject().put("token", managerToken(sent[0]))));
    }

    private static Reply managerRegister(Call c) throws Exception {
        String[] sent = checkedCode(c);
        if (sent == null) return wrongCode();
        if (c.s("name").isBlank()) return fail(400, new JSONObject().put("ok", false).put("message", "نام الزامی است."));
        loginCodes.remove(c.s("token"));
        if (find(list(db, "managers"), "mobile", sent[0]) == null) {
            list(db, "managers").put(new JSONObject().put("id", list(db, "managers").length() + 1).put("mobile", sent[0]).put("name", c.s("name")));
        }
        return ok(new JSONObject().put("ok", true).put("data", new JSONObject().put("token", managerToken(sent[0]))));
    }

    private static String managerToken(String mobile) throws Exception {
        // JWT-shaped (the app reads its "sub"), unsigned: a stand-in's token, looked up server-side.
        java.util.Base64.Encoder url = java.util.Base64.getUrlEncoder().withoutPadding();
        String token = url.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + url.encodeToString(new JSONObject().put("sub", mobile).put("jti", hex(12)).toString().getBytes(StandardCharsets.UTF_8)) + "." + hex(16);
        managerTokens.put(token, mobile);
        return token;
    }

    /** The signed-in manager of the call's bearer token, or null. */
    static JSONObject manager(Call c) throws Exception {
        String mobile = managerTokens.get(String.valueOf(c.bearer));
        return mobile == null ? null : find(list(db, "managers"), "mobile", mobile);
    }

    static Reply managerDenied() throws Exception {
        return fail(401, new JSONObject().put("ok", false).put("success", false).put("message", "نشست معتبر نیست؛ دوباره وارد شوید."));
    }

    // ---- personnel ----

    static JSONObject done(boolean success) throws Exception {
        return new JSONObject().put("success", success);
    }

    private static Reply personnelLogin(Call c) throws Exception {
        JSONObject person = find(list(db, "personnel"), "mobile", c.s("mobile"));
        if (person == null) return fail(401, done(false));
        if (!person.optBoolean("activated")) {
            return person.optString("initialPassword").equals(c.s("password"))
                ? fail(403, done(false).put("requiresActivation", true))
                : fail(401, done(false));
        }
        return person.optString("password").equals(c.s("password")) ? ok(personnelSession(person.getString("mobile"))) : fail(401, done(false));
    }

    private static JSONObject personnelSession(String mobile) throws Exception {
        String access = "p." + hex(24);
        String refresh = hex(32);
        personnelAccess.put(access, mobile);
        personnelRefresh.put(refresh, mobile);
        return done(true).put("token", access).put("refreshToken", refresh)
            .put("refreshExpiresAtUtc", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
    }

    /** The person signed in with the call's bearer token, or null. */
    static JSONObject personnel(Call c) throws Exception {
        String mobile = personnelAccess.get(String.valueOf(c.bearer));
        return mobile == null ? null : find(list(db, "personnel"), "mobile", mobile);
    }

    private static JSONObject inactivePerson(Call c) throws Exception {
        JSONObject person = find(list(db, "personnel"), "mobile", c.s("mobile"));
        boolean valid = person != null && !person.optBoolean("activated") && person.optString("initialPassword").equals(c.s("initialPassword"));
        return valid ? person : null;
    }

    private static Reply activationCode(Call c) throws Exception {
        if (inactivePerson(c) == null) return fail(400, done(false));
        String code = digits(6);
        activationCodes.put(c.s("mobile"), code);
        log("SMS to " + c.s("mobile") + ": personnel activation code " + code);
        return ok(done(true));
    }

    private static Reply activationComplete(Call c) throws Exception {
        JSONObject person = inactivePerson(c);
        String newPassword = c.s("newPassword");
        if (person == null || !c.s("otpCode").equals(activationCodes.get(c.s("mobile"))) || newPassword.length() < 5) return fail(400, done(false));
        activationCodes.remove(c.s("mobile"));
        person.put("activated", true).put("password", newPassword);
        return ok(done(true));
    }

    // ---- cloud-laundry staff ----

    /** The staff member of the path's laundry with the posted mobile, or null. */
    private static JSONObject staff(Call c) throws Exception {
        JSONObject laundry = map(db, "cloudLaundries").optJSONObject(c.p(1));
        return laundry == null ? null : find(list(laundry, "staff"), "mobile", c.s("mobile"));
    }

    private static Reply staffNotFound(Call c) throws Exception {
        boolean known = map(db, "cloudLaundries").has(c.p(1));
        return fail(known ? 401 : 404, done(false).put("message", known ? "شماره یا رمز پرسنل نادرست است." : "مجموعه یافت نشد."));
    }

    private static Reply staffLogin(Call c) throws Exception {
        JSONObject member = staff(c);
        if (member == null || !member.optBoolean("active", true) || !member.optString("password").equals(c.s("password"))) return staffNotFound(c);
        String token = hex(32);
        staffSessions.put(token, c.p(1) + ":" + member.getString("mobile"));
        JSONObject data = new JSONObject().put("accessGranted", true).put("status", "SESSION_READY")
            .put("sessionToken", token).put("sessionDeviceId", UUID.randomUUID().toString());
        return ok(done(true).put("data", data));
    }

    private static Reply staffResetCode(Call c) throws Exception {
        if (staff(c) == null) return staffNotFound(c);
        String challenge = UUID.randomUUID().toString();
        String code = digits(6);
        staffChallenges.put(challenge, new String[] {c.p(1), c.s("mobile"), code});
        log("SMS to " + c.s("mobile") + ": staff password reset code " + code);
        return ok(done(true).put("data", new JSONObject().put("accessGranted", false).put("challengeId", challenge).put("cooldownSeconds", 120)));
    }

    private static Reply staffReset(Call c) throws Exception {
        String[] sent = staffChallenges.get(c.s("challengeId"));
        JSONObject member = staff(c);
        if (sent == null || member == null || !sent[0].equals(c.p(1)) || !sent[1].equals(c.s("mobile")) || !sent[2].equals(c.s("otp"))) {
            return fail(400, done(false).put("message", "کد تأیید نادرست یا منقضی است."));
        }
        staffChallenges.remove(c.s("challengeId"));
        member.put("password", c.s("newPassword"));
        return ok(done(true).put("data", new JSONObject().put("accessGranted", false).put("status", "PASSWORD_CHANGED")));
    }

    private AuthRoutes() {}
}
