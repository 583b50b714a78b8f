/*
 * Shows who is signed in, with a sign-out button. The button's handler clears the session store in
 * a coroutine and then calls onSignOut.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer

// Sign out: clears the stored session, then hands control back to the caller.
@Composable
fun LazyItemScope.SignOutItem(
    scope: CoroutineScope,
    container: AppContainer,
    onSignOut: () -> Unit,
    cashierName: State<String?>
) {
    // Remembered on its three keys, so the same lambda survives recomposition until one of them
    // changes.
    val signOut =
        remember(scope, container, onSignOut) {
            {
                scope.launch {
                    // Clearing runs first, so onSignOut is called only after it returns; if it
                    // throws, onSignOut is skipped.
                    container.sessionStore.clear()
                    onSignOut()
                }
                // Makes the lambda return Unit rather than the Job from launch.
                Unit
            }
        }

    SettingCard(
        icon = Icons.AutoMirrored.Outlined.Logout,
        title = "Signed in as ${cashierName.value ?: "this cashier"}",
        subtitle = "Sign out to switch cashiers.",
        actionLabel = "Sign out",
        onClick = signOut
    )
}
