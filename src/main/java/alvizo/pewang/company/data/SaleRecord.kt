package alvizo.pewang.company.data

data class SaleRecord(
    val id: String,
    val receiptNo: String,
    val cashierName: String?,
    val items: List<SaleLine>,
    val total: Double,
    val paymentMethod: String,
    val amountTendered: Double,
    val changeDue: Double,
    val createdAt: String,
    val paymentReference: String? = null,
    val payments: List<PaymentSplit> = emptyList(),
    val status: String = "completed",
    val queued: Boolean = false,
    /** Customer phone, or null. */
    val customerPhone: String? = null,
) {
    /**
     * Every status except "voided" counts, including unrecognised ones.
     */
    val counted: Boolean get() = status != "voided"

    /**
     * The stored splits; records with none fall back to splits decoded from paymentReference,
     * paymentMethod and total.
     */
    private val splits: List<PaymentSplit> get() = payments.ifEmpty { Payments.decode(paymentReference, paymentMethod, total) }

    /** Sum of the cash payment splits. */
    val cashPaid: Double get() = splits.filter { it.isCash }.sumOf { it.amount }

    /** Sum of the M-PESA payment splits. */
    val mpesaPaid: Double get() = splits.filter { it.isMpesa }.sumOf { it.amount }

    fun paymentSummary(): String = Payments.summary(splits)
}
