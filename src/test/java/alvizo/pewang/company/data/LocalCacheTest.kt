/*
 * Checks that the stock LocalCache reports is the server copy with every queued sale and queued
 * operation applied on top, with stock clamped at zero.
 */
package alvizo.pewang.company.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import alvizo.pewang.company.data.local.AlvizoDb
import alvizo.pewang.company.data.local.LocalCache
import alvizo.pewang.company.data.local.QueuedOpEntity
import alvizo.pewang.company.data.local.QueuedSaleEntity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocalCacheTest {

    private fun product(id: String, stock: Int) =
        CatalogProduct(id, "SKU-$id", "Item $id", "c1", "Tops", "TOP", null, null, null, 100.0, stock, 1, "in_stock", true)

    @Test
    fun queuedSalesAndOpsOverlayTheCachedStock() = runBlocking {
        // An in-memory database starts empty and vanishes on close, so no rows from other tests
        // reach the cache.
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AlvizoDb::class.java).build()
        val cache = LocalCache(db)
        cache.putProductsFromServer(listOf(product("a", 5), product("b", 2), product("c", 5)))
        val cart = CartState(listOf(CartLine(product("a", 5), 2), CartLine(product("c", 5), 7)))
        // The queued sale's payload carries the cart under "cart", so product a loses 2 (5 to 3)
        // and c tries to lose 7 from 5.
        cache.enqueueSale(QueuedSaleEntity("q1", "intent-1", "2026-12-16T08:00:00Z", JSONObject().put("cart", cart.toJson()).toString()))
        fun op(id: String, at: String, kind: String, payload: JSONObject) =
            QueuedOpEntity(id, at, kind, payload.toString())
        cache.enqueueOp(op("o2", "2026-12-16T08:02:00Z", "adjust_stock", JSONObject().put("productId", "b").put("delta", 3)))
        // This op is enqueued after o2 but timestamped earlier, so it is applied first.
        cache.enqueueOp(op("o1", "2026-12-16T08:01:00Z", "adjust_stock", JSONObject().put("productId", "b").put("delta", -5)))
        cache.enqueueOp(op("o3", "2026-12-16T08:03:00Z", "change_price", JSONObject().put("productId", "a").put("newPrice", 150.0)))

        val byId = cache.effectiveProducts().associateBy { it.id }
        assertEquals(3, byId.getValue("a").stock)
        assertEquals(150.0, byId.getValue("a").price, 0.0)
        // Clamped after each op, in creation order: 2 - 5 -> 0, then + 3.
        assertEquals(3, byId.getValue("b").stock)
        // 5 - 7 is clamped to 0, not -2, and the status follows the stock to out_of_stock.
        assertEquals(0, byId.getValue("c").stock)
        assertEquals("out_of_stock", byId.getValue("c").stockStatus)
        db.close()
    }
}
