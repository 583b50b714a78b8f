/*
 * Each of the three full-screen states puts its children in StateColumn, which fills the available
 * space and centres them both ways. StatusBanner instead takes only the full width, so it does not
 * fill the screen. Every state is stateless: what is shown and what the buttons do come entirely
 * from the parameters.
 */
package alvizo.pewang.company.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Whole-screen loading, error and empty states, and a dismissible status line, shared by the screens.

@Composable
fun LoadingState(text: String) {
    // LoadingState has no callback, so it stays until the caller shows something else.
    StateColumn {
        CircularProgressIndicator()
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun ErrorState(title: String, message: String, onRetry: (() -> Unit)? = null) {
    StateColumn {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(message, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // The Retry button appears only when onRetry is given. With null, only the title and
        // message show.
        if (onRetry != null) Button(onClick = onRetry) { Text("Retry") }
    }
}

@Composable
fun EmptyState(title: String, message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    StateColumn {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(message, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // Both the label and the handler are needed; if either is null, no button is drawn.
        if (actionLabel != null && onAction != null) OutlinedButton(onClick = onAction) { Text(actionLabel) }
    }
}

@Composable
fun StatusBanner(status: String, onDismiss: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text the width left after the OK button, so a long status wraps
            // instead of pushing the button out.
            Text(status, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // The banner does not hide itself, so onDismiss must clear the status for it to go
            // away.
            TextButton(onClick = onDismiss) { Text("OK") }
        }
    }
}

@Composable
private fun StateColumn(content: @Composable () -> Unit) {
    // spacedBy with CenterVertically keeps fixed 12dp gaps between children and centres the whole
    // group vertically.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}
