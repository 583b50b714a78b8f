/*
 * Formats and parses shilling amounts as text, using Kenyan English digit grouping with at most
 * two decimals.
 */
package alvizo.pewang.company.data

import java.text.NumberFormat
import java.util.Locale

object Money {
    private val format: NumberFormat = NumberFormat.getNumberInstance(Locale("en", "KE")).apply {
        minimumFractionDigits = 0
        maximumFractionDigits = 2
    }

    fun formatKes(amount: Double): String = "KSh ${format.format(amount)}"

    /**
     * Strips the "KSh" prefix, commas and spaces; blank or non-numeric text gives null, and "KSh
     * 1,250.50" gives 1250.5.
     */
    fun parse(text: String): Double? {
        val clean = text.trim().replace("KSh", "", ignoreCase = true).replace(",", "").replace(" ", "")
        if (clean.isBlank()) return null
        return clean.toDoubleOrNull()
    }
}
