/*
 * Shows laundry services split into groups, with a search box that filters the selected group and,
 * in selection mode, quantity controls for each service. The add control can also start an
 * animation that travels from the tapped plus button towards the cart. ServiceGroupsScreen groups
 * the incoming list and keeps the selected group and the search text as state. It hands these,
 * together with shared position holders and flight state, to the top bar and the content
 * composables. Writing a new ClothingFlight into activeFlight starts the effect that animates
 * flightProgress, bumps cartBumpScale and then clears the flight, while the overlay reads that
 * progress on every frame. The screen is laid out right-to-left, except the flight overlay, which
 * is switched back to left-to-right.
 */
package ir.evtalia.mobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used for borders, service names, quantity text and the background of a selected tile.
 */
internal val Navy = Color(0xFF123F6C)

/**
 * Used for the border of a selected tile and for service prices.
 */
internal val Orange = Color(0xFFFF8C00)

/**
 * Used as the Scaffold container color and as the background of an unselected tile.
 */
private val Background = Color(0xFFF5F7FA)

/**
 * The caller owns quantities and must apply the updates sent through onQuantityChange, because
 * this screen only reads the map. The defaults turn off selection mode and make the callbacks do
 * nothing, so the screen can be used just to browse.
 */
@Composable
fun ServiceGroupsScreen(
    services: List<LaundryService>,
    onGroupClick: (String) -> Unit,
    onBack: () -> Unit,
    isSelectionMode: Boolean = false,
    quantities: Map<Int, Int> = emptyMap(),
    onQuantityChange: (Int, Int) -> Unit = { _, _ -> },
    onReviewOrder: () -> Unit = {}
) {
    // Services without a group are collected under a shared fallback group
    val serviceGroups = remember(services) {
        // groupBy keeps keys in the order they first appear, and names that are blank or only
        // whitespace go to the fallback key. For example, groups A, blank, A, B give the keys A,
        // fallback, B.
        services.groupBy { service ->
            service.group.ifBlank {
                "سایر خدمات"
            }
        }
    }

    // This key order sets the order of the tiles. The list is rebuilt only when the grouped map is
    // recomputed, which happens when services changes.
    val groups = remember(serviceGroups) {
        serviceGroups.keys.toList()
    }

    // The selection resets to the first group whenever the group list changes. With no services,
    // orEmpty gives a name that can never be a key, because blank groups were renamed above, so no
    // services are listed.
    val selectedGroup = remember(groups) {
        mutableStateOf(
            groups.firstOrNull().orEmpty()
        )
    }

    // The search text is not tied to services, so it persists when the list changes and is cleared
    // only by the effect below.
    val searchText = remember {
        mutableStateOf("")
    }

    // Switching groups clears the search
    LaunchedEffect(
        selectedGroup.value
    ) {
        // This also runs on the first composition, where the text is already cleared. Because
        // effects run after composition, the new group can be filtered with the old query for one
        // frame.
        searchText.value = ""
    }

    // The result is recomputed when the map, the selected group or the query changes. The query is
    // trimmed and matched case-insensitively, so a query made only of spaces keeps every service
    // in the group.
    val visibleServices = remember(
        serviceGroups,
        selectedGroup.value,
        searchText.value
    ) {
        serviceGroups[selectedGroup.value]
            .orEmpty()
            .filter { service ->
                service.name.contains(
                    searchText.value.trim(),
                    ignoreCase = true
                )
            }
    }

    // This counts units across all groups, not only the visible one. For example, {1:2, 5:0, 7:3}
    // gives 5 units, while the item count below gives 2.
    val selectedQuantityCount = quantities.values.sum()

    // Entries that remain in the map with a zero quantity are not counted.
    val selectedItemsCount = quantities
        .count { it.value > 0 }

    // This holds the position of the root Box in root coordinates, updated when the Box is laid
    // out, and is passed to the content composable.
    val rootCoordinates = remember {
        mutableStateOf(
            Offset.Zero
        )
    }

    // The value stays Unspecified until something writes the cart position. The same holder goes
    // to both the top bar and the content composable.
    val cartCoordinates = remember {
        mutableStateOf(
            Offset.Unspecified
        )
    }

    // Only one flight is kept at a time, so writing a new one replaces the previous flight and
    // restarts the effect keyed on its id.
    val activeFlight = remember {
        mutableStateOf<ClothingFlight?>(
            null
        )
    }

    // This counter survives recomposition. The effect is keyed on the flight id, so a new flight
    // with a repeated id would not restart the animation.
    val flightIdCounter = remember {
        mutableIntStateOf(
            0
        )
    }

    // Progress runs from 0 to 1 and is read by the overlay below.
    val flightProgress = remember {
        Animatable(
            0f
        )
    }

    // The scale rests at 1 and is handed to the top bar for the cart bump.
    val cartBumpScale = remember {
        Animatable(
            1f
        )
    }

    // Plays the flight towards the cart, then bumps the cart; a newer flight cancels the rest
    LaunchedEffect(
        activeFlight.value?.id
    ) {
        // When the flight is cleared to null, the id key changes, the running coroutine is
        // cancelled and this new run stops here.
        val flight = activeFlight.value
            ?: return@LaunchedEffect

        // Snapping back to 0 makes a replacing flight start from the beginning, not from where the
        // previous one stopped.
        flightProgress.snapTo(
            0f
        )

        // This suspends for 650 ms. If the flight id changes meanwhile, the key change cancels
        // this run.
        flightProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 650,
                easing = FastOutSlowInEasing
            )
        )

        // If another flight has replaced this one by the time the flight animation returns, the
        // cart bump is skipped.
        if (
            activeFlight.value?.id != flight.id
        ) {
            return@LaunchedEffect
        }

        // The bump grows to 1.35 in 130 ms and shrinks back in 220 ms, so a full flight takes
        // about 1000 ms.
        cartBumpScale.snapTo(
            1f
        )

        cartBumpScale.animateTo(
            targetValue = 1.35f,
            animationSpec = tween(
                durationMillis = 130
            )
        )

        cartBumpScale.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 220
            )
        )

        // The flight is cleared only if it is still the current one, so a newer flight is not
        // erased. Setting null removes the overlay and changes the effect key.
        if (
            activeFlight.value?.id == flight.id
        ) {
            activeFlight.value = null
        }
    }

    // Everything inside the screen, including the top bar and the content, is laid out
    // right-to-left.
    CompositionLocalProvider(
        LocalLayoutDirection
            provides
            LayoutDirection.Rtl
    ) {
        // The Box records its own root position each time it is laid out, so the stored offset
        // follows size or position changes.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    rootCoordinates.value =
                        coordinates
                            .positionInRoot()
                }
        ) {
            // The top bar gets the totals, the review callback and both cart holders. The content
            // gets every state holder it can write: the selected group, the search text, the cart
            // and root positions, the flight id counter and the active flight.
            Scaffold(
                topBar = {
                    ServiceGroupsScreenTopBar(
                        onBack = onBack,
                        isSelectionMode = isSelectionMode,
                        selectedQuantityCount = selectedQuantityCount,
                        onReviewOrder = onReviewOrder,
                        selectedItemsCount = selectedItemsCount,
                        cartCoordinates = cartCoordinates,
                        cartBumpScale = cartBumpScale
                    )
                },
                containerColor = Background
            ) { padding ->
                ServiceGroupsScreenContent(
                    padding = padding,
                    groups = groups,
                    serviceGroups = serviceGroups,
                    selectedGroup = selectedGroup,
                    searchText = searchText,
                    visibleServices = visibleServices,
                    isSelectionMode = isSelectionMode,
                    quantities = quantities,
                    onQuantityChange = onQuantityChange,
                    cartCoordinates = cartCoordinates,
                    flightIdCounter = flightIdCounter,
                    rootCoordinates = rootCoordinates,
                    activeFlight = activeFlight
                )
            }

            // The overlay is placed after the Scaffold inside the Box, so it is drawn above the
            // whole screen.
            val activeFlightValue =
                activeFlight.value

            if (
                activeFlightValue != null
            ) {
                // Reading the animated value during composition makes this part recompose on every
                // animation frame.
                val progress =
                    flightProgress.value

                // Switching back to left-to-right stops the enclosing right-to-left setting from
                // mirroring the overlay's layout.
                CompositionLocalProvider(
                    LocalLayoutDirection
                        provides
                        LayoutDirection.Ltr
                ) {
                    ServiceGroupsScreenFlightOverlay(activeFlightValue, progress)
                }
            }
        }
    }
}

