/*
 * Launches the whole app under Robolectric with an empty session and signs in by tapping a staff
 * name, then one keypad button per PIN digit, using launchApp and awaitRoute from StartTest.kt. A
 * wrong PIN keeps the sign-in route with an error, while the right one opens the till and stores
 * the cashier id. A staff member without a PIN hash gets in with 0000.
 */
package alvizo.pewang.company.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import alvizo.pewang.company.FreshApp
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.Stubs

/** Sign-in on the seeded staff of the store stand-in: pick a cashier, type the PIN, land on the till. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SignInTest {
    @get:Rule val fresh = FreshApp()
    /**
     * Empty, because launchApp starts the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val session = ApplicationProvider.getApplicationContext<AlvizoApp>().container.sessionStore

    @Before
    fun up() {
        Stubs.start()
        Stubs.reset()
        // Clearing the session makes launch land on sign-in instead of a stored cashier's screen.
        runBlocking { session.clear() }
    }

    private fun pick(name: String) {
        compose.waitUntil(30_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(name).performClick()
    }

    /**
     * Each digit is clicked as the button whose text is that single character.
     */
    private fun type(pin: String) = pin.forEach { compose.onNodeWithText("$it").performClick() }

    @Test
    fun wrongPinStaysWithErrorThenRightPinOpensTill() {
        val (app, route) = compose.launchApp()
        app.use {
            assertEquals(Routes.SignIn, route)
            pick("Kamau Cashier")
            type("1234")
            compose.waitUntil(10_000) { compose.onAllNodesWithText("PIN is incorrect").fetchSemanticsNodes().isNotEmpty() }
            // A predicate accepting anything just reads the current route after idling; it must
            // still be SignIn.
            assertEquals(Routes.SignIn, compose.awaitRoute(app) { true })
            type("4444")
            assertEquals(Routes.Pos, compose.awaitRoute(app) { it != Routes.SignIn })
            assertEquals("stf-cashier", runBlocking { session.activeCashierIdFlow.first() })
        }
    }

    @Test
    fun staffWithoutPinHashSignsInWith0000() {
        val (app, _) = compose.launchApp()
        app.use {
            pick("Till Cashier")
            type("0000")
            assertEquals(Routes.Pos, compose.awaitRoute(app) { it != Routes.SignIn })
        }
    }
}
