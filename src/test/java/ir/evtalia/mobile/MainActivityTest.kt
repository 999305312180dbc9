/*
 * Launches MainActivity under Robolectric with the backend running and drains the main looper so
 * pending startup work runs. It then checks that the activity is not finishing and that the first
 * child of its content view exists and is visible.
 */
package ir.evtalia.mobile

import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val backend = StubBackendRule()

    @Test
    fun startsAndDrawsFirstScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertFalse(activity.isFinishing)
        assertFalse(content.childCount == 0 || content.getChildAt(0).visibility != View.VISIBLE)
    }
}
