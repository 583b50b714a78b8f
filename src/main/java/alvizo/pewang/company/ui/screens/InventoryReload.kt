package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category

/**
 * Reloads the Stock screen's categories and products. Managers also get hidden products, so they
 * can show them on the till again.
 */
internal fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    container: AppContainer,
    canManage: Boolean,
    categories: MutableState<List<Category>>,
    products: MutableState<List<CatalogProduct>>,
) {
    scope.launch {
        loading.value = true
        error.value = null
        runCatching {
            // The store context is required again on each call, so a failure there surfaces
            // through the same error path as the fetch.
            val context = container.store.require()
            categories.value = container.catalog.loadCategories(context.businessId)
            products.value = container.catalog.loadProducts(context.businessId, includeHidden = canManage)
        }.onFailure { error.value = it.message }
        // Reached after both success and failure, because `runCatching` absorbs the exception.
        // The spinner therefore always stops.
        loading.value = false
    }
}
