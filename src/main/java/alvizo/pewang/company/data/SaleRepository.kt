/*
 * Records point-of-sale checkouts through a server RPC and falls back to a local queue when a
 * failure is classed as offline. commit tries the online path first; on an offline failure it
 * caches a local sale flagged queued, stores a JSON payload with everything needed to replay it,
 * and schedules SaleSyncWorker. retryQueued later replays those payloads through the same
 * commitOnline path and swaps the local row for the server row. voidSale, loadRecent and loadSince
 * follow the same pattern: try the server, swallow only offline errors, and serve or update
 * LocalCache.
 */
package alvizo.pewang.company.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import alvizo.pewang.company.data.local.LocalCache
import alvizo.pewang.company.data.local.QueuedOpEntity
import alvizo.pewang.company.data.local.QueuedSaleEntity

class SaleRepository(
    private val cache: LocalCache,
    private val appContext: Context,
) {
    /**
     * Returns the server's sale when online, otherwise a locally built record flagged queued. The
     * intent id, receipt number and timestamp are made once, before the attempt, so a queued
     * replay sends the same intent id and receipt number as the failed online try.
     */
    suspend fun commit(
        store: StoreContext,
        cashierId: String,
        cashierName: String?,
        cart: CartState,
        paymentMethod: String,
        amountTendered: Double,
        paymentReference: String?,
        claims: List<ClaimedMpesa> = emptyList(),
        sendReceiptSms: Boolean = false,
        confirm: ConfirmAppClient? = null,
        confirmCfg: ConfirmConfig? = null,
    ): SaleRecord {
        val pricedCart = cart.pricedForCommit()
        // An empty priced cart throws here, before any id is generated or any network call is
        // made.
        if (pricedCart.lines.isEmpty()) error("Cart is empty.")

        val intentId = Ids.makeId("intent")
        val receiptNo = Ids.receiptNumber()
        val createdAt = Ids.nowIso()

        var sale: SaleRecord
        try {
            val remoteRow = commitOnline(store, cashierId, cashierName, pricedCart, paymentMethod, amountTendered, paymentReference, intentId, receiptNo)
            // The customer phone comes from the cart and overrides whatever the server row holds.
            sale = remoteRow.copy(customerPhone = cart.customerPhone)
            cache.putSale(sale)
            // Cached stock drops by each line's quantity and is floored at zero, so stock 2 with
            // qty 5 becomes 0. Products missing from the cache are skipped.
            pricedCart.lines.forEach { line ->
                cache.getProductsRaw().find { it.id == line.product.id }?.let { product ->
                    cache.upsertProduct(product.withStock((product.stock - line.qty).coerceAtLeast(0)))
                }
            }
            claimPayments(confirm, confirmCfg, claims, sale.receiptNo)
            if (sendReceiptSms) {
                // SMS failures are swallowed, so a receipt problem never turns a committed sale
                // into an error.
                runCatching { sendCustomerReceipt(sale) }
            }
            return sale
        } catch (error: Exception) {
            // Errors not classed as offline, including a server rejection raised by commitOnline,
            // go to the caller with nothing queued.
            if (!isOfflineFailure(error)) throw error
            // The local record's id is the intent id. The queue entry below uses the same id, so
            // retryQueued and voidSale can delete both rows by one key.
            sale = localSaleRecord(
                id = intentId, receiptNo = receiptNo, cashierName = cashierName,
                cart = pricedCart, paymentMethod = paymentMethod, amountTendered = amountTendered,
                paymentReference = paymentReference, createdAt = createdAt, queued = true,
                customerPhone = cart.customerPhone,
            )
            cache.putSale(sale)
        }

        cache.enqueueSale(
            QueuedSaleEntity(
                id = intentId, intentId = intentId, createdAt = createdAt,
                payloadJson = queuedPayload(intentId, receiptNo, cashierId, cashierName, paymentMethod,
                    amountTendered, paymentReference, pricedCart, sale, claims, sendReceiptSms, store),
            ),
        )
        // Schedules an immediate sync attempt after the sale is queued.
        SaleSyncWorker.enqueueNow(appContext)
        return sale
    }

    /**
     * Replays pending sales in the order pendingSales returns them and returns only those the
     * server accepted. The first offline failure stops the loop and leaves the rest queued.
     */
    suspend fun retryQueued(
        confirm: ConfirmAppClient? = null,
        confirmCfg: ConfirmConfig? = null,
    ): List<SaleRecord> {
        // Without a cached store, nothing is replayed.
        val store = cache.getStore() ?: return emptyList()
        val committed = mutableListOf<SaleRecord>()
        cache.pendingSales().forEach { queued ->
            val payload = runCatching { JSONObject(queued.payloadJson) }.getOrElse {
                cache.deleteQueuedSale(queued.id); return@forEach
            }
            try {
                val cartJson = payload.getJSONObject("cart")
                val cart = cartFromJson(cartJson.toString())
                val cashierId = payload.optString("cashierId")
                // Missing keys read as empty strings, and ifBlank turns them back into null,
                // reversing the nulls dropped when the payload was written.
                val cashierName = payload.optString("cashierName").ifBlank { null }
                val method = payload.optString("paymentMethod", "cash")
                val tendered = payload.optDouble("amountTendered")
                val reference = payload.optString("paymentReference").ifBlank { null }
                // Older payloads without intentId fall back to the queue entry's own intent id.
                val intentId = payload.optString("intentId", queued.intentId)
                val receiptNo = payload.optString("receiptNo")

                // The sale goes to the business and location it was queued under.
                val queuedStore = store.copy(
                    businessId = payload.optString("businessId", store.businessId),
                    locationId = payload.optString("locationId", store.locationId),
                )
                // Sends the original intent id and receipt number, so the server sees the same
                // checkout identity as the first attempt.
                val remoteRow = commitOnline(queuedStore, cashierId, cashierName, cart, method, tendered, reference, intentId, receiptNo)
                val sale = remoteRow.copy(customerPhone = payload.optString("customerPhone").ifBlank { null })

                // The server row's id may differ from the local intent id, so the local row is
                // removed first. The queue entry is deleted only after the server row is cached.
                cache.deleteSale(queued.id)
                cache.putSale(sale)
                cache.deleteQueuedSale(queued.id)

                val claims = mutableListOf<ClaimedMpesa>()
                val claimsArray = payload.optJSONArray("claims") ?: JSONArray()
                for (i in 0 until claimsArray.length()) {
                    claimsArray.optJSONObject(i)?.let { obj ->
                        claims.add(ClaimedMpesa(obj.optString("code"), obj.optDouble("amount"), obj.optString("senderName").ifBlank { null }))
                    }
                }
                // Claim failures during replay are ignored, so the sale still counts as committed.
                runCatching { claimPayments(confirm, confirmCfg, claims, sale.receiptNo) }

                // Unlike commit, the SMS here also requires a non-blank phone.
                if (payload.optBoolean("sendReceiptSms") && !sale.customerPhone.isNullOrBlank()) {
                    runCatching { sendCustomerReceipt(sale) }
                }
                committed += sale
            } catch (error: Exception) {
                // An offline error ends the pass and returns what succeeded so far. Any other
                // error records the message against the entry, keeps it pending and moves on.
                if (isOfflineFailure(error)) return committed
                cache.markSaleAttempt(queued.id, "pending", error.message)
            }
        }
        return committed
    }

    /**
     * The role check runs first. A sale already voided is a no-op.
     */
    suspend fun voidSale(store: StoreContext, sale: SaleRecord, actorRole: String) {
        Roles.requireCatalogManager(actorRole)
        if (sale.status == "voided") return

        // A sale that matches a pending queue entry by id or intent id, or is flagged queued, has
        // its queue entry and local row deleted. Nothing is sent to the server for it.
        val isQueued = cache.pendingSales().any { it.id == sale.id || it.intentId == sale.id } || sale.queued
        if (isQueued) {
            cache.deleteQueuedSale(sale.id)
            cache.deleteSale(sale.id)
            return
        }

        // Product ids and quantities travel with the void, so the server, or a later replay of the
        // queued op, can put the stock back.
        val payload = JSONObject().apply {
            put("saleId", sale.id)
            put("receiptNo", sale.receiptNo)
            put("items", JSONArray().apply {
                sale.items.forEach { put(JSONObject().apply { put("productId", it.productId); put("qty", it.qty) }) }
            })
        }

        try {
            CatalogRepository(cache, appContext).applyVoidOnServer(store, payload)
            // On success the sale is marked voided and each line's quantity is added back to
            // cached stock.
            cache.putSale(sale.copy(status = "voided", queued = false))
            sale.items.forEach { line ->
                cache.getProductsRaw().find { it.id == line.productId }?.let { cache.upsertProduct(it.withStock(it.stock + line.qty)) }
            }
        } catch (error: Exception) {
            if (!isOfflineFailure(error)) throw error
            // Offline, the sale is marked voided locally but cached stock is not restored here.
            // The same payload is queued as a void_sale op.
            cache.putSale(sale.copy(status = "voided"))
            cache.enqueueOp(QueuedOpEntity(id = Ids.makeId("op"), createdAt = Ids.nowIso(), kind = "void_sale", payloadJson = payload.toString()))
            SaleSyncWorker.enqueueNow(appContext)
        }
    }

    /**
     * Server rows refresh the cache when reachable, and offline errors are ignored. The result
     * always comes from the cache, so it can include locally queued sales, up to the limit.
     */
    suspend fun loadRecent(businessId: String, limit: Int = 80): List<SaleRecord> {
        try {
            val rows = Supabase.restGet("inv_sales?select=id,receipt_no,cashier_name,items,total,payment_method,amount_tendered,change_due,payment_reference,created_at,status&business_id=eq.$businessId&order=created_at.desc&limit=$limit")
            parseSales(rows).forEach { cache.putSale(it) }
        } catch (error: Exception) {
            if (!isOfflineFailure(error)) throw error
        }
        return cache.getSales(limit)
    }

    /**
     * The encoded date goes into the server query, while the raw isoFrom filters the cache.
     */
    suspend fun loadSince(businessId: String, isoFrom: String, limit: Int = 2500): List<SaleRecord> {
        try {
            val encodedDate = enc(isoFrom)
            val rows = Supabase.restGet("inv_sales?select=id,receipt_no,cashier_name,items,total,payment_method,amount_tendered,change_due,payment_reference,created_at,status&business_id=eq.$businessId&created_at=gte.$encodedDate&order=created_at.desc&limit=$limit")
            parseSales(rows).forEach { cache.putSale(it) }
        } catch (error: Exception) {
            if (!isOfflineFailure(error)) throw error
        }
        return cache.getSalesSince(isoFrom, limit)
    }

    /**
     * Returns quietly when there is no phone or SMS is not configured. A send failure is thrown by
     * getOrThrow, and callers in this class wrap the call in runCatching.
     */
    suspend fun sendCustomerReceipt(sale: SaleRecord) {
        val phone = sale.customerPhone ?: return
        if (!FikiaSms.isConfigured()) return

        // At most eight items are listed. With ten items, eight lines are sent followed by "...".
        val lines = sale.items.take(8).joinToString("\n") { "• ${it.qty} x ${it.itemName()}" }
        val message = buildString {
            appendLine("ORIVANE")
            appendLine("Receipt ${sale.receiptNo}")
            appendLine(lines)
            if (sale.items.size > 8) appendLine("...")
            appendLine("Total ${Money.formatKes(sale.total)}")
            appendLine(sale.paymentSummary())
            if (sale.queued) appendLine("Saved on this till. Will send to the shop books when data returns.")
        }
        FikiaSms.send(phone, message).getOrThrow()
    }

    // ---- private ----

    private suspend fun commitOnline(
        store: StoreContext, cashierId: String, cashierName: String?, cart: CartState,
        paymentMethod: String, amountTendered: Double, reference: String?, intentId: String, receiptNo: String,
    ): SaleRecord {
        // Builds the RPC parameters. p_cashier_id and p_payment_reference are left out when blank,
        // and the reference is trimmed.
        val items = JSONArray().apply {
            cart.lines.forEach { line ->
                put(JSONObject().apply {
                    put("product_id", line.product.id); put("sku", line.product.sku)
                    put("name", line.product.name); put("qty", line.qty); put("unit_price", line.unitPrice)
                })
            }
        }
        val payload = JSONObject().apply {
            put("p_business_id", store.businessId); put("p_location_id", store.locationId)
            put("p_cashier_name", cashierName.orEmpty()); put("p_checkout_intent_id", intentId)
            put("p_receipt_no", receiptNo); put("p_items", items)
            put("p_payment_method", paymentMethod); put("p_amount_tendered", amountTendered)
            if (cashierId.isNotBlank()) put("p_cashier_id", cashierId)
            if (!reference.isNullOrBlank()) put("p_payment_reference", reference.trim())
        }
        val response = Supabase.rpc("inv_rpc_commit_sale", payload)
        // A missing or false ok becomes an error carrying the server's message, or a default one.
        if (!response.optBoolean("ok", false)) {
            error(response.optString("message", "Could not complete the sale."))
        }
        val sale = response.getJSONObject("sale").toSaleRecord().copy(queued = false)
        // If the server sale has no payment entries, they are decoded from the reference, method
        // and total.
        return if (sale.payments.isNotEmpty()) sale else sale.copy(payments = Payments.decode(reference, paymentMethod, sale.total))
    }

    private suspend fun claimPayments(
        confirm: ConfirmAppClient?, confirmCfg: ConfirmConfig?,
        claims: List<ClaimedMpesa>, receiptNo: String,
    ) {
        // Claims are skipped unless both the client and a ready config are supplied.
        if (confirm == null || confirmCfg == null || !confirmCfg.isReady) return
        for (claim in claims) {
            // Amounts are rounded up to a whole number with a minimum of 1, so 99.2 becomes 100
            // and 0.0 becomes 1.
            val integerAmount = Math.ceil(claim.amount).toInt().coerceAtLeast(1)
            confirm.claim(confirmCfg, claim.code, receiptNo, integerAmount)
        }
    }

    /**
     * Each key written here is read back by name in retryQueued, so renaming one on either side
     * breaks replay. The store's business and location are saved so a replay posts to where the
     * sale was made.
     */
    private fun queuedPayload(
        intentId: String, receiptNo: String, cashierId: String, cashierName: String?,
        paymentMethod: String, amountTendered: Double, paymentReference: String?,
        cart: CartState, sale: SaleRecord, claims: List<ClaimedMpesa>,
        sendReceiptSms: Boolean, store: StoreContext,
    ): String = JSONObject().apply {
        put("intentId", intentId); put("receiptNo", receiptNo)
        put("cashierId", cashierId); put("cashierName", cashierName)
        put("paymentMethod", paymentMethod); put("amountTendered", amountTendered)
        put("paymentReference", paymentReference); put("customerPhone", sale.customerPhone)
        put("sendReceiptSms", sendReceiptSms); put("businessId", store.businessId)
        put("locationId", store.locationId); put("cart", cart.toJson()); put("sale", sale.toJson())
        put("claims", JSONArray().apply {
            claims.forEach { put(JSONObject().apply { put("code", it.code); put("amount", it.amount); put("senderName", it.senderName) }) }
        })
    }.toString()

    private fun localSaleRecord(
        id: String, receiptNo: String, cashierName: String?, cart: CartState,
        paymentMethod: String, amountTendered: Double, paymentReference: String?,
        createdAt: String, queued: Boolean, customerPhone: String?,
    ): SaleRecord {
        // Change due is tendered minus total, floored at zero: 500 tendered on 430 gives 70, while
        // 300 tendered gives 0. The status is always "completed".
        val saleItems = cart.lines.map { line ->
            SaleLine(line.product.id, line.product.sku, line.product.itemName(), line.qty, line.unitPrice)
        }
        val total = cart.total
        return SaleRecord(id, receiptNo, cashierName, saleItems, total, paymentMethod, amountTendered,
            (amountTendered - total).coerceAtLeast(0.0), createdAt, paymentReference,
            Payments.decode(paymentReference, paymentMethod, total), "completed", queued, customerPhone)
    }
}
