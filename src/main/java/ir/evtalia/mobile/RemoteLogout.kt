/*
 * Posts a logout request for a cloud staff session to the online API, building it from the three
 * saved values in the triple.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.util.concurrent.CancellationException
import kotlin.Triple
import org.json.JSONObject

// Best-effort logout of the cloud staff session; any failure other than cancellation is ignored.
internal class RemoteLogout(private val activity: MainActivity, private val oldCloud: Triple<String, String, String>) {
    suspend fun run() {
        try {
            // A new client is built from the application context. The triple's first value fills
            // the path, its second replaces the usual token, and its third is sent as deviceKey.
            EvtaliaApiClient(activity.applicationContext).postJson(
                service = EvtaliaApiConfig.Service.ONLINE_API,
                endpoint = "cloud-laundry/${oldCloud.first}/staff-auth/session/logout",
                body = JSONObject().put("deviceKey", oldCloud.third),
                bearerToken = oldCloud.second
            )
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling the calling coroutine still stops it, instead of the
            // catch below absorbing it.
            throw cancelled
        } catch (_: Exception) {
        }
    }
}
