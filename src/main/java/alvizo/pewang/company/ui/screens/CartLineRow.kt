/*
 * Draws one cart line as a rounded card, with the product name and a one-line label on the left,
 * then decrease, quantity, increase and remove controls. The row is found by index in the list
 * held since construction, so that list and the index passed to invoke must agree. Each button
 * passes the line's product id to its callback. Changing the quantity or removing the line is left
 * to those callbacks.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import alvizo.pewang.company.data.CartLine

class CartLineRow(
        private val items: List<CartLine>,
        private val onDecrement: (String) -> Unit,
        private val onIncrement: (String) -> Unit,
        private val onRemove: (String) -> Unit,
    ) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            // Indexing throws when the index is past the end of the list, so the caller must size
            // the lazy list from this same list.
            val line = items[index]
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives the text column all the width left after the buttons, so a
                    // long label is cut off with an ellipsis instead of pushing the controls
                    // aside.
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(line.product.itemName(), fontWeight = FontWeight.SemiBold)
                        Text(
                            line.product.label(),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The buttons report the product id, not the index, and take their icons from
                    // the shared CartSheetButtons slots.
                    IconButton(
                        onClick = { onDecrement(line.product.id) },
                        content = CartSheetButtons.lessIcon
                    )
                    // The quantity is shown as received, and this row neither clamps nor hides it.
                    Text(line.qty.toString(), fontWeight = FontWeight.Bold)
                    IconButton(
                        onClick = { onIncrement(line.product.id) },
                        content = CartSheetButtons.moreIcon
                    )
                    IconButton(
                        onClick = { onRemove(line.product.id) },
                        content = CartSheetButtons.removeIcon
                    )
                }
            }
        }
    }
