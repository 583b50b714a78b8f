/*
 * Keeps a store's catalog of categories, products, stock levels and prices in step between the
 * remote Supabase tables/RPCs and the on-device LocalCache. Reads fetch from the server, replace
 * the cached rows, and fall back to the cache on an offline failure if it already holds data; the
 * result is then built from the cache. Most writes first pass Roles.requireCatalogManager, call
 * the server, and patch the cache on success. On an offline failure they store a QueuedOpEntity (a
 * kind string plus a JSON payload) and schedule SaleSyncWorker. retryQueuedOps later replays that
 * queue, so the payload keys written here must match the keys it reads.
 */
package alvizo.pewang.company.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import alvizo.pewang.company.data.local.LocalCache
import alvizo.pewang.company.data.local.QueuedOpEntity

/**
 * appContext is used only to schedule SaleSyncWorker; cache is the single store that reads return
 * from and that offline writes queue into.
 */
class CatalogRepository(private val cache: LocalCache, private val appContext: Context) {

    /**
     * The server list includes inactive categories, sorted by name, and it replaces the cached
     * set. After either a successful fetch or a tolerated offline failure, the result is read back
     * from the cache, so both paths go through the same pending-op overlay and active filter.
     */
    suspend fun loadCategories(businessId: String): List<Category> {
        try {
            val rows = Supabase.restGet("inv_categories?select=id,name,code,gender,active&business_id=eq.$businessId&order=name.asc")
            val categories = buildList {
                    for (i in 0 until rows.length()) {
                        rows.optJSONObject(i)?.let {
                            // getString makes a row without an id throw into the catch below;
                            // gender may be absent, and active defaults to true when the column is
                            // missing.
                            add(Category(it.getString("id"), it.optString("name"), it.optString("code"), it.optText("gender"), it.optBoolean("active", true)))
                        }
                    }
                }
            cache.putCategories(categories)
        } catch (error: Exception) {
            // Errors other than offline failures always propagate; an offline failure propagates
            // only when there is no cached copy to show.
            if (!error.isOfflineFailure()) throw error
            if (cache.getCategories().isEmpty()) throw error
        }
        // applyPendingCategories runs before the active filter, so whatever it changes is filtered
        // as well.
        return cache.applyPendingCategories(cache.getCategories()).filter { it.active }
    }

    /**
     * Follows the same fetch, cache and fallback pattern as loadCategories, but reads the stock
     * summary view ordered by SKU; includeHidden = true keeps inactive products in the result.
     */
    suspend fun loadProducts(businessId: String, includeHidden: Boolean = false): List<CatalogProduct> {
        try {
            val rows = Supabase.restGet(
                "inv_product_stock_summary?select=*&business_id=eq.$businessId&order=sku.asc"
            )
            val products = buildList { for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { add(it.toCatalogProduct()) } }
            cache.putProductsFromServer(products)
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            if (cache.getProductsRaw().isEmpty()) throw error
        }
        // The returned list is whatever the cache derives from the stored server rows, on both the
        // online and the offline path.
        val products = cache.effectiveProducts()
        return if (includeHidden) products else products.filter { it.active }
    }

