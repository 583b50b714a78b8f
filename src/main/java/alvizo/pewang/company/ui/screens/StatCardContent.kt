/*
 * Renders a statistic card body as a padded column of title, amount, subtitle and footnote. The
 * emphasize flag picks white text at several alphas or the theme's surface and secondary colors.
 * The amount comes from a State<Float> read during composition and formatted by Money.formatKes.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import alvizo.pewang.company.data.Money

/**
 * Taking shown as State and reading .value inside this function means a change to it recomposes
 * this content without the caller having to read the value itself.
 */
@Composable
internal fun ColumnScope.StatCardContent(
    emphasize: Boolean,
    title: String,
    subtitle: String,
    footnote: String,
    shown: State<Float>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.bodySmall,
            color = if (emphasize) {
                Color.White.copy(alpha = 0.8f)
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        // The Float holds whole numbers exactly only up to 16,777,216, so a larger amount may
        // already be rounded before it is widened to Double for formatting.
        Text(
            text = Money.formatKes(shown.value.toDouble()),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = if (emphasize) {
                Color.White
            } else {
                MaterialTheme.colorScheme.onSurface
            },
        )
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = if (emphasize) {
                Color.White.copy(alpha = 0.85f)
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        Text(
            text = footnote,
            style = MaterialTheme.typography.bodySmall,
            color = if (emphasize) {
                Color.White.copy(alpha = 0.75f)
            } else {
                // Unlike the other muted lines, the unemphasized footnote uses the secondary color
                // instead of onSurfaceVariant.
                MaterialTheme.colorScheme.secondary
            },
        )
    }
}
