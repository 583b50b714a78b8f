/*
 * Keeps a local copy of the store context, catalog, staff and sales in AlvizoDb, plus two offline
 * queues: one of sales and one of other edits. The store context is stored as one JSON string in
 * the key-value table. Catalog lists from the server replace the cached table wholesale. The
 * overlay methods read both queues on each call and apply their unsynced changes to cached
 * products or categories. This gives an optimistic view without touching the cached rows.
 */
package alvizo.pewang.company.data.local

import kotlinx.coroutines.flow.Flow
import org.json.JSONObject
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.data.Staff
import alvizo.pewang.company.data.StoreContext
import alvizo.pewang.company.data.cartFromJson
import alvizo.pewang.company.data.storeFromJson
import alvizo.pewang.company.data.toCached
import alvizo.pewang.company.data.toCategory
import alvizo.pewang.company.data.toJson
import alvizo.pewang.company.data.toProduct
import alvizo.pewang.company.data.toSale
import alvizo.pewang.company.data.toStaff

/**
 * Read/write facade over the local database cache and the offline queues.
 */
class LocalCache(private val db: AlvizoDb) {

    // ---- store context ----
    suspend fun getStore(): StoreContext? =
        db.kv().get(KEY_STORE)?.let { runCatching { storeFromJson(it) }.getOrNull() }

    /**
     * Overwrites the single entry under KEY_STORE, so getStore returns null both when nothing was
     * saved and when the stored JSON fails to parse.
     */
    suspend fun putStore(store: StoreContext) {
        db.kv().put(KvEntity(KEY_STORE, store.toJson().toString()))
    }

    // ---- categories ----
    suspend fun getCategories(): List<Category> = db.categories().all().map { it.toCategory() }
    suspend fun putCategories(rows: List<Category>) {
        // Clears the table before inserting, so rows missing from the new list are dropped, and an
        // empty list leaves the table empty.
        db.categories().clear(); if (rows.isNotEmpty()) db.categories().upsertAll(rows.map { it.toCached() })
    }
    suspend fun upsertCategory(category: Category) = db.categories().upsert(category.toCached())

    // ---- products ----
    suspend fun getProductsRaw(): List<CatalogProduct> = db.products().all().map { it.toProduct() }
    /**
     * Products absent from the new server list are removed, and their saved photo paths go with
     * them.
     */
    suspend fun putProductsFromServer(rows: List<CatalogProduct>) {
        // The server catalog doesn't carry a locally-saved photo path — keep it.
        val existingPhotos = db.products().all().associate { it.id to it.toProduct().photoPath }
        // A server value wins whenever it is non-null. For example, a server row with a null
        // photoPath and a cached row with a saved path keeps the cached path.
        val merged = rows.map { it.copy(photoPath = it.photoPath ?: existingPhotos[it.id]) }
        db.products().clear(); if (merged.isNotEmpty()) db.products().upsertAll(merged.map { it.toCached() })
    }
    suspend fun upsertProduct(product: CatalogProduct) = db.products().upsert(product.toCached())

    // ---- staff ----
    suspend fun getStaff(): List<Staff> = db.staff().all().map { it.toStaff() }
    suspend fun putStaff(rows: List<Staff>) {
        db.staff().clear(); if (rows.isNotEmpty()) db.staff().upsertAll(rows.map { it.toCached() })
    }
    suspend fun upsertStaff(staff: Staff) = db.staff().upsert(staff.toCached())

    // ---- sales ----
    suspend fun putSale(sale: SaleRecord) = db.sales().upsert(sale.toCached())
    suspend fun deleteSale(id: String) = db.sales().delete(id)
    suspend fun getSales(limit: Int): List<SaleRecord> =
        db.sales().recent(limit).map { it.toSale() }
    suspend fun getSalesSince(from: String, limit: Int): List<SaleRecord> =
        db.sales().since(from, limit).map { it.toSale() }
    suspend fun findSale(id: String): SaleRecord? = db.sales().find(id)?.toSale()

    // ---- queues ----
    fun observePendingCount(): Flow<Int> = db.queuedSales().observePendingCount()
    suspend fun pendingSaleCount(): Int = db.queuedSales().pendingCount()

    suspend fun enqueueSale(row: QueuedSaleEntity) = db.queuedSales().upsert(row)
    suspend fun pendingSales(): List<QueuedSaleEntity> = db.queuedSales().pending()
    suspend fun deleteQueuedSale(id: String) = db.queuedSales().delete(id)
    suspend fun markSaleAttempt(id: String, status: String, error: String?) =
        db.queuedSales().markAttempt(id, status, error)

    suspend fun enqueueOp(row: QueuedOpEntity) = db.queuedOps().upsert(row)
    suspend fun pendingOps(): List<QueuedOpEntity> = db.queuedOps().pending()
    suspend fun deleteOp(id: String) = db.queuedOps().delete(id)
    suspend fun markOpAttempt(id: String, status: String, error: String?) =
        db.queuedOps().markAttempt(id, status, error)

