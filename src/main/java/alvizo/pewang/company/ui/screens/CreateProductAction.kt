/*
 * Creates a catalog product for the current store from the form values, passing the caller's role
 * as read at call time. On success it hides the create form and calls reload with the shared
 * loading, error, category and product states. Any failure's message goes to errorState instead.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category

internal suspend fun createProductAction(
    container: AppContainer,
    categoryId: String,
    name: String,
    price: Double,
    qty: Int,
    size: String,
    colour: String,
    brand: String,
    minStock: Int,
    roleState: State<String>,
    showCreateState: MutableState<Boolean>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    canManage: Boolean,
    categoriesState: MutableState<List<Category>>,
    productsState: MutableState<List<CatalogProduct>>
) {
    // Any exception from store.require() or createProduct is caught here rather than thrown out of
    // this suspend function.
    val result = runCatching {
        container.catalog.createProduct(
            store = container.store.require(),
            categoryId = categoryId,
            name = name,
            price = price,
            openingQty = qty,
            actorRole = roleState.value,
            size = size,
            colour = colour,
            brand = brand,
            minimumStock = minStock
        )
    }
    if (result.isSuccess) {
        // The create form is hidden only when creation succeeds. On failure it stays open.
        showCreateState.value = false
        reload(
            scope,
            loadingState,
            errorState,
            container,
            canManage,
            categoriesState,
            productsState
        )
    }
    // On success exceptionOrNull is null, so errorState is untouched here. A failure may still
    // store a null message.
    result.exceptionOrNull()?.let { errorState.value = it.message }
}
