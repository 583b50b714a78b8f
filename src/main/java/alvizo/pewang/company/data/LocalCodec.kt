/*
 * Converts catalog, category, staff, store, sale, cart, expense and cashup models to and from
 * org.json objects, and wraps some of that JSON in cached entity rows. Cached product and sale
 * rows hold the whole JSON blob next to separate columns such as stock, active, queued and voided.
 * When a row is read back, those column values replace the matching blob values, so the columns
 * win when the two disagree. Readers mostly use opt lookups with defaults, so missing keys yield
 * defaults, while id fields read with getString throw when absent.
 */
package alvizo.pewang.company.data

import org.json.JSONArray
import org.json.JSONObject
import alvizo.pewang.company.data.local.CachedCategoryEntity
import alvizo.pewang.company.data.local.CachedProductEntity
import alvizo.pewang.company.data.local.CachedSaleEntity
import alvizo.pewang.company.data.local.CachedStaffEntity

// ---- JSON blob <-> domain model helpers -------------------------------------------------------

fun CatalogProduct.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("sku", sku)
    .put("name", name)
    .put("category_id", categoryId)
    .put("category_name", categoryName)
    .put("category_code", categoryCode)
    .put("size", size)
    .put("colour", colour)
    .put("brand", brand)
    .put("current_price", price)
    .put("total_stock", stock)
    .put("minimum_stock", minimumStock)
    .put("stock_status", stockStatus)
    .put("active", active)
    .put("photo_path", photoPath)

/**
 * Returns null when the key is missing, JSON null, blank after trimming, or the text "null" in any
 * case; for example "  M " gives "M" and "NULL" gives null.
 */
fun JSONObject.optText(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).trim().takeIf { it.isNotBlank() && !it.equals("null", true) } else null

/**
 * Only "id" is required; text fields default to empty, stock_status to "in_stock" and active to
 * true. Size, colour, brand and photo_path go through optText, so a null field that put left out
 * of the object, or a blank one, comes back as null.
 */
fun JSONObject.toCatalogProduct(): CatalogProduct = CatalogProduct(
    id = getString("id"),
    sku = optString("sku"),
    name = optString("name"),
    categoryId = optString("category_id"),
    categoryName = optString("category_name"),
    categoryCode = optString("category_code"),
    size = optText("size"),
    colour = optText("colour"),
    brand = optText("brand"),
    price = optDouble("current_price", 0.0),
    stock = optInt("total_stock", 0),
    minimumStock = optInt("minimum_stock", 0),
    stockStatus = optString("stock_status", "in_stock"),
    active = optBoolean("active", true),
    photoPath = optText("photo_path")
)

/**
 * Stock and active are copied into their own columns beside the JSON, with active stored as 1 or
 * 0.
 */
fun CatalogProduct.toCached(): CachedProductEntity =
    CachedProductEntity(
        id = id,
        json = toJson().toString(),
        stock = stock,
        active = if (active) 1 else 0,
        categoryId = categoryId,
        name = name,
        sku = sku
    )

/**
 * The stock and active columns replace whatever the blob holds for those two fields.
 */
fun CachedProductEntity.toProduct(): CatalogProduct =
    JSONObject(json).toCatalogProduct().copy(stock = stock, active = active == 1)

fun Category.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("code", code)
    .put("gender", gender)
    .put("active", active)

fun Category.toCached(): CachedCategoryEntity = CachedCategoryEntity(id, toJson().toString())

/**
 * Gender passes through optText, so blank or "null" text becomes null; active defaults to true
 * when the key is absent.
 */
fun CachedCategoryEntity.toCategory(): Category {
    val o = JSONObject(json)
    return Category(
        id = o.getString("id"),
        name = o.optString("name"),
        code = o.optString("code"),
        gender = o.optText("gender"),
        active = o.optBoolean("active", true)
    )
}

