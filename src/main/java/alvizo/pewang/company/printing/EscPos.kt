/*
 * Turns a sale into the byte stream an ESC/POS thermal printer prints, and also builds a short
 * test slip. buildReceipt writes control sequences and Latin-1 text into one ByteArrayOutputStream
 * in print order: header, receipt details, item rows, total and payments, thanks and return
 * policy, then an optional cut. Every text row is laid out for a W-column line by horizontalRule,
 * leftRightLine and wrap, and the fixed wording comes from ReceiptBrand. Alignment and print modes
 * are printer state, so in buildReceipt each change is undone before a section that needs the
 * default.
 */
package alvizo.pewang.company.printing

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.PaymentSplit
import alvizo.pewang.company.data.SaleRecord

/** Minimal ESC/POS builder for thermal receipt printers. */
object EscPos {
    private const val ESC: Byte = 0x1B
    private const val GS: Byte = 0x1D
    /**
     * Characters per printed row; all padding, rules and wrapping use it, so rows only line up
     * when it matches the printer's column count.
     */
    private const val W = 32

    fun buildReceipt(sale: SaleRecord, storeName: String, autoCut: Boolean = true): ByteArray {
        val out = ByteArrayOutputStream()
        // Resets the printer's modes so settings left over from an earlier job don't carry into
        // this receipt.
        out.write(bytes(ESC, 0x40)) // init
        out.write(bytes(ESC, 0x74, 0x10)) // code page WPC1252, which holds text()'s Latin-1 letters
        out.write(bytes(ESC, 0x61, 0x01)) // center

        // Sets the heading's print mode and then emphasis; both are cleared after the short name
        // so the following lines print at normal size.
        out.write(bytes(ESC, 0x21, 0x18))
        out.write(bytes(ESC, 0x45, 0x01))
        out.write(text(ReceiptBrand.SHORT_NAME))
        out.write(bytes(ESC, 0x45, 0x00))
        out.write(bytes(ESC, 0x21, 0x00))
        out.write('\n'.code)
        out.write(text("SECOND HAND CLOTHES"))
        out.write('\n'.code)
        out.write(text(ReceiptBrand.CONTACT_LINE))
        out.write('\n'.code)
        out.write(text(ReceiptBrand.LOCATION))
        out.write('\n'.code)

        out.write(bytes(ESC, 0x61, 0x00)) // left
        out.write(text(horizontalRule()))
        out.write('\n'.code)
        // Example: a 6-character receipt number after "Receipt" (7) leaves a 19-space gap, filling
        // exactly 32 columns.
        out.write(text(leftRightLine("Receipt", sale.receiptNo)))
        out.write('\n'.code)
        out.write(text(leftRightLine("Date", clock())))
        out.write('\n'.code)
        // The cashier row is skipped for a null or blank name; a long name is cut to 18
        // characters, so with "Cashier" the row needs at most 26 columns.
        if (!sale.cashierName.isNullOrBlank()) {
            out.write(text(leftRightLine("Cashier", sale.cashierName.take(18))))
            out.write('\n'.code)
        }
        out.write(text(horizontalRule()))
        out.write('\n'.code)

        sale.items.forEach { line ->
            val name = line.name.ifBlank { line.sku }
            wrap("${line.qty} x $name", W).forEach { wrappedLine ->
                out.write(text(wrappedLine))
                out.write('\n'.code)
            }
            out.write(text(leftRightLine(Money.formatKes(line.unitPrice) + " each", Money.formatKes(line.lineTotal))))
            out.write('\n'.code)
        }

        out.write(text(horizontalRule()))
        out.write('\n'.code)
        out.write(bytes(ESC, 0x21, 0x10)) // double height
        out.write(text(leftRightLine("TOTAL", Money.formatKes(sale.total))))
        // Normal size is restored before the newline so that only the total row is double height.
        out.write(bytes(ESC, 0x21, 0x00))
        out.write('\n'.code)

        // When the sale has no split payments, one split is built from the single method,
        // reference and full total, so at least one payment row always prints.
        val payments = sale.payments.ifEmpty {
            listOf(
                PaymentSplit(
                    method = sale.paymentMethod,
                    amount = sale.total,
                    reference = sale.paymentReference,
                ),
            )
        }
        // Each label is cut to 18 characters to leave room for the amount on the same row.
        payments.forEach { split ->
            out.write(text(leftRightLine(split.label().take(18), Money.formatKes(split.amount))))
            out.write('\n'.code)
        }
        // Change prints only when positive; zero or negative change leaves the row out.
        if (sale.changeDue > 0) {
            out.write(text(leftRightLine("CHANGE", Money.formatKes(sale.changeDue))))
            out.write('\n'.code)
        }

        out.write(text(horizontalRule()))
        out.write('\n'.code)
        out.write(bytes(ESC, 0x61, 0x01))
        wrap(ReceiptBrand.THANKS, W).forEach { wrapped ->
            out.write(text(wrapped))
            out.write('\n'.code)
        }
        out.write('\n'.code)
        out.write(bytes(ESC, 0x45, 0x01))
        out.write(text(ReceiptBrand.RETURN_TITLE))
        out.write(bytes(ESC, 0x45, 0x00))
        out.write('\n'.code)
        // These lines are already shorter than W, so they are printed without wrap.
        ReceiptBrand.returnPolicyLines.forEach { line ->
            out.write(text(line))
            out.write('\n'.code)
        }
        out.write('\n'.code)
        out.write(text(ReceiptBrand.PHONE))
        out.write('\n'.code)
        out.write(text(ReceiptBrand.LOCATION))
        out.write('\n'.code)
        out.write(bytes(ESC, 0x61, 0x00))
        out.write('\n'.code)
        out.write('\n'.code)

        // Without autoCut the bytes end after the blank feed lines.
        if (autoCut) {
            out.write(bytes(GS, 0x56, 0x41, 0x03)) // feed and cut
        }
        return out.toByteArray()
    }

