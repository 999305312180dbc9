/*
 * Posted as a Runnable, it makes a TextView rebuild its current text, then requests layout and
 * invalidates so the view measures and draws again.
 */
package ir.evtalia.mobile

import android.widget.TextView

internal class HtmlImageRefreshRunnable(
    private val textView: TextView,
    private val html: String,
) : Runnable {
    // Re-applies the text so loaded images show, but only if the view still holds this HTML.
    override fun run() {
        if (textView.tag == html) {
            textView.text = textView.text
            textView.requestLayout()
            textView.invalidate()
        }
    }

}
