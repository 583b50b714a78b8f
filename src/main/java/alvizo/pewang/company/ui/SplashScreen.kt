package alvizo.pewang.company.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import alvizo.pewang.company.data.Roles

/** Shows loading until the start-up check ends, then opens the screen its phase calls for. */
@Composable
fun SplashScreen(state: RootState, onNavigate: (String) -> Unit) {
    val target = when (state.phase) {
        RootState.Phase.Loading -> null
        RootState.Phase.NeedsSetup -> Routes.Setup
        RootState.Phase.NeedsSignIn -> Routes.SignIn
        // Same rule as sign-in: roles that may view reports start on the dashboard, others on the till.
        RootState.Phase.Ready -> if (Roles.canViewReports(state.cashierRole)) Routes.Dashboard else Routes.Pos
    }
    LaunchedEffect(target) { target?.let(onNavigate) }
    LoadingState("Opening the shop...")
}
