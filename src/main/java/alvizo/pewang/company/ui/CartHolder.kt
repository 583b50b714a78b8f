/*
 * Keeps one process-wide cart as an observable state flow, and updates the category data copied
 * into each cart line when a category is renamed or a product moves to another category. Each
 * change maps the line list and assigns a whole new CartState, so collectors get one new value per
 * change.
 */
package alvizo.pewang.company.ui

import kotlinx.coroutines.flow.MutableStateFlow
import alvizo.pewang.company.data.CartState
import alvizo.pewang.company.data.Category
import alvizo.pewang.company.data.SaleRecord

object CartHolder {
    val cart = MutableStateFlow(CartState())
    var lastSale: SaleRecord? = null

    fun applyCategoryRename(categoryId: String, name: String) {
        // If no line matches, the copy equals the old state, and the StateFlow, which skips equal
        // values, emits nothing.
        cart.value = cart.value.copy(
            lines = cart.value.lines.map { line ->
                if (line.product.categoryId == categoryId) {
                    line.copy(product = line.product.copy(categoryName = name))
                } else {
                    line
                }
            },
        )
    }

    fun applyCategoryMove(productId: String, category: Category) {
        cart.value = cart.value.copy(
            lines = cart.value.lines.map { line ->
                if (line.product.id == productId) {
                    // Id, name and code are copied together so the line's product matches the
                    // target category in all three fields.
                    line.copy(
                        product = line.product.copy(
                            categoryId = category.id,
                            categoryName = category.name,
                            categoryCode = category.code,
                        ),
                    )
                } else {
                    line
                }
            },
        )
    }
}
