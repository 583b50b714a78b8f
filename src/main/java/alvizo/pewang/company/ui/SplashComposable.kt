package alvizo.pewang.company.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Splash — navigates to the destination it resolves and removes itself from the back stack. */
internal class SplashComposable(
    private val nav: NavHostController,
    private val state: State<RootState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading state.value during composition subscribes this call to the State, so each new
        // RootState recomposes the splash with the fresh value.
        SplashScreen(
            state = state.value,
            onNavigate = {
                nav.navigate(it) { popUpTo("splash") { inclusive = true } }
            },
        )
    }
}
