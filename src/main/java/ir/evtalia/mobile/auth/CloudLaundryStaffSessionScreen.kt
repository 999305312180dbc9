/*
 * Shows the shared staff home for an open session and passes every argument through unchanged.
 */
package ir.evtalia.mobile.auth

import androidx.compose.runtime.Composable
import ir.evtalia.mobile.CloudLaundryStaffSharedHome

@Composable
internal fun CloudLaundryStaffSessionScreen(company: String, token: String, device: String, onExit: () -> Unit) =
  CloudLaundryStaffSharedHome(company, token, device, onExit)
