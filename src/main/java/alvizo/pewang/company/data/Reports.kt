/*
 * Turns sale records, catalog products and stock movements into dashboard figures, monthly lists
 * and per-product stock rows. Timestamps are parsed from text and assigned to a calendar day in
 * the Nairobi zone. Every date-based report filters on those local days, so a record whose
 * timestamp will not parse drops out of all of them. The dashboard and month filter keep only
 * counted sales, while the per-item and per-day helpers sum whatever list they are given.
 */
package alvizo.pewang.company.data

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId

val Nairobi: ZoneId = ZoneId.of("Africa/Nairobi")

/**
 * Tries an ISO instant ending in Z first, then falls back to a timestamp with an explicit offset.
 * Blank or unparseable text gives null instead of throwing.
 */
fun SaleRecord.soldAt(): Instant? {
    val raw = createdAt.trim()
    if (raw.isBlank()) return null
    return runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
}

/**
 * Nairobi is three hours ahead of UTC, so a sale stamped 22:00 UTC falls on the next local day.
 */
fun SaleRecord.localDate(): LocalDate? {
    val instant = soldAt() ?: return null
    return instant.atZone(Nairobi).toLocalDate()
}

fun SaleRecord.pieceCount(): Int = items.sumOf { it.qty }

fun buildDashboardReport(
    sales: List<SaleRecord>,
    products: List<CatalogProduct>,
    today: LocalDate = LocalDate.now(Nairobi),
): DashboardReport {
    val month = YearMonth.from(today)
    val yesterday = today.minusDays(1)

    // Both the counted flag and the local day must match, so a sale with no parseable date never
    // appears in a daily figure.
    fun ofDay(date: LocalDate) = sales.filter { it.counted && it.localDate() == date }

    val todaySales = ofDay(today)
    val yesterdaySales = ofDay(yesterday)
    val monthSales = sales.filter {
        it.counted && it.localDate()?.let { date -> YearMonth.from(date) == month } == true
    }

    // Offsets 6 down to 0 give seven points ordered oldest first, with today last.
    val week = (6 downTo 0).map { offset ->
        val date = today.minusDays(offset.toLong())
        val dayRows = ofDay(date)
        DayPoint(date, dayRows.sumOf { it.total }, dayRows.size, dayRows.sumOf { it.pieceCount() })
    }

    // Lines that share a label merge into one entry. The linked map keeps first-seen order, and
    // sortedByDescending keeps that order among equal amounts.
    val byItem = linkedMapOf<String, NamedAmount>()
    monthSales.forEach { sale ->
        sale.items.forEach { line ->
            val key = line.label()
            val prev = byItem[key]
            byItem[key] = NamedAmount(
                name = key,
                amount = (prev?.amount ?: 0.0) + line.lineTotal,
                qty = (prev?.qty ?: 0) + line.qty,
            )
        }
    }

    val byCashier = linkedMapOf<String, NamedAmount>()
    monthSales.forEach { sale ->
        val key = sale.cashierName?.takeIf { it.isNotBlank() } ?: "Till"
        val prev = byCashier[key]
        byCashier[key] = NamedAmount(
            name = key,
            amount = (prev?.amount ?: 0.0) + sale.total,
            qty = (prev?.qty ?: 0) + 1,
        )
    }

    // The part of a sale's total not covered by cash and mpesa is reported as other. It is clamped
    // at zero, so a total of 100 paid with 120 cash adds 0 rather than -20. A product with no
    // stock that is flagged low_stock is counted in both stock figures.
    return DashboardReport(
        todayTotal = todaySales.sumOf { it.total },
        todayReceipts = todaySales.size,
        todayPieces = todaySales.sumOf { it.pieceCount() },
        yesterdayTotal = yesterdaySales.sumOf { it.total },
        monthTotal = monthSales.sumOf { it.total },
        monthReceipts = monthSales.size,
        monthPieces = monthSales.sumOf { it.pieceCount() },
        last7 = week,
        cashTotal = monthSales.sumOf { it.cashPaid },
        mpesaTotal = monthSales.sumOf { it.mpesaPaid },
        otherTotal = monthSales.sumOf { sale ->
            (sale.total - sale.cashPaid - sale.mpesaPaid).coerceAtLeast(0.0)
        },
        topItems = byItem.values.sortedByDescending { it.amount }.take(8),
        cashiers = byCashier.values.sortedByDescending { it.amount }.take(6),
        lowStock = products.count { it.stockStatus == "low_stock" },
        outOfStock = products.count { it.stock <= 0 || it.stockStatus == "out_of_stock" },
    )
}

