package alvizo.pewang.company.data

/** One confirmed M-Pesa payment. */
data class ConfirmPayment(
    val mpesaCode: String,
    val amountKes: Int,
    val remainingKes: Int,
    val senderName: String?,
    val senderPhone: String?,
    val receivedAt: String?,
)
