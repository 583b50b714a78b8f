/*
 * Lays out a card body as a row: a thin accent strip on the left for the unfilled style, then a
 * padded column of icon, title, value and hint. One filled flag switches the colors. A filled card
 * uses white at several alpha levels. An unfilled card uses the accent for the strip and icon and
 * theme surface colors for the text.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Card body for a hub card: an accent strip when the card is not filled, then icon, title,
 * value and hint. Value and hint are limited to two lines with an ellipsis.
 */
@Composable
internal fun ColumnScope.HubCardContent(
    filled: Boolean,
    accent: Color,
    icon: ImageVector,
    title: String,
    value: String,
    hint: String,
) {
    // Top alignment pins both children to the top of the row, and fillMaxHeight stretches the
    // strip to whatever height the row is given by its parent.
    Row(verticalAlignment = Alignment.Top) {
        if (!filled) {
            Box(
                modifier = Modifier
                    .width(6.dp)
                    .fillMaxHeight()
                    .background(accent),
            )
        }
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The null contentDescription marks the icon as decorative for accessibility, leaving
            // the title and value text to carry the meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (filled) Color.White.copy(alpha = 0.95f) else accent,
            )
            // When filled, the alpha steps are icon 0.95, title 0.85 and hint 0.8, with the value
            // at full white, so the value stands out most.
            Text(
                text = title,
                style = MaterialTheme.typography.bodySmall,
                color = if (filled) Color.White.copy(alpha = 0.85f) else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Value and hint each cap at two lines, so a long string ends in an ellipsis instead
            // of making the card taller.
            Text(
                text = value,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = if (filled) Color.White else MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = hint,
                style = MaterialTheme.typography.bodySmall,
                color = if (filled) Color.White.copy(alpha = 0.8f) else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
