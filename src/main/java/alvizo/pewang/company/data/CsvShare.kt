/*
 * Builds CSV text for the sales and stock reports and passes a finished CSV to other apps through
 * the system share sheet. monthSales and stock each return a header line plus one
 * newline-terminated line per record. share writes that text to a cache file and exposes it
 * through a FileProvider URI. Commas inside most text fields become spaces rather than being
 * quoted.
 */
package alvizo.pewang.company.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object CsvShare {

    /** Write a CSV file into cache and open the system share sheet. */
    fun share(context: Context, filename: String, csv: String) {
        // Writing again with the same filename overwrites the earlier cached report.
        val dir = File(context.cacheDir, "reports").apply { mkdirs() }
        val file = File(dir, filename)
        file.writeText(csv)

        // getUriForFile throws unless a provider with this authority is declared and covers the
        // cache "reports" folder.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, filename)
            // Lets the chosen app read the content URI without needing storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Share CSV"))
    }

    /** Sales report — one row per receipt. */
    fun monthSales(sales: List<SaleRecord>): String {
        val sb = StringBuilder()
        sb.append("receipt,time,cashier,payment,total,items")
            .append('\n')
        for (s in sales) {
            // All items go into one column, e.g. "2 x Soda; 1 x Bread". Semicolons keep them from
            // adding CSV columns.
            val itemCol = s.items.joinToString("; ") { "${it.qty} x ${it.itemName().replace(',', ' ')}" }
            val row = listOf(
                s.receiptNo,
                s.createdAt,
                s.cashierName.orEmpty().replace(',', ' '),
                s.paymentSummary().replace(',', ' '),
                s.total.toString(),
                itemCol,
            )
            sb.append(row.joinToString(",")).append('\n')
        }
        return sb.toString()
    }

    /** Stock report — one row per stock row. */
    fun stock(rows: List<StockRow>): String {
        val sb = StringBuilder()
        sb.append("item,category,price,had,added,sold,removed,left,value").append('\n')
        for (r in rows) {
            val cols = listOf(
                r.itemName.replace(',', ' '),
                r.category.replace(',', ' '),
                r.price.toString(),
                r.had.toString(),
                r.added.toString(),
                r.sold.toString(),
                r.removed.toString(),
                r.remaining.toString(),
                r.value.toString(),
            )
            sb.append(cols.joinToString(",")).append('\n')
        }
        return sb.toString()
    }
}