    /**
     * Prints the heading and a check line so the printer can be tested without a sale; no code
     * page is selected, so the printer's default after init applies.
     */
    fun buildTest(storeName: String?, autoCut: Boolean = true): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(bytes(ESC, 0x40))
        out.write(bytes(ESC, 0x61, 0x01))
        out.write(bytes(ESC, 0x21, 0x18))
        out.write(text(ReceiptBrand.SHORT_NAME))
        out.write(bytes(ESC, 0x21, 0x00))
        out.write('\n'.code)
        out.write(text("SECOND HAND CLOTHES"))
        out.write('\n'.code)
        out.write(text(ReceiptBrand.CONTACT_LINE))
        out.write('\n'.code)
        out.write(text(ReceiptBrand.LOCATION))
        out.write('\n'.code)
        out.write(text("Printer test OK"))
        out.write('\n'.code)
        out.write(text(clock()))
        out.write('\n'.code)
        out.write('\n'.code)
        if (autoCut) {
            out.write(bytes(GS, 0x56, 0x41, 0x03))
        }
        return out.toByteArray()
    }

    /**
     * Stamps the time the bytes are built, from the device clock and default time zone, not any
     * time stored on the sale.
     */
    private fun clock(): String = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Date())

    private fun horizontalRule(): String = "-".repeat(W)

    /**
     * The gap never drops below one space, so an over-long row runs past W instead of joining the
     * two parts. Example: "TOTAL" (5) and a 10-character amount get a 17-space gap.
     */
    private fun leftRightLine(left: String, right: String): String {
        val gap = (W - left.length - right.length).coerceAtLeast(1)
        return left + " ".repeat(gap) + right
    }

    /**
     * Greedy wrap: words are joined while the row fits width, a longer word is cut to width, and
     * blank input gives no rows. Example, width 10: "a bb cccccccccccc" gives "a bb" then
     * "cccccccccc".
     */
    private fun wrap(text: String, width: Int): List<String> {
        val words = text.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        val lines = mutableListOf<String>()
        var current = ""
        for (rawWord in words) {
            val word = if (rawWord.length > width) rawWord.take(width) else rawWord
            current = when {
                current.isEmpty() -> word
                "$current $word".length <= width -> "$current $word"
                else -> {
                    if (current.isNotBlank()) lines.add(current)
                    word
                }
            }
        }
        if (current.isNotBlank()) lines.add(current)
        return lines
    }

    private fun bytes(vararg b: Byte): ByteArray = b

    /**
     * Characters outside ISO-8859-1 are replaced by '?' by the encoder rather than throwing.
     */
    private fun text(s: String): ByteArray = s.toByteArray(Charsets.ISO_8859_1)
}
