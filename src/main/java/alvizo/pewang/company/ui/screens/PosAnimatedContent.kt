/*
 * Renders the body of a point-of-sale screen in one of three forms, chosen again on every
 * recomposition from the current state: a category picker, an empty-result prompt, or an adaptive
 * grid of product cards. Each user action is forwarded to the view model. The caller shares
 * pulseId: a tapped card writes its id there, and the card with the matching id is drawn in its
 * highlighted form.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import alvizo.pewang.company.ui.EmptyState

class PosAnimatedContent(
    private val vm: PosViewModel,
    private val state: State<PosUiState>,
    private val haptic: HapticFeedback,
    private val pulseId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(target: AnimatedContentScope, showPicker: Boolean) {
        // The picker flag is checked first, so the picker is shown even when the product list has
        // entries.
        if (showPicker) {
            CategoryPicker(
                categories = state.value.categories,
                allProducts = state.value.allProducts,
                onPickCategory = vm::openCategory,
                onPickAll = vm::showAllSkus,
            )
        } else if (state.value.products.isEmpty()) {
            // This prompt is reached only when the picker is off and the filtered product list is
            // empty. Its action sends the user back to the category view.
            EmptyState(
                title = "No matching items",
                message = "Try another category or search, or add stock from the inventory screen.",
                actionLabel = "Categories",
                onAction = vm::backToCategories,
            )
        } else {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
            ) {
                // Minimum card width grows with the available width
                val value = when {
                    // For example, a box 700dp wide takes the 160dp branch. After 12dp of padding
                    // on each side, 676dp remain, which Adaptive divides into 4 columns with 8dp
                    // gaps.
                    maxWidth >= 900.dp -> 200.dp
                    maxWidth >= 600.dp -> 160.dp
                    else -> 132.dp
                }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(value),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val products = state.value.products
                    // Keying each card by product id keeps its identity when the list changes, so
                    // animateItem can animate moves. Ids must be unique because lazy grids reject
                    // duplicate keys.
                    items(products, key = { it.id }) { product ->
                        ProductCard(
                            product,
                            product.id == pulseId.value,
                            Modifier.animateItem(),
                        ) {
                            // The haptic feedback, the add call and the pulse update all happen on
                            // the same tap. Nothing here clears pulseId, so the highlight stays
                            // until other code changes it.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            vm.add(product)
                            pulseId.value = product.id
                        }
                    }
                }
            }
        }
    }
}
