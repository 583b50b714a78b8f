/*
 * Renders monthly sales and stock reports as PDF files in the app's cache folder. The two public
 * writers compute totals from the records they are given, then drive a PdfBook in a fixed order:
 * start opens the first page and heading, then summaryRow, section, tableHeader, tableRow and
 * bodyLine add content, and finish writes the file. PdfBook keeps one vertical cursor, y, on the
 * current page's canvas. Each drawing call first asks need for room, and need opens a new page,
 * with the letterhead and a "continued" title, when the cursor would run into the footer area.
 * Column widths come from relative weights; fit truncates text to a width and wrap breaks it into
 * lines.
 */
package alvizo.pewang.company.printing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument

import java.io.File
import java.io.FileOutputStream
import java.time.YearMonth
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.data.StockRow
import alvizo.pewang.company.data.dailyTotals
import alvizo.pewang.company.data.itemTotals
import alvizo.pewang.company.data.localDate
import alvizo.pewang.company.data.Nairobi
import alvizo.pewang.company.data.pieceCount

/**
 * Builds simple multi-page PDF reports with a letterhead band and ruled tables.
 */
object ReportPdf {

    /**
     * Page size in points, as passed to PageInfo.Builder. The content width used by every table is
     * PAGE_W minus two margins: 595 - 72 = 523.
     */
    private const val PAGE_W = 595
    private const val PAGE_H = 842
    private const val MARGIN = 36f
    /**
     * The colour literals are ARGB values too large for Int, so Kotlin types them as Long, and
     * toInt is needed to get the Int that Paint.color takes.
     */
    private const val INK = 0xFF1C1917.toInt()
    private const val MUTED = 0xFF57534E.toInt()
    private const val PAPER = 0xFFFFFBF5.toInt()
    private const val FOREST = 0xFF1F4D3A.toInt()
    private const val BAND = 0xFF16382B.toInt()
    private const val HEAD = 0xFFE4EDE8.toInt()
    private const val ROW = 0xFFEEF4F0.toInt()
    private const val LINE = 0xFFD6CFC3.toInt()

