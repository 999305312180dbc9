/*
 * Fetches one market product's JSON by id with a GET to the MANAGER_AUTH service, passing jwt.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import org.json.JSONObject

private suspend fun marketProductJson(client: EvtaliaApiClient, product: MarketProduct, jwt: String): JSONObject =
    client.get(EvtaliaApiConfig.Service.MANAGER_AUTH, "v1/market/product/${product.id}", bearerToken = jwt)
