package alvizo.pewang.company.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.ui.screens.InventoryScreen

/** Destination content for the Stock tab's inventory route. */
internal fun inventoryRouteContent(
    app: AlvizoApp,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    InventoryScreen(
        container = app.container,
        mainNav = rememberMainNav(nav, MainTab.Stock, app.container),
    )
}
