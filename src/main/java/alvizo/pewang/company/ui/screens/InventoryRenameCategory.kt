/*
 * Renames the category that the given product belongs to, then carries the new name into the
 * shared cart, clears the selection and reloads the lists. A failure changes none of these and
 * only sets error.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category
import alvizo.pewang.company.ui.CartHolder

internal suspend fun renameCategoryAndReload(
    container: AppContainer,
    product: CatalogProduct,
    name: String,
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
        // Only the product's categoryId is sent. The returned category supplies the id and name
        // that the success branch hands to the cart.
        container.catalog.renameCategory(product.categoryId, name, role.value)
    }.onSuccess { updated ->
        CartHolder.applyCategoryRename(updated.id, updated.name)
        selected.value = null
        reload(scope, loading, error, container, canManage, categories, products)
    }.onFailure { error.value = it.message }
}