    /**
     * Creation needs the server to assign the id and SKU, so unlike the edit methods it never
     * queues offline.
     */
    suspend fun createProduct(
        store: StoreContext,
        categoryId: String,
        name: String,
        price: Double,
        openingQty: Int,
        actorRole: String,
        size: String? = null,
        colour: String? = null,
        brand: String? = null,
        minimumStock: Int = 0,
    ): CatalogProduct {
        // The role check runs before any argument is built or any request is sent.
        Roles.requireCatalogManager(actorRole)
        val args = JSONObject()
            .put("p_business_id", store.businessId)
            .put("p_location_id", store.locationId)
            .put("p_category_id", categoryId)
            .put("p_name", name.trim())
            .put("p_price", price)
            .put("p_opening_qty", openingQty)
            .put("p_minimum_stock", minimumStock)
        // Optional attributes are sent trimmed, and only when non-blank; a value like "  " leaves
        // the key out of the RPC arguments entirely.
        size?.takeIf { it.isNotBlank() }?.let { args.put("p_size", it.trim()) }
        colour?.takeIf { it.isNotBlank() }?.let { args.put("p_colour", it.trim()) }
        brand?.takeIf { it.isNotBlank() }?.let { args.put("p_brand", it.trim()) }
        val result = try {
            Supabase.rpc("inv_rpc_create_product", args)
        } catch (error: Exception) {
            // Offline failures are turned into a user-facing message; all other errors are
            // rethrown unchanged.
            if (error.isOfflineFailure()) {
                throw IllegalStateException("Connect to the internet to add a new item. You can still sell items already on this phone.")
            }
            throw error
        }
        // The RPC reports business failures through ok=false and a message rather than by
        // throwing, so that flag is checked here.
        if (!result.optBoolean("ok", false)) throw IllegalStateException(result.optString("message", "Could not create product."))
        val created = result.getJSONObject("product")
        // Category name and code come from the cached categories, not from the RPC result; if the
        // category is not cached they become empty strings.
        val category = cache.getCategories().firstOrNull { it.id == categoryId }
        // Missing fields fall back to the requested values: price to the price argument, stock to
        // openingQty. stockStatus reads quantity with a default of 0, so a reported quantity of 3
        // gives in_stock, while 0 or -1 gives out_of_stock.
        val product = CatalogProduct(
            id = created.getString("id"),
            sku = created.optString("sku"),
            name = created.optString("name"),
            categoryId = created.optString("category_id"),
            categoryName = category?.name.orEmpty(),
            categoryCode = category?.code.orEmpty(),
            size = created.optText("size"),
            colour = created.optText("colour"),
            brand = created.optText("brand"),
            price = created.optDouble("current_price", price),
            stock = result.optInt("quantity", openingQty),
            minimumStock = created.optInt("minimum_stock", minimumStock),
            stockStatus = if (result.optInt("quantity", 0) <= 0) "out_of_stock" else "in_stock",
            active = true,
        )
        // Caching the new product lets it be sold offline right away, without another
        // loadProducts.
        cache.upsertProduct(product)
        return product
    }

