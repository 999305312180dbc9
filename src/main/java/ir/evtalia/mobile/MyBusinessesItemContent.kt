/*
 * Renders the lazy-list row at an index as a BusinessCard for that MyBusinessItem and decides what
 * a tap does. A tap is dropped while verifyingCode holds a code. Without a personnel JWT, two
 * product codes only post a Persian notice to temporaryNotice. Every other tap clears
 * verificationError, records the business's customerCode in verifyingCode and launches
 * runBusinessVerification in the given scope. That call gets the JWT, callback, client, session
 * store and the same two state holders, so the card and the verification share their state.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MyBusinessesItemContent(
    private val items: List<Any?>,
    private val personnelJwt: String?,
    private val scope: CoroutineScope,
    private val verifyingCode: MutableState<String?>,
    private val temporaryNotice: MutableState<String?>,
    private val verificationError: MutableState<String?>,
    private val onBusinessSelected: (MyBusinessItem) -> Unit,
    private val apiClient: EvtaliaApiClient,
    private val sessionStore: AuthSessionStore,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast throws a ClassCastException if the entry at this index is not a MyBusinessItem,
        // and itemScope is never read.
        val business = items[index] as MyBusinessItem
        BusinessCard(
            business = business,
            onClick = {
                // Ignore taps while another business is being verified
                if (verifyingCode.value != null) {
                    return@BusinessCard
                }
                when {
                    // Both notice branches need personnelJwt to be null, so with a JWT every
                    // product code, including these two, goes straight to verification.
                    personnelJwt == null && business.productCode == "NO_ACTIVE_PRODUCT" -> {
                        temporaryNotice.value =
                            "هیچ نرم\u200cافزار فعالی برای این مجموعه یافت نشد."
                    }
                    personnelJwt == null && business.productCode == "PRODUCT_UNKNOWN" -> {
                        temporaryNotice.value =
                            "دریافت اطلاعات محصولات ممکن نشد؛ تلاش مجدد را بزنید."
                    }
                    else -> {
                        // Setting verifyingCode before launch means taps that arrive before the
                        // coroutine starts are already rejected by the check above.
                        verificationError.value = null
                        verifyingCode.value = business.customerCode
                        scope.launch {
                            runBusinessVerification(
                                personnelJwt,
                                onBusinessSelected,
                                business,
                                apiClient,
                                sessionStore,
                                verificationError,
                                verifyingCode,
                            )
                        }
                    }
                }
            },
        )
    }
}
