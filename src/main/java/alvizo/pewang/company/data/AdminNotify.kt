/*
 * Sends admin SMS through FikiaSms in three ways: an alert for each sale, a test message whose
 * outcome comes back as a Result, and a digest for the most recent time slot that has started.
 * Every call reloads the config from container.adminPrefs. The sale and digest paths return
 * quietly when alerts are off, no numbers are set or SMS is not configured. A digest is sent once
 * per date and slot, because its key is stored only after every number has been sent to.
 */
package alvizo.pewang.company.data

import java.time.YearMonth
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends SMS alerts to the admin numbers.
 * Sale alerts go out per sale via [notifySale]. Digests go out at fixed Nairobi-time slots via [sendDuePeriodic].
 */
class AdminNotify(private val container: AppContainer) {
    /**
     * Locale.US keeps the month abbreviation in English whatever the device locale is, and HH
     * gives a 24-hour clock.
     */
    private val stamp = DateTimeFormatter.ofPattern(
        "dd MMM HH:mm",
        Locale.US,
    )

    suspend fun notifySale(sale: SaleRecord, stockLeft: Map<String, Int>) {
        val config = container.adminPrefs.load()
        // The Result of each send is dropped below, so one failing number does not stop the others
        // and nothing is reported.
        if (!config.saleAlerts || config.phones.isEmpty() || !FikiaSms.isConfigured()) return
        val body = saleMessage(sale, stockLeft)
        for (phone in config.phones) {
            FikiaSms.send(phone, body)
        }
    }

    suspend fun sendTest(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val config = container.adminPrefs.load()
            // error throws, runCatching catches it, and its message becomes the failure the caller
            // sees.
            if (config.phones.isEmpty()) error("Add an admin number first.")
            if (!FikiaSms.isConfigured()) error("SMS is not configured on this install.")
            val body = "ALVIZO\n\nTest alert.\nIf you got this, admin SMS is working.\n" +
                ZonedDateTime.now(Nairobi).format(stamp)
            for (phone in config.phones) {
                // getOrThrow stops at the first failing number, and earlier numbers have already
                // received the text.
                FikiaSms.send(phone, body).getOrThrow()
            }
            "Sent a test SMS to ${config.phones.joinToString(", ")}."
        }
    }

    suspend fun sendDuePeriodic() {
        val config = container.adminPrefs.load()
        if (!config.periodicAlerts || config.phones.isEmpty() || !FikiaSms.isConfigured()) return
        val now = ZonedDateTime.now(Nairobi)
        // For example, at 14:10 the slot is 12 and the key is the date plus "-12", so further
        // calls before 16:00 return at the key check. At 03:00 no slot has started, so nothing is
        // sent. If no call lands between 12:00 and 16:00, the 12 digest is never sent.
        val slot = dueSlot(now.hour) ?: return
        val key = "${now.toLocalDate()}-$slot"
        if (config.lastDigestKey == key) return
        val body = buildDigest(now, slot)
        for (phone in config.phones) {
            // A failed send throws before markDigest runs, so the next call sends to every number
            // again, including those already reached.
            FikiaSms.send(phone, body).getOrThrow()
        }
        container.adminPrefs.markDigest(key)
    }

    // Latest digest slot (hour of day) that has already started, or null before the first one.
    private fun dueSlot(hour: Int): Int? = listOf(7, 12, 16, 20)
        .filter { hour >= it }
        .maxOrNull()

    private suspend fun buildDigest(now: ZonedDateTime, slot: Int): String {
        val store = container.store.require()
        val today = now.toLocalDate()
        // Loading from yesterday's midnight, Nairobi time, covers both the today and the yesterday
        // totals in the report.
        val yesterdayStart = today.minusDays(1).atStartOfDay(Nairobi).toInstant().toString()
        val sales = container.sales.loadSince(store.businessId, yesterdayStart)
        val catalog = container.catalog
        val products = catalog.loadProducts(store.businessId)
        // Only a failure to load movements is tolerated: the stock rows are then built without
        // movements. Failures loading sales or products end the digest.
        val movements = runCatching {
            catalog.loadMovements(store.businessId, store.locationId, yesterdayStart)
        }.getOrElse { emptyList() }

        val todaySales = sales.filter { it.localDate() == today }
        val report = buildDashboardReport(sales, products, today)
        val month = YearMonth.from(today)
        val inventory = buildStockRows(products, movements, month)
        val left = inventory.sumOf { it.remaining }
        val value = inventory.sumOf { it.value }
        val top = report.topItems.take(4).joinToString("\n") { "• ${it.name}  ${it.qty} pcs" }
        val label = when (slot) {
            7 -> "Morning"
            12 -> "Midday"
            16 -> "Afternoon"
            else -> "Evening"
        }
        return buildString {
            appendLine("ALVIZO")
            appendLine()
            appendLine("$label report")
            appendLine(now.format(stamp))
            appendLine()
            appendLine("Today: ${Money.formatKes(report.todayTotal)}")
            appendLine("${report.todayReceipts} sales  ·  ${report.todayPieces} pcs")
            appendLine("Cash ${Money.formatKes(todaySales.sumOf { it.cashPaid })}")
            appendLine("M-Pesa ${Money.formatKes(todaySales.sumOf { it.mpesaPaid })}")
            appendLine()
            appendLine("Yesterday: ${Money.formatKes(report.yesterdayTotal)}")
            if (top.isNotBlank()) {
                appendLine()
                appendLine("Top items")
                appendLine(top)
            }
            appendLine()
            appendLine("Stock left: $left pcs")
            appendLine("Value ${Money.formatKes(value)}")
            if (report.lowStock > 0 || report.outOfStock > 0) {
                appendLine("${report.outOfStock} out  ·  ${report.lowStock} low")
            }
        }.trim()
    }

    private fun saleMessage(sale: SaleRecord, stockLeft: Map<String, Int>): String {
        // At most eight items are listed. A "Left" line is added only when stockLeft holds that
        // product id. With 11 items, eight are shown and extra reads "+3 more".
        val lines = sale.items.take(8).flatMap { line ->
            val left = stockLeft[line.productId]
            buildList {
                add("• ${line.qty} x ${line.label()}")
                if (left != null) add("  Left: $left")
            }
        }
        val extra = if (sale.items.size > 8) "\n+${sale.items.size - 8} more" else ""
        return buildString {
            appendLine("ALVIZO")
            appendLine()
            appendLine("New sale")
            appendLine("Receipt ${sale.receiptNo}")
            appendLine("Sold by ${sale.cashierName ?: "Till"}")
            appendLine("Total ${Money.formatKes(sale.total)}")
            appendLine()
            appendLine("Items")
            appendLine(lines.joinToString("\n"))
            // When extra is empty this still writes a blank line before the payment line, since
            // trim removes only the leading and trailing whitespace.
            appendLine(extra)
            appendLine("Paid: ${sale.paymentSummary()}")
        }.trim()
    }
}
