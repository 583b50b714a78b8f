/*
 * Talks to the Confirm App integration API: live reads the payments feed and passes the body to
 * parseLive, which turns it into ConfirmPayment objects, and claim posts a JSON claim for one
 * payment. Both calls switch to the IO dispatcher and make a blocking request. Every failure,
 * including missing credentials, comes back as a Result instead of being thrown. Each request
 * sends the trimmed client code and integration key from the given ConfirmConfig as headers.
 */
package alvizo.pewang.company.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Client for the Confirm App integration API:
 *  - GET  /api/integration/live   (x-client-code + x-integration-key)
 *  - POST /api/integration/claim  (same headers, JSON body)
 */
class ConfirmAppClient {
    /**
     * One client serves both calls, and a connect longer than 8 seconds or a read stall over 12
     * seconds fails into the Result.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()

    /** Fetch claimable payments off Confirm App's live feed (up to [limit]). */
    suspend fun live(cfg: ConfirmConfig, limit: Int = 40): Result<List<ConfirmPayment>> =
        withContext(Dispatchers.IO) {
            // runCatching turns the error() calls below and any network or I/O exception into
            // Result.failure.
            runCatching {
                // Checked before a request is built, so missing credentials never reach the
                // network.
                if (!cfg.isReady) error("Confirm App is not configured. Add the client code and key in Settings.")
                val req = Request.Builder()
                    .url("${cfg.baseUrl.trimEnd('/')}/api/integration/live?limit=$limit")
                    .get()
                    .addHeader("x-client-code", cfg.clientCode.trim())
                    .addHeader("x-integration-key", cfg.integrationKey.trim())
                    .build()
                // use closes the response even when error() throws inside the block.
                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // A non-2xx status fails with only the code here, and the body is not searched
                    // for a message.
                    if (!resp.isSuccessful) error("Confirm App HTTP ${resp.code}")
                    parseLive(body)
                }
            }
        }

    /** Claim a payment to [orderNumber] for [amountKes]. */
    suspend fun claim(cfg: ConfirmConfig, mpesaCode: String, orderNumber: String, amountKes: Int): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                if (!cfg.isReady) error("Confirm App is not configured.")
                val payload = JSONObject()
                    .put("mpesaCode", mpesaCode)
                    .put("orderNumber", orderNumber)
                    .put("reference", orderNumber)
                    .put("claimAmountKes", amountKes)
                    .toString()
                val req = Request.Builder()
                    .url("${cfg.baseUrl.trimEnd('/')}/api/integration/claim")
                    .post(payload.toRequestBody(json))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-client-code", cfg.clientCode.trim())
                    .addHeader("x-integration-key", cfg.integrationKey.trim())
                    .build()
                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        // A non-JSON body gives null and a missing "error" field gives an empty
                        // string, and both fall back to the generic HTTP message.
                        val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
                        error(msg?.takeIf { it.isNotBlank() } ?: "Could not claim payment (HTTP ${resp.code})")
                    }
                }
            }
        }

    private fun parseLive(body: String): List<ConfirmPayment> {
        // An unparseable body yields an empty list, not a failure, so live can succeed with no
        // payments.
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
        // Accepts three shapes: data as an array, data as an object holding one of four array
        // keys, or a top-level payments or rows array.
        val arr: JSONArray? = when (val d = root.opt("data")) {
            is JSONArray -> d
            is JSONObject -> d.optJSONArray("payments") ?: d.optJSONArray("rows")
                ?: d.optJSONArray("items") ?: d.optJSONArray("transactions")
            else -> root.optJSONArray("payments") ?: root.optJSONArray("rows")
        }
        if (arr == null) return emptyList()
        val out = mutableListOf<ConfirmPayment>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Takes the first non-blank value of four possible code keys, and an entry with none
            // is dropped.
            val code = listOf("mpesaCode", "mpesa_code", "code", "receipt")
                .asSequence().map { o.optString(it) }.firstOrNull { it.isNotBlank() } ?: continue
            val amount = o.optInt("amountKes", o.optInt("amount_kes", o.optInt("amount", 0)))
            // Remaining defaults to amount, so an entry with amount 500 and no remaining field
            // counts as 500 claimable. With neither field, both are 0 and the entry is skipped
            // below.
            val remaining = o.optInt("remainingKes", o.optInt("remaining_kes", amount))
            if (remaining <= 0) continue // nothing left to claim
            out.add(
                ConfirmPayment(
                    mpesaCode = code,
                    amountKes = amount,
                    remainingKes = remaining,
                    senderName = o.optText("senderName") ?: o.optText("sender_name"),
                    senderPhone = o.optText("senderPhone") ?: o.optText("sender_phone"),
                    receivedAt = o.optText("receivedAt") ?: o.optText("received_at"),
                ),
            )
        }
        return out
    }
}
