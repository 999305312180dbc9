/*
 * Each payment draft built with defaults gets a fresh random UUID id, method Cash, and empty
 * amount and text fields.
 */
package ir.evtalia.mobile

import java.util.UUID

data class DeliveryPaymentDraft(
    val clientPaymentId: String = UUID.randomUUID().toString(),
    val paymentMethod: String = "Cash",
    val amount: String = "",
    val trackingNumber: String = "",
    val description: String = "",
)
