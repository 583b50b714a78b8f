/*
 * Records a stock reduction for one product through the catalog and then updates screen state. On
 * success the selection is cleared and the lists are reloaded. On failure only the exception's
 * message is stored in error.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category

internal suspend fun adjustStockAndReload(
    container: AppContainer,
    product: CatalogProduct,
    qty: Int,
    type: String,
    note: String,
    role: State<String>,
    selected: MutableState<CatalogProduct?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    canManage: Boolean,
    categories: MutableState<List<Category>>,
    products: MutableState<List<CatalogProduct>>
) {
    // Any exception from the catalog call is caught here, so it reaches onFailure instead of
    // propagating to the caller.
    runCatching {
        // The quantity is passed negated, so the stock is reduced by it.
        container.catalog.adjustStock(
            container.store.require(), product.id, -qty, type, note, role.value,
        )
    }.onSuccess {
        selected.value = null
        reload(scope, loading, error, container, canManage, categories, products)
    }.onFailure { error.value = it.message }
}
