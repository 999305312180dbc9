/*
 * Fetches a single public market group from the MANAGER_AUTH service, putting the given category's
 * id at the end of the path.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import org.json.JSONObject

suspend fun fetchMarketGroup(apiClient: EvtaliaApiClient, category: MarketCategory): JSONObject {
    return apiClient.get(EvtaliaApiConfig.Service.MANAGER_AUTH, "v1/public/market/groups/${category.id}")
}