    /**
     * Blank optional fields are sent as JSON null, which clears them on the server. minimumStock
     * is clamped at 0, so -2 is stored as 0.
     */
    suspend fun updateProductDetails(
        product: CatalogProduct,
        name: String,
        size: String?,
        colour: String?,
        brand: String?,
        minimumStock: Int,
        actorRole: String,
    ) {
        Roles.requireCatalogManager(actorRole)
        val trimmedName = name.trim()
        val patch = JSONObject()
            .put("name", trimmedName)
            .put("size", size?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("colour", colour?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("brand", brand?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("minimum_stock", minimumStock.coerceAtLeast(0))
        try {
            // A returned row with an empty id is treated as a failed update, not as success.
            val row = Supabase.restPatch("inv_products", "id=eq.${product.id}", patch)
            if (row.optString("id").isBlank()) throw IllegalStateException("Could not update this item.")
            cache.upsertProduct(
                product.copy(
                    name = trimmedName,
                    size = size?.trim()?.takeIf { it.isNotBlank() },
                    colour = colour?.trim()?.takeIf { it.isNotBlank() },
                    brand = brand?.trim()?.takeIf { it.isNotBlank() },
                    minimumStock = minimumStock.coerceAtLeast(0),
                ).withStock(product.stock)
            )
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            // Offline, the edit is queued as rename_product and the cache is left unchanged.
            // org.json's put drops null values, and blank strings stay "", so on replay
            // optString(...).ifBlank turns both into JSON null, matching the online patch.
            cache.enqueueOp(QueuedOpEntity(Ids.makeId("op"), Ids.nowIso(), "rename_product", JSONObject()
                .put("productId", product.id)
                .put("name", trimmedName)
                .put("size", size?.trim())
                .put("colour", colour?.trim())
                .put("brand", brand?.trim())
                .put("minimumStock", minimumStock.coerceAtLeast(0))
                .toString()))
            SaleSyncWorker.enqueueNow(appContext)
        }
    }

    /**
     * The cached active flag changes only after the server patch succeeds; offline, the change
     * waits in the queue as set_active.
     */
    suspend fun setProductActive(product: CatalogProduct, active: Boolean, actorRole: String) {
        Roles.requireCatalogManager(actorRole)
        try {
            val row = Supabase.restPatch("inv_products", "id=eq.${product.id}", JSONObject().put("active", active))
            if (row.optString("id").isBlank()) throw IllegalStateException("Could not update this item.")
            cache.upsertProduct(product.copy(active = active))
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            cache.enqueueOp(QueuedOpEntity(Ids.makeId("op"), Ids.nowIso(), "set_active", JSONObject().put("productId", product.id).put("active", active).toString()))
            SaleSyncWorker.enqueueNow(appContext)
        }
    }

    /**
     * Photos live only on the device: this has no role check and no server call, it just rewrites
     * the cached product.
     */
    suspend fun setPhoto(product: CatalogProduct, path: String?) {
        cache.upsertProduct(product.copy(photoPath = path))
    }

    /**
     * quantity is a signed delta passed to the adjust_stock RPC together with the movement type.
     */
    suspend fun adjustStock(
        store: StoreContext,
        productId: String,
        quantity: Int,
        movementType: String,
        notes: String?,
        actorRole: String,
    ) {
        Roles.requireCatalogManager(actorRole)
        val args = JSONObject()
            .put("p_business_id", store.businessId)
            .put("p_location_id", store.locationId)
            .put("p_product_id", productId)
            .put("p_quantity", quantity)
            .put("p_movement_type", movementType)
        notes?.takeIf { it.isNotBlank() }?.let { args.put("p_notes", it.trim()) }
        try {
            val result = Supabase.rpc("inv_rpc_adjust_stock", args)
            if (!result.optBoolean("ok", false)) throw IllegalStateException(result.optString("message", "Could not update stock."))
            // Mirrors the delta locally for a cached product only, clamped at zero. For example,
            // stock 2 with quantity -5 is cached as 0.
            cache.getProductsRaw().firstOrNull { it.id == productId }?.let { cache.upsertProduct(it.withStock((it.stock + quantity).coerceAtLeast(0))) }
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            // The payload records the business and location used at the time. On replay they take
            // priority over the store then current, which is used only when these keys are
            // missing. Null notes are dropped by put.
            cache.enqueueOp(QueuedOpEntity(Ids.makeId("op"), Ids.nowIso(), "adjust_stock", JSONObject()
                .put("productId", productId)
                .put("delta", quantity)
                .put("movementType", movementType)
                .put("notes", notes)
                .put("businessId", store.businessId)
                .put("locationId", store.locationId)
                .toString()))
            SaleSyncWorker.enqueueNow(appContext)
        }
    }

    /**
     * The new price reaches the cache only after the RPC returns ok; offline, it is queued as
     * change_price with the untrimmed reason.
     */
    suspend fun changePrice(productId: String, newPrice: Double, reason: String?, actorRole: String) {
        Roles.requireCatalogManager(actorRole)
        val args = JSONObject().put("p_product_id", productId).put("p_new_price", newPrice)
        reason?.takeIf { it.isNotBlank() }?.let { args.put("p_reason", it.trim()) }
        try {
            val result = Supabase.rpc("inv_rpc_change_price", args)
            if (!result.optBoolean("ok", false)) throw IllegalStateException(result.optString("message", "Could not change price."))
            // Only a product already in the cache gets its price updated; otherwise the next
            // loadProducts will bring it in.
            cache.getProductsRaw().firstOrNull { it.id == productId }?.let { cache.upsertProduct(it.copy(price = newPrice)) }
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            cache.enqueueOp(QueuedOpEntity(Ids.makeId("op"), Ids.nowIso(), "change_price", JSONObject()
                .put("productId", productId)
                .put("newPrice", newPrice)
                .put("reason", reason)
                .toString()))
            SaleSyncWorker.enqueueNow(appContext)
        }
    }

    suspend fun changeProductCategory(productId: String, category: Category, actorRole: String) {
        Roles.requireCatalogManager(actorRole)
        // A blank category id is rejected before any request is made.
        if (category.id.isBlank()) throw IllegalStateException("Pick a category.")
        try {
            val row = Supabase.restPatch(
                "inv_products",
                "id=eq.$productId",
                JSONObject().put("category_id", category.id)
            )
            if (row.optString("id").isBlank()) {
                throw IllegalStateException("Could not move this item to ${category.name}.")
            }
            // The cached product takes the category's name and code from the Category argument, so
            // no category lookup is needed.
            cache.getProductsRaw().firstOrNull { it.id == productId }?.let {
                cache.upsertProduct(it.copy(
                    categoryId = category.id,
                    categoryName = category.name,
                    categoryCode = category.code,
                ))
            }
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            // The name and code are stored in the payload, but the replay sends only categoryId.
            cache.enqueueOp(QueuedOpEntity(Ids.makeId("op"), Ids.nowIso(), "change_category", JSONObject()
                .put("productId", productId)
                .put("categoryId", category.id)
                .put("categoryName", category.name)
                .put("categoryCode", category.code)
                .toString()))
            SaleSyncWorker.enqueueNow(appContext)
        }
    }

    /**
     * The cached category is captured before the request so the offline path can keep its code,
     * gender and active flag. A successful server patch returns early with the server's row. Only
     * an offline failure continues past the try block to the local update below.
     */
    suspend fun renameCategory(categoryId: String, name: String, actorRole: String): Category {
        Roles.requireCatalogManager(actorRole)
        val trimmed = name.trim()
        if (trimmed.isBlank()) throw IllegalStateException("Enter a category name, for example Shoes.")
        val existing = cache.getCategories().firstOrNull { it.id == categoryId }
        try {
            val row = Supabase.restPatch("inv_categories", "id=eq.$categoryId", JSONObject().put("name", trimmed))
            if (row.optString("id").isBlank()) throw IllegalStateException("Could not rename this category.")
            // optString falls back to the trimmed name when the server omits it; gender may be
            // absent.
            val category = Category(row.getString("id"), row.optString("name", trimmed), row.optString("code"), row.optText("gender"), row.optBoolean("active", true))
            cache.upsertCategory(category)
            return category
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            cache.enqueueOp(QueuedOpEntity(Ids.makeId("op"), Ids.nowIso(), "rename_category", JSONObject().put("categoryId", categoryId).put("name", trimmed).toString()))
        }
        // Reached only after an offline failure was queued, because the success path has already
        // returned.
        SaleSyncWorker.enqueueNow(appContext)
        // If the category is not cached, a placeholder with an empty code and no gender is built
        // so the rename still appears locally.
        val local = (existing ?: Category(categoryId, trimmed, "", null)).copy(name = trimmed)
        cache.upsertCategory(local)
        return local
    }

    suspend fun setCategoryActive(categoryId: String, active: Boolean, actorRole: String) {
        Roles.requireCatalogManager(actorRole)
        try {
            // The response row is not inspected here; the cache is updated whenever restPatch
            // returns without throwing.
            Supabase.restPatch("inv_categories", "id=eq.$categoryId", JSONObject().put("active", active))
            cache.getCategories().firstOrNull { it.id == categoryId }?.let { cache.upsertCategory(it.copy(active = active)) }
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            cache.enqueueOp(QueuedOpEntity(Ids.makeId("op"), Ids.nowIso(), "set_category_active", JSONObject().put("categoryId", categoryId).put("active", active).toString()))
            SaleSyncWorker.enqueueNow(appContext)
        }
    }

    suspend fun createCategory(store: StoreContext, name: String, gender: String?, actorRole: String): Category {
        Roles.requireCatalogManager(actorRole)
        val trimmed = name.trim()
        if (trimmed.isBlank()) throw IllegalStateException("Enter a category name, for example Shoes.")
        // Fetching categories here refreshes the cache with the codes already in use, inactive
        // categories included. Offline with an empty cache, this throws before anything is inserted.
        loadCategories(store.businessId)
        val known = cache.getCategories()
        // Codes are uppercased so that comparing the suggested code against the codes in use
        // ignores case.
        val existingCodes = known.map { it.code.uppercase() }.toSet()
        val code = suggestCategoryCode(trimmed, existingCodes)
        // Gender must match one of four exact, case-sensitive values after trimming: " Kids "
        // becomes Kids, while "kids", null or anything else becomes Unisex.
        val validGender = gender?.trim()?.takeIf { it in setOf("Men","Ladies","Unisex","Kids") } ?: "Unisex"
        val row = try {
            Supabase.restInsert(
                "inv_categories",
                JSONObject()
                    .put("business_id", store.businessId)
                    .put("name", trimmed)
                    .put("code", code)
                    .put("gender", validGender)
                    .put("active", true),
            )
        } catch (error: Exception) {
            // Offline failures become a user message; nothing is queued, so the category exists
            // only after a successful insert.
            if (error.isOfflineFailure()) throw IllegalStateException("Connect to the internet to add a new category.")
            throw error
        }
        // Server values win; the locally computed code and gender are used only when the response
        // omits them.
        val category = Category(row.getString("id"), row.optString("name", trimmed), row.optString("code", code), row.optText("gender") ?: validGender, true)
        cache.upsertCategory(category)
        return category
    }

    /**
     * Movements are never cached: an offline failure returns an empty list instead of throwing.
     * Rows come oldest first, capped at limit, so when more than 8000 rows match, the most recent
     * ones are the ones left out.
     */
    suspend fun loadMovements(businessId: String, locationId: String, isoFrom: String, limit: Int = 8000): List<StockMovement> {
        try {
            // isoFrom goes through enc before being placed in the query string.
            val rows = Supabase.restGet("inv_stock_movements?select=product_id,movement_type,quantity,created_at&business_id=eq.$businessId&location_id=eq.$locationId&created_at=gte.${enc(isoFrom)}&order=created_at.asc&limit=$limit")
            return buildList {
                for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { add(StockMovement(it.optString("product_id"), it.optString("movement_type"), it.optInt("quantity", 0), it.optString("created_at"))) }
            }
        } catch (error: Exception) {
            if (!error.isOfflineFailure()) throw error
            return emptyList()
        }
    }

    /** Replays queued catalog and staff operations against the server. */
    suspend fun retryQueuedOps() {
        // Without a cached store nothing is replayed, because void_sale and adjust_stock need its
        // business and location.
        val store = cache.getStore() ?: return
        // Ops are replayed one at a time in the order pendingOps returns them.
        for (op in cache.pendingOps()) {
            val payload = runCatching { JSONObject(op.payloadJson) }.getOrNull()
            if (payload == null) {
                // Unreadable payloads can never be replayed, so they are dropped.
                cache.deleteOp(op.id)
                continue
            }
            try {
                // The when has no else branch, so an op with an unrecognised kind performs no
                // request and is still deleted by deleteOp below.
                when (op.kind) {
                    "change_category" -> Supabase.restPatch(
                        "inv_products",
                        "id=eq.${payload.getString("productId")}",
                        JSONObject().put("category_id", payload.getString("categoryId"))
                    )
                    "set_active" -> Supabase.restPatch(
                        "inv_products",
                        "id=eq.${payload.getString("productId")}",
                        JSONObject().put("active", payload.optBoolean("active"))
                    )
                    "void_sale" -> applyVoidOnServer(store, payload)
                    "staff_patch" -> {
                        val patch = JSONObject()
                        // Only keys present in the payload are patched, so a queued PIN change
                        // leaves role and active as they are.
                        if (payload.has("pin_hash")) patch.put("pin_hash", payload.getString("pin_hash"))
                        if (payload.has("active")) patch.put("active", payload.optBoolean("active"))
                        if (payload.has("role")) patch.put("role", payload.getString("role"))
                        Supabase.restPatch("inv_staff", "id=eq.${payload.getString("staffId")}", patch)
                    }
                    "rename_category" -> Supabase.restPatch(
                        "inv_categories",
                        "id=eq.${payload.getString("categoryId")}",
                        JSONObject().put("name", payload.getString("name")),
                    )
                    "rename_product" -> Supabase.restPatch(
                        "inv_products",
                        "id=eq.${payload.getString("productId")}",
                        JSONObject()
                            .put("name", payload.optString("name"))
                            .put("size", payload.optString("size").ifBlank { JSONObject.NULL })
                            .put("colour", payload.optString("colour").ifBlank { JSONObject.NULL })
                            .put("brand", payload.optString("brand").ifBlank { JSONObject.NULL })
                            .put("minimum_stock", payload.optInt("minimumStock", 0)),
                    )
                    "set_category_active" -> Supabase.restPatch(
                        "inv_categories",
                        "id=eq.${payload.getString("categoryId")}",
                        JSONObject().put("active", payload.optBoolean("active")),
                    )
                    "change_price" -> {
                        val args = JSONObject().put("p_product_id", payload.getString("productId")).put("p_new_price", payload.optDouble("newPrice"))
                        payload.optString("reason").takeIf { it.isNotBlank() }?.let { args.put("p_reason", it) }
                        val result = Supabase.rpc("inv_rpc_change_price", args)
                        if (!result.optBoolean("ok", false)) throw IllegalStateException(result.optString("message", "Price sync failed."))
                    }
                    "adjust_stock" -> {
                        // Payloads that lack businessId or locationId fall back to the currently
                        // cached store.
                        val args = JSONObject()
                            .put("p_business_id", payload.optString("businessId", store.businessId))
                            .put("p_location_id", payload.optString("locationId", store.locationId))
                            .put("p_product_id", payload.getString("productId"))
                            .put("p_quantity", payload.optInt("delta"))
                            .put("p_movement_type", payload.optString("movementType"))
                        payload.optString("notes").takeIf { it.isNotBlank() }?.let { args.put("p_notes", it) }
                        val result = Supabase.rpc("inv_rpc_adjust_stock", args)
                        if (!result.optBoolean("ok", false)) throw IllegalStateException(result.optString("message", "Stock sync failed."))
                    }
                }
                // An op is removed only after its server call returns without throwing.
                cache.deleteOp(op.id)
            } catch (error: Exception) {
                // Stock already restored by a void is marked in its payload, so the retry skips it.
                if (op.kind == "void_sale") cache.enqueueOp(op.copy(payloadJson = payload.toString()))
                if (error.isOfflineFailure()) return // still offline: stop retrying this round
                // For errors other than offline failures, the op is marked pending with the error
                // message and the loop continues with the next op.
                cache.markOpAttempt(op.id, "pending", error.message)
            }
        }
    }

    /**
     * Marks the sale voided, then returns each item's quantity to stock with a "return" movement
     * noted "Void <receiptNo>". The payload's items are edited in place. For example, with items
     * of qty 2 and 1 where the second RPC fails, the payload ends up holding 0 and 1, so the
     * queued retry patches the status again and restores only the second item.
     */
    suspend fun applyVoidOnServer(store: StoreContext, payload: JSONObject) {
        val saleId = payload.getString("saleId")
        Supabase.restPatch("inv_sales", "id=eq.$saleId", JSONObject().put("status", "voided"))
        // A payload without items only flips the sale status.
        val items = payload.optJSONArray("items") ?: JSONArray()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val qty = item.optInt("qty", 0)
            // Items with qty 0 or less, including ones zeroed by an earlier attempt, are skipped.
            if (qty <= 0) continue
            val args = JSONObject()
                .put("p_business_id", store.businessId)
                .put("p_location_id", store.locationId)
                .put("p_product_id", item.getString("productId"))
                .put("p_quantity", qty)
                .put("p_movement_type", "return")
                .put("p_notes", "Void ${payload.optString("receiptNo")}")
            val result = Supabase.rpc("inv_rpc_adjust_stock", args)
            // An RPC result of ok=false aborts the loop, so later items keep their quantities for
            // the retry.
            if (!result.optBoolean("ok", false)) throw IllegalStateException(result.optString("message", "Could not restore stock."))
            // A restored item is marked done (qty 0), so a queued retry of this payload skips it.
            item.put("qty", 0)
        }
    }
}
