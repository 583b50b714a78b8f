/*
 * Draws a cart icon button that only sets the shared cartOpen flag to true and never clears it, so
 * whatever shows the cart must set the flag back to false when it closes.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun BoxScope.PosScreenCartButton(cartOpen: MutableState<Boolean>) {
    IconButton(onClick = { cartOpen.value = true }) {
        Icon(Icons.Filled.ShoppingCart, contentDescription = "Cart")
    }
}
