/*
 * Shows the cart's item count in a badge and draws nothing when the count is zero or less, so an
 * empty cart shows only the icon.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun BoxScope.PosScreenCartBadge(state: State<PosUiState>) {
    if (state.value.cart.itemCount > 0) {
        Badge {
            Text(state.value.cart.itemCount.toString())
        }
    }
}
