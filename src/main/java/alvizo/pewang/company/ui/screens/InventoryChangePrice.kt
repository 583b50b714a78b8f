/*
 * Sets a new price, with a reason, for one product in the catalog, then clears the selection and
 * reloads the lists. When the catalog call throws, the selection stays and error gets the
 * exception's message.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category

internal suspend fun changePriceAndReload(
    container: AppContainer,
    product: CatalogProduct,
    price: Double,
    reason: String,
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
        container.catalog.changePrice(product.id, price, reason, role.value)
    }.onSuccess {
        // The selected product still carries the old price, so it is dropped before the lists are
        // refreshed.
        selected.value = null
        reload(scope, loading, error, container, canManage, categories, products)
    }.onFailure { error.value = it.message }
}
