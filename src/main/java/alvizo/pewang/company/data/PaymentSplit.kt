package alvizo.pewang.company.data

/**
 * A single payment leg: a method (cash | mpesa | …) and the amount paid through it,
 * optionally with an M-Pesa receipt/reference. A sale may carry several legs for a
 * mixed payment (e.g. KES 500 cash + KES 500 M-Pesa).
 */
data class PaymentSplit(val method: String, val amount: Double, val reference: String? = null) {
    /**
     * Case-insensitive, so "Cash" or "MPESA" also match.
     */
    val isCash: Boolean get() = method.equals("cash", ignoreCase = true)
    val isMpesa: Boolean get() = method.equals("mpesa", ignoreCase = true)

    fun label(): String = when {
        // Only M-Pesa labels show the reference; other methods ignore it.
        isMpesa && !reference.isNullOrBlank() -> "M-Pesa $reference"
        isMpesa -> "M-Pesa"
        isCash -> "Cash"
        else -> method.replaceFirstChar { it.uppercase() }
    }
}
