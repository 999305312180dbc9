/*
 * Bundles a mission's delivery note and payment drafts under a client-side completion id.
 */
package ir.evtalia.mobile

data class DeliveryCompletionDraft(
    val missionId: Long,
    val clientCompletionId: String,
    val deliveryNote: String,
    val payments: List<DeliveryPaymentDraft>,
)