    /**
     * Locale.US keeps month names in English whatever the device locale is.
     */
    private val monthFmt = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)
    private val dayFmt = DateTimeFormatter.ofPattern("dd MMM", Locale.US)
    private val printedFmt = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", Locale.US)

    /**
     * Owns one PdfDocument and its current page for a single report. start must be called before
     * any other drawing call, because it opens the first page and sets canvas. finish must come
     * last and run only once, since it closes the document.
     */
    private class PdfBook(context: Context, fileName: String) {
        val file: File = run {
            // Reports go under cacheDir/reports. mkdirs does no harm when the folder already
            // exists, and an existing file with the same name is replaced when finish writes it.
            val dir = File(context.cacheDir, "reports").apply { mkdirs() }
            File(dir, fileName)
        }
        private val doc = PdfDocument()
        private var pageIndex = 0
        // Vertical position in points from the top of the current page. Every drawing method
        // starts at this position and moves it down, and newPage resets it below the letterhead
        // band.
        var y = 0f
        lateinit var canvas: Canvas
        private lateinit var page: PdfDocument.Page
        // Kept so that continuation pages can repeat the report title.
        private var reportTitle = ""

        private val titlePaint = paint(FOREST, 16f, bold = true)
        private val subPaint = paint(MUTED, 9.5f)
        private val bodyPaint = paint(INK, 10f)
        private val boldPaint = paint(INK, 10f, bold = true)
        private val whiteBold = paint(0xFFFFFFFF.toInt(), 13f, bold = true)
        private val whitePaint = paint(0xFFFFFFFF.toInt(), 9.5f)
        private val sectionTitlePaint = paint(0xFFFFFFFF.toInt(), 10.5f, bold = true)
        private val linePaint = Paint().apply {
            color = LINE
            strokeWidth = 1f
        }
        private val headFill = Paint().apply { color = HEAD }
        private val stripeFill = Paint().apply { color = ROW }
        private val bandFill = Paint().apply { color = BAND }
        private val sectionFill = Paint().apply { color = FOREST }

        // first = true skips the "continued" line, so the title baseline sits at 98. The subtitle
        // wraps to the full content width, at 13 points per line.
        fun start(title: String, subtitle: String) {
            reportTitle = title
            newPage(first = true)
            canvas.drawText(title, MARGIN, y, titlePaint)
            y += 16f
            wrap(subtitle, subPaint, PAGE_W - MARGIN * 2).forEach {
                canvas.drawText(it, MARGIN, y, subPaint)
                y += 13f
            }
            // The printed time is always in the Nairobi zone, not the device zone.
            canvas.drawText("Printed ${ZonedDateTime.now(Nairobi).format(printedFmt)}", MARGIN, y, subPaint)
            y += 18f
        }

        fun section(title: String) {
            // Checks for room for the 8-point gap and the 22-point band before drawing. After the
            // call the cursor sits 42 points lower.
            need(36f)
            y += 8f
            val h = 22f
            val r = RectF(MARGIN, y, PAGE_W - MARGIN, y + h)
            canvas.drawRoundRect(r, 4f, 4f, sectionFill)
            canvas.drawText(title, MARGIN + 10f, y + 15f, sectionTitlePaint)
            y = r.bottom + 12f
        }

        // Splits the content width evenly into boxes with 8-point gaps. With three cells, (523 -
        // 16) / 3 = 169 points each, placed at x = 36, 213 and 390.
        fun summaryRow(cells: List<Pair<String, String>>) {
            need(52f)
            val gap = 8f
            val w = (PAGE_W - MARGIN * 2 - gap * (cells.size - 1)) / cells.size
            cells.forEachIndexed { i, (label, value) ->
                val x = MARGIN + i * (w + gap)
                val r = RectF(x, y, x + w, y + 44f)
                canvas.drawRoundRect(r, 6f, 6f, headFill)
                canvas.drawText(label, x + 10f, y + 16f, subPaint)
                // Only the value is truncated, to the box width less 10 points of padding on each
                // side; labels are drawn as given.
                canvas.drawText(fit(value, boldPaint, w - 20f), x + 10f, y + 34f, boldPaint)
            }
            y += 54f
        }

        /** cols: header label to relative column weight */
        fun tableHeader(cols: List<Pair<String, Float>>, amountCols: Set<Int>) {
            // Needs room for the 18-point shaded band plus a small gap. Callers pass the same
            // weights to the rows that follow, so the header and data columns line up. Indices in
            // amountCols are drawn right-aligned.
            need(22f)
            val r = RectF(MARGIN, y, PAGE_W - MARGIN, y + 18f)
            canvas.drawRect(r, headFill)
            drawCells(cols.map { it.first }, cols.map { it.second }, amountCols, y + 13f, boldPaint)
            y = r.bottom + 4f
        }

        fun tableRow(
            cells: List<String>,
            weights: List<Float>,
            amountCols: Set<Int>,
            stripe: Boolean = false,
            bold: Boolean = false,
            wrapCells: Boolean = false,
        ) {
            val paintCell = if (bold) boldPaint else bodyPaint
            // With wrapCells, text columns are broken into lines within the column width less 8
            // points of padding. Amount columns always stay on one line. Without wrapCells, each
            // cell is a single line that fit truncates below.
            val lines = if (wrapCells) {
                val widths = colWidths(weights)
                cells.mapIndexed { idx, text ->
                    if (idx in amountCols) listOf(text)
                    else wrap(text, paintCell, widths[idx] - 8f)
                }
            } else {
                cells.map { listOf(it) }
            }
            // coerceAtLeast(1) keeps a row whose cells wrap to no lines (blank text) at one line's
            // height. Row height is 8 + 12 per line, so a three-line row is 44 points, and need
            // asks for 48 to cover the rule and gap after it.
            val lineCount = lines.maxOf { it.size }.coerceAtLeast(1)
            val rowH = 8f + lineCount * 12f

            // The whole row is checked at once, so a wrapped row moves to the next page in full
            // rather than splitting across two pages.
            need(rowH + 4f)
            if (stripe) {
                canvas.drawRect(MARGIN, y, PAGE_W - MARGIN, y + rowH, stripeFill)
            }
            val widths = colWidths(weights)
            var x = MARGIN
            cells.indices.forEach { idx ->
                val right = idx in amountCols
                lines[idx].forEachIndexed { lineIdx, text ->
                    val fitted = fit(text, paintCell, widths[idx] - 8f)
                    // Right-aligned text ends 4 points inside the column's right edge.
                    val tx = if (right) {
                        x + widths[idx] - 4f - paintCell.measureText(fitted)
                    } else {
                        x + 4f
                    }
                    canvas.drawText(fitted, tx, y + 12f + lineIdx * 12f, paintCell)
                }
                x += widths[idx]
            }
            // The rule is drawn at the bottom of the row, and the extra 2 points keep the next
            // row's stripe off the line.
            y += rowH
            canvas.drawLine(MARGIN, y, PAGE_W - MARGIN, y, linePaint)
            y += 2f
        }

        // Each wrapped line checks for room on its own, so a long paragraph can continue onto the
        // next page.
        fun bodyLine(text: String) {
            wrap(text, subPaint, PAGE_W - MARGIN * 2).forEach { line ->
                need(16f)
                canvas.drawText(line, MARGIN, y, subPaint)
                y += 14f
            }
        }

        // The last page gets its footer here because newPage() only closes earlier pages. The page
        // must be finished before writeTo, and the document is closed after the bytes are written,
        // or when writing them fails.
        fun finish(): File {
            drawFooter()
            doc.finishPage(page)
            try {
                FileOutputStream(file).use { doc.writeTo(it) }
            } finally {
                doc.close()
            }
            return file
        }

        // The previous page is closed with its footer only when one is open (pageIndex > 0), so
        // the first call, from start, has nothing to finish. Page numbers start at 1. The band is
        // 78 points high, so content starts at y = 98, or at 116 on continued pages after the
        // repeated title.
        private fun newPage(first: Boolean = false) {
            if (pageIndex > 0) {
                drawFooter()
                doc.finishPage(page)
            }
            pageIndex++
            page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageIndex).create())
            canvas = page.canvas
            canvas.drawColor(PAPER)
            val bandH = 78f
            canvas.drawRect(0f, 0f, PAGE_W.toFloat(), bandH, bandFill)
            val shop = "EXAMPLE THRIFT SHOP"
            canvas.drawText(shop, (PAGE_W - whiteBold.measureText(shop)) / 2f, 28f, whiteBold)
            val contact = "CONTACT: 0700000000    SAMPLE TOWN"
            canvas.drawText(contact, (PAGE_W - whitePaint.measureText(contact)) / 2f, 48f, whitePaint)
            y = bandH + 20f
            if (!first) {
                canvas.drawText(reportTitle + "  (continued)", MARGIN, y, boldPaint)
                y += 18f
            }
        }

        // Content may reach down to 842 - 42 = 800, leaving room for the footer rule at 814 and
        // footer text at 828. For example, y = 790 with space = 22 gives 812, so a new page is
        // opened and the caller draws at the new cursor.
        private fun need(space: Float) {
            if (y + space > PAGE_H - 42f) newPage()
        }

        // Reads the current pageIndex, so it must run before newPage increments it; newPage and
        // finish both call it in that order.
        private fun drawFooter() {
            canvas.drawLine(MARGIN, PAGE_H - 28f, PAGE_W - MARGIN, PAGE_H - 28f, linePaint)
            val right = "Page $pageIndex"
            canvas.drawText("EXAMPLE THRIFT SHOP  \u00b7  Sample Town", MARGIN, PAGE_H - 14f, subPaint)
            canvas.drawText(right, PAGE_W - MARGIN - subPaint.measureText(right), PAGE_H - 14f, subPaint)
        }

        // Scales weights to the 523-point content width. Weights 1, 0.22 and 0.38 sum to 1.6 and
        // give about 326.9, 71.9 and 124.2 points.
        private fun colWidths(weights: List<Float>): List<Float> {
            val total = weights.sum()
            val content = PAGE_W - MARGIN * 2
            return weights.map { content * (it / total) }
        }

        // Used for header rows: each cell is a single line truncated by fit, with the same
        // alignment rules as tableRow.
        private fun drawCells(
            cells: List<String>,
            weights: List<Float>,
            amountCols: Set<Int>,
            textY: Float,
            paint: Paint,
        ) {
            val widths = colWidths(weights)
            var x = MARGIN
            cells.forEachIndexed { idx, text ->
                val fitted = fit(text, paint, widths[idx] - 8f)
                val tx = if (idx in amountCols) {
                    x + widths[idx] - 4f - paint.measureText(fitted)
                } else {
                    x + 4f
                }
                canvas.drawText(fitted, tx, textY, paint)
                x += widths[idx]
            }
        }
    }

    /**
     * Builds one month's sales report: two summary rows, the items sold with a bold total, the
     * days that had receipts, and every receipt in createdAt order. Every total is taken from the
     * whole sales list as passed in, so any filtering by month has to happen before the call.
     */
    fun writeMonthSales(context: Context, sales: List<SaleRecord>, month: YearMonth): File {
        val items = itemTotals(sales)
        val daily = dailyTotals(sales, month)
        val cash = sales.sumOf { it.cashPaid }
        val mpesa = sales.sumOf { it.mpesaPaid }
        val pieces = sales.sumOf { it.pieceCount() }
        // The file name includes YearMonth.toString, so each month gets its own file, and writing
        // the same month again replaces it.
        val book = PdfBook(context, "sales-$month.pdf")
        book.start(
            title = "Sales report, ${month.format(monthFmt)}",
            subtitle = "Item names and prices. Not SKU codes.",
        )
        book.summaryRow(
            listOf(
                "Total" to Money.formatKes(sales.sumOf { it.total }),
                "Receipts" to sales.size.toString(),
                "Pieces" to pieces.toString(),
            ),
        )
        book.summaryRow(
            listOf(
                "Cash" to Money.formatKes(cash),
                "M-Pesa" to Money.formatKes(mpesa),
            ),
        )

        book.section("Items sold")
        book.tableHeader(
            listOf("Item" to 1f, "Pcs" to 0.22f, "Amount" to 0.38f),
            amountCols = setOf(1, 2),
        )
        if (items.isEmpty()) {
            book.bodyLine("No sales this month yet.")
        } else {
            // i % 2 == 1 shades the second, fourth and later even-numbered rows.
            items.forEachIndexed { i, row ->
                book.tableRow(
                    listOf(row.name, row.qty.toString(), Money.formatKes(row.amount)),
                    listOf(1f, 0.22f, 0.38f),
                    amountCols = setOf(1, 2),
                    stripe = i % 2 == 1,
                )
            }
            // The total row's piece count comes from pieceCount on each sale, while the item rows
            // show qty from itemTotals.
            book.tableRow(
                listOf("Total", pieces.toString(), Money.formatKes(sales.sumOf { it.total })),
                listOf(1f, 0.22f, 0.38f),
                amountCols = setOf(1, 2),
                bold = true,
            )
        }

        book.section("Daily totals")
        book.tableHeader(
            listOf("Date" to 0.7f, "Sales" to 0.28f, "Pcs" to 0.28f, "Amount" to 0.5f),
            amountCols = setOf(1, 2, 3),
        )
        // Days with zero receipts are dropped, so the table lists only days that had sales.
        val activeDays = daily.filter { it.receipts > 0 }
        if (activeDays.isEmpty()) {
            book.bodyLine("No daily sales to list.")
        } else {
            activeDays.forEachIndexed { i, day ->
                book.tableRow(
                    listOf(
                        day.date.format(dayFmt),
                        day.receipts.toString(),
                        day.pieces.toString(),
                        Money.formatKes(day.total),
                    ),
                    listOf(0.7f, 0.28f, 0.28f, 0.5f),
                    amountCols = setOf(1, 2, 3),
                    stripe = i % 2 == 1,
                )
            }
        }

        book.section("Receipts")
        book.tableHeader(
            listOf("Receipt" to 0.55f, "When" to 0.5f, "Items" to 1f, "Paid" to 0.32f, "Amount" to 0.42f),
            amountCols = setOf(4),
        )
        if (sales.isEmpty()) {
            book.bodyLine("No receipts this month.")
        } else {
            // createdAt is a String, so sorting is by text order. This matches time order only
            // when every value has the same fixed-width format.
            sales.sortedBy { it.createdAt }.forEachIndexed { i, sale ->
                val lines = sale.items.joinToString(", ") { "${it.qty} x ${it.label()}" }
                // With at most one payment, the method's label is shown. With more than one,
                // takeIf yields null and the elvis operator falls through to paymentSummary.
                val paid = ReceiptBrand.paymentLabel(sale.paymentMethod)
                    .takeIf { sale.payments.size <= 1 }
                    ?: sale.paymentSummary()
                // wrapCells lets the long Items text run over several lines instead of being cut
                // off.
                book.tableRow(
                    listOf(
                        sale.receiptNo,
                        formatSaleWhen(sale),
                        lines,
                        paid,
                        Money.formatKes(sale.total),
                    ),
                    listOf(0.55f, 0.5f, 1f, 0.32f, 0.42f),
                    amountCols = setOf(4),
                    stripe = i % 2 == 1,
                    wrapCells = true,
                )
            }
        }
        return book.finish()
    }

    /**
     * Builds the stock report: shop-wide summary boxes, one section per category with its own bold
     * total row, a shop-total table, and a note on removed pieces when any were recorded.
     */
    fun writeStock(context: Context, rows: List<StockRow>, month: YearMonth): File {
        val totalLeft = rows.sumOf { it.remaining }
        val totalValue = rows.sumOf { it.value }
        val totalAdded = rows.sumOf { it.added }
        val totalSold = rows.sumOf { it.sold }
        val totalHad = rows.sumOf { it.had }
        val book = PdfBook(context, "stock-$month.pdf")
        book.start(
            title = "Remaining stock, ${month.format(monthFmt)}",
            subtitle = "Had is stock at the start of this month. Added is stock brought in. Sold is pieces sold. Left is what is in the shop now.",
        )
        book.summaryRow(
            listOf(
                "Had (start)" to totalHad.toString(),
                "Added" to totalAdded.toString(),
                "Sold" to totalSold.toString(),
                "Left now" to totalLeft.toString(),
            ),
        )
        book.summaryRow(
            listOf(
                "Stock value" to Money.formatKes(totalValue),
                "Items" to rows.size.toString(),
            ),
        )

        // One weight list is shared by the header and rows of every section so the columns line
        // up; every column except the item name is right-aligned.
        val weights = listOf(1.15f, 0.28f, 0.32f, 0.28f, 0.28f, 0.48f)
        val amountCols = setOf(1, 2, 3, 4, 5)
        // groupBy keeps categories in the order they first appear in rows. A blank category is
        // given the section title Other.
        rows.groupBy { it.category }.forEach { (category, sectionItems) ->
            book.section(category.ifBlank { "Other" })
            book.tableHeader(
                listOf(
                    "Item" to weights[0],
                    "Had" to weights[1],
                    "Added" to weights[2],
                    "Sold" to weights[3],
                    "Left" to weights[4],
                    "Value" to weights[5],
                ),
                amountCols = amountCols,
            )
            sectionItems.forEachIndexed { i, row ->
                book.tableRow(
                    listOf(
                        row.label,
                        row.had.toString(),
                        row.added.toString(),
                        row.sold.toString(),
                        row.remaining.toString(),
                        Money.formatKes(row.value),
                    ),
                    weights,
                    amountCols = amountCols,
                    stripe = i % 2 == 1,
                )
            }
            book.tableRow(
                listOf(
                    "Total",
                    sectionItems.sumOf { it.had }.toString(),
                    sectionItems.sumOf { it.added }.toString(),
                    sectionItems.sumOf { it.sold }.toString(),
                    sectionItems.sumOf { it.remaining }.toString(),
                    Money.formatKes(sectionItems.sumOf { it.value }),
                ),
                weights,
                amountCols = amountCols,
                bold = true,
            )
        }

        book.section("Shop total")
        // The empty first label leaves the name column blank in this header.
        book.tableHeader(
            listOf(
                "" to weights[0],
                "Had" to weights[1],
                "Added" to weights[2],
                "Sold" to weights[3],
                "Left" to weights[4],
                "Value" to weights[5],
            ),
            amountCols = amountCols,
        )
        book.tableRow(
            listOf(
                "All items",
                totalHad.toString(),
                totalAdded.toString(),
                totalSold.toString(),
                totalLeft.toString(),
                Money.formatKes(totalValue),
            ),
            weights,
            amountCols = amountCols,
            bold = true,
        )
        // The note appears only when at least one row has removed > 0.
        if (rows.any { it.removed > 0 }) {
            val removed = rows.sumOf { it.removed }
            book.bodyLine("Removed as damage, loss, or adjustment this month: $removed pcs.")
        }
        return book.finish()
    }

    /**
     * When localDate returns null, this falls back to the first 16 characters of createdAt with T
     * replaced by a space. Otherwise characters 12 to 16 (drop 11, take 5) are read as the time
     * and appended to the day-and-month date. If createdAt has 11 characters or fewer, the time is
     * blank and only the date is shown.
     */
    private fun formatSaleWhen(sale: SaleRecord): String {
        val date = sale.localDate() ?: return sale.createdAt.take(16).replace('T', ' ')
        val time = sale.createdAt.drop(11).take(5)
        return if (time.isBlank()) date.format(dayFmt) else "${date.format(dayFmt)} $time"
    }

    /**
     * Builds an anti-aliased text paint; bold is applied with Typeface.create on the default
     * typeface.
     */
    private fun paint(color: Int, size: Float, bold: Boolean = false): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

    /**
     * Returns the text unchanged when it fits. Otherwise it drops one trailing character at a time
     * until the text plus "..." fits, and returns "..." alone if no prefix fits.
     */
    private fun fit(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var out = text
        while (out.isNotEmpty() && paint.measureText("$out...") > maxWidth) out = out.dropLast(1)
        return if (out.isEmpty()) "..." else "$out..."
    }

    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
        // Splitting on runs of whitespace and dropping blanks collapses leading, trailing and
        // repeated spaces and newlines. Empty or blank text gives no lines, so callers draw
        // nothing for it.
        val words = text.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        val out = mutableListOf<String>()
        var line = ""
        words.forEach { word ->
            val next = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(next) <= maxWidth) {
                line = next
            } else {
                if (line.isNotBlank()) out.add(line)
                // A single word wider than the line is truncated with fit rather than broken
                // across lines.
                line = if (paint.measureText(word) <= maxWidth) word else fit(word, paint, maxWidth)
            }
        }
        if (line.isNotBlank()) out.add(line)
        return out
    }
}
