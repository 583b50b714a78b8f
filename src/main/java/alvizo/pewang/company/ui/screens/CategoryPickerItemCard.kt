/*
 * Draws the grid card that stands for all items together. The card uses the primary colour and
 * shows a grid icon, an "All items" title, the number of products passed in and their total stock.
 * Tapping goes through the pressable modifier to onShowAll. The card keeps no state of its own, so
 * its figures change only when the caller passes a new list.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.ui.pressable

@Composable fun LazyGridItemScope.CategoryPickerItemCard(
    products: List<CatalogProduct>,
    onShowAll: () -> Unit,
) = Card(
        Modifier.fillMaxWidth().pressable { onShowAll() },
        RoundedCornerShape(16.dp),
        CardDefaults.cardColors(MaterialTheme.colorScheme.primary),
        elevation = CardDefaults.cardElevation(2.dp),
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null content description marks the icon as decorative, and the "All items" title
            // below it carries the meaning.
            Icon(
                Icons.Outlined.GridView,
                null,
                tint = MaterialTheme.colorScheme.onPrimary,
            )
            Text(
                "All items",
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
            )
            // Counts list entries, so a list of 5 gives "5 prices". An empty list shows "0
            // prices", because this card has no empty-state wording like the category card.
            Text(
                "${products.size} prices",
                color =
                    MaterialTheme.colorScheme.onPrimary.copy(alpha =
                        0.9f
                    ),
            )
            // sumOf adds up each product's stock. For example, stocks of 3, 0 and 7 give "10 pcs".
            Text(
                "${products.sumOf { product -> product.stock }} pcs",
                color =
                    MaterialTheme.colorScheme.onPrimary.copy(alpha =
                        0.9f
                    ),
            )
        }
    }
