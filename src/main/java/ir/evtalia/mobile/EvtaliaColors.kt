/*
 * Colour values that several screens name and no file declares, one place each.
 */
package ir.evtalia.mobile

import androidx.compose.ui.graphics.Color

internal val BrandRed = Color(0xFFC62828)
internal val BrandBlue = Color(0xFF1B7BAD)
internal val SearchHintColor = Color(0xFF8A94A6)
internal val OrdersNavy = Color(0xFF123F6C)
internal val OrdersOrange = Color(0xFFFF8C00)
internal val DetailNavy = Color(0xFF123F6C)
internal val DetailOrange = Color(0xFFFF8C00)
internal val ClNavy = Color(0xFF123F6C)
internal val ClOrange = Color(0xFFFF8C00)
internal val ClGold = Color(0xFFB8860B)
