/*
 * These tests run the data layer's repositories against the stub servers started by Stubs and read
 * results back through their /__state and /sms/v1/sent endpoints. Each test begins with the stubs
 * running and reset to seed data, and FreshApp empties the process-wide singletons so each test
 * gets its own app and container. The offline cases call Stubs.stop, act, then call Stubs.start
 * before checking what was replayed.
 */
package alvizo.pewang.company.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import alvizo.pewang.company.FreshApp
import alvizo.pewang.company.Stubs

/** The app's jobs against the stand-ins in stubs/, online and through the offline queue. */
@RunWith(AndroidJUnit4::class)
class OutsideServersTest {
    @get:Rule val fresh = FreshApp()
    private val app get() = fresh.app
    private val c get() = app.container

    @Before
    fun up() {
        Stubs.start()
        // The reset runs after start, so data changed by an earlier test cannot leak into this
        // one.
        Stubs.reset()
    }

    /**
     * Turns one table of the stubs' store state into a list of row objects; an unknown table name
     * makes getJSONArray throw.
     */
    private fun rows(table: String): List<JSONObject> =
        JSONObject(Stubs.get("/__state")).getJSONObject("store").getJSONArray(table).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        }

    /**
     * first throws when no row has that SKU, which fails the test.
     */
    private fun product(sku: String) = rows("inv_product_stock_summary").first { it.getString("sku") == sku }

    @Test
    fun storeStaffSaleConfirmAndSmsWorkOnline() = runBlocking {
        val store = c.store.load()
        assertEquals("SUM" to "Main Shop", store.businessCode to store.locationName)
        val staff = c.staff.loadActive(store.businessId).getOrThrow()
        assertEquals(5, staff.size)
        val cashier = staff.first { it.displayName == "Kamau Cashier" }
        assertTrue(c.staff.verifyPin(cashier, "4444"))
        assertFalse(c.staff.verifyPin(cashier, "1234"))
        assertTrue(c.staff.verifyPin(staff.first { it.displayName == "Till Cashier" }, "0000"))

        val confirm = c.confirmPrefs.load().copy(clientCode = "SUMSHOP", integrationKey = "ck-stub-sum-2f6b")
        val payment = c.confirmApp.live(confirm).getOrThrow().first { it.mpesaCode == "TKA1B2C3D4" }
        // 2500 is left on the payment before the sale; claiming 1600 of it must leave 900, which
        // is checked below.
        assertEquals(2500, payment.remainingKes)
        val cap = c.catalog.loadProducts(store.businessId).first { it.sku == "CAP-001" }
        val sale = c.sales.commit(
            store, cashier.id, cashier.displayName, CartState(listOf(CartLine(cap, 2)), customerPhone = "0712345678"),
            "mpesa", 1600.0, payment.mpesaCode, listOf(ClaimedMpesa(payment.mpesaCode, 1600.0)),
            sendReceiptSms = true, confirm = c.confirmApp, confirmCfg = confirm,
        )
        assertFalse(sale.queued)
        // Two caps sold leave 2, and because the sale went straight through, exactly one row
        // exists in inv_sales.
        assertEquals(2, product("CAP-001").getInt("total_stock"))
        assertEquals(sale.receiptNo, rows("inv_sales").single().getString("receipt_no"))
        assertEquals(900, c.confirmApp.live(confirm).getOrThrow().first { it.mpesaCode == payment.mpesaCode }.remainingKes)
        // 901 is one more than the 900 still left, so the claim is refused with that message.
        val refused = c.confirmApp.claim(confirm, payment.mpesaCode, "SUM-X", 901).exceptionOrNull()
        assertEquals("Only KES 900 is left on TKA1B2C3D4.", refused?.message)
        val sms = JSONArray(Stubs.get("/sms/v1/sent")).getJSONObject(0)
        assertEquals("0712345678", sms.getString("to"))
        assertTrue(sms.getString("message").contains(sale.receiptNo))
    }

    @Test
    fun offlineSaleAndPriceChangeReplayOnceBackOnline() = runBlocking {
        val store = c.store.load()
        val staff = c.staff.loadActive(store.businessId).getOrThrow()
        val tee = c.catalog.loadProducts(store.businessId).first { it.sku == "KTS-001" }
        Stubs.stop()

        // A repository built on the cache alone, with the stubs down, must return the same store
        // and staff as the online load.
        assertEquals(store, StoreRepository(c.cache).load())
        assertEquals(staff.toSet(), c.staff.loadActive(store.businessId).getOrThrow().toSet())
        val sale = c.sales.commit(store, "stf-cashier", "Kamau Cashier", CartState(listOf(CartLine(tee, 3))), "cash", 2000.0, null)
        assertTrue(sale.queued)
        c.catalog.changePrice(tee.id, 700.0, "new season", "manager")
        // Only the sale counts here; the price change is a queued operation, checked through
        // pendingOps below.
        assertEquals(1, c.cache.pendingSaleCount())

        // The sale goes to the store it was rung up in, whatever store is cached by the time it is sent.
        c.cache.putStore(store.copy(businessId = "biz-other", locationId = "loc-other"))
        Stubs.start()
        // Running the worker directly replays the queue synchronously: the 3 tees sold leave 12,
        // and the new price of 700 arrives too.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<SaleSyncWorker>(app).build().doWork())
        assertEquals(12, product("KTS-001").getInt("total_stock"))
        assertEquals(listOf(sale.receiptNo), rows("inv_sales").map { it.getString("receipt_no") })
        assertEquals(0, c.cache.pendingSaleCount())
        assertEquals(700.0, product("KTS-001").getDouble("current_price"), 0.0)
        assertTrue(c.cache.pendingOps().isEmpty())
    }

    @Test
    fun queuedVoidRestoresEachItemOnceWhenALaterItemIsRefused() = runBlocking {
        val store = c.store.load()
        val sale = SaleRecord("sale-1", "R-1", "Kamau Cashier",
            listOf(SaleLine("prd-cap-001", "CAP-001", "Baseball Cap", 2, 800.0), SaleLine("prd-gone", "GONE-001", "Old Scarf", 1, 300.0)),
            1900.0, "cash", 1900.0, 0.0, "2026-12-16T08:00:00Z")
        Stubs.stop()
        c.sales.voidSale(store, sale, "manager")
        Stubs.start()
        // The caps are restored on the first retry, where the refused item also fails; the second
        // retry must not add them again, so 6 shows a single restore of 2.
        repeat(2) { c.catalog.retryQueuedOps() }
        assertEquals(6, product("CAP-001").getInt("total_stock"))
        // Only the refused part stays queued, carrying the server's error text.
        assertEquals("Item not found.", c.cache.pendingOps().single().lastError)
    }

    @Test
    fun newProductAndCategoryTakeTheCachedCategoryAndAFreeCode() = runBlocking {
        val store = c.store.load()
        c.catalog.loadCategories(store.businessId)
        // The new product's category name and code come from the categories cached by
        // loadCategories above.
        val hat = c.catalog.createProduct(store, "cat-cap", "Bucket Hat", 900.0, 5, "manager")
        assertEquals("Caps" to "CAP", hat.categoryName to hat.categoryCode)
        // A hidden category still holds its code.
        c.catalog.setCategoryActive("cat-cap", false, "manager")
        assertEquals("CA2", c.catalog.createCategory(store, "Capes", null, "manager").code)
    }
}
