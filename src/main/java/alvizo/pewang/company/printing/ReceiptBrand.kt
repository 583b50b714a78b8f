/*
 * Holds the fixed wording and contact text that EscPos prints on receipts and test slips, and maps
 * payment method codes to printed labels.
 */
package alvizo.pewang.company.printing

/** Text printed on thermal receipts. */
object ReceiptBrand {
    const val SHORT_NAME = "ACME"
    const val LEGAL_NAME = "ACME SECOND HAND CLOTHES"
    const val PHONE = "0700000000"
    const val CONTACT_LINE = "CONTACT: 0700000000"
    const val LOCATION = "EXAMPLE TOWN"
    const val THANKS = "Thank you for shopping at ACME."

    const val RETURN_TITLE = "RETURN POLICY"
    const val RETURN_POLICY =
        "Goods once sold cannot be returned or exchanged. " +
            "Please check size, colour, and condition before you leave the shop."

    /**
     * Pre-split to fit the 32-column receipt; the longest row is 25 characters.
     */
    val returnPolicyLines = listOf(
        "Goods once sold cannot",
        "be returned or exchanged.",
        "Check items before you",
        "leave the shop.",
    )

    /**
     * Matching ignores case and surrounding spaces, so " MPesa " gives "M-PESA"; unknown methods
     * are only upper-cased and keep their spaces.
     */
    fun paymentLabel(method: String): String =
        when (method.trim().lowercase()) {
            "cash" -> "CASH"
            "mpesa" -> "M-PESA"
            "mixed" -> "CASH + M-PESA"
            else -> method.uppercase()
        }
}
