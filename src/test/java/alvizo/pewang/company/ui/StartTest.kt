/*
 * Launches MainActivity under Robolectric and checks which route start-up picks: sign-in when
 * Stubs answers and no one is signed in, setup when Stubs is stopped and nothing is cached, and
 * the role's home for a stored cashier. awaitRoute polls the nav controller's current destination,
 * and launchApp uses it to wait past the splash.
 */
package alvizo.pewang.company.ui

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import alvizo.pewang.company.FreshApp
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.MainActivity
import alvizo.pewang.company.Stubs

/** Waits until the app shows a route that [ok] accepts, and returns it. */
internal fun ComposeTestRule.awaitRoute(app: ActivityScenario<MainActivity>, ok: (String?) -> Boolean): String? {
    var route: String? = null
    waitUntil(60_000) {
        // Main-looper work is run before each read, so navigation posted there can take effect
        // while waitUntil polls.
        ShadowLooper.idleMainLooper()
        // nav may be null before it is set, giving a null route that ok has to accept or reject.
        app.onActivity { route = it.nav?.currentDestination?.route }
        ok(route)
    }
    // The last route read is the one ok accepted; waitUntil throws after 60 seconds otherwise.
    return route
}

/** Starts the app as the launcher does and returns it with the first screen after the splash. */
internal fun ComposeTestRule.launchApp(): Pair<ActivityScenario<MainActivity>, String?> =
    ActivityScenario.launch(MainActivity::class.java).let { it to awaitRoute(it) { r -> r != Routes.Splash } }

/** Start-up: the bootstrap against the stand-ins picks sign-in, setup or the signed-in cashier's screen. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val fresh = FreshApp()
    @get:Rule val compose = createEmptyComposeRule()
    private val session = ApplicationProvider.getApplicationContext<AlvizoApp>().container.sessionStore

    @Before
    fun up() {
        Stubs.start()
        Stubs.reset()
        runBlocking { session.clear() }
    }

    @After
    fun down() {
        // Started again since one test stops Stubs.
        Stubs.start()
    }

    @Test
    fun reachableStoreAndNobodySignedInOpensSignIn() {
        val (app, route) = compose.launchApp()
        app.use { assertEquals(Routes.SignIn, route) }
    }

    @Test
    fun unreachableStoreWithoutCacheOpensSetupAndRetryReachesSignIn() {
        Stubs.stop()
        val (app, route) = compose.launchApp()
        app.use {
            assertEquals(Routes.Setup, route)
            compose.onNodeWithText("Shop is not set up").assertExists()
            Stubs.start()
            compose.onNodeWithText("Retry").performClick()
            // Excluding Setup and Splash makes the wait return the route Retry leads to.
            assertEquals(Routes.SignIn, compose.awaitRoute(app) { it != Routes.Setup && it != Routes.Splash })
        }
    }

    @Test
    fun storedCashierOpensDashboardForManagerAndTillForCashier() {
        // Each round stores a cashier of that role, launches a new activity and closes it with use
        // before the next round.
        for ((role, expected) in listOf("manager" to Routes.Dashboard, "cashier" to Routes.Pos)) {
            runBlocking { session.setActiveCashier("stf-$role", "Stored $role", role) }
            val (app, route) = compose.launchApp()
            app.use { assertEquals(expected, route) }
        }
    }
}
