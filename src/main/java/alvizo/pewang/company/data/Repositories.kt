/*
 * Parses JSON rows into sale records, skipping entries that are not objects, and URL-encodes
 * values as UTF-8.
 */
package alvizo.pewang.company.data

import java.net.URLEncoder

import org.json.JSONArray

internal fun parseSales(rows: JSONArray): List<SaleRecord> =
    buildList {
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            add(row.toSaleRecord())
        }
    }

fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
