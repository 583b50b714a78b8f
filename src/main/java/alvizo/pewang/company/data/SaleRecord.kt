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

    /** Sum of the cash payment splits; with none stored, of the splits decoded as below. */
    val cashPaid: Double get() = payments.ifEmpty { Payments.decode(paymentReference, paymentMethod, total) }.filter { it.isCash }.sumOf { it.amount }

    /** Sum of the M-PESA payment splits; with none stored, of the splits decoded as below. */
    val mpesaPaid: Double get() = payments.ifEmpty { Payments.decode(paymentReference, paymentMethod, total) }.filter { it.isMpesa }.sumOf { it.amount }

    /**
     * Records with no stored splits fall back to splits decoded from paymentReference,
     * paymentMethod and total.
     */
    fun paymentSummary(): String =
        Payments.summary(payments.ifEmpty { Payments.decode(paymentReference, paymentMethod, total) })
}
