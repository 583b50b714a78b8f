/*
 * Exercises DashboardScreen and the Reports tab over sales committed through c.sales against the
 * endpoints Stubs serves. sellAndOpen commits one cash sale per (sku, qty), can add a local-only
 * copy dated a day earlier, and then composes the dashboard. It waits for "Yesterday" as the sign
 * that loading is done. The tests then check today's and yesterday's totals, the stock section,
 * the PDF and CSV exports written under cacheDir/reports, and expense and cash-up arithmetic.
 */
package alvizo.pewang.company.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Instant
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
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
import alvizo.pewang.company.MainActivity
import alvizo.pewang.company.ShadowPdfDocument
import alvizo.pewang.company.Stubs
import alvizo.pewang.company.data.CartLine
import alvizo.pewang.company.data.CartState
import alvizo.pewang.company.data.Nairobi
import alvizo.pewang.company.ui.screens.DashboardScreen
import alvizo.pewang.company.ui.theme.AlvizoTheme

/** Reports over sales rung up through the store stand-in. */
@RunWith(AndroidJUnit4::class)
// At widths near 400dp Robolectric never settles a dialog that holds a text field; 800dp does.
@Config(qualifiers = "w800dp-h1400dp", shadows = [ShadowPdfDocument::class])
class DashboardScreenTest {
    @get:Rule
    val fresh = FreshApp()
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AlvizoApp>()
    /**
     * A getter, so each use reads the current app.container.
     */
    private val c get() = app.container

    @Before
    fun up() {
        Stubs.start()
        Stubs.reset()
    }

