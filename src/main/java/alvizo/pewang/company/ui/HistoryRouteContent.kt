package alvizo.pewang.company.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.ui.screens.HistoryScreen

/** Destination content for the Sales tab's history route. */
internal fun historyRouteContent(
    app: AlvizoApp,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    HistoryScreen(
        container = app.container,
        mainNav = rememberMainNav(nav, MainTab.Sales, app.container),
    )
}
