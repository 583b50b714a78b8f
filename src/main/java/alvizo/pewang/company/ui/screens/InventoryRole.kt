package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.map
import alvizo.pewang.company.data.AppContainer

/** The signed-in staff member's role; empty until the session is read, so it starts read-only. */
@Composable
internal fun rememberRole(container: AppContainer): State<String> {
    val role = remember(container) { container.sessionStore.activeCashierRoleFlow.map { it.orEmpty() } }
    return role.collectAsState(initial = "")
}