/**
 * Draws a 100 dp square tile with an emoji, the group name on up to two lines and the service
 * count. Selecting the tile changes its background, border width and color, elevation and text
 * colors.
 */
@Composable
private fun GroupTile(
    name: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The conditions are checked in order and the first substring that matches wins, so a name
    // with several keys gets the earliest one. Names that match none of them get the last icon.
    val icon = when {
        name.contains(
            "اتو"
        ) -> "♨️"

        name.contains(
            "خشکشویی"
        ) -> "👔"

        name.contains(
            "شست"
        ) -> "🧺"

        name.contains(
            "پتو"
        ) -> "🛏️"

        name.contains(
            "فرش"
        ) -> "🧶"

        else -> "👕"
    }

    Card(
        onClick = onClick,
        modifier = Modifier
            .width(
                100.dp
            )
            .height(
                100.dp
            ),
        shape = RoundedCornerShape(
            14.dp
        ),

        colors = CardDefaults.cardColors(
            containerColor =
                if (selected) {
                    Navy
                } else {
                    Background
                }
        ),

        elevation = CardDefaults.cardElevation(
            defaultElevation =
                if (selected) {
                    3.dp
                } else {
                    0.dp
                }
        ),

        border = BorderStroke(
            width =
                if (selected) {
                    2.dp
                } else {
                    1.dp
                },
            color =
                if (selected) {
                    Orange
                } else {
                    Navy
                }
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    6.dp
                ),
            horizontalAlignment =
                Alignment.CenterHorizontally,

            verticalArrangement =
                Arrangement.Center
        ) {
            Text(
                text = icon,
                fontSize = 27.sp
            )

            Spacer(
                modifier = Modifier.height(4.dp)
            )

            Text(
                text = name,
                color =
                    if (selected) {
                        Color.White
                    } else {
                        Navy
                    },

                fontSize = 12.sp,
                fontWeight =
                    FontWeight.Bold,

                textAlign =
                    TextAlign.Center,

                lineHeight = 15.sp,

                maxLines = 2
            )

            // The count is shown with a fixed label after it. A selected tile uses a light tint
            // that stands out on the navy background.
            Text(
                text = "${count} خدمت",
                color =
                    if (selected) {
                        Color(
                            0xFFE0E7F1
                        )
                    } else {
                        Color.Gray
                    },

                fontSize = 10.sp
            )
        }
    }
}

