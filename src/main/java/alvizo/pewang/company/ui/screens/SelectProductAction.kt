/*
 * Function object that stores its fixed product into the shared selected state, replacing any
 * earlier selection.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.MutableState
import alvizo.pewang.company.data.CatalogProduct

internal class SelectProductAction(
    private val product: CatalogProduct,
    private val selected: MutableState<CatalogProduct?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = product
    }
}
