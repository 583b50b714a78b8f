/*
 * Moves one product into another category in the catalog. After that succeeds, the same move is
 * applied to the shared cart, the selection is cleared and the lists are reloaded. A failed move
 * leaves the cart and selection as they were and only sets error.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category
import alvizo.pewang.company.ui.CartHolder

internal suspend fun changeProductCategoryAndReload(
    container: AppContainer,
    product: CatalogProduct,
    category: Category,
    role: State<String>,
    selected: MutableState<CatalogProduct?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    canManage: Boolean,
    categories: MutableState<List<Category>>,
    products: MutableState<List<CatalogProduct>>
) {
    runCatching {
        container.catalog.changeProductCategory(product.id, category, role.value)
    }.onSuccess {
        // The cart changes only after the catalog accepts the move, so a rejected move never shows
        // up in the cart.
        CartHolder.applyCategoryMove(product.id, category)
        selected.value = null
        reload(scope, loading, error, container, canManage, categories, products)
    }.onFailure { error.value = it.message }
}
