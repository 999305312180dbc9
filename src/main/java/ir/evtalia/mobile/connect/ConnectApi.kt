/*
 * Wraps the Connect ticket endpoints of the online API through EvtaliaApiClient and turns the JSON
 * replies into Ticket and Message values. Each call takes a JWT from the caller, and list replies
 * are read from a "data" array. The usual flow is that resolveTenant maps a six-digit customer
 * code to a tenant id, which tickets and create then need. After that, messages, reply and
 * markRead address a ticket by its id.
 */
package ir.evtalia.mobile.connect

import android.content.Context
import android.util.Log
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import org.json.JSONObject

class ConnectApi(context: Context) {
    private val client = EvtaliaApiClient(context.applicationContext)
    private val service = EvtaliaApiConfig.Service.ONLINE_API

    /**
     * Returns the tenantId of the first entry whose customerCode equals the input. A code that is
     * not exactly six ASCII digits, such as "12345" or "1234567", throws IllegalArgumentException
     * before any request is made. If no entry matches, error throws IllegalStateException.
     */
    suspend fun resolveTenant(jwt: String, customerCode: String): Long {
        require(customerCode.matches(Regex("^[0-9]{6}$")))
        val data = client.get(service, "v1/connect/my/tenants", bearerToken = jwt)
        val arr = data.getJSONArray("data")
        Log.d("ConnectTenantDebug", "Requested=$customerCode, Count=${arr.length()}, Returned=${(0 until arr.length()).joinToString { arr.getJSONObject(it).optString("customerCode") }}")
        for (i in 0 until arr.length()) {
            val x = arr.getJSONObject(i)
            if (x.optString("customerCode") == customerCode) return x.getLong("tenantId")
        }
        error("مجوز این مجموعه برای حساب فعلی تأیید نشده است.")
    }

    suspend fun tickets(jwt: String, tenantId: Long, scope: String?): List<Ticket> {
        // A null scope is sent as an empty value.
        val data = client.get(service, "v1/connect/my/tickets", mapOf("tenantId" to tenantId.toString(), "scope" to scope.orEmpty()), jwt)
        val arr = data.getJSONArray("data")
        return (0 until arr.length()).map {
            val x = arr.getJSONObject(it)
            // optString gives "" for a missing text field, but a missing id throws JSONException.
            Ticket(x.getLong("id"), x.optString("number"), x.optString("subject"), x.optString("status"), x.optString("scope"), x.optString("updatedAtUtc"))
        }
    }

    suspend fun create(jwt: String, tenantId: Long, scope: String, subject: String, body: String): Long {
        // Priority is always sent as Normal, and the id of the new ticket is read from the reply.
        val r = JSONObject().put("tenantId", tenantId).put("scope", scope).put("subject", subject).put("body", body).put("priority", "Normal")
        return client.postJson(service, "v1/connect/my/tickets", r, bearerToken = jwt).getLong("id")
    }

    data class Message(
        val id: Long,
        val senderActorId: Long,
        val body: String,
        val createdAtUtc: String,
        val senderDisplayName: String = "",
        val isMine: Boolean = false,
        val isRead: Boolean = false
    )

    suspend fun messages(jwt: String, id: Long): List<Message> {
        val data = client.get(service, "v1/connect/tickets/$id/messages", bearerToken = jwt)
        val arr = data.getJSONArray("data")

        return (0 until arr.length()).map {
            val x = arr.getJSONObject(it)

            Message(
                x.getLong("id"),
                x.getLong("senderActorId"),
                x.optString("body"),
                x.optString("createdAtUtc"),
                x.optString("senderDisplayName", ""),
                x.optBoolean("isMine", false),
                x.optBoolean("isRead", false)
            )
        }
    }

    suspend fun reply(jwt: String, id: Long, body: String) {
        client.postJson(service, "v1/connect/tickets/$id/messages", JSONObject().put("body", body), bearerToken = jwt)
    }

    /**
     * Sends an empty JSON body, with lastMessageId placed in the parameter map.
     */
    suspend fun markRead(jwt: String, id: Long, lastMessageId: Long) {
        client.postJson(
            EvtaliaApiConfig.Service.ONLINE_API,
            "v1/connect/tickets/$id/read",
            JSONObject(),
            mapOf("lastMessageId" to lastMessageId.toString()),
            jwt)
    }
    data class Ticket(val id: Long, val number: String, val subject: String, val status: String, val scope: String, val updatedAtUtc: String)

}
