/*
 * Builds the stock list screen: it loads categories and products when it first enters composition,
 * filters them by a search query, and lets managers add categories and items or edit a picked
 * product through dialogs. Screen state lives in remembered MutableState holders. The body reads
 * them through property delegates, while the same holders are passed to top-level helpers (reload,
 * create, price, stock, category, rename and photo actions) that write loading, error, list and
 * dialog state back. Every backend call runs in a coroutine from the composition's scope. On
 * success the inline detail and till-toggle handlers close the dialog and call reload, but a new
 * category is appended to the local list instead.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import alvizo.pewang.company.R
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category
import alvizo.pewang.company.data.Roles
import alvizo.pewang.company.ui.theme.Danger
import alvizo.pewang.company.ui.theme.Success
import alvizo.pewang.company.ui.EmptyState
import alvizo.pewang.company.ui.ErrorState
import alvizo.pewang.company.ui.LoadingState
import alvizo.pewang.company.ui.MainNav
import alvizo.pewang.company.ui.AlvizoMainTabs
import alvizo.pewang.company.ui.SyncBanner

/**
 * The opt-in allows experimental Material3 APIs anywhere in this function's body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InventoryScreen(mainNav: MainNav, container: AppContainer) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // pending save or reload started here does not outlive it.
    val scope = rememberCoroutineScope()
    // Both the holder and its delegated value are kept: the holder goes to the create, price,
    // stock, category and rename helpers, while the lambdas in this body read `role` at the moment
    // they run.
    val roleState = rememberRole(container)
    val role by roleState
    // Only the roles the repository lets change the catalog get write access; any other value,
    // including the initial empty one, is read-only.
    val canManage = Roles.canManageCatalog(role)
    // Each piece of state is remembered as a holder object so this body and the helpers share one
    // value; `products` and `loading` are read-only delegates here because only the helpers assign
    // them.
    val categoriesState = remember { mutableStateOf<List<Category>>(emptyList()) }
    var categories by categoriesState
    val productsState = remember { mutableStateOf<List<CatalogProduct>>(emptyList()) }
    val products by productsState
    var query by remember { mutableStateOf("") }
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val showCreateState = remember { mutableStateOf(false) }
    var showCreate by showCreateState
    val showCategoryState = remember { mutableStateOf(false) }
    var showCategory by showCategoryState
    // Holds the category picked for the item dialog right after a category is created, and stays
    // null for a plain "+".
    var preselectCategoryId by remember { mutableStateOf<String?>(null) }
    val selectedState = remember { mutableStateOf<CatalogProduct?>(null) }
    var selected by selectedState

    // `canManage` is read when this runs, so the product query uses whatever role is known at
    // that moment.
    fun reload() = reload(scope, loadingState, errorState, container, canManage, categoriesState, productsState)

    // Keyed on Unit, this effect runs once per entry into composition; a later role change does
    // not restart it, only further calls to reload do.
    LaunchedEffect(Unit) { reload() }

    // This is recomputed on every recomposition. A blank query keeps everything; otherwise it is a
    // case-insensitive substring match on name or SKU, e.g. "ab" matches SKU "XAB-1".
    val filtered = products.filter {
        query.isBlank() || it.name.contains(query, true) || it.sku.contains(query, true)
    }

    // InventoryScreenTopAppBar and InventoryCreateFab return composable lambdas, and the trailing
    // () invokes them inside the slot.
    Scaffold(
        topBar = {
            InventoryScreenTopAppBar(canManage, scope, container, showCategoryState, loadingState, errorState, categoriesState, productsState)()
        },
        floatingActionButton = { InventoryCreateFab(canManage, showCreateState)() }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            AlvizoMainTabs(mainNav)
            SyncBanner(container)
            // Typing only changes `query`, which reruns the local filter; it never triggers a
            // reload.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Search") },
                leadingIcon = { Icon(Icons.Default.Checkroom, contentDescription = null) },
                singleLine = true
            )
            // The branch order sets precedence: loading hides everything else, then any error,
            // then the empty view. Because the empty check uses `filtered`, a search that matches
            // nothing also shows "No items yet" even when products exist.
            when {
                loading -> LoadingState("Loading stock...")
                // The retry button gets a reference to the local reload, so it uses whatever
                // `canManage` is at the time of the tap.
                error != null -> ErrorState("Could not load stock", error.orEmpty(), onRetry = ::reload)
                // For read-only roles both the action label and its handler are null, and the
                // message points to an admin instead.
                filtered.isEmpty() -> EmptyState(
                    title = "No items yet",
                    message = if (canManage) "Tap + to add an item, or the category icon to add Shoes, Trousers, and other groups." else "No products yet. Ask Admin to add opening stock.",
                    actionLabel = if (canManage) "Add item" else null,
                    onAction = if (canManage) ({ showCreate = true }) else null
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Rows are keyed by product id, so ids must be unique in the list because
                    // LazyColumn rejects duplicate keys; stable keys keep row identity across
                    // filtering and reloads.
                    items(filtered, key = { it.id }) { product ->
                        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                            Row(
                                Modifier.padding(12.dp).fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Every row draws the same app drawable, and the product name
                                // serves as its content description.
                                Image(
                                    painter = painterResource(R.drawable.ic_alvizo_logo),
                                    contentDescription = product.name,
                                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)),
                                    contentScale = ContentScale.Crop
                                )
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Text(product.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, maxLines = 2)
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text("SKU ${product.sku}", style = MaterialTheme.typography.bodySmall)
                                        // Any stock of zero or less gets the Danger colour; for
                                        // example, a stock of 0 shows "Qty 0" in Danger and a
                                        // stock of 1 shows Success.
                                        AlvizoStatusBadge(
                                            text = "Qty ${product.stock}",
                                            color = if (product.stock > 0) Success else Danger
                                        )
                                    }
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // With no size, the Edit button is the row's only child
                                        // and sits at the start under SpaceBetween.
                                        if (product.size != null) {
                                            Text("Size ${product.size}", style = MaterialTheme.typography.bodySmall)
                                        }
                                        // Edit is shown to every role; write access is enforced by
                                        // passing canManage to the detail dialog, which opens once
                                        // `selected` becomes non-null.
                                        TextButton(onClick = SelectProductAction(product, selectedState)) { Text("Edit") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialogs sit outside the Scaffold and appear whenever their flag or selection is set.
    if (showCategory) {
        CategoryDialog(
            onDismiss = { showCategory = false },
            onCreate = { name, gender ->
                scope.launch {
                    // Any exception, including one from `store.require()`, is caught here. Its
                    // message goes into the shared `error` state, which also switches the list
                    // area to ErrorState.
                    runCatching {
                        container.catalog.createCategory(
                            container.store.require(),
                            name,
                            gender,
                            role
                        )
                    }.onSuccess { category ->
                        showCategory = false
                        // The preselection is set before `showCreate`, so the item dialog opens
                        // with the new category. The category is appended locally without a
                        // reload, so it is available there at once.
                        preselectCategoryId = category.id
                        categories = categories + category
                        showCreate = true
                    }.onFailure { error = it.message }
                }
            }
        )
    }
    if (showCreate) {
        // The dialog receives the shared `error`, so a failed create can be shown inside it while
        // it stays open.
        ItemDialog(
            categories = categories,
            preselectCategoryId = preselectCategoryId,
            error = error,
            onDismiss = { showCreate = false; preselectCategoryId = null },
            onCreate = { categoryId, name, price, qty, size, colour, brand, minStock ->
                scope.launch {
                    // The check below runs after this call returns and reads `showCreate` through
                    // its delegate, so it sees any change the helper made to `showCreateState`.
                    createProductAction(
                        container, categoryId, name, price, qty, size, colour, brand, minStock, roleState,
                        showCreateState, scope, loadingState, errorState, canManage, categoriesState, productsState
                    )
                    // The preselection is cleared once the item is saved, so that a plain "+" never
                    // reuses a category picked after an earlier category creation.
                    if (!showCreate) preselectCategoryId = null
                }
            }
        )
    }
    // The handlers below capture `product` as it was when the dialog opened, not as later reloads
    // change it.
    selected?.let { product ->
        ItemDetailDialog(
            product = product,
            categories = categories,
            canManage = canManage,
            error = error,
            onDismiss = { selected = null },
            onSaveDetails = { name, size, colour, brand, minStock ->
                scope.launch {
                    runCatching {
                        // The role read here is the current value of the delegate when the save
                        // runs.
                        container.catalog.updateProductDetails(product, name, size, colour, brand, minStock, role)
                    }.onSuccess {
                        // The dialog is closed before reloading so it does not keep showing the
                        // pre-edit product.
                        selected = null
                        reload()
                    }.onFailure { error = it.message }
                }
            },
            onChangePrice = { price, reason ->
                scope.launch {
                    // This helper and the next three receive the role and selection holders and
                    // the reload state, so any closing, error reporting and refreshing happen
                    // inside them.
                    changePriceAndReload(container, product, price, reason, roleState, selectedState, scope, loadingState, errorState, canManage, categoriesState, productsState)
                }
            },
            onAdjustStock = { qty, type, note ->
                scope.launch {
                    adjustStockAndReload(container, product, qty, type, note, roleState, selectedState, scope, loadingState, errorState, canManage, categoriesState, productsState)
                }
            },
            onMoveCategory = { category ->
                scope.launch {
                    changeProductCategoryAndReload(container, product, category, roleState, selectedState, scope, loadingState, errorState, canManage, categoriesState, productsState)
                }
            },
            onRenameCategory = { name ->
                scope.launch {
                    renameCategoryAndReload(container, product, name, roleState, selectedState, scope, loadingState, errorState, canManage, categoriesState, productsState)
                }
            },
            onToggleTill = {
                scope.launch {
                    // A hidden product leaves the till's list; managers still see it here.
                    runCatching { container.catalog.setProductActive(product, !product.active, role) }
                        .onSuccess {
                            // The flag is flipped from the captured `product.active`, so the
                            // dialog is closed and the list reloaded to pick up the stored value.
                            selected = null
                            reload()
                        }.onFailure { error = it.message }
                }
            },
            onPickPhoto = { uri ->
                scope.launch {
                    // Unlike the other dialog helpers, this one is not given `roleState`.
                    uploadProductPhotoAction(container, product, uri, selectedState, scope, loadingState, errorState, canManage, categoriesState, productsState)
                }
            },
        )
    }
}
