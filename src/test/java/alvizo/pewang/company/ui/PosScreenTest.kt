/*
 * Drives the till screen under Robolectric against the seeded catalog from Stubs, checking stock
 * limits, search by code and price, holding and resuming a sale, typed codes, and restoring a
 * saved cart after a simulated restart. Before each test, Stubs is reset, held sales are removed,
 * an empty cart is saved and the in-memory cart in CartHolder is cleared. show() then composes the
 * screen and waits for "All items" before any tap. Checkout is seen only through the flag its
 * callback sets.
 */
package alvizo.pewang.company.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import alvizo.pewang.company.FreshApp
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.Stubs
import alvizo.pewang.company.data.CartState
import alvizo.pewang.company.ui.screens.PosScreen
import alvizo.pewang.company.ui.theme.AlvizoTheme

/** The till over the store stand-in's seeded catalog. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class PosScreenTest {
    @get:Rule val fresh = FreshApp()
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AlvizoApp>()
    /**
     * A getter, so each use reads app.container at that moment rather than one captured when the
     * test class was built.
     */
    private val c get() = app.container
    private var checkoutOpened = false

    @Before
    fun up() {
        Stubs.start()
        Stubs.reset()
        // Held sales and the saved cart live in a store that outlives one test.
        runBlocking {
            c.store.load()
            // Each held sale is removed by id, so the held list in
            // holdsAndResumesASaleThenChecksOut shows only the one sale that test parks.
            c.heldOrders.all().forEach { c.heldOrders.remove(it.id) }
            // Saving an empty cart leaves Restore nothing from an earlier test to bring back.
            c.cartPersist.save(CartState())
        }
        CartHolder.cart.value = CartState()
    }

    /**
     * wrap defaults to calling the screen as is; the restore test passes a wrapper that swaps the
     * ViewModel store owner.
     */
    private fun show(wrap: @Composable (@Composable () -> Unit) -> Unit = { it() }) {
        rule.setContent {
            AlvizoTheme { wrap { PosScreen(c, MainNav(MainTab.Till, false) {}) { checkoutOpened = true } } }
        }
        waitText("All items")
    }

    /**
     * Polls for up to 15 seconds; onAllNodesWithText gives an empty list instead of failing while
     * nothing matches yet.
     */
    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    private fun icon(label: String) = rule.onNodeWithContentDescription(label).performClick()

    @Test
    fun browseCategoryAddsItemsAndRefusesPastStock() {
        show()
        tap("Men Shoes")
        tap("Leather Loafer 42 Brown")
        tap("Canvas Sneaker 41 White")
        // One loafer plus one sneaker, so the count reads 2.
        rule.onNodeWithText("2").assertExists()
        tap("Canvas Sneaker 41 White")
        tap("Canvas Sneaker 41 White")
        // Stock is 2, so the second sneaker tap was taken and the third refused; the count is 1 +
        // 2 = 3.
        rule.onNodeWithText("Canvas Sneaker 41 White only has 2 in stock.").assertExists()
        rule.onNodeWithText("3").assertExists()
    }

    @Test
    fun searchesBySkuAndByPrice() {
        show()
        // The search box is the only node that takes text; onNode fails if it finds none or
        // several.
        val search = rule.onNode(hasSetTextAction())
        search.performTextInput("KTS-001")
        rule.onNodeWithText("Cartoon Tee 6y Blue").assertExists()
        rule.onNodeWithText("Baseball Cap Black").assertDoesNotExist()
        // Replaces the SKU text; a price of 800 keeps the cap and drops the tee.
        search.performTextReplacement("800")
        rule.onNodeWithText("Baseball Cap Black").assertExists()
        rule.onNodeWithText("Cartoon Tee 6y Blue").assertDoesNotExist()
    }

    @Test
    fun holdsAndResumesASaleThenChecksOut() {
        show()
        tap("Caps")
        tap("Baseball Cap Black")
        icon("Cart")
        tap("Hold")
        waitText("Sale parked. Open held sales to resume it.")
        // No count shows after Hold, so parking the sale empties the open cart.
        rule.onNodeWithText("1").assertDoesNotExist()
        icon("Held sales")
        waitText("1 pcs · KSh 800")
        tap("1 pcs · KSh 800")
        waitText("1")
        tap("Checkout")
        assertTrue(checkoutOpened)
    }

    // A text field in a dialog never idles on the tall screen here, so this test keeps the default one.
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun typedSkuIsAddedAndUnknownCodeSaysSo() {
        show()
        icon("Scan code")
        val field = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextReplacement("NOPE-9")
        tap("Add")
        rule.onNodeWithText("No item has the code NOPE-9.").assertExists()
        // Lower case still finds the tee coded KTS-001, so the lookup ignores case.
        field.performTextReplacement("kts-001")
        tap("Add")
        rule.onNodeWithText("1").assertExists()
    }

    @Test
    fun restoreBringsBackTheOpenCartAfterARestart() {
        // One ViewModel store before the restart and a separate one after, so the second till gets
        // new ViewModels instead of the kept ones.
        val owners = List(2) { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
        // Changing run picks owners[1] and, through key(run), drops the old composition so the
        // screen is built anew.
        var run by mutableIntStateOf(0)
        show { screen -> key(run) { CompositionLocalProvider(LocalViewModelStoreOwner provides owners[run]) { screen() } } }
        tap("Caps")
        tap("Baseball Cap Black")
        // The store runs the save's edit on the main thread, so the looper is let run between checks.
        rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { c.cartPersist.load().itemCount == 1 } }
        // A restart: the old till is gone and the new process starts with an empty cart.
        rule.runOnIdle {
            owners[0].viewModelStore.clear()
            CartHolder.cart.value = CartState()
            run = 1
        }
        waitText("All items")
        rule.onNodeWithText("1").assertDoesNotExist()
        icon("Restore")
        waitText("1")
    }
}
