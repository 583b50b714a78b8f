/*
 * Hosts the sign-in destination. Once SignInScreen reports a signed-in role, the user is routed by
 * that role and sign-in leaves the history.
 */
package alvizo.pewang.company.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.data.Roles
import alvizo.pewang.company.ui.screens.SignInScreen

internal class SignInComposable(
    private val app: AlvizoApp,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SignInScreen(
            container = app.container,
            // Roles that may view reports land on the dashboard, others on the till.
            onSignedIn = { role ->
                nav.navigate(if (Roles.canViewReports(role)) "dashboard" else "pos") {
                    // Inclusive popping removes signin itself, so back from the dashboard or till
                    // does not reopen the sign-in form.
                    popUpTo("signin") { inclusive = true }
                }
            },
        )
    }
}
