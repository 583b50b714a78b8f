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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import alvizo.pewang.company.ui.EmptyState
import alvizo.pewang.company.ui.ErrorState
import alvizo.pewang.company.ui.LoadingState
import alvizo.pewang.company.ui.MainNav
import alvizo.pewang.company.ui.AlvizoMainTabs
import alvizo.pewang.company.ui.SyncBanner

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InventoryScreen(mainNav: MainNav, container: AppContainer) {
    val scope = rememberCoroutineScope()
    val role by rememberRole(container)
    // Only these exact role strings get write access; any other value, including the initial one,
    // is read-only.
    val canManage = role == "Admin" || role == "Manager"
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var products by remember { mutableStateOf<List<CatalogProduct>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showCreate by remember { mutableStateOf(false) }
    var showCategory by remember { mutableStateOf(false) }
    var preselectCategoryId by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<CatalogProduct?>(null) }

    fun reload() {
        scope.launch {
            loading = true
            error = null
            runCatching {
                // The store context is required again on each call, so a failure there surfaces
                // through the same error path as the fetch.
                val context = container.store.require()
                categories = container.catalog.categories(context)
                // `canManage` is read when this coroutine runs, so the product query uses whatever
                // role is known at that moment.
                products = container.catalog.products(context, canManage)
            }.onFailure { error = it.message }
            // Reached after both success and failure, because `runCatching` absorbs the exception.
            // The spinner therefore always stops.
            loading = false
        }
    }

    // Keyed on Unit, so this loads only once when the screen enters composition. A later change in
    // `role` does not refetch until Refresh is tapped or an edit is saved.
    LaunchedEffect(Unit) { reload() }

    // This is recomputed on every recomposition. A blank query keeps everything; otherwise it is a
    // case-insensitive substring match on title or SKU, e.g. "ab" matches SKU "XAB-1".
    val filtered = products.filter {
        val text = query
        text.isBlank() || it.title.contains(text, true) || it.sku.contains(text, true)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AlvizoCopy.InventoryTab) },
                actions = {
                    IconButton(onClick = { reload() }) { Icon(Icons.Default.Refresh, contentDescription = null) }
                    if (canManage) {
                        IconButton(onClick = { showCategory = true }) {
                            Icon(Icons.Default.Checkroom, contentDescription = AlvizoCopy.AddCategory)
                        }
                    }
                }
            )
        },
        floatingActionButton = {
            if (canManage) {
                // The preselection is cleared so that a plain "+" never reuses a category picked
                // after an earlier category creation.
                FloatingActionButton(onClick = {
                    preselectCategoryId = null
                    showCreate = true
                }) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            AlvizoMainTabs(mainNav)
            SyncBanner(container)
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Search") },
                leadingIcon = { Icon(Icons.Default.Checkroom, contentDescription = null) },
                singleLine = true
            )
            when {
                loading -> LoadingState("Loading stock...")
                // Create, category and save failures also write `error`, so any of them replaces
                // the whole list with this error view until Retry runs `reload()`, which clears
                // it.
                error != null -> ErrorState("Could not load stock", error.orEmpty(), retry = ::reload)
                // This shows both when there are no products and when the search matches none, so
                // the text does not tell those two cases apart.
                filtered.isEmpty() -> EmptyState(
                    title = "No items yet",
                    body = if (canManage) "Tap + to add an item, or the category icon to add Shoes, Trousers, and other groups." else "No products yet. Ask Admin to add opening stock.",
                    actionLabel = if (canManage) "Add item" else null,
                    action = if (canManage) ({ showCreate = true }) else null
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by id keeps each row's state with its product across reloads and
                    // filtering. Ids must be unique, since LazyColumn rejects duplicate keys.
                    items(filtered, key = { it.id }) { product ->
                        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                            Row(
                                Modifier.padding(12.dp).fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Every row shows the app logo. The product's own image is loaded
                                // only in the detail dialog.
                                Image(
                                    painter = painterResource(R.drawable.ic_alvizo_logo),
                                    contentDescription = product.title,
                                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)),
                                    contentScale = ContentScale.Crop
                                )
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Text(product.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, maxLines = 2)
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text("SKU ${product.sku}", style = MaterialTheme.typography.bodySmall)
                                        AlvizoStatusBadge(
                                            text = "Qty ${product.qty}",
                                            color = if (product.qty > 0) AlvizoStatusGreen else AlvizoStatusRed
                                        )
                                    }
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The size text is omitted when there is no label, so Edit
                                        // then sits alone at the row's end.
                                        if (product.sizeLabel != null) {
                                            Text("Size ${product.sizeLabel}", style = MaterialTheme.typography.bodySmall)
                                        }
                                        TextButton(onClick = { selected = product }) { Text("Edit") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showCategory) {
        CategoryDialog(
            onDismiss = { showCategory = false },
            onCreate = { name, gender ->
                scope.launch {
                    runCatching {
                        container.catalog.createCategory(
                            container.store.require(),
                            name,
                            gender,
                            role
                        )
                    }.onSuccess { category ->
                        showCategory = false
                        // The new category is appended locally rather than refetched, then the
                        // item dialog opens with it preselected so the first item can be filed
                        // under it straight away.
                        preselectCategoryId = category.id
                        categories = categories + category
                        showCreate = true
                    }.onFailure { error = it.message }
                }
            }
        )
    }
    if (showCreate) {
        ItemDialog(
            categories = categories,
            role = role,
            container = container,
            preselectCategoryId = preselectCategoryId,
            onDismiss = { showCreate = false; preselectCategoryId = null },
            onCreate = {
                scope.launch {
                    runCatching {
                        container.catalog.createProduct(container.store.require(), role, it)
                    }
                        .onSuccess { created ->
                            showCreate = false
                            preselectCategoryId = null
                            // The created product opens in the detail dialog instead of triggering
                            // a reload. The list picks it up when that dialog saves or Refresh is
                            // tapped.
                            selected = created
                        }
                        .onFailure { error = it.message }
                }
            }
        )
    }
    selected?.let { product ->
        ItemDetailDialog(
            product = product,
            canManage = canManage,
            loadImage = { container.outbox.drawableBytes(product.imageId) },
            onDismiss = { selected = null },
            onSave = { image, title, description, minSellPrice, qty, lowThreshold, removeImage ->
                scope.launch {
                    runCatching {
                        container.catalog.updateProduct(
                            container.store.require(),
                            role,
                            product,
                            image,
                            title,
                            description,
                            minSellPrice,
                            qty,
                            lowThreshold,
                            removeImage
                        )
                    }.onSuccess {
                        // Closing first, then reloading, ensures the list shows the stored values
                        // rather than the edited copy.
                        selected = null
                        reload()
                    }.onFailure { error = it.message }
                }
            }
        )
    }
}
