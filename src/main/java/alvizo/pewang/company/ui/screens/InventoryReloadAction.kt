/*
 * Wraps a call to reload as a no-argument function object, so a button's onClick can take it
 * directly while it keeps the scope and state holders that call needs.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category

internal class InventoryReloadAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val container: AppContainer,
    private val canManage: Boolean,
    private val categories: MutableState<List<Category>>,
    private val products: MutableState<List<CatalogProduct>>,
) : () -> Unit {
    override fun invoke() {
        // Forwards every captured value unchanged, in reload's parameter order, on each
        // invocation.
        reload(scope, loading, error, container, canManage, categories, products)
    }
}
