/*
 * Sends HTTPS requests to the API services and returns each reply as a JSONObject, running the
 * work on the IO dispatcher. The four public helpers differ only in HTTP method and body kind, and
 * all delegate to the private request method. That method builds the URL from config, adds the
 * query string, writes an optional JSON or form body and reads the reply. Non-2xx replies become
 * ApiException, other I/O failures become NetworkException, and cancellation is rethrown
 * unchanged.
 */
package ir.evtalia.mobile.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException

class EvtaliaApiClient(context: Context) {
    /**
     * Built from the application context so the client does not keep a shorter-lived context
     * alive.
     */
    internal val config = EvtaliaApiConfig(context.applicationContext)

    suspend fun get(
        service: EvtaliaApiConfig.Service,
        endpoint: String,
        query: Map<String, String> = emptyMap(),
        bearerToken: String? = null,
    ): JSONObject = request(service, endpoint, "GET", query, null, bearerToken, null)

    suspend fun postJson(
        service: EvtaliaApiConfig.Service,
        endpoint: String,
        body: JSONObject,
        query: Map<String, String> = emptyMap(),
        bearerToken: String? = null,
    ): JSONObject = request(service, endpoint, "POST", query, body, bearerToken, null)

    suspend fun putJson(
        service: EvtaliaApiConfig.Service,
        endpoint: String,
        body: JSONObject,
        query: Map<String, String> = emptyMap(),
        bearerToken: String? = null,
    ): JSONObject = request(service, endpoint, "PUT", query, body, bearerToken, null)

    /**
     * Fields are sent URL-encoded in the body, and no query string is added.
     */
    suspend fun postForm(
        service: EvtaliaApiConfig.Service,
        endpoint: String,
        fields: Map<String, String>,
        bearerToken: String? = null,
    ): JSONObject = request(service, endpoint, "POST", emptyMap(), null, bearerToken, fields)

    private suspend fun request(
        service: EvtaliaApiConfig.Service,
        endpoint: String,
        method: String,
        query: Map<String, String>,
        body: JSONObject?,
        bearerToken: String?,
        formFields: Map<String, String>?,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Only one body kind may be sent. The public helpers never pass both, so this guards
        // direct misuse.
        require(body == null || formFields == null) { "بدنه JSON و فرم نباید هم‌زمان ارسال شوند." }
        val baseUrl = config.url(service, endpoint)
        // This check sits outside the try, so its IllegalArgumentException propagates without
        // being wrapped as a NetworkException.
        require(baseUrl.protocol == "https") { "ارتباط با API باید HTTPS باشد." }
        if (bearerToken != null) require(bearerToken.isNotBlank()) { "توکن خالی معتبر نیست." }
        // Each key and value is encoded with URLEncoder. For example, {"q": "a b"} becomes
        // "?q=a+b".
        val targetUrl = if (query.isEmpty()) baseUrl else {
            val queryString = query.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }
            URL("${baseUrl.toExternalForm()}?$queryString")
        }
        // Kept outside the try so that finally can disconnect even when setup fails partway.
        var connection: HttpURLConnection? = null
        try {
            val openedConnection = targetUrl.openConnection() as HttpURLConnection
            connection = openedConnection
            openedConnection.apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 20_000
                useCaches = false
                // Redirects are not followed, so a 3xx reply takes the error path and becomes an
                // ApiException.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                if (bearerToken != null) setRequestProperty("Authorization", "Bearer $bearerToken")
                if (body != null || formFields != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", if (formFields != null) "application/x-www-form-urlencoded; charset=UTF-8" else "application/json; charset=utf-8")
                    val payloadText = formFields?.entries?.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" } ?: body!!.toString()
                    val payload = payloadText.toByteArray(Charsets.UTF_8)
                    // The length is the UTF-8 byte count, not the character count. For example,
                    // one Persian letter counts as 2 bytes.
                    setFixedLengthStreamingMode(payload.size)
                    outputStream.use { it.write(payload) }
                }
            }
            val statusCode = openedConnection.responseCode
            val stream = if (statusCode in 200..299) openedConnection.inputStream else openedConnection.errorStream
            // errorStream can be null, in which case raw becomes an empty string.
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()
            if (statusCode !in 200..299) {
                // Uses the "message" field of a JSON error body when it is present and not blank.
                // Otherwise a generic text with the status code is used.
                val message = runCatching { JSONObject(raw).optString("message").ifBlank { null } }.getOrNull()
                throw ApiException(statusCode, message ?: "خطای سرور: HTTP $statusCode", raw)
            }
            try {
                JSONObject(raw)
            } catch (_: Exception) {
                // This IOException is caught below and wrapped as a NetworkException.
                throw IOException("پاسخ JSON سرور معتبر نیست.")
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: ApiException) {
            // This clause must stay before the IOException clause, because ApiException extends
            // IOException and would otherwise be wrapped.
            throw exception
        } catch (exception: IOException) {
            throw NetworkException("ارتباط با سرور برقرار نشد یا پاسخ کامل دریافت نشد.", exception)
        } finally {
            connection?.disconnect()
        }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * responseBody holds the raw error text, which may be an empty string.
     */
    class ApiException(val statusCode: Int, val responseMessage: String, val responseBody: String = "") : IOException(responseMessage)
    class NetworkException(message: String, cause: Throwable) : IOException(message, cause)
}
