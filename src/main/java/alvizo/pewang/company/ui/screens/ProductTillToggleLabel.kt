package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import alvizo.pewang.company.data.CatalogProduct

/** Label of the button that toggles whether a product shows on the till. */
internal class ProductTillToggleLabel(
    private val product: CatalogProduct,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Shows the action a press would take, which is the opposite of the current state: an
        // active product offers "Hide from till".
        Text(if (product.active) "Hide from till" else "Show on till")
    }
}
