package alvizo.pewang.company.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.Roles

/** Bottom-nav state for a destination: the active tab, whether Reports shows, and how to open a tab. */
data class MainNav(
    val current: MainTab,
    val showReports: Boolean,
    val onOpen: (MainTab) -> Unit,
)

/** The tabs for [current]: Reports shows for the signed-in role that may view reports. */
@Composable
fun rememberMainNav(nav: NavHostController, current: MainTab, container: AppContainer): MainNav {
    val role by container.sessionStore.activeCashierRoleFlow.collectAsState(initial = null)
    val showReports = Roles.canViewReports(role)
    return remember(nav, current, showReports) { MainNav(current, showReports) { nav.openMainTab(it) } }
}