/**
 * Shows a white row card with the service name and the price text as given. In selection mode it
 * also shows plus and minus buttons around the current count. The caller owns quantity, and the
 * card only reports the new value through onQuantityChange.
 */
@Composable
private fun CompactServiceCard(
    service: LaundryService,
    isSelectionMode: Boolean,
    quantity: Int,
    onQuantityChange: (Int) -> Unit,
    onAddAnimation: (Offset) -> Unit
) {
    // Center of the plus button in root coordinates, used as the flight start point
    val plusCoordinates = remember {
        // The value stays Unspecified until the plus button is first laid out, and the add
        // animation is skipped until then.
        mutableStateOf(
            Offset.Unspecified
        )
    }

    Card(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(
            12.dp
        ),

        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),

        elevation = CardDefaults.cardElevation(
            defaultElevation = 1.dp
        ),
        border = BorderStroke(
            1.dp,
            Navy
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(
                    min = 76.dp
                )
                .padding(
                    horizontal = 14.dp,
                    vertical = 10.dp
                ),
            verticalAlignment =
                Alignment.CenterVertically,

            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(
                modifier = Modifier.weight(
                    1f
                ),
                verticalArrangement =
                    Arrangement.Top,

                horizontalAlignment =
                    Alignment.Start
            ) {
                Text(
                    text = service.name,
                    color = Navy,
                    fontSize = 16.sp,
                    fontWeight =
                        FontWeight.SemiBold,

                    textAlign =
                        TextAlign.Right
                )

                Spacer(
                    modifier = Modifier.height(5.dp)
                )

                Text(
                    text = service.price,
                    color = Orange,
                    fontSize = 13.sp
                )
            }

            if (isSelectionMode) {
                Row(
                    verticalAlignment =
                        Alignment.CenterVertically,

                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Quantity is capped at 999, so 998 becomes 999 and triggers the animation,
                    // while 999 stays 999 and does not. onQuantityChange is still called in the
                    // capped case.
                    FilledTonalButton(
                        onClick = {
                            val oldQuantity = quantity
                            val newQuantity = (oldQuantity + 1).coerceAtMost(999)

                            if (newQuantity > oldQuantity && plusCoordinates.value != Offset.Unspecified) {
                                // The animation callback runs before the quantity update and
                                // receives the button center.
                                onAddAnimation(plusCoordinates.value)
                            }

                            onQuantityChange(newQuantity)
                        },
                        modifier = Modifier
                            .size(38.dp)
                            .onGloballyPositioned { coordinates ->
                                val position = coordinates.positionInRoot()
                                // The center is the top-left corner plus half the size. For
                                // example, a 76-pixel button at (100, 200) has its center at (138,
                                // 238).
                                plusCoordinates.value = position + Offset(coordinates.size.width / 2f, coordinates.size.height / 2f)
                            },
                        shape =
                            RoundedCornerShape(
                                10.dp
                            ),

                        contentPadding =
                            PaddingValues(
                                0.dp
                            )
                    ) {
                        Text(
                            text = "+",

                            fontSize =
                                20.sp,

                            fontWeight =
                                FontWeight.Bold
                        )
                    }

                    // A fixed 28 dp width keeps the buttons from shifting as the count goes from
                    // one digit to three.
                    Text(
                        text = quantity.toString(),

                        modifier =
                            Modifier.width(
                                28.dp
                            ),

                        color = Navy,
                        fontWeight =
                            FontWeight.Bold,

                        textAlign =
                            TextAlign.Center
                    )

                    // The minus button floors the quantity at 0 and is disabled at 0, so it never
                    // reports a negative value.
                    OutlinedButton(
                        onClick = {
                            onQuantityChange((quantity - 1).coerceAtLeast(0))
                        },
                        modifier =
                            Modifier.size(
                                38.dp
                            ),
                        shape =
                            RoundedCornerShape(
                                10.dp
                            ),
                        enabled =
                            quantity > 0,
                        contentPadding =
                            PaddingValues(
                                0.dp
                            )
                    ) {
                        Text(
                            text = "-",

                            fontSize =
                                21.sp,

                            fontWeight =
                                FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/** One garment flying from a tapped plus button to the basket, in the screen root's coordinates. */
internal data class ClothingFlight(val id: Int, val service: LaundryService, val start: Offset, val end: Offset)

/** The navy bar above the groups: back, then the basket summary of ServiceGroupsBasketContent. */
@Composable
private fun ServiceGroupsScreenTopBar(
    onBack: () -> Unit,
    isSelectionMode: Boolean,
    selectedQuantityCount: Int,
    onReviewOrder: () -> Unit,
    selectedItemsCount: Int,
    cartCoordinates: MutableState<Offset>,
    cartBumpScale: Animatable<Float, AnimationVector1D>
) {
    Surface(color = Navy) {
        Row(Modifier.fillMaxWidth().height(64.dp), verticalAlignment = Alignment.CenterVertically) {
            EvtaliaBackButton(onBack = onBack)
            Box(Modifier.weight(1f)) {
                ServiceGroupsBasketContent(isSelectionMode, selectedQuantityCount, onReviewOrder, selectedItemsCount, cartCoordinates, cartBumpScale)()
            }
        }
    }
}

@Composable
private fun ServiceGroupsScreenContent(
    padding: PaddingValues,
    groups: List<String>,
    serviceGroups: Map<String, List<LaundryService>>,
    selectedGroup: MutableState<String>,
    searchText: MutableState<String>,
    visibleServices: List<LaundryService>,
    isSelectionMode: Boolean,
    quantities: Map<Int, Int>,
    onQuantityChange: (Int, Int) -> Unit,
    cartCoordinates: MutableState<Offset>,
    flightIdCounter: MutableIntState,
    rootCoordinates: MutableState<Offset>,
    activeFlight: MutableState<ClothingFlight?>
) = ServiceGroupsContent(
    groups, serviceGroups, selectedGroup, searchText, visibleServices, isSelectionMode, quantities, onQuantityChange,
    cartCoordinates, flightIdCounter, rootCoordinates, activeFlight
)(padding)

/** The flying garment, moved from the flight's start to its end as progress goes from 0 to 1. */
@Composable
private fun ServiceGroupsScreenFlightOverlay(flight: ClothingFlight, progress: Float) {
    if (!flight.start.isSpecified || !flight.end.isSpecified) return
    val position = lerp(flight.start, flight.end, progress)
    Text(
        text = "👕",
        fontSize = 24.sp,
        modifier = Modifier
            .offset { IntOffset(position.x.roundToInt(), position.y.roundToInt()) }
            .graphicsLayer { scaleX = 1f - 0.4f * progress; scaleY = 1f - 0.4f * progress }
    )
}

/** A group tile of ServiceGroupsContent's strip. */
@Composable
internal fun GroupCard(title: String, serviceCount: Int, selected: Boolean, onClick: () -> Unit, modifier: Modifier) =
    Box(modifier) { GroupTile(title, serviceCount, selected, onClick) }

/** A service row of ServiceGroupsContent's list; a plus reports the button's centre to onIncrease. */
@Composable
internal fun GroupItemCard(
    service: LaundryService,
    quantity: Int,
    isSelectionMode: Boolean,
    onIncrease: (Offset) -> Unit,
    modifier: Modifier,
    onDecrease: () -> Unit = {},
) {
    val plus = remember { mutableStateOf(Offset.Unspecified) }
    Box(modifier) {
        CompactServiceCard(
            service = service,
            isSelectionMode = isSelectionMode,
            quantity = quantity,
            onQuantityChange = { next -> if (next > quantity) onIncrease(plus.value) else if (next < quantity) onDecrease() },
            onAddAnimation = { plus.value = it },
        )
    }
}
