/*
 * Wraps the cloud-laundry online API for one six-digit shop code, in one of two modes. When a
 * staff token is supplied, every allowed operation goes through staffCall to a staff-auth session
 * endpoint with the device key attached. Without one, the manager token from AuthSessionStore is
 * used, either through EvtaliaApiClient or through a raw HTTPS connection in request. Responses
 * are unwrapped by data, which yields the "data" object only when "success" is true. Customer
 * creation keeps a request id per serialized body, so an identical retry reuses the same
 * clientRequestId.
 */
package ir.evtalia.mobile

import android.util.Base64
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * staffExpired is invoked on every 401 from a staff call, before the error is rethrown.
 */
class ClApi(
    private val client: EvtaliaApiClient,
    private val store: AuthSessionStore,
    val code: String,
    private val staffToken: String? = null,
    private val staffDevice: String? = null,
    private val staffExpired: () -> Unit = {},
) {
    // The code must be exactly six digits, or construction fails with IllegalArgumentException;
    // "012345" gives base "cloud-laundry/012345".
    private val base = "cloud-laundry/${code.also { require(it.matches(Regex("[0-9]{6}"))) }}"
    // Maps a serialized customer body to its clientRequestId; an entry is removed only after a
    // successful create, so a failed attempt leaves it for the retry.
    private val pendingCustomerRequests = mutableMapOf<String, String>()
    /** Whether calls go through a staff session rather than the manager's token. */
    val isStaff: Boolean get() = staffToken != null

    // The body is copied through toString before deviceKey is added, so the caller's JSONObject is
    // not modified.
    suspend fun staffCall(action: String, body: JSONObject = JSONObject()): JSONObject {
        val jwt = staffToken ?: throw IOException("نشست پرسنل یافت نشد.")
        val device = staffDevice ?: throw IOException("دستگاه معتبر نیست.")
        return try {
            val wire = JSONObject(body.toString()).put("deviceKey", device)
            data(client.postJson(EvtaliaApiConfig.Service.ONLINE_API, "$base/staff-auth/session/$action", wire, bearerToken = jwt))
        } catch (error: EvtaliaApiClient.ApiException) {
            if (error.statusCode == 401) staffExpired()
            // A 409 whose message says the mobile number already exists becomes
            // ClDuplicateCustomer, so the caller can retry with allowDuplicate.
            if (error.statusCode == 409 && error.responseMessage.contains("شماره همراه قبلاً")) throw ClDuplicateCustomer(error.responseMessage)
            throw IOException(error.responseMessage, error)
        }
    }

    // Manager calls are refused in staff mode, and a null or blank stored token is also an error.
    private suspend fun token(): String = (withContext(Dispatchers.IO) {
        if (staffToken != null) throw IOException("عملیات مدیر مجاز نیست.")
        store.token
    }?.takeIf { it.isNotBlank() } ?: throw IOException("نشست مدیر یافت نشد."))
    private fun data(j: JSONObject): JSONObject = if (j.optBoolean("success")) j.getJSONObject("data") else throw IOException(j.optString("message", "عملیات ناموفق بود."))
    // Only the success flag is checked; any returned data is discarded.
    suspend fun activate() { val jwt = token(); val j = client.postJson(EvtaliaApiConfig.Service.ONLINE_API, "$base/activate", JSONObject(), bearerToken = jwt); if (!j.optBoolean("success")) throw IOException(j.optString("message", "فعال\u200cسازی ناموفق بود.")) }
    suspend fun get(path: String): JSONObject { val jwt = token(); return data(client.get(EvtaliaApiConfig.Service.ONLINE_API, "$base/$path", bearerToken = jwt)) }
    // In staff mode only customer create and customer edit are allowed; everything else throws.
    suspend fun save(path: String, body: JSONObject, update: Boolean, allowDuplicate: Boolean = false): JSONObject {
        if (staffToken != null) {
            if (!update) {
                if (path != "customers") throw IOException("عملیات مجاز نیست.")
                val key = body.toString()
                val requestId = pendingCustomerRequests.getOrPut(key) { UUID.randomUUID().toString() }
                val result = staffCall("customer-create", JSONObject().put("customer", JSONObject(key).put("clientRequestId", requestId)).put("allowDuplicate", allowDuplicate))
                pendingCustomerRequests.remove(key)
                return result
            }
            // "customers/42" yields 42, while "customers/0" or "customers/abc" is rejected.
            val customerId = path.removePrefix("customers/").toLongOrNull()?.takeIf { it > 0 } ?: throw IOException("عملیات مجاز نیست.")
            // This rejects padded ids: "customers/042" parses to 42, but "customers/42" does not
            // match the path.
            require(path == "customers/$customerId")
            return staffCall("customer-edit", JSONObject().put("customerId", customerId).put("customer", body))
        }
        val jwt = token()
        // Manager updates use PUT through request; creates other than customers are posted through
        // the client.
        if (update || path != "customers") return if (update) request("PUT", path, jwt, body) else data(client.postJson(EvtaliaApiConfig.Service.ONLINE_API, "$base/$path", body, bearerToken = jwt))
        val key = body.toString()
        // The duplicate check runs only when no request id is pending for this body, so a retry of
        // the same body skips it.
        val requestId = pendingCustomerRequests.getOrPut(key) {
            if (!allowDuplicate) {
                // Only the first page of search results is scanned for an exact mobile match.
                val mobile = body.str("mobile")
                page("customers", 1, mobile).optJSONArray("items").clObjects().firstOrNull { it.str("mobile") == mobile }?.let { throw ClDuplicateCustomer("این شماره همراه قبلاً با کد اشتراک ${it.str("customerCode")} ثبت شده است. مشترک جداگانه ایجاد شود؟") }
            }
            UUID.randomUUID().toString()
        }
        val result = data(client.postJson(EvtaliaApiConfig.Service.ONLINE_API, "$base/$path", JSONObject(key).put("clientRequestId", requestId), bearerToken = jwt))
        pendingCustomerRequests.remove(key)
        return result
    }
    // Redirects are disabled, and invoice creation gets a 90 s read timeout instead of 20 s. A
    // non-2xx status throws ClHttpFailure with the server's code and message. A body that is not
    // JSON throws IOException with the status. The connection is always disconnected.
    private suspend fun request(method: String, path: String, jwt: String, body: JSONObject? = null): JSONObject { return withContext(Dispatchers.IO) { val c = (URL("https://api.service.example/api/$base/$path").openConnection() as HttpsURLConnection); try { c.instanceFollowRedirects = false; c.requestMethod = method; c.connectTimeout = 15_000; c.readTimeout = if (path == "invoices" && method == "POST") 90_000 else 20_000; c.doOutput = body != null; c.setRequestProperty("Authorization", "Bearer $jwt"); c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("Content-Type", "application/json; charset=utf-8"); if (body != null) c.outputStream.use { it.write(body.toString().toByteArray()) }; val s = c.responseCode; val raw = (if (s in 200..299) c.inputStream else c.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        val j = try { JSONObject(raw ?: "") } catch (e: Exception) { throw IOException("خطای ارتباط با سرور ($s)") }
        if (s !in 200..299) throw ClHttpFailure(s, j.optString("code"), j.optString("message", "عملیات ناموفق بود ($s)")); data(j) } finally { c.disconnect() } }
    }
    // Staff mode serves only customers and ignores groupId; manager mode asks for 50 rows per
    // page, including inactive ones.
    suspend fun page(path: String, page: Int, q: String = "", groupId: Int = 0) = if (staffToken != null) {
        if (path != "customers") throw IOException("عملیات مجاز نیست.")
        staffCall("customers", JSONObject().put("query", q).put("page", page))
    } else request("GET", "$path?includeInactive=true&page=$page&pageSize=50${if (q.isNotBlank()) "&q=${q.clEncode()}" else ""}${if (groupId > 0) "&groupId=$groupId" else ""}", token(), null)
    // Pages are fetched from 1 upward until a response has no true "hasMore" flag.
    suspend fun allRows(path: String, groupId: Int = 0): List<JSONObject> = buildList { var p = 1; do { val j = page(path, p, groupId = groupId); p++; j.getJSONArray("items").let { a -> for (i in 0 until a.length()) add(a.getJSONObject(i)) } } while (j.optBoolean("hasMore")) }
    // The first customer on page 1 is taken as the highest code: 1041 yields "1042", and an empty
    // list yields "1". Long.MAX_VALUE yields "" to avoid overflow.
    suspend fun nextCustomerCode(): String = if (staffToken != null) staffCall("customer-next").optString("nextCode") else {
        val max = page("customers", 1).optJSONArray("items").clObjects().firstOrNull()?.optLong("customerCode") ?: 0L
        if (max == Long.MAX_VALUE) "" else (max + 1).toString()
    }
    suspend fun groups() = allRows("service-groups")
    // An id of 0 creates a new staff member with POST; any other id updates it with PUT.
    suspend fun saveStaff(id: Long, body: JSONObject) = request(if (id == 0L) "POST" else "PUT", if (id == 0L) "staff" else "staff/$id", token(), body)
    suspend fun submitInvoice(body: JSONObject): JSONObject = request("POST", "invoices", token(), body)

    suspend fun staffInvoiceList(type: Int, page: Int, q: String): JSONObject =
        staffCall("invoices", JSONObject().put("invoiceType", type).put("page", page).put("query", q))

    suspend fun staffInvoiceDetail(type: Int, id: Long): JSONObject =
        staffCall("invoice", JSONObject().put("invoiceType", type).put("invoiceId", id))

    suspend fun invoiceGet(path: String): JSONObject = request("GET", path, token(), null)

    // Only q is URL-encoded; filter is inserted into the query string as given.
    suspend fun workList(page: Int, q: String, filter: String): JSONObject =
        if (staffToken == null) invoiceGet("invoices?type=0&work=$filter&page=$page&pageSize=50&q=${q.clEncode()}")
        else staffCall("work-list", JSONObject().put("page", page).put("query", q).put("workFilter", filter))

    suspend fun workDetail(id: Long): JSONObject =
        if (staffToken == null) invoiceGet("invoices/$id")
        else staffCall("work-invoice", JSONObject().put("invoiceId", id))

    // In manager mode this posts through save with update=false, which goes through the client
    // because the path is not "customers".
    suspend fun changeStatus(id: Long, body: JSONObject, work: Boolean, type: Int = 1): JSONObject =
        if (staffToken == null) save("invoices/$id/piece-status", body, update = false)
        else staffCall(if (work) "work-status" else "invoice-status",
            JSONObject().put("invoiceId", id).put("invoiceType", type).put("pieceStatus", body))

    suspend fun staffInvoicePolicy(): JSONObject = staffCall("invoice-policy")

    // Reads the "sub" claim from the manager JWT payload by Base64URL decoding, without checking
    // the signature. It then returns the lowercase hex SHA-256 of "base|sub|type", which is 64
    // characters. Masking each byte with 255 keeps negative bytes as two hex digits.
    suspend fun pendingKey(type: Int): String {
        val token = token()
        val parts = token.split('.')
        require(parts.size == 3) { "نشست مدیر معتبر نیست." }
        val subject = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)).optString("sub")
        require(subject.isNotBlank()) { "شناسه مدیر یافت نشد." }
        return MessageDigest.getInstance("SHA-256").digest("$base|$subject|$type".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