fun Staff.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("display_name", displayName)
    .put("role", role)
    .put("pin_hash", pinHash)
    .put("active", active)

fun Staff.toCached(): CachedStaffEntity = CachedStaffEntity(id, toJson().toString())

/**
 * A blank or missing pin_hash decodes as null, and display name and role fall back to "Staff" and
 * "cashier".
 */
fun CachedStaffEntity.toStaff(): Staff {
    val o = JSONObject(json)
    return Staff(
        id = o.getString("id"),
        displayName = o.optString("display_name", "Staff"),
        role = o.optString("role", "cashier"),
        pinHash = o.optString("pin_hash").ifBlank { null },
        active = o.optBoolean("active", true)
    )
}

fun StoreContext.toJson(): JSONObject = JSONObject()
    .put("businessId", businessId)
    .put("businessName", businessName)
    .put("businessCode", businessCode)
    .put("locationId", locationId)
    .put("locationName", locationName)
    .put("currency", currency)

/**
 * BusinessId and locationId are required and throw if missing; the other fields fall back to fixed
 * defaults, such as "KES" for currency.
 */
fun storeFromJson(raw: String): StoreContext {
    val o = JSONObject(raw)
    return StoreContext(
        businessId = o.getString("businessId"),
        businessName = o.optString("businessName", "ALVIZO"),
        businessCode = o.optString("businessCode", "SUM"),
        locationId = o.getString("locationId"),
        locationName = o.optString("locationName", "Main Shop"),
        currency = o.optString("currency", "KES")
    )
}

/**
 * Each sale line becomes one object in a nested "items" array. Payments is not written; the reader
 * rebuilds it from the payment reference, method and total.
 */
fun SaleRecord.toJson(): JSONObject {
    val itemsArray = JSONArray()
    items.forEach { line ->
        itemsArray.put(
            JSONObject()
                .put("product_id", line.productId)
                .put("sku", line.sku)
                .put("name", line.name)
                .put("qty", line.qty)
                .put("unit_price", line.unitPrice)
        )
    }
    return JSONObject()
        .put("id", id)
        .put("receipt_no", receiptNo)
        .put("cashier_name", cashierName)
        .put("total", total)
        .put("payment_method", paymentMethod)
        .put("amount_tendered", amountTendered)
        .put("change_due", changeDue)
        .put("created_at", createdAt)
        .put("payment_reference", paymentReference)
        .put("status", status)
        .put("queued", queued)
        .put("customer_phone", customerPhone)
        .put("items", itemsArray)
}

/**
 * Items may arrive as a real array or as a JSON string. An unparseable string or any other type
 * yields no lines, and entries that are not objects are dropped by mapNotNull.
 */
fun JSONObject.toSaleRecord(): SaleRecord {
    val raw = opt("items")
    val itemsArray = when (raw) {
        is JSONArray -> raw
        is String -> runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        else -> JSONArray()
    }
    // The raw method and reference are held in locals because each feeds both its own field and
    // Payments.decode.
    val rawMethod = optString("payment_method", "cash")
    val rawReference = optString("payment_reference").ifBlank { null }
    // Status falls back to "completed" both when the key is absent and when its value is blank.
    return SaleRecord(
        id = optString("id"),
        receiptNo = optString("receipt_no"),
        cashierName = optString("cashier_name").ifBlank { null },
        items = (0 until itemsArray.length()).mapNotNull { index ->
            itemsArray.optJSONObject(index)?.let {
                SaleLine(
                    productId = it.optString("product_id"),
                    sku = it.optString("sku"),
                    name = it.optString("name"),
                    qty = it.optInt("qty", 0),
                    unitPrice = it.optDouble("unit_price", 0.0)
                )
            }
        },
        total = optDouble("total", 0.0),
        paymentMethod = rawMethod,
        amountTendered = optDouble("amount_tendered", 0.0),
        changeDue = optDouble("change_due", 0.0),
        createdAt = optString("created_at"),
        paymentReference = rawReference,
        payments = Payments.decode(rawReference, rawMethod, optDouble("total", 0.0)),
        status = optString("status", "completed").ifBlank { "completed" },
        queued = optBoolean("queued", false),
        customerPhone = optText("customer_phone")
    )
}

