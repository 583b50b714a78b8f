/*
 * Builds the inventory top app bar with a fixed title and primary-colored styling, and hands its
 * action buttons to InventoryTopAppBarActions. The constructor takes the permission flag,
 * coroutine scope, container and mutable states that the actions need and passes them through
 * unchanged; this class reads none of them itself. Callers create it with these values and invoke
 * it inside a composition.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category

@OptIn(ExperimentalMaterial3Api::class)
internal class InventoryScreenTopAppBar(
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
    operator fun invoke() {
        // The actions slot runs with a RowScope receiver; this lambda builds a new actions object
        // on each composition and passes that receiver to its invoke.
        val actions: @Composable (RowScope.() -> Unit) = {
            InventoryTopAppBarActions(
                canManage = canManage,
                scope = scope,
                container = container,
                showCategory = showCategory,
                loading = loading,
                error = error,
                categories = categories,
                products = products,
            )(this)
        }
        // The container uses primary, and the title, navigation and action icons use onPrimary so
        // they stay readable against it.
        TopAppBar(
            title = { Text("Inventory") },
            actions = actions,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
                actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        )
    }
}
