/*
 * Hosts the dashboard destination. It passes DashboardScreen the app container and a main-tab
 * navigator remembered for the Reports tab.
 */
package alvizo.pewang.company.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.ui.screens.DashboardScreen

internal class DashboardComposable(
    private val app: AlvizoApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // MainTab.Reports tells rememberMainNav which tab this host stands for. The till and
        // settings hosts pass their own tabs.
        DashboardScreen(
            container = app.container,
            nav = rememberMainNav(nav, MainTab.Reports, app.container),
        )
    }
}
