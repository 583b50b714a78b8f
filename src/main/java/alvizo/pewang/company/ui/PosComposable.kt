/*
 * Hosts the till destination. It gives PosScreen the app container, a main-tab navigator for the
 * Till tab, and a callback that opens checkout.
 */
package alvizo.pewang.company.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.ui.screens.PosScreen

internal class PosComposable(
    private val app: AlvizoApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Checkout is pushed on top of the till without popping, so cancelling checkout returns
        // here.
        PosScreen(
            container = app.container,
            nav = rememberMainNav(nav, MainTab.Till, app.container),
            onOpenCheckout = { nav.navigate("checkout") },
        )
    }
}
