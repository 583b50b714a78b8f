/*
 * Renders a sale receipt into a PDF in the app cache and builds two plain-text share versions of
 * it. write lays the page out top to bottom with one running baseline y: drawHeader returns the y
 * where the item table begins, then items, totals, payments, a thank-you line, a policy box and a
 * footer follow. The local newPage closure finishes the current page and starts the next one,
 * resetting y, whenever y passes a threshold. wrap breaks the policy text into lines, and
 * drawCentered draws each one. caption and smsBody do not touch the PDF and only format text.
 */
package alvizo.pewang.company.printing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.SaleRecord

/**
 * Renders a sale receipt as a PDF and builds the matching share texts.
 *
 * Each canvas.drawText call draws a single baseline, so embedded "\n" never render
 * as separate lines; multi-line text is wrapped and drawn line by line.
 */
object ReceiptPdf {
    /**
     * Right-aligned amounts are placed at PAGE_W - MARGIN - text width, so changing PAGE_W shifts
     * every right column along with the centring.
     */
    private const val PAGE_W = 420   // PDF points
    private const val PAGE_H = 842   // A4 height
    private const val MARGIN = 28f
    /**
     * These are ARGB values written as Long literals and then narrowed with toInt(), because
     * values with the top bit set do not fit an Int literal.
     */
    private val PAPER = 0xFFFFFBF5.toInt()
    private val INK = 0xFF1C1917.toInt()
    private val MUTED = 0xFF57534E.toInt()
    private val FOREST = 0xFF1F4D3A.toInt()
    private val LINE = 0xFFD6CFC3.toInt()
    private val BAND = 0xFF16382B.toInt()

    @Throws(IOException::class)
    fun write(context: Context, sale: SaleRecord, storeName: String, locationName: String): File {
        // The result of mkdirs is ignored; if the folder cannot be created, the failure appears
        // later as the IOException from FileOutputStream.
        val dir = File(context.cacheDir, "receipts").apply { mkdirs() }
        val file = File(dir, "${sale.receiptNo}.pdf")
        val pdf = PdfDocument()

        val titlePaint = paint(FOREST, 16f, bold = true)
        val subPaint = paint(MUTED, 10f)
        val textPaint = paint(INK, 11f)
        val boldPaint = paint(INK, 11f, bold = true)
        val totalPaint = paint(FOREST, 13f, bold = true)
        val linePaint = Paint().apply { color = LINE; strokeWidth = 1.2f }
        val whitePaint = paint(Color.WHITE, 11f)
        val whiteBold = paint(Color.WHITE, 15f, bold = true)

        // page, c and y are vars because newPage replaces them and the closure captures them, so
        // every draw after a page break goes to the new canvas.
        var pageNo = 1
        var page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create())
        var c: Canvas = page.canvas
        c.drawColor(PAPER)
        var y = 0f

