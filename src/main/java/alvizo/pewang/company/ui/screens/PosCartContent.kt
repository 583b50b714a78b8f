/*
 * Renders the animated cart panel, reading the current cart from state on each call and passing it
 * to CartSheet with callbacks that close the panel or change the cart through the view model.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Content of the animated cart panel: shows the cart sheet and wires its actions to the view model.
 */
class PosCartContent(
    private val state: State<PosUiState>,
    private val vm: PosViewModel,
    private val onCheckout: () -> Unit,
    private val cartOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) = CartSheet(
        state.value.cart,
        { cartOpen.value = false },
        { id ->
            val line = state.value.cart.lines.firstOrNull { it.product.id == id } ?: return@CartSheet
            // The quantity is read when tapped, so with qty 2 this sets 3; an unknown id returns
            // without calling the view model.
            vm.setQty(id, line.qty + 1)
        },
        { id ->
            val line = state.value.cart.lines.firstOrNull { it.product.id == id } ?: return@CartSheet
            // No lower bound is applied here: qty 1 passes 0.
            vm.setQty(id, line.qty - 1)
        },
        PosRemoveItem(vm),
        vm::clearCart,
        vm::holdCart,
        {
            // The panel is closed first, then checkout runs.
            cartOpen.value = false
            onCheckout()
        },
    )
}
