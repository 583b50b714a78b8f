/*
 * Checks the settings screen under Robolectric for several roles. It covers pairing and
 * test-printing with and without the cut, saving and checking payment-confirmation keys against
 * Stubs, adding a cashier with a PIN, hiding manager-only cards from a cashier along with
 * sign-out, and sending a test SMS. show() loads the store and stores the active cashier before
 * composing, so the screen's role check sees it on first draw. Stubs is reset before each test and
 * the printer link is closed after.
 */
package alvizo.pewang.company.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import alvizo.pewang.company.FreshApp
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.Stubs
import alvizo.pewang.company.ui.screens.SettingsScreen
import alvizo.pewang.company.ui.theme.AlvizoTheme

/** Settings: the printer on Robolectric's Bluetooth stand-in, Confirm App, cashiers, admin SMS, sign out. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h3000dp")
class SettingsScreenTest {
    @get:Rule val fresh = FreshApp()
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AlvizoApp>()
    private val c get() = app.container
    private var signedOut = false

    @Before
    fun up() {
        Stubs.start()
        Stubs.reset()
    }

    // The printer manager is one per process: restore auto-cut, close its link and drop it.
    @After
    fun down() {
        runBlocking { c.printer.disconnect() }
    }

    private fun show(name: String, role: String) {
        runBlocking {
            c.store.load()
            c.sessionStore.setActiveCashier("stf-x", name, role)
        }
        rule.setContent { AlvizoTheme { SettingsScreen(c, MainNav(MainTab.Settings, true) {}) { signedOut = true } } }
    }

    /**
     * substring defaults to true, so waits match inside longer messages; pass false to need a node
     * with exactly that text.
     */
    private fun waitText(text: String, substring: Boolean = true) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pairsBondedPrinterTestPrintsAndAutoCutOffDropsTheCut() {
        val sink = pairPrinter(app)
        // The four bytes the output must end with while auto-cut is on, decoded the same
        // ISO-8859-1 way as the drained output.
        val cut = String(byteArrayOf(0x1D, 0x56, 0x41, 0x03), Charsets.ISO_8859_1)
        fun testPrint(): String {
            rule.onNodeWithText("Test print").performClick()
            val printed = StringBuilder()
            // Waiting for busy to clear as well as for the test line lets trailing bytes, such as
            // the cut at the end, arrive before the text is returned.
            rule.waitUntil(15_000) {
                val idle = !c.printer.state.value.busy
                val bytes = ByteArray(sink.available()).also { sink.read(it, 0, it.size) }
                printed.append(String(bytes, Charsets.ISO_8859_1))
                idle && printed.contains("Printer test OK")
            }
            return printed.toString()
        }

        show("Kamau Cashier", "cashier")
        rule.onNodeWithText("Pair printer").performClick()
        rule.onNodeWithText("XP-58 Printer").performClick()
        waitText("Printer connected")
        assertTrue(testPrint().endsWith(cut))

        rule.onNodeWithText("Cut paper after each receipt").performClick()
        // The toggle is confirmed off through autoCutFlow before the second print, so that print
        // cannot race the setting; its output then holds no cut at all.
        rule.waitUntil(5_000) { runBlocking { !c.printer.autoCutFlow.first() } }
        assertFalse(testPrint().contains(cut))
    }

    @Test
    fun confirmAppKeysAreCheckedAgainstTheStandIn() {
        show("Achieng Manager", "manager")
        rule.onNodeWithText("Client code").performTextReplacement("SUMSHOP")
        rule.onNodeWithText("Integration key").performTextReplacement("wrong-key")
        rule.onNodeWithText("Save and check").performClick()
        // The wrong key is still saved, but the message says the check failed.
        waitText("Keys saved, but Confirm App did not accept them")

        rule.onNodeWithText("Integration key").performTextReplacement("ck-stub-sum-2f6b")
        rule.onNodeWithText("Save and check").performClick()
        // With the key Stubs accepts, the check passes and reports the 2 pending payments Stubs
        // holds.
        waitText("Confirm App is ready. 2 payment(s) waiting")
        assertEquals("ck-stub-sum-2f6b", runBlocking { c.confirmPrefs.load().integrationKey })
    }

    @Test
    fun managerAddsACashierWhoCanSignIn() {
        show("Achieng Manager", "manager")
        waitText("Kamau Cashier")
        rule.onNodeWithText("Cashier name").performTextReplacement("Njeri Cashier")
        // A two-digit PIN is refused; the single() below proves nothing was added.
        rule.onNodeWithText("PIN (4 digits)").performTextReplacement("77")
        rule.onNodeWithText("Add cashier").performClick()
        waitText("PIN must be 4 digits.")

        rule.onNodeWithText("PIN (4 digits)").performTextReplacement("7777")
        rule.onNodeWithText("Add cashier").performClick()
        waitText("Added Njeri Cashier.")
        // An exact match, so the list entry counts and not the Added message.
        waitText("Njeri Cashier", substring = false)
        // single fails if the name appears twice or not at all among the active staff of biz-sum.
        val njeri = runBlocking { c.staff.loadActive("biz-sum").getOrThrow() }.single { it.displayName == "Njeri Cashier" }
        assertTrue(c.staff.verifyPin(njeri, "7777"))
    }

    @Test
    fun cashierSignsOutAndSeesNoManagerCards() {
        show("Kamau Cashier", "cashier")
        for (managerOnly in listOf("Client code", "Add cashier", "Send test")) {
            assertTrue(rule.onAllNodesWithText(managerOnly).fetchSemanticsNodes().isEmpty())
        }
        rule.onNodeWithText("Sign out").performClick()
        rule.waitUntil(5_000) { signedOut }
        // Sign-out must also clear the active cashier id from the session store.
        assertNull(runBlocking { c.sessionStore.activeCashierIdFlow.first() })
    }

    @Test
    fun adminNumberGetsTheTestSms() {
        show("Otieno Admin", "admin")
        rule.onNodeWithText("Admin numbers (comma separated)").performTextReplacement("")
        rule.onNodeWithText("Send test").performClick()
        // With the numbers cleared, Send test refuses and asks for one.
        waitText("Add an admin number first.")

        rule.onNodeWithText("Admin numbers (comma separated)").performTextReplacement("0700111222")
        rule.onNodeWithText("Send test").performClick()
        waitText("Sent a test SMS to 0700111222.")
        // Stubs records sent messages at this path; the first must go to the typed number and
        // carry the test text.
        val sms = JSONArray(Stubs.get("/sms/v1/sent")).getJSONObject(0)
        assertEquals("0700111222", sms.getString("to"))
        assertTrue(sms.getString("message").contains("Test alert."))
        // The number is also saved in adminPrefs as a one-item list.
        assertEquals(listOf("0700111222"), runBlocking { c.adminPrefs.load().phones })
    }
}
