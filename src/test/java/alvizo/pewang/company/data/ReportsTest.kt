/*
 * These are unit tests of the pure report builders buildDashboardReport and buildStockRows. Sales
 * are stamped in UTC and bucketed by Nairobi local time, UTC+3.
 */
package alvizo.pewang.company.data

import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Test

class ReportsTest {

    /**
     * Each sale has one line of 2 pieces at half the total; an mpesa split of the rest is added
     * only when cash is below the total, so the default is all cash.
     */
    private fun sale(at: String, total: Double, status: String = "completed", cash: Double = total) = SaleRecord(
        id = at, receiptNo = at, cashierName = "Amina", total = total, paymentMethod = "cash",
        amountTendered = total, changeDue = 0.0, createdAt = at, status = status,
        items = listOf(SaleLine("p1", "SKU1", "Shirt", 2, total / 2)),
        payments = listOfNotNull(PaymentSplit("cash", cash), PaymentSplit("mpesa", total - cash).takeIf { cash < total }),
    )

    @Test
    fun daysWeeksAndMonthsFollowNairobiTime() {
        val today = LocalDate.of(2026, 12, 16)
        val report = buildDashboardReport(
            listOf(
                sale("2026-12-15T22:30:00Z", 1000.0, cash = 400.0), // 01:30 on the 16th in Nairobi
                sale("2026-12-16T08:00:00Z", 500.0, status = "voided"),
                sale("2026-12-15T20:00:00Z", 300.0), // 23:00 on the 15th
                sale("2026-11-30T22:00:00Z", 200.0), // 01:00 on 1 December
                sale("2026-11-30T20:00:00Z", 999.0), // still November
            ),
            products = emptyList(),
            today = today,
        )
        // Only the 22:30Z sale lands on the 16th in Nairobi, since the 08:00Z one is voided and
        // left out.
        assertEquals(1000.0, report.todayTotal, 0.001)
        assertEquals(1, report.todayReceipts)
        assertEquals(2, report.todayPieces)
        assertEquals(300.0, report.yesterdayTotal, 0.001)
        // December holds 1000 + 300 + 200 = 1500 over 3 receipts; the 999 sale is still November
        // and the voided one is excluded.
        assertEquals(1500.0, report.monthTotal, 0.001)
        assertEquals(3, report.monthReceipts)
        // Cash is 400 + 300 + 200 = 900, and mpesa is the 600 left of the first sale.
        assertEquals(900.0, report.cashTotal, 0.001)
        assertEquals(600.0, report.mpesaTotal, 0.001)
        assertEquals(7, report.last7.size)
        assertEquals(today, report.last7.last().date)
        assertEquals(1000.0, report.last7.last().total, 0.001)
        assertEquals(listOf("Amina"), report.cashiers.map { it.name })
    }

    @Test
    fun aSaleWithoutStoredSplitsCountsByItsMethod() {
        // No splits are stored, so the whole 400 is counted under its paymentMethod, mpesa.
        val legacy = sale("2026-12-10T08:00:00Z", 400.0).copy(paymentMethod = "mpesa", paymentReference = "QX1", payments = emptyList())
        val report = buildDashboardReport(listOf(legacy), products = emptyList(), today = LocalDate.of(2026, 12, 16))
        assertEquals(listOf(0.0, 400.0, 0.0), listOf(report.cashTotal, report.mpesaTotal, report.otherTotal))
    }

    @Test
    fun stockRowsWorkBackTheOpeningStock() {
        val product = CatalogProduct("p1", "SKU1", "Shirt", "c1", "Tops", "TOP", null, null, null,
            250.0, stock = 5, minimumStock = 1, stockStatus = "in_stock", active = true)
        val rows = buildStockRows(
            listOf(product),
            listOf(
                StockMovement("p1", "purchase", 10, "2026-12-02T09:00:00Z"),
                StockMovement("p1", "sale", 3, "2026-12-05T09:00:00Z"),
                StockMovement("p1", "damage", 2, "2026-12-06T09:00:00Z"),
                StockMovement("p1", "purchase", 40, "2026-11-02T09:00:00Z"),
            ),
            YearMonth.of(2026, 12),
        )
        val row = rows.single()
        // Opening stock is worked back from the current 5: 5 - 10 added + 3 sold + 2 removed = 0,
        // and the November purchase lies outside the month.
        assertEquals(listOf(0, 10, 3, 2, 5), listOf(row.had, row.added, row.sold, row.removed, row.remaining))
        // Value is remaining stock times price: 5 x 250 = 1250.
        assertEquals(1250.0, row.value, 0.001)
    }
}
