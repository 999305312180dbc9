/*
 * Entry activity that sets up both auth APIs with the application context, turns on edge-to-edge
 * drawing, then shows the themed Compose content, passing the activity itself.
 */
package ir.evtalia.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ir.evtalia.mobile.auth.AuthApi
import ir.evtalia.mobile.auth.PersonnelSessionApi
import ir.evtalia.mobile.ui.theme.EvtaliaMobileTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both APIs are set up before setContent, so the content composed below is created after
        // they are initialized.
        AuthApi.initialize(applicationContext)
        PersonnelSessionApi.initialize(applicationContext)
        enableEdgeToEdge()
        setContent {
            EvtaliaMobileTheme {
                MainActivityContent(this)()
            }
        }
    }
}
