/*
 * Hosts the checkout destination. It hands CheckoutScreen the app container and two exits:
 * cancelling pops back, and completing opens the receipt.
 */
package alvizo.pewang.company.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.ui.screens.CheckoutScreen

internal class CheckoutComposable(
    private val app: AlvizoApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // On completion, popUpTo("pos") clears checkout above the till, so back from the receipt
        // lands on the till.
        CheckoutScreen(
            container = app.container,
            onCancel = { nav.popBackStack() },
            onCompleted = { nav.navigate("receipt") { popUpTo("pos") } },
        )

    }
}
