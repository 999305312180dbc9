/*
 * Draws a service-picking screen body: a horizontal strip of group cards, a row with the selected
 * group's title and a search field, and a list of services with quantity controls. Group selection
 * and search text are MutableState objects owned by the caller, so a card tap or keystroke writes
 * straight back to them. The caller then supplies a fresh visibleServices on recomposition, since
 * this class does no filtering itself. Each quantity increase is reported through onQuantityChange
 * and also publishes a new ClothingFlight into the shared flight state, using positions the caller
 * has recorded.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ServiceGroupsContent(
    private val groups: List<String>,
    private val groupedServices: Map<String, List<LaundryService>>,
    private val selectedGroup: MutableState<String>,
    private val searchText: MutableState<String>,
    private val visibleServices: List<LaundryService>,
    private val isSelectionMode: Boolean,
    private val quantities: Map<Int, Int>,
    private val onQuantityChange: (Int, Int) -> Unit,
    private val basketPosition: MutableState<Offset>,
    private val flightId: MutableIntState,
    private val rootPosition: MutableState<Offset>,
    private val flight: MutableState<ClothingFlight?>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        // The incoming padding is applied before anything is laid out, so all three sections stay
        // inside it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // A group that has no entry in groupedServices shows a count of 0 through orEmpty
                // instead of failing. A tap writes the group name into the shared selectedGroup
                // state, which recomposes this content with the new selection.
                items(groups) { group ->
                    val selected = group == selectedGroup.value
                    GroupCard(
                        title = group,
                        serviceCount = groupedServices[group].orEmpty().size,
                        selected = selected,
                        onClick = { this@ServiceGroupsContent.selectedGroup.value = group },
                        modifier = Modifier
                    )
                }
            }

            HorizontalDivider(color = Color(0xFFE4E8ED))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The weights 0.80 and 1.20 split the row's free width 40/60 between the title and
                // the search field.
                Text(
                    text = selectedGroup.value,
                    color = Navy,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(0.80f),
                    maxLines = 2
                )

                // The field is controlled: it always shows searchText.value, and each edit is
                // written back to that state, so the text changes only through it.
                BasicTextField(
                    value = searchText.value,
                    onValueChange = { searchText.value = it },
                    singleLine = true,
                    modifier = Modifier
                        .weight(1.20f)
                        .height(44.dp),
                    textStyle = LocalTextStyle.current.copy(color = Navy, fontSize = 12.sp),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                                .background(Color.White, RoundedCornerShape(20.dp))
                                .border(1.dp, Color(0xFFD8E1E7), RoundedCornerShape(20.dp))
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(modifier = Modifier.weight(1f)) {
                                // Hint shown while the search field is empty
                                if (searchText.value.isBlank()) {
                                    Text(
                                        text = "جستجو در خدمات...",
                                        color = SearchHintColor,
                                        fontSize = 11.sp
                                    )
                                }
                                // The inner field is placed after the hint in the same Box, so
                                // typed text is drawn over the spot where the hint sits.
                                innerTextField()
                            }
                            Text(
                                text = "🔍",
                                color = BrandBlue,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                )
            }

            // weight(1f) gives the list all the height left below the group strip, the divider and
            // the search row, so it scrolls inside that space.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // The empty message is added as its own item; the items call below still runs but
                // contributes nothing when the list is empty.
                if (visibleServices.isEmpty()) {
                    item {
                        Text(
                            text = "در این دسته خدماتی در منابع ثبت نشده است.",
                            color = BrandRed,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Keying by service id keeps each row tied to its service when the filter changes.
                // Compose throws if two services in visibleServices share an id.
                items(
                    visibleServices,
                    key = { it.id }
                ) { service ->
                    val quantity = quantities[service.id] ?: 0
                    GroupItemCard(
                        service = service,
                        quantity = quantity,
                        isSelectionMode = isSelectionMode,
                        onIncrease = { itemPosition ->
                            onQuantityChange(service.id, quantity + 1)
                            // Flight coordinates are relative to the screen root
                            flightId.intValue += 1
                            flight.value = ClothingFlight(
                                id = flightId.intValue,
                                service = service,
                                start = itemPosition - rootPosition.value,
                                end = basketPosition.value - rootPosition.value
                            )
                        },
                        modifier = Modifier,
                        onDecrease = { onQuantityChange(service.id, (quantity - 1).coerceAtLeast(0)) }
                    )
                }
            }
        }
    }
}
