/*
 * Covers InventoryScreen and the top-level edit actions that it and these tests share, all running
 * on the real CatalogRepository against the endpoints Stubs serves. The actions take the screen's
 * MutableStates as arguments, so the tests keep their own copies as fields and read error,
 * products and the dialog flag after each call. Some tests drive the screen through its search box
 * and Edit button. Others call the actions directly inside runBlocking and then check the rows
 * Stubs reports in /__state.
 */
package alvizo.pewang.company.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import alvizo.pewang.company.FreshApp
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.Stubs
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.ui.screens.InventoryScreen
import alvizo.pewang.company.ui.screens.adjustStockAndReload
import alvizo.pewang.company.ui.screens.changePriceAndReload
import alvizo.pewang.company.ui.screens.changeProductCategoryAndReload
import alvizo.pewang.company.ui.screens.createProductAction
import alvizo.pewang.company.ui.theme.AlvizoTheme

/** The Stock screen and its edit actions on the real CatalogRepository, against the store stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class InventoryScreenTest {
    @get:Rule val fresh = FreshApp()
    @get:Rule val rule = createComposeRule()
    /**
     * Read afresh on each use from the application's container.
     */
    private val c get() = ApplicationProvider.getApplicationContext<AlvizoApp>().container

    // The state an action shares with the screen.
    private val role = mutableStateOf("")
    private val selected = mutableStateOf<CatalogProduct?>(null)
    private val loading = mutableStateOf(false)
    private val error = mutableStateOf<String?>(null)
    private val categories = mutableStateOf(emptyList<Category>())
    /**
     * The actions write the reloaded product list here, which is where new SKUs and stock are
     * checked.
     */
    private val products = mutableStateOf(emptyList<CatalogProduct>())

    @Before
    fun up() {
        Stubs.start()
        Stubs.reset()
    }

    private fun signIn(as_: String) = runBlocking {
        // The actions read the role from this state, separately from the session store set below,
        // so both are filled.
        role.value = as_
        c.store.load()
        c.sessionStore.setActiveCashier("stf-$as_", "Test $as_", as_)
    }

    private fun open(as_: String) {
        signIn(as_)
        rule.setContent { AlvizoTheme { InventoryScreen(MainNav(MainTab.Stock, true) {}, c) } }
        // "SKU CAP-001" is the sign that the product list has loaded.
        waitFor("SKU CAP-001")
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Filters the list to one SKU and opens its product dialog. */
    private fun openProduct(sku: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(sku)
        // The filter must take effect first, because onNodeWithText("Edit") needs exactly one
        // product left on screen.
        rule.waitForIdle()
        rule.onNodeWithText("Edit").performClick()
        waitFor("SKU $sku")
    }

    /**
     * includeHidden lets tests read products that are hidden from the till.
     */
    private fun product(sku: String) = runBlocking { c.catalog.loadProducts("biz-sum", includeHidden = true) }.first { it.sku == sku }

    private fun rows(table: String) =
        JSONObject(Stubs.get("/__state")).getJSONObject("store").getJSONArray(table).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun managerCreatesProductAndItShowsWithSkuAndStock() {
        open("admin")
        // Admins get an Add item button. Waiting for it shows the role has reached the screen.
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Add item")).fetchSemanticsNodes().isNotEmpty() }
        val showCreate = mutableStateOf(true)
        runBlocking {
            // Passing runBlocking's scope means any coroutine the action launches in it must
            // finish before runBlocking returns, so the states can be asserted straight after.
            createProductAction(c, "cat-cap", "Bucket Hat", 900.0, 5, "", "Green", "", 2, role, showCreate, this, loading, error, true, categories, products)
        }
        assertNull(error.value)
        // A successful create closes the dialog by clearing showCreate.
        assertFalse(showCreate.value)
        // The new item in the caps category is numbered after CAP-001, becoming CAP-002, and
        // starts with the 5 passed in.
        assertEquals(5, products.value.first { it.sku == "CAP-002" }.stock)
        // The screen is not watching these states, so a reload is needed to show the new product.
        rule.onNode(hasContentDescription("Reload")).performClick()
        waitFor("SKU CAP-002")
        rule.onNodeWithText("Qty 5").assertExists()
    }

    @Test
    fun managerAdjustsStockChangesPriceAndMovesCategory() {
        signIn("manager")
        val loafer = product("MSH-001")
        val caps = runBlocking { c.catalog.loadCategories("biz-sum") }.first { it.name == "Caps" }
        runBlocking {
            // The three edits run in this order on the same loafer value fetched before any of
            // them.
            adjustStockAndReload(c, loafer, 2, "damage", "torn sole", role, selected, this, loading, error, true, categories, products)
            changePriceAndReload(c, loafer, 3900.0, "new season", role, selected, this, loading, error, true, categories, products)
            changeProductCategoryAndReload(c, loafer, caps, role, selected, this, loading, error, true, categories, products)
        }
        assertNull(error.value)
        // The last movement is the damage adjustment, with quantity recorded as a positive 2.
        val move = rows("inv_stock_movements").last()
        assertEquals(listOf("prd-msh-001", "damage", 2, "torn sole"),
            listOf(move.getString("product_id"), move.getString("movement_type"), move.getInt("quantity"), move.getString("notes")))
        assertEquals("cat-cap", rows("inv_products").first { it.getString("id") == "prd-msh-001" }.getString("category_id"))

        rule.setContent { AlvizoTheme { InventoryScreen(MainNav(MainTab.Stock, true) {}, c) } }
        waitFor("SKU CAP-001")
        openProduct("MSH-001")
        // 10 at the start less the 2 marked as damaged leaves 8.
        rule.onNodeWithText("In stock 8 (low at 2)").assertExists()
        rule.onNodeWithText("Price ${Money.formatKes(3900.0)}").assertExists()
        rule.onNodeWithText("Category Caps").assertExists()
    }

    @Test
    fun cashierSeesNoEditActionsAndIsRefused() {
        open("cashier")
        rule.onNode(hasContentDescription("Add item")).assertDoesNotExist()
        rule.onNode(hasContentDescription("Add category")).assertDoesNotExist()
        openProduct("MSH-001")
        rule.onNodeWithText("Adjust stock").assertDoesNotExist()
        rule.onNodeWithText("Change price").assertDoesNotExist()

        // The action is called directly to show it refuses on its own, not only because the
        // buttons are hidden.
        selected.value = product("MSH-001")
        runBlocking {
            adjustStockAndReload(c, selected.value!!, 2, "damage", "", role, selected, this, loading, error, false, categories, products)
        }
        assertEquals("Only Admin or Manager can change prices, add SKUs, or adjust stock. Sign in as Admin.", error.value)
        // The refusal leaves the server stock at its starting 10.
        assertEquals(10, rows("inv_product_stock_summary").first { it.getString("sku") == "MSH-001" }.getInt("total_stock"))
    }

    @Test
    fun hiddenProductLeavesTheTill() {
        open("admin")
        openProduct("CAP-001")
        rule.onNodeWithText("Hide from till").performClick()
        // The wait ends when the Hide from till label is gone, meaning the change has been applied
        // and the screen updated.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Hide from till")).fetchSemanticsNodes().isEmpty() }
        assertFalse(rows("inv_products").first { it.getString("id") == "prd-cap-001" }.getBoolean("active"))
        // The till loads products without the hidden ones; the manager still sees it here, to show it again.
        assertFalse(runBlocking { c.catalog.loadProducts("biz-sum") }.any { it.sku == "CAP-001" })
        rule.waitForIdle()
        waitFor("Edit")
        rule.onNodeWithText("Edit").performClick()
        // Reopening the product offers Show on till, so a hidden item can still be brought back
        // from this screen.
        waitFor("Show on till")
    }
}
