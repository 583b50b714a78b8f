/*
 * Tests HistoryScreen, the sales list, over two sales committed before the screen opens: a cash
 * sale of caps and an M-Pesa sale of a dress. It covers the day's count and total, searching by
 * receipt number and by item, the M-Pesa filter, voiding and its effect on server stock, the
 * cashier's lack of a void, and PDF export through a share chooser. open stores the role as the
 * active cashier before composing, and the manager and cashier tests differ only in that role.
 */
package alvizo.pewang.company.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.YearMonth
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.FreshApp
import alvizo.pewang.company.ShadowPdfDocument
import alvizo.pewang.company.Stubs
import alvizo.pewang.company.data.CartLine
import alvizo.pewang.company.data.CartState
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.Nairobi
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.ui.screens.HistoryScreen
import alvizo.pewang.company.ui.theme.AlvizoTheme

/** The sales list over sales rung up through the store stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp", shadows = [ShadowPdfDocument::class])
class HistoryScreenTest {
    @get:Rule
    val rule = createComposeRule()
    @get:Rule
    val fresh = FreshApp()
    private val app = ApplicationProvider.getApplicationContext<AlvizoApp>()
    private val c get() = app.container

    @Before
    fun up() {
        Stubs.start()
        Stubs.reset()
    }

    /** A cash sale of 2 caps (KSh 1,600) and an M-Pesa sale of a dress (KSh 2,800), made before the screen opens. */
    private fun sell(): Pair<SaleRecord, SaleRecord> = runBlocking {
        val store = c.store.load()
        val products = c.catalog.loadProducts(store.businessId)
        suspend fun commit(sku: String, qty: Int, method: String, ref: String?): SaleRecord {
            val p = products.first { it.sku == sku }
            return c.sales.commit(store, "stf-cashier", "Kamau Cashier", CartState(listOf(CartLine(p, qty))), method, p.price * qty, ref)
        }
        // No reference is given for cash. The M-Pesa sale below carries its code as the reference.
        val cash = commit("CAP-001", 2, "cash", null)
        // A receipt number holds the second it was made in, plus two random digits.
        delay(1000)
        cash to commit("LDR-001", 1, "mpesa", "TKA1B2C3D4")
    }

    private fun open(role: String) {
        // The role string fills the staff id suffix, the name and the role alike.
        runBlocking { c.sessionStore.setActiveCashier("stf-$role", role, role) }
        rule.setContent { AlvizoTheme { HistoryScreen(c, MainNav(MainTab.Sales, true) {}) } }
    }

    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes a single snapshot of the tree without waiting, so it is called only after the screen
     * has settled on a waited-for text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun stock(sku: String): Int {
        val rows = JSONObject(Stubs.get("/__state")).getJSONObject("store").getJSONArray("inv_product_stock_summary")
        return (0 until rows.length()).map { rows.getJSONObject(it) }.first { it.getString("sku") == sku }.getInt("total_stock")
    }

    @Test
    fun listsTodayWithTotalAndSearchesByReceiptAndItem() {
        val (cash, mpesa) = sell()
        open("cashier")
        // 1,600 + 2,800 = 4,400 across the day's two sales.
        waitText("Today  ·  2 sales  ·  ${Money.formatKes(4400.0)}")
        // onNode requires exactly one match, so the search box must be the only text field on the
        // screen.
        val search = rule.onNode(hasSetTextAction())
        search.performTextInput(cash.receiptNo)
        assertTrue(shown(cash.receiptNo) && !shown(mpesa.receiptNo))
        search.performTextClearance()
        // Matches the M-Pesa sale's item, not the caps, showing that search looks inside line
        // items and not just receipt numbers.
        search.performTextInput("maxi")
        assertTrue(shown(mpesa.receiptNo) && !shown(cash.receiptNo))
    }

    @Test
    fun mpesaFilterShowsOnlyMpesaSales() {
        val (cash, mpesa) = sell()
        open("cashier")
        waitText(cash.receiptNo)
        rule.onNodeWithText("M-Pesa only").performClick()
        // With cash sales hidden, only the 2,800 sale remains, and the label switches to the
        // singular "sale".
        rule.onNodeWithText("Today  ·  1 sale  ·  ${Money.formatKes(2800.0)}").assertExists()
        assertTrue(shown(mpesa.receiptNo) && !shown(cash.receiptNo))
    }

    @Test
    fun managerVoidsASaleAndItsStockComesBack() {
        val (cash, _) = sell()
        // Selling 2 of 4 caps leaves 2 on the server. Voiding should put them back, giving 4.
        assertEquals(2, stock("CAP-001"))
        open("manager")
        waitText(cash.receiptNo)
        rule.onNodeWithText(cash.receiptNo).performClick()
        rule.onNodeWithText("Void this sale").performClick()
        waitText("Cancelled")
        assertEquals(4, stock("CAP-001"))
        // Once cancelled, the sale no longer offers a void, so it cannot be reversed twice.
        rule.onNodeWithText("Void this sale").assertDoesNotExist()
    }

    @Test
    fun cashierSeesNoVoid() {
        val (cash, _) = sell()
        open("cashier")
        waitText(cash.receiptNo)
        rule.onNodeWithText(cash.receiptNo).performClick()
        // The detail sheet did open, which Print receipt confirms, so the missing void is down to
        // the role.
        rule.onNodeWithText("Print receipt").assertExists()
        rule.onNodeWithText("Void this sale").assertDoesNotExist()
    }

    @Test
    fun exportWritesThePdfAndStartsAShare() {
        val (cash, _) = sell()
        open("manager")
        waitText(cash.receiptNo)
        rule.onNodeWithContentDescription("Export PDF").performClick()
        waitText("Opened share sheet.")
        assertTrue(File(app.cacheDir, "reports/sales-${YearMonth.now(Nairobi)}.pdf").length() > 0)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The file is shared as a content URI from the app's FileProvider, not as a raw file path.
        assertEquals("alvizo.pewang.company.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
    }
}
