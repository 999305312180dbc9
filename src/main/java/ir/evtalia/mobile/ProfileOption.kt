/*
 * A profile option with an identifier, title, vector icon and description.
 */
package ir.evtalia.mobile

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ProfileOption(val id: String, val title: String, val icon: ImageVector, val description: String)
