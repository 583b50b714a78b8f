/*
 * Hosts the settings destination. It gives SettingsScreen the app container, a main-tab navigator
 * for the Settings tab, and a sign-out callback.
 */
package alvizo.pewang.company.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.ui.screens.SettingsScreen

/** Settings — sign-out returns to SignIn with the whole back stack cleared
 *  (popUpTo(0) pops every entry). */
internal class SettingsComposable(
    private val app: AlvizoApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Because the stack is cleared, a signed-out user cannot press back into the till,
        // dashboard or settings, and signin is left as the only entry.
        SettingsScreen(
            container = app.container,
            nav = rememberMainNav(nav, MainTab.Settings, app.container),
            onSignedOut = {
                nav.navigate("signin") { popUpTo(0) { inclusive = true } }
            },
        )

    }
}
