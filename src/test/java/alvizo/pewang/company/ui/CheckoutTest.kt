/*
 * Drives CheckoutScreen under Robolectric against the endpoints Stubs serves, covering a cash sale
 * with change, a split cash and M-Pesa sale, and a sale made with Stubs stopped. Each test seeds
 * CartHolder.cart through open, composes the screen with show, taps through it, and waits until
 * onCompleted sets completed. Results are then read from CartHolder.lastSale, from the /__state
 * JSON that Stubs returns, and from the local cache.
 */
package alvizo.pewang.company.ui

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import alvizo.pewang.company.FreshApp
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.R
import alvizo.pewang.company.Stubs
import alvizo.pewang.company.data.CartLine
import alvizo.pewang.company.data.CartState
import alvizo.pewang.company.data.ConfirmConfig
import alvizo.pewang.company.ui.screens.CheckoutScreen
import alvizo.pewang.company.ui.theme.AlvizoTheme

/** Checkout against the store and Confirm App stand-ins, online and offline. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class CheckoutTest {
    @get:Rule val fresh = FreshApp()
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AlvizoApp>()
    /**
     * A getter, so each use reads app.container afresh instead of one captured when the test
     * object was built.
     */
    private val c get() = app.container
    /**
     * Set only by the onCompleted callback passed in show. confirmAndWait polls it.
     */
    private var completed = false

    @Before
    fun up() {
        Stubs.start()
        // CartHolder is reached statically, so lastSale is cleared to stop a sale from an earlier
        // test leaking into this one.
        Stubs.reset()
        CartHolder.lastSale = null
    }

    @After
    fun down() {
        // The offline test stops Stubs, so it is started again here for whatever runs next.
        Stubs.start()
    }

    private fun state() = JSONObject(Stubs.get("/__state"))

    /**
     * first throws if no summary row has this SKU.
     */
    private fun stock(sku: String) = state().getJSONObject("store").getJSONArray("inv_product_stock_summary").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("sku") == sku }.getInt("total_stock")
    }

    /** Signs the cashier in, fills the cart with (sku, qty) and opens checkout. */
    private fun open(vararg lines: Pair<String, Int>, phone: String? = null) {
        runBlocking {
            val store = c.store.load()
            // The active cashier is stored before the cart is built, so checkout opens with
            // someone signed in.
            c.sessionStore.setActiveCashier("stf-cashier", "Kamau Cashier", "cashier")
            val products = c.catalog.loadProducts(store.businessId)
            // Every SKU must be in the loaded catalog or first throws. The phone, when given, is
            // where the receipt text is sent.
            CartHolder.cart.value = CartState(lines.map { (sku, qty) -> CartLine(products.first { it.sku == sku }, qty) }, customerPhone = phone)
        }
    }

    private fun show() = rule.setContent { AlvizoTheme { CheckoutScreen(c, onCancel = {}, onCompleted = { completed = true }) } }

    // The view model's coroutines resume on the main looper, which only runs when the test idles it.
    private fun waitFor(condition: () -> Boolean) =
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun confirmAndWait() {
        // assertIsEnabled fails at once if the payment does not yet cover the total, instead of
        // clicking a dead button.
        rule.onNodeWithText("Confirm").assertIsEnabled().performClick()
        waitFor { completed }
    }

    @Test
    fun cashSaleWithChangeCommitsAndStockFalls() {
        // Two caps at 800 make a total of 1,600. The stock assertion below expects the summary to
        // fall from 4 to 2.
        open("CAP-001" to 2)
        show()
        rule.onNodeWithText("Confirm").assertIsNotEnabled()
        rule.onNodeWithText("Cash received").performTextInput("1000")
        // 1,000 received against 1,600 leaves 600 short, so Confirm stays disabled.
        rule.onNodeWithText("Need KSh 600").assertExists()
        rule.onNodeWithText("Confirm").assertIsNotEnabled()
        rule.onNodeWithText("Cash received").performTextReplacement("2000")
        // 2,000 − 1,600 = 400 change.
        rule.onNodeWithText("Change KSh 400").assertExists()
        confirmAndWait()

        assertEquals(2, stock("CAP-001"))
        assertEquals(400.0, CartHolder.lastSale!!.changeDue, 0.0)
        // A completed sale empties the shared cart.
        assertTrue(CartHolder.cart.value.lines.isEmpty())
    }

    @Test
    fun splitCashAndMpesaClaimsThePaymentAndTextsTheReceipt() {
        // The config is saved before the screen is composed, so it is in place when checkout
        // loads.
        runBlocking { c.confirmPrefs.save(ConfirmConfig(app.getString(R.string.confirm_app_base_url), "SUMSHOP", "ck-stub-sum-2f6b")) }
        open("CAP-001" to 2, phone = "0712345678")
        show()
        rule.onNodeWithText("Cash received").performTextInput("1000")
        // The inbox entry arrives asynchronously, so the test waits for its code before tapping
        // it.
        waitFor { rule.onAllNodesWithText("TKA1B2C3D4").fetchSemanticsNodes().isNotEmpty() }
        // The inbox payment of 2,500 is capped to the 600 still owed.
        rule.onNodeWithText("TKA1B2C3D4").performClick()
        // 1,600 − 1,000 cash leaves 600, which is the amount claimed.
        rule.onNodeWithText("TKA1B2C3D4  ·  KSh 600").assertExists()
        confirmAndWait()

        val sale = CartHolder.lastSale!!
        // Cash plus M-Pesa is recorded as "mixed".
        assertEquals("mixed", sale.paymentMethod)
        val payment = state().getJSONArray("confirm_payments").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("mpesaCode") == "TKA1B2C3D4" }
        }
        // The payment's 2,500 less the 600 claimed leaves 1,900 on it for later sales.
        assertEquals(1900, payment.getInt("remainingKes"))
        val sms = Stubs.get("/sms/v1/sent")
        // The sent-SMS log must name both the customer's phone and this sale's receipt number.
        assertTrue(sms.contains("0712345678") && sms.contains(sale.receiptNo))
    }

    @Test
    fun offlineSaleIsQueuedAndCountedAsPending() {
        open("KTS-001" to 1)
        // Stubs is stopped only after open, because open itself needs the store and catalog loads.
        Stubs.stop()
        show()
        // Exact fills in cash equal to the total, so Confirm becomes enabled without typing.
        rule.onNodeWithText("Exact").performClick()
        confirmAndWait()

        // With the server unreachable, the sale is still completed but marked queued, and it is
        // held as one pending sale in the local cache.
        assertTrue(CartHolder.lastSale!!.queued)
        assertEquals(1, runBlocking { c.cache.pendingSaleCount() })
    }
}
