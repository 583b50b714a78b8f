/*
 * Hosts the receipt destination, whose only exit returns to the till.
 */
package alvizo.pewang.company.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.ui.screens.ReceiptScreen

internal class ReceiptComposable(
    private val app: AlvizoApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {

        // Passing false pops every entry above pos but keeps the till itself. If pos is not on the
        // stack, nothing is popped.
        ReceiptScreen(container = app.container, onDone = { nav.popBackStack("pos", false) })
    }
}
