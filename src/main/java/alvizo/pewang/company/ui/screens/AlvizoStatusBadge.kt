/*
 * Draws a short text label as a rounded badge. The caller picks the background colour, while the
 * text colour is fixed.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A small filled pill with white text, e.g. the stock count on an inventory row. */
@Composable
internal fun AlvizoStatusBadge(text: String, color: Color) {
    // Background is applied before padding, so the colour fills the padded area.
    // RoundedCornerShape(50) rounds each end by half the height, which gives the pill shape.
    Text(
        text,
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(color, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