        fun newPage() {
            pdf.finishPage(page)
            pageNo++
            page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create())
            c = page.canvas
            c.drawColor(PAPER)
            // A continued page restarts at baseline 52 (28 + 24) and then moves below its
            // "continued" title.
            y = MARGIN + 24f
            c.drawCentered("Receipt ${sale.receiptNo}  (continued)", y, boldPaint)
            y += 22f
        }

        // With a cashier line, the header ends at y = 188, so the rule is drawn at 194 and the
        // column titles sit at 212; without a cashier line each value is 14 lower.
        y = drawHeader(c, whiteBold, whitePaint, titlePaint, subPaint, sale, storeName, locationName)
        y += 6f
        c.drawLine(MARGIN, y, PAGE_W - MARGIN, y, linePaint)
        y += 18f

        c.drawText("Item", MARGIN, y, boldPaint)
        val amtLabel = "Amount"
        c.drawText(amtLabel, PAGE_W - MARGIN - boldPaint.measureText(amtLabel), y, boldPaint)
        y += 10f
        c.drawLine(MARGIN, y, PAGE_W - MARGIN, y, linePaint)
        y += 16f

        sale.items.forEach { line ->
            if (y > PAGE_H - 200f) newPage()
            val name = line.name.ifBlank { line.sku }
            val label = "${line.qty} x $name"
            // take(38) cuts by character count, not by measured width.
            c.drawText(label.take(38), MARGIN, y, boldPaint)
            y += 14f
            c.drawText("${Money.formatKes(line.unitPrice)} each", MARGIN, y, subPaint)
            val tot = Money.formatKes(line.lineTotal)
            c.drawText(tot, PAGE_W - MARGIN - textPaint.measureText(tot), y, textPaint)
            y += 18f
        }

        // The threshold here is 622, not 642, so the total moves to a new page earlier than an
        // item would.
        if (y > PAGE_H - 220f) newPage()
        c.drawLine(MARGIN, y, PAGE_W - MARGIN, y, linePaint)
        y += 22f
        c.drawText("TOTAL", MARGIN, y, totalPaint)
        val total = Money.formatKes(sale.total)
        c.drawText(total, PAGE_W - MARGIN - totalPaint.measureText(total), y, totalPaint)
        y += 18f

        sale.payments.forEach { part ->
            if (y > PAGE_H - 200f) newPage()
            c.drawText(part.label().take(28), MARGIN, y, textPaint)
            val amt = Money.formatKes(part.amount)
            c.drawText(amt, PAGE_W - MARGIN - textPaint.measureText(amt), y, textPaint)
            y += 16f
        }
        // The change row appears only for a positive amount; zero or a negative amount prints
        // nothing.
        if (sale.changeDue > 0) {
            c.drawText("Change", MARGIN, y, textPaint)
            c.drawText(Money.formatKes(sale.changeDue), PAGE_W - MARGIN - boldPaint.measureText(Money.formatKes(sale.changeDue)), y, boldPaint)
            y += 16f
        }

        y += 16f
        c.drawCentered("Thank you for shopping at $storeName.", y, boldPaint)
        y += 22f

        val policy = "Goods once sold cannot be returned or exchanged. Please check size, colour, and condition before you leave the shop."
        val policyLines = wrap(policy, 52)
        // The box is 28 points plus 14 per wrapped line, so three lines give a height of 70. It is
        // filled before its text is drawn so the text sits on top.
        val boxH = 28f + policyLines.size * 14f
        val box = RectF(MARGIN, y, PAGE_W - MARGIN, y + boxH)
        c.drawRoundRect(box, 8f, 8f, Paint().apply { color = 0xFFEEF4F0.toInt() })
        y += 18f
        c.drawCentered("RETURN POLICY", y, boldPaint)
        y += 16f
        policyLines.forEach {
            c.drawCentered(it, y, subPaint)
            y += 14f
        }
        // The footer is placed from the box bottom rather than from the running y, so its position
        // depends only on the box height.
        y = box.bottom + 20f
        c.drawCentered("${ReceiptBrand.CONTACT_LINE}   $locationName", y, subPaint)
        y += 14f
        c.drawCentered("Keep this receipt for your records.", y, subPaint)

        pdf.finishPage(page)
        // writeTo needs the pages finished first. A repeated receiptNo overwrites the earlier
        // file. The document is closed even when writing fails.
        try {
            // use closes the stream whether writeTo succeeds or throws.
            FileOutputStream(file).use { pdf.writeTo(it) }
        } finally {
            pdf.close()
        }
        return file
    }

    /**
     * Returns four lines; the phone line has no trailing newline.
     */
    fun caption(sale: SaleRecord, storeName: String): String = buildString {
        appendLine(storeName)
        appendLine(ReceiptBrand.LOCATION)
        appendLine("Receipt ${sale.receiptNo}. Total ${Money.formatKes(sale.total)}.")
        append("Tel ${ReceiptBrand.PHONE}")
    }

    fun smsBody(sale: SaleRecord, storeName: String): String = buildString {
        appendLine(storeName)
        appendLine(ReceiptBrand.CONTACT_LINE)
        appendLine(ReceiptBrand.LOCATION)
        appendLine("Receipt ${sale.receiptNo}")
        // At most 8 items are listed. For example, 11 items give 8 lines followed by "+3 more".
        append(sale.items.take(8).joinToString("\n") { line ->
            "${line.qty} x ${line.itemName()} ${Money.formatKes(line.lineTotal)}"
        })
        if (sale.items.size > 8) append("\n+${sale.items.size - 8} more")
        // joinToString adds no trailing newline, so this ends the last item line before the total.
        append("\n")
        appendLine("Total ${Money.formatKes(sale.total)}")
        appendLine("Thank you for shopping at $storeName.")
        append("Goods once sold cannot be returned or exchanged.")
    }

    private fun drawHeader(
        c: Canvas,
        whiteBold: Paint,
        whitePaint: Paint,
        titlePaint: Paint,
        subPaint: Paint,
        sale: SaleRecord,
        storeName: String,
        locationName: String,
    ): Float {
        var y = MARGIN + 14f
        // The band runs from the top of the page to 118 (42 + 76) and lies behind the store,
        // contact and location baselines at 42, 62 and 78.
        c.drawRect(0f, 0f, PAGE_W.toFloat(), y + 76f, Paint().apply { color = BAND })
        c.drawCentered(storeName, y, whiteBold)
        y += 20f
        c.drawCentered(ReceiptBrand.CONTACT_LINE, y, whitePaint)
        y += 16f
        c.drawCentered(locationName, y, whitePaint)
        y += 62f

        c.drawCentered("Receipt ${sale.receiptNo}", y, titlePaint)
        y += 16f
        // The cashier line is drawn only when the name is non-null and not blank, and it adds 14
        // points.
        sale.cashierName?.takeIf { it.isNotBlank() }?.let {
            c.drawCentered("Cashier $it", y, subPaint)
            y += 14f
        }
        c.drawCentered(formatWhen(sale.createdAt), y, subPaint)
        y += 18f
        return y
    }

    private fun formatWhen(iso: String): String {
        // A blank timestamp prints the current device time instead.
        if (iso.isBlank()) return SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Date())
        return runCatching {
            val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            val output = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
            // Only the first 19 characters are parsed, so any fractional seconds or offset are
            // dropped and the time is read in the default time zone. A null parse returns iso from
            // formatWhen itself, since runCatching is inline, and any exception also falls back to
            // iso.
            output.format(input.parse(iso.take(19)) ?: return iso)
        }.getOrElse { iso }
    }

    /**
     * Greedy wrap: a word longer than width is kept whole on its own line. For example, width 5
     * turns "ab cd efghij" into "ab cd" and "efghij". Empty or all-space text gives an empty list.
     */
    private fun wrap(text: String, width: Int): List<String> {
        val words = text.split(Regex("\\s+")).filter { it.isNotBlank() }
        val lines = mutableListOf<String>()
        var current = ""
        for (word in words) {
            val next = if (current.isEmpty()) word else "$current $word"
            if (next.length <= width) current = next else {
                if (current.isNotBlank()) lines.add(current)
                current = word
            }
        }
        if (current.isNotBlank()) lines.add(current)
        return lines
    }

    private fun paint(color: Int, size: Float, bold: Boolean = false) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun Canvas.drawCentered(text: String, y: Float, paint: Paint) {
        // x is centred on the full page width, not between the margins; text wider than the page
        // gets a negative x and is cut off at both edges.
        drawText(text, (PAGE_W - paint.measureText(text)) / 2f, y, paint)
    }
}