/**
 * The voided column is 1 only for the exact status "voided"; queued is stored as 1 or 0.
 */
fun SaleRecord.toCached(): CachedSaleEntity =
    CachedSaleEntity(
        id = id,
        createdAt = createdAt,
        json = toJson().toString(),
        queued = if (queued) 1 else 0,
        voided = if (status == "voided") 1 else 0
    )

/**
 * The voided column wins: a value of 1 forces "voided", otherwise status is reread from the blob
 * with "completed" as default, and queued always comes from its column.
 */
fun CachedSaleEntity.toSale(): SaleRecord {
    val base = JSONObject(json).toSaleRecord()
    return base.copy(
        status = if (voided == 1) "voided" else JSONObject(json).optString("status", "completed"),
        queued = queued == 1
    )
}

/**
 * The product is embedded as its full JSON, so a restored cart line carries its own product data;
 * a null override is left out of the object.
 */
fun CartLine.toJson(): JSONObject = JSONObject()
    .put("qty", qty)
    .put("unitPriceOverride", unitPriceOverride)
    .put("product", product.toJson())

fun CartState.toJson(): JSONObject {
    val arr = JSONArray()
    lines.forEach { arr.put(it.toJson()) }
    return JSONObject()
        .put("discountKes", discountKes)
        .put("customerPhone", customerPhone)
        .put("lines", arr)
}

/**
 * Entries that are not objects or lack a "product" object are skipped. Qty defaults to 1, and an
 * override is kept only when present and above zero, so 0 or -5 gives null.
 */
fun cartFromJson(raw: String): CartState {
    val o = JSONObject(raw)
    val lines = mutableListOf<CartLine>()
    val arr = o.optJSONArray("lines") ?: JSONArray()
    for (i in 0 until arr.length()) {
        val lo = arr.optJSONObject(i) ?: continue
        val productJson = lo.optJSONObject("product") ?: continue
        lines.add(
            CartLine(
                product = productJson.toCatalogProduct(),
                qty = lo.optInt("qty", 1),
                unitPriceOverride = if (lo.has("unitPriceOverride") && !lo.isNull("unitPriceOverride"))
                    lo.optDouble("unitPriceOverride").takeIf { it > 0.0 } else null
            )
        )
    }
    // Discount defaults to 0.0 and a blank phone becomes null.
    return CartState(
        lines = lines,
        discountKes = o.optDouble("discountKes", 0.0),
        customerPhone = o.optString("customerPhone").ifBlank { null }
    )
}

fun Expense.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("createdAt", createdAt)
    .put("amount", amount)
    .put("note", note)

fun Cashup.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("createdAt", createdAt)
    .put("openingFloat", openingFloat)
    .put("cashSales", cashSales)
    .put("expenses", expenses)
    .put("expectedCash", expectedCash)
    .put("countedCash", countedCash)
    .put("difference", difference)
    .put("note", note)

/**
 * Numeric fields use optDouble without a default, so a missing one comes back as NaN; a blank note
 * becomes null.
 */
fun cashupFromJson(raw: String): Cashup {
    val o = JSONObject(raw)
    return Cashup(
        id = o.optString("id"),
        createdAt = o.optString("createdAt"),
        openingFloat = o.optDouble("openingFloat"),
        cashSales = o.optDouble("cashSales"),
        expenses = o.optDouble("expenses"),
        expectedCash = o.optDouble("expectedCash"),
        countedCash = o.optDouble("countedCash"),
        difference = o.optDouble("difference"),
        note = o.optString("note").takeIf { it.isNotBlank() }
    )
}
