/*
 * The home tab of the app shell: the public slider and the market groups from the MANAGER_AUTH
 * service, with the services and orders shortcuts. Opening a group loads its sub-groups and
 * products (fetchMarketGroup); back returns to the groups.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.evtalia.mobile.network.EvtaliaApiClient
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows one of two views chosen by openGroup. With no group open, it lists the slider, the
 * services and orders shortcuts, and the market groups. With a group open, it lists that group's
 * sub-groups and product cards. Two effects fill the state: the first loads sliders and then
 * groups, and runs again whenever retry changes. The second loads the open group's content
 * whenever openGroup changes. Any failure from either effect lands in the same error field, which
 * is shown above either view with one retry button.
 */
@Composable
internal fun EvtaliaHomeTab(onServices: () -> Unit, onOrders: () -> Unit) {
    // The application context is taken so the remembered client holds no reference to the hosting
    // activity.
    val context = LocalContext.current.applicationContext
    val client = remember(context) { EvtaliaApiClient(context) }
    var sliders by remember { mutableStateOf<List<AndroidSliderItem>>(emptyList()) }
    var groups by remember { mutableStateOf<List<MarketCategory>>(emptyList()) }
    var openGroup by remember { mutableStateOf<MarketCategory?>(null) }
    var groupContent by remember { mutableStateOf<MarketCategoryContent?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each press of the retry button bumps this counter, which restarts only the first effect; the
    // open group's content is not fetched again by it.
    var retry by remember { mutableIntStateOf(0) }
    // Runs on first composition and on each retry. The two requests are sequential, so a slider
    // failure skips the groups request, and groups keep their previous list.
    LaunchedEffect(retry) {
        error = null
        try {
            // Each slider object becomes an AndroidSliderItem, with missing fields read as 0 or
            // empty, and the list is then ordered by SliderPriorityComparator.
            sliders = okData(fetchSliders(client)).let { data ->
                List(data.length()) { i -> data.getJSONObject(i).let { AndroidSliderItem(it.optInt("id"), it.optString("title"), it.optString("photo"), it.optString("link"), it.optInt("priority")) } }
            }.sortedWith(SliderPriorityComparator())
            groups = categories(okData(fetchMarketGroups(client)))
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that leaving the composition or restarting the effect
            // stops the load instead of being shown as an error.
            throw cancelled
        } catch (failure: Exception) {
            error = failure.message ?: "دریافت اطلاعات خانه ناموفق بود."
        }
    }
    // Keyed on the open group, so opening a group or any sub-group starts a new load and cancels
    // the previous one; a null group ends the effect at once and leaves groupContent as it was.
    LaunchedEffect(openGroup) {
        val group = openGroup ?: return@LaunchedEffect
        // Clearing the content first makes the view show the loading text until this group's reply
        // arrives.
        groupContent = null
        try {
            // The group reply is checked by hand because its "data" is an object, while okData
            // expects an array.
            val data = fetchMarketGroup(client, group).let { if (!it.optBoolean("ok", false)) throw IllegalStateException(it.optString("message")) else it.getJSONObject("data") }
            // A reply without "products" or "subCategories" is read as an empty list rather than
            // failing.
            val products = data.optJSONArray("products") ?: JSONArray()
            groupContent = MarketCategoryContent(
                categories(data.optJSONArray("subCategories") ?: JSONArray()),
                List(products.length()) { i -> products.getJSONObject(i).let { MarketProduct(it.optInt("id"), it.optString("name"), it.optString("photo"), it.optString("summary"), it.optLong("price"), it.optLong("discountPrice"), it.optInt("priority")) } }.sortedBy { it.priority },
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error = failure.message ?: "دریافت محصولات ناموفق بود."
        }
    }
    // A local copy lets the rest of the layout treat the open group as non-null without re-reading
    // state.
    val group = openGroup
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Back always clears openGroup, so from a sub-group it returns straight to the
                // top-level groups, not to the parent group.
                if (group != null) EvtaliaBackButton(onBack = { openGroup = null })
                Text(group?.name ?: "خانه", color = BrandNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        error?.let { item { Text(it, color = Color.Red); OutlinedButton(onClick = { retry++ }) { Text("تلاش دوباره") } } }
        if (group == null) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(sliders, key = { it.id }) { slide ->
                        Card(Modifier.width(260.dp), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(BrandNavy)) {
                            if (slide.photo.isNotBlank()) AsyncImage(model = slide.photo, contentDescription = slide.title, modifier = Modifier.fillMaxWidth().height(110.dp))
                            Text(slide.title, color = Color.White, modifier = Modifier.padding(12.dp))
                        }
                    }
                }
            }
            item {
                OutlinedButton(onClick = onServices, modifier = Modifier.fillMaxWidth()) { Text("خدمات") }
                OutlinedButton(onClick = onOrders, modifier = Modifier.fillMaxWidth()) { Text("سفارش‌ها") }
            }
            item { Text("گروه‌های بازار", color = BrandNavy, fontWeight = FontWeight.Bold) }
            // The empty notice is held back while an error is shown, so a failed load does not
            // also claim there are no groups.
            if (groups.isEmpty() && error == null) item { Text("گروهی برای نمایش وجود ندارد.", color = Color.Gray) }
            // Keys carry a prefix so group, sub-group and product ids never collide within the one
            // LazyColumn.
            items(groups, key = { "group-${it.id}" }) { MarketGroupRow(it) { openGroup = it } }
        } else {
            val content = groupContent
            if (content == null) {
                item { Text("در حال دریافت...", color = Color.Gray) }
            } else {
                // Opening a sub-group replaces openGroup, which triggers the second effect for
                // that sub-group.
                items(content.subCategories, key = { "sub-${it.id}" }) { MarketGroupRow(it) { openGroup = it } }
                if (content.products.isEmpty()) item { Text("محصولی در این گروه نیست.", color = Color.Gray) }
                items(content.products, key = { "product-${it.id}" }) { product ->
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(Color.White)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(product.name, color = BrandNavy, fontWeight = FontWeight.Bold)
                            Text(product.summary, color = Color.DarkGray, fontSize = 13.sp)
                            // The discount is used only when it is at least 1 and below the price.
                            // With a price of 50000 and a discount of 45000, 45000 is shown. A
                            // discount of 0 or 60000 falls back to 50000.
                            val price = if (product.discountPrice in 1 until product.price) product.discountPrice else product.price
                            Text("%,d تومان".format(price), color = BrandOrange)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MarketGroupRow(category: MarketCategory, onOpen: () -> Unit) {
    OutlinedButton(onClick = onOpen, modifier = Modifier.fillMaxWidth()) { Text(category.name, color = BrandNavy) }
}

/** The "data" array of a MANAGER_AUTH reply, which reports success in "ok". */
private fun okData(json: JSONObject): JSONArray =
    if (json.optBoolean("ok", false)) json.optJSONArray("data") ?: JSONArray() else throw IllegalStateException(json.optString("message").ifBlank { "پاسخ سرور ناموفق بود." })

/**
 * Turns a JSON array of groups into MarketCategory values, reading missing fields as 0 or empty
 * and ordering them with MarketCategoryPriorityComparator.
 */
private fun categories(data: JSONArray): List<MarketCategory> =
    List(data.length()) { i -> data.getJSONObject(i).let { MarketCategory(it.optInt("id"), it.optString("name"), it.optString("photo"), it.optInt("priority")) } }
        .sortedWith(MarketCategoryPriorityComparator())
