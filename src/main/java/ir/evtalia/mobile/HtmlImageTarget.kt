/*
 * Coil target that scales a loaded image to maxWidth, installs it at level 1 of the shared
 * LevelListDrawable, then posts an HtmlImageRefreshRunnable with the TextView and html.
 */
package ir.evtalia.mobile

import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.widget.TextView
import coil.target.Target

private class HtmlImageTarget(
    private val maxWidth: Int,
    private val image: LevelListDrawable,
    private val textView: TextView,
    private val html: String,
) : Target {
    override fun onStart(placeholder: Drawable?) = Unit

    override fun onError(error: Drawable?) = Unit

    override fun onSuccess(result: Drawable) {
        // Shrink to maxWidth while keeping the aspect ratio.
        val originalWidth = result.intrinsicWidth.coerceAtLeast(1)
        val originalHeight = result.intrinsicHeight.coerceAtLeast(1)
        val targetWidth = originalWidth.coerceAtMost(maxWidth)
        // Height keeps the ratio: 1600x900 with maxWidth 800 gives 800*900/1600 = 450.
        val targetHeight = (targetWidth * originalHeight.toFloat() / originalWidth).toInt().coerceAtLeast(1)
        result.setBounds(0, 0, targetWidth, targetHeight)
        image.addLevel(1, 1, result)
        image.level = 1
        image.setBounds(0, 0, targetWidth, targetHeight)
        textView.post(HtmlImageRefreshRunnable(textView, html))
    }
}