    /** Sells each (sku, qty) for cash today, then shows the dashboard once it has loaded. */
    private fun sellAndOpen(vararg lines: Pair<String, Int>, yesterday: Boolean = false) {
        runBlocking {
            val store = c.store.load()
            val products = c.catalog.loadProducts(store.businessId)
            val sales = lines.map { (sku, qty) ->
                val p = products.first { it.sku == sku }
                // The cash paid is exactly price × qty, so no sale leaves change.
                c.sales.commit(store, "stf-cashier", "Kamau Cashier", CartState(listOf(CartLine(p, qty))), "cash", p.price * qty, null)
            }
            // A copy of the first sale dated a day back stands for one rung up yesterday on this till.
            val y = sales.first()
            // A new id and receipt number keep the copy from overwriting the original. putSale
            // writes only to the local cache, so server stock is untouched.
            if (yesterday) c.cache.putSale(y.copy(id = "y-${y.id}", receiptNo = "Y1", createdAt = Instant.now().minus(1, ChronoUnit.DAYS).toString()))
        }
        rule.setContent { AlvizoTheme { DashboardScreen(c, MainNav(MainTab.Reports, true) {}) } }
        // "Yesterday" is used as the sign that the dashboard has finished loading.
        waitText("Yesterday")
    }

    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun reportsTabShownAgainAfterASaleShowsIt() {
        // Stored before the activity launches, so MainActivity starts with a manager signed in.
        runBlocking { c.sessionStore.setActiveCashier("stf-manager", "Achieng Manager", "manager") }
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            waitText("0 receipts")
            // This sale is committed while the report is already on screen. Only leaving and
            // coming back can make it appear.
            runBlocking {
                val store = c.store.load()
                val cap = c.catalog.loadProducts(store.businessId).first { it.sku == "CAP-001" }
                c.sales.commit(store, "stf-manager", "Achieng Manager", CartState(listOf(CartLine(cap, 1))), "cash", cap.price, null)
            }
            rule.onNodeWithContentDescription("Stock").performClick()
            // awaitRoute waits until navigation has reached Inventory, so the return tap is a real
            // switch back.
            rule.awaitRoute(app) { it == Routes.Inventory }
            rule.onNodeWithContentDescription("Reports").performClick()
            waitText("1 receipts")
            // One cap at 800.
            rule.onAllNodesWithText("KSh 800")[0].assertExists()
        }
    }

    @Test
    fun todayAndYesterdayThenStockSection() {
        // Today: 2 caps × 800 + 1 tee at 650 = 2,250 over 2 sales and 3 pieces. Yesterday holds
        // the copy of the cap sale, 1,600, so 2,250 − 1,600 = 650 more.
        sellAndOpen("CAP-001" to 2, "KTS-001" to 1, yesterday = true)
        rule.onAllNodesWithText("KSh 2,250")[0].assertExists()
        rule.onNodeWithText("2 sales  ·  3 pcs").assertExists()
        rule.onAllNodesWithText("KSh 1,600")[0].assertExists()
        rule.onNodeWithText("KSh 650 more than yesterday").assertExists()

        rule.onNodeWithText("Stock left").performClick()
        rule.onNodeWithText("Baseball Cap Black").assertExists()
        // Caps go from 4 to 2 after two are sold. The tee row below goes from 15 to 14 after one.
        rule.onNodeWithText("sold 2  ·  removed 0  ·  left 2", substring = true).assertExists()
        rule.onNodeWithText("Cartoon Tee 6y Blue").assertExists()
        rule.onNodeWithText("sold 1  ·  removed 0  ·  left 14", substring = true).assertExists()
    }

    @Test
    fun sharesMonthSalesPdfAndStockCsv() {
        sellAndOpen("CAP-001" to 1)
        rule.onNodeWithText("PDF reports").performClick()
        rule.onNodeWithText("Sales PDF").performClick()
        waitText("Opened share sheet.")
        // The month uses the same Nairobi value as the expected file name, so the path matches.
        val month = YearMonth.now(Nairobi)
        assertTrue(File(app.cacheDir, "reports/sales-$month.pdf").length() > 0)
        // The share goes out as a chooser, and the actual send intent is its EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("application/pdf", (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))?.type)

        rule.onNodeWithText("Stock CSV").performClick()
        waitText("CSV ready to share.")
        // The CSV name carries a prefix, so it is found by suffix, and single fails if two files
        // match.
        val csv = File(app.cacheDir, "reports").listFiles()!!.single { it.name.endsWith("stock-$month.csv") }.readLines()
        assertEquals("item,category,price,had,added,sold,removed,left,value", csv[0])
        // Had 4, added 0, sold 1, removed 0, left 3. The value is 3 left × 800 = 2,400.0.
        assertTrue(csv.any { it.startsWith("Baseball Cap Black,") && it.endsWith(",4,0,1,0,3,2400.0") })
        // One header plus six item rows.
        assertEquals(7, csv.size)
    }

    @Test
    fun expenseCountsInCashupAndCashupIsKept() {
        sellAndOpen("CAP-001" to 2)
        rule.onNodeWithText("Today's sales").performClick()
        rule.onNodeWithText("Expenses").performClick()
        rule.onNodeWithText("Amount").performTextInput("200")
        rule.onNodeWithText("Note").performTextInput("Tea")
        // Two taps in one frame, before the first save ends, record the expense once.
        val add = rule.onNodeWithText("Add expense").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // Both calls run inside one runOnUiThread block, so nothing recomposes between them. The
        // total of 200 rather than 400 shown below proves a single record.
        rule.runOnUiThread { add(); add() }
        waitText("Today: KSh 200")
        rule.onNodeWithText("Tea").assertExists()
        rule.onNodeWithText("Close").performClick()

        rule.onNodeWithText("Cash-up").performClick()
        rule.onNodeWithText("Opening float").performTextInput("1000")
        // 1,000 float + 1,600 cash sales - 200 expenses
        waitText("KSh 2,400")
        // Counting 2,300 against the 2,400 expected gives a difference of 2,300 − 2,400 = −100.
        rule.onNodeWithText("Counted cash").performTextInput("2300")
        rule.onNodeWithText("Save").performClick()
        waitText("Cash up saved on this phone.")
        // single fails unless exactly one cash-up was kept.
        val saved = runBlocking { c.cashups.recent() }.single()
        assertEquals(listOf(1000.0, 1600.0, 200.0, 2400.0, 2300.0, -100.0),
            listOf(saved.openingFloat, saved.cashSales, saved.expenses, saved.expectedCash, saved.countedCash, saved.difference))
    }
}
