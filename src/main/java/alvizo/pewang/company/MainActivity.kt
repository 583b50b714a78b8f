/*
 * Builds the root view model from the application's container and starts its bootstrap while its
 * phase is still Loading. It then sets a Compose tree of theme, surface and NavHost. Each route
 * builds a screen object from the app and the nav controller, plus the root state for Splash and
 * Setup, and invokes it with the composable scope and back-stack entry. The nav controller is
 * published through nav so code outside the composition can read it.
 */
package alvizo.pewang.company

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import alvizo.pewang.company.ui.CheckoutComposable
import alvizo.pewang.company.ui.DashboardComposable
import alvizo.pewang.company.ui.PosComposable
import alvizo.pewang.company.ui.ReceiptComposable
import alvizo.pewang.company.ui.RootState
import alvizo.pewang.company.ui.RootViewModel
import alvizo.pewang.company.ui.Routes
import alvizo.pewang.company.ui.SettingsComposable
import alvizo.pewang.company.ui.SetupComposable
import alvizo.pewang.company.ui.SignInComposable
import alvizo.pewang.company.ui.SplashComposable
import alvizo.pewang.company.ui.alvizoEnter
import alvizo.pewang.company.ui.alvizoExit
import alvizo.pewang.company.ui.alvizoPopEnter
import alvizo.pewang.company.ui.alvizoPopExit
import alvizo.pewang.company.ui.historyRouteContent
import alvizo.pewang.company.ui.inventoryRouteContent
import alvizo.pewang.company.ui.theme.AlvizoTheme

/** The launcher: runs the start-up check and hosts every screen under one navigation graph. */
class MainActivity : ComponentActivity() {
    /**
     * The factory runs only when no RootViewModel exists yet for this Activity. It reads
     * container, which AlvizoApp sets in its onCreate before any Activity is created.
     */
    private val root: RootViewModel by viewModels {
        viewModelFactory { initializer { RootViewModel((application as AlvizoApp).container) } }
    }

    /** The navigation host's controller, read by the start command and the tests for the screen shown. */
    var nav: NavHostController? = null
        /**
         * Only this Activity assigns it, and it stays null until the first composition runs.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated Activity keeps the view model, so the check runs again only if it never ended.
        if (root.state.value.phase == RootState.Phase.Loading) root.bootstrap()
        val app = application as AlvizoApp
        setContent {
            AlvizoTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // rememberNavController keeps one controller across recompositions. Publishing
                    // it on each pass keeps nav pointing at the current controller after the
                    // Activity is recreated.
                    val nav = rememberNavController().also { this@MainActivity.nav = it }
                    // The State object, not its value, goes to Splash and Setup, so they see later
                    // phase changes from the view model.
                    val state = root.state.collectAsState()
                    NavHost(
                        navController = nav,
                        startDestination = Routes.Splash,
                        enterTransition = { alvizoEnter() },
                        exitTransition = { alvizoExit() },
                        popEnterTransition = { alvizoPopEnter() },
                        popExitTransition = { alvizoPopExit() },
                    ) {
                        // Each route builds its screen object and calls it with the
                        // AnimatedContentScope receiver and the NavBackStackEntry, and Splash is
                        // the graph's start.
                        composable(Routes.Splash) { SplashComposable(nav, state)(this, it) }
                        // Setup is the only route handed the root view model itself.
                        composable(Routes.Setup) { SetupComposable(root, nav, state)(this, it) }
                        composable(Routes.SignIn) { SignInComposable(app, nav)(this, it) }
                        composable(Routes.Dashboard) { DashboardComposable(app, nav)(this, it) }
                        composable(Routes.Pos) { PosComposable(app, nav)(this, it) }
                        composable(Routes.Checkout) { CheckoutComposable(app, nav)(this, it) }
                        composable(Routes.Receipt) { ReceiptComposable(app, nav)(this, it) }
                        // Inventory and History pass a prebuilt content lambda instead of building
                        // an object inline.
                        composable(Routes.Inventory, content = inventoryRouteContent(app, nav))
                        composable(Routes.History, content = historyRouteContent(app, nav))
                        composable(Routes.Settings) { SettingsComposable(app, nav)(this, it) }
                    }
                }
            }
        }
    }
}
