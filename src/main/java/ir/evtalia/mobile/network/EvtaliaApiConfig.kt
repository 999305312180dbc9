/*
 * Base addresses of the two API services, taken from BuildConfig (set in the build), and the URL
 * of an endpoint under each.
 */
package ir.evtalia.mobile.network

import android.content.Context
import ir.evtalia.mobile.BuildConfig
import java.net.URL

class EvtaliaApiConfig(@Suppress("UNUSED_PARAMETER") context: Context) {
    enum class Service(val baseUrl: String) {
        MANAGER_AUTH(BuildConfig.MANAGER_AUTH_BASE_URL),
        ONLINE_API(BuildConfig.ONLINE_API_BASE_URL),
    }

    fun url(service: Service, endpoint: String): URL = URL(service.baseUrl.trimEnd('/') + "/" + endpoint.trimStart('/'))
}
