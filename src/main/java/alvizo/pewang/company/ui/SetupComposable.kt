/*
 * Hosts the setup or error destination. It shows the message from the shared root state and offers
 * a retry that restarts startup through splash.
 */
package alvizo.pewang.company.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import alvizo.pewang.company.ui.screens.SetupScreen

/** Setup / error — retry asks the view model to retry, then routes back through Splash. */
internal class SetupComposable(
    private val rootViewModel: RootViewModel,
    private val nav: NavHostController,
    private val state: State<RootState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading state.value during composition makes a new message recompose this screen. On
        // retry, the view model is asked first, then the inclusive popUpTo("setup") drops setup so
        // back cannot return to it.
        SetupScreen(
            message = state.value.message,
            onRetry = {
                rootViewModel.retry()
                nav.navigate("splash") { popUpTo("setup") { inclusive = true } }
            },
        )
    }
}
