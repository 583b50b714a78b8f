/*
 * Lays out the body of one category card as a row: an icon picked from the category name, then a
 * text column with the name, a price count and a stock count. The caller computes skuCount and
 * pieces and passes them in, so this code never reads either figure from cat.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import alvizo.pewang.company.data.Category
import alvizo.pewang.company.ui.IconWell
import alvizo.pewang.company.ui.categoryIcon

@Composable fun ColumnScope.CategoryCardContent(
    cat: Category,
    skuCount: Int,
    pieces: Int,
) = Row(
        Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconWell(categoryIcon(cat.name), size = 44.dp, iconSize = 22.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after the 44dp icon and the 12dp spacer.
        // A long name then wraps onto two lines and ends in an ellipsis, instead of pushing the
        // row wider.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                cat.name,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Only zero shows the empty label. Any other value prints as a count, so 3 gives "3
            // prices".
            Text(
                if (skuCount == 0) "No items yet" else "$skuCount prices",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The number is always shown, but only a count above zero gets the secondary colour. A
            // count of 0 or less stays muted.
            Text(
                "$pieces in stock",
                color = if (pieces > 0) MaterialTheme.colorScheme.secondary else
                    MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
