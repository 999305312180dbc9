/*
 * Sends a GET for the public slider list to the MANAGER_AUTH service and returns the JSON
 * response.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import org.json.JSONObject

suspend fun fetchSliders(apiClient: EvtaliaApiClient): JSONObject =
    apiClient.get(EvtaliaApiConfig.Service.MANAGER_AUTH, "v1/public/slider")
