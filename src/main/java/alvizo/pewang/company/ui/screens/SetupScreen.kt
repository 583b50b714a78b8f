package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.Composable
import alvizo.pewang.company.ui.ErrorState

/** Shown when the shop cannot be opened: the reason, and Retry to run the start-up check again. */
@Composable
fun SetupScreen(message: String?, onRetry: () -> Unit) {
    ErrorState(
        title = "Shop is not set up",
        message = message ?: "Something went wrong during startup.",
        onRetry = onRetry,
    )
}
