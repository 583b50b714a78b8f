package alvizo.pewang.company.data

/** A claimed M-Pesa payment: its code, the amount, and the sender's name when known. */
data class ClaimedMpesa(
    val code: String,
    val amount: Double,
    val senderName: String? = null,
)