fun salesInMonth(sales: List<SaleRecord>, month: YearMonth): List<SaleRecord> =
    sales.filter {
        it.counted && it.localDate()?.let { date -> YearMonth.from(date) == month } == true
    }

/**
 * Applies no counted or date filter and returns every label, highest amount first.
 */
fun itemTotals(sales: List<SaleRecord>): List<NamedAmount> {
    val byItem = linkedMapOf<String, NamedAmount>()
    sales.forEach { sale ->
        sale.items.forEach { line ->
            val key = line.label()
            val prev = byItem[key]
            byItem[key] = NamedAmount(
                name = key,
                amount = (prev?.amount ?: 0.0) + line.lineTotal,
                qty = (prev?.qty ?: 0) + line.qty,
            )
        }
    }
    return byItem.values.sortedByDescending { it.amount }
}

fun dailyTotals(sales: List<SaleRecord>, month: YearMonth): List<DayPoint> {
    // Sales whose date will not parse are grouped under a null key. Like days outside the month,
    // that key is never looked up. No counted filter is applied.
    val byDay = sales.groupBy { it.localDate() }
    // Gives one point per calendar day, so a 30-day month yields 30 points, with zeros for days
    // that had no sales.
    return (1..month.lengthOfMonth()).map { day ->
        val date = month.atDay(day)
        val daySales = byDay[date].orEmpty()
        DayPoint(
            date = date,
            total = daySales.sumOf { it.total },
            receipts = daySales.size,
            pieces = daySales.sumOf { it.pieceCount() },
        )
    }
}

fun StockMovement.localDate(): LocalDate? {
    val raw = createdAt.trim()
    if (raw.isBlank()) return null
    return runCatching { Instant.parse(raw).atZone(Nairobi).toLocalDate() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(Nairobi).toLocalDate() }.getOrNull()
}

fun buildStockRows(
    products: List<CatalogProduct>,
    movements: List<StockMovement>,
    month: YearMonth = YearMonth.now(Nairobi),
): List<StockRow> {
    // Only this month's movements feed the rows. Movements for products not in the list are
    // ignored.
    val monthMoves = movements.filter { it.localDate()?.let { d -> YearMonth.from(d) == month } == true }
    val byProduct = monthMoves.groupBy { it.productId }

    // Rows are ordered by category ignoring case, then by price, then by item name ignoring case.
    return products
        .sortedWith(compareBy({ it.categoryName.lowercase() }, { it.price }, { it.itemName().lowercase() }))
        .map { product ->
            val moves = byProduct[product.id].orEmpty()
            // A movement that matches more than one flag is counted in each matching column.
            val added = moves.filter { it.inbound }.sumOf { it.quantity }
            val sold = moves.filter { it.isSale }.sumOf { it.quantity }
            val otherOut = moves.filter { it.outboundOther }.sumOf { it.quantity }
            // With 5 in stock now, 10 added, 8 sold and 2 removed, opening stock works out to 5. A
            // negative result is clamped to 0.
            val end = product.stock
            // Opening stock is worked back from current stock and this month's movements.
            val start = (end - added + sold + otherOut).coerceAtLeast(0)
            StockRow(
                productId = product.id,
                itemName = product.itemName(),
                category = product.categoryName.ifBlank { "Other" },
                price = product.price,
                had = start,
                added = added,
                sold = sold,
                removed = otherOut,
                remaining = end,
            )
        }
}
