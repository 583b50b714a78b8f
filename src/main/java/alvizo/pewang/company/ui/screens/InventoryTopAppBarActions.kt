/*
 * Emits the top bar's action buttons: an add-category button that sets showCategory to true, shown
 * only when canManage is true, and a reload button shown in every case. A reload click runs an
 * InventoryReloadAction built from the same scope, container and states, so the reload writes into
 * the states the screen shares.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category

internal class InventoryTopAppBarActions(
    private val canManage: Boolean,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val showCategory: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val categories: MutableState<List<Category>>,
    private val products: MutableState<List<CatalogProduct>>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Without management rights only the reload button appears.
        if (canManage) {
            IconButton(onClick = { showCategory.value = true }) {
                Icon(Icons.Default.Checkroom, contentDescription = "Add category")
            }
        }
        // Remembered so the same action object is reused across recompositions; it is rebuilt only
        // when scope, container or canManage change, and it keeps the state holders it was given
        // when it was built.
        val reloadAction = remember(scope, container, canManage) {
            InventoryReloadAction(
                scope = scope,
                loading = loading,
                error = error,
                container = container,
                canManage = canManage,
                categories = categories,
                products = products,
            )
        }
        IconButton(onClick = reloadAction) {
            Icon(Icons.Default.Refresh, contentDescription = "Reload")
        }
    }
}
