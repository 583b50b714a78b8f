package alvizo.pewang.company.data

import org.json.JSONArray
import org.json.JSONObject

object Payments {

    /** Overall payment method for a set of splits. */
    fun methodOf(splits: List<PaymentSplit>): String = when {
        // "mixed" needs both cash and M-Pesa legs, or a legacy "mixed" leg; a lone "card" leg falls
        // through to "cash".
        splits.any { it.method.equals("mixed", true) } || splits.any { it.isCash } && splits.any { it.isMpesa } -> "mixed"
        splits.any { it.isMpesa } -> "mpesa"
        else -> "cash"
    }

    /** Encode splits to a compact JSON array, skipping zero amounts. */
    fun encode(splits: List<PaymentSplit>): String {
        val arr = JSONArray()
        // Drops zero and near-zero legs; an empty or all-zero list encodes as "[]".
        splits.filter { it.amount > 0.001 }.forEach { s ->
            arr.put(
                JSONObject()
                    .put("m", s.method.lowercase())
                    .put("a", s.amount)
                    .put("r", s.reference ?: "")
            )
        }
        return arr.toString()
    }

    /**
     * Decode a stored reference into splits. Handles the JSON form plus the legacy
     * single-method forms (uses [paymentMethod] to build the single split).
     */
    fun decode(raw: String?, paymentMethod: String, total: Double): List<PaymentSplit> {
        val ref = raw?.trim().orEmpty()
        // Malformed JSON, "[]" or only invalid legs fall through to the single-split path with the
        // whole total.
        if (ref.startsWith("[")) {
            runCatching {
                val arr = JSONArray(ref)
                val out = mutableListOf<PaymentSplit>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Accepts both the short keys written by encode and long
                    // "method"/"amount"/"reference" keys.
                    val m = o.optString("m").ifBlank { o.optString("method") }.lowercase()
                    val a = o.optDouble("a", o.optDouble("amount", 0.0))
                    val r = o.optString("r").ifBlank { o.optString("reference") }.ifBlank { null }
                    if (m.isNotBlank() && a > 0.001) out.add(PaymentSplit(m, a, r))
                }
                if (out.isNotEmpty()) return out
            }
        }
        // Legacy single-method storage.
        return when (paymentMethod.trim().lowercase()) {
            "mpesa" -> listOf(PaymentSplit("mpesa", total, ref.ifBlank { null }))
            "mixed" -> listOf(PaymentSplit("mixed", total, ref.ifBlank { null }))
            else -> listOf(PaymentSplit("cash", total, null))
        }
    }

    /** Each split's label and amount, joined with "  +  ". */
    fun summary(splits: List<PaymentSplit>): String =
        splits.joinToString("  +  ") { "${it.label()} ${Money.formatKes(it.amount)}" }
}
