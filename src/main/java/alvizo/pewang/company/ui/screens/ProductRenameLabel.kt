package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import alvizo.pewang.company.data.CatalogProduct

/** Label of the rename button in the product actions dialog. */
internal class ProductRenameLabel(
    private val product: CatalogProduct,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The button text comes from the product's categoryName, not from a product name.
        Text("Rename " + product.categoryName)
    }
}