    // ---- optimistic overlay ----
    // Cached products with the not-yet-synced changes applied.
    suspend fun effectiveProducts(): List<CatalogProduct> = applyPending(getProductsRaw())

    /** Overlays every unsynced change (queued sales, product/category edits) onto
     *  a products list. */
    suspend fun applyPending(products: List<CatalogProduct>): List<CatalogProduct> {
        // Queued sales are subtracted first, then every pending op is applied in the order
        // pendingOps returns them. Stock is clamped at zero after each step. For example, stock 5
        // minus 3 queued gives 2, and an adjust_stock delta of -4 then gives 0, not -2.
        val queuedQty = pendingSaleQtyByProduct()
        val ops = pendingOps()
        return products.map { p ->
            var q = queuedQty[p.id]?.takeIf { it != 0 }?.let { p.withStock((p.stock - it).coerceAtLeast(0)) } ?: p
            for (op in ops) {
                // Ops whose payload is not valid JSON are skipped without error.
                val pl = runCatching { JSONObject(op.payloadJson) }.getOrNull() ?: continue
                when (op.kind) {
                    "adjust_stock" -> if (pl.optString("productId") == p.id)
                        q = q.withStock((q.stock + pl.optInt("delta", 0)).coerceAtLeast(0))
                    "change_price" -> if (pl.optString("productId") == p.id)
                        // A missing newPrice keeps the current price. When several change_price
                        // ops exist, the last one in order wins.
                        q = q.copy(price = pl.optDouble("newPrice", q.price))
                    "set_active" -> if (pl.optString("productId") == p.id)
                        q = q.copy(active = pl.optBoolean("active", q.active))
                    "rename_product" -> if (pl.optString("productId") == p.id)
                        // The name falls back only when its key is absent. Blank size, colour or
                        // brand keep the current value. minimumStock changes only if the key
                        // exists. The current stock is passed through withStock again after the
                        // copy.
                        q = q.copy(
                            name = pl.optString("name", q.name),
                            size = pl.optString("size").ifBlank { q.size },
                            colour = pl.optString("colour").ifBlank { q.colour },
                            brand = pl.optString("brand").ifBlank { q.brand },
                            minimumStock = if (pl.has("minimumStock")) pl.optInt("minimumStock")
                            else q.minimumStock,
                        ).withStock(q.stock)
                    "change_category" -> if (pl.optString("productId") == p.id)
                        // Each fallback applies only when the key is absent. A key present with an
                        // empty string sets that field to empty.
                        q = q.copy(
                            categoryId = pl.optString("categoryId", q.categoryId),
                            categoryName = pl.optString("categoryName", q.categoryName),
                            categoryCode = pl.optString("categoryCode", q.categoryCode),
                        )
                    "rename_category" -> if (pl.optString("categoryId") == p.categoryId)
                        // Matches on the product's categoryId, so one rename updates the category
                        // name on every product in that category.
                        q = q.copy(categoryName = pl.optString("name", q.categoryName))
                }
            }
            q
        }
    }

    /** Overlays not-yet-synced category edits onto a categories list. */
    suspend fun applyPendingCategories(categories: List<Category>): List<Category> {
        // Only rename_category and set_category_active affect categories. Any other op kind passes
        // through unchanged.
        val ops = pendingOps()
        return categories.map { c ->
            var q = c
            for (op in ops) {
                val pl = runCatching { JSONObject(op.payloadJson) }.getOrNull() ?: continue
                when (op.kind) {
                    "rename_category" -> if (pl.optString("categoryId") == c.id)
                        q = q.copy(name = pl.optString("name", q.name))
                    "set_category_active" -> if (pl.optString("categoryId") == c.id)
                        q = q.copy(active = pl.optBoolean("active", q.active))
                }
            }
            q
        }
    }

    // Total quantity per product id over the carts of all queued sales.
    private suspend fun pendingSaleQtyByProduct(): Map<String, Int> {
        // Quantities are summed across all queued sales. For example, two queued carts holding 2
        // and 1 of the same product give 3 for that id.
        val queuedQty = mutableMapOf<String, Int>()
        for (q in pendingSales()) {
            // A queued sale whose payload does not parse, or has no "cart" object, contributes
            // nothing, so it does not lower any stock.
            val cart = runCatching { JSONObject(q.payloadJson) }.getOrNull()
                ?.optJSONObject("cart") ?: continue
            // The cart is re-serialized and parsed with cartFromJson. A failure there also skips
            // the whole sale rather than part of it.
            val cartState = runCatching { cartFromJson(cart.toString()) }.getOrNull() ?: continue
            cartState.lines.forEach { line ->
                queuedQty[line.product.id] = (queuedQty[line.product.id] ?: 0) + line.qty
            }
        }
        return queuedQty
    }

    companion object {
        /**
         * The only key this class reads or writes in the key-value table.
         */
        private const val KEY_STORE = "store_context"
    }
}
