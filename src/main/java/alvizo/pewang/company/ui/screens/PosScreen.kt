package alvizo.pewang.company.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CartState
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category
import alvizo.pewang.company.data.HeldOrder
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.Nairobi
import alvizo.pewang.company.printing.BluetoothPrinterManager
import alvizo.pewang.company.ui.AlvizoMainTabs
import alvizo.pewang.company.ui.EmptyState
import alvizo.pewang.company.ui.LoadingState
import alvizo.pewang.company.ui.MainNav
import alvizo.pewang.company.ui.StatusBanner
import alvizo.pewang.company.ui.SyncBanner
import alvizo.pewang.company.ui.pressable
import alvizo.pewang.company.ui.pulseHighlight
import alvizo.pewang.company.ui.theme.Danger
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * The till: category picker or product grid, search and gender filter, and the cart sheet over
 * them. The scan dialog and held-sales list open from the top bar's flags and reset them.
 */
@Composable
fun PosScreen(container: AppContainer, nav: MainNav, onOpenCheckout: () -> Unit) {
    val vm: PosViewModel = viewModel { PosViewModel(container) }
    val state = vm.state.collectAsState()
    val printerState = container.printer.state.collectAsState()
    val scanOpen = remember { mutableStateOf(false) }
    val heldOpen = remember { mutableStateOf(false) }
    val cartOpen = remember { mutableStateOf(false) }
    val pulseId = remember { mutableStateOf<String?>(null) }
    val haptic = LocalHapticFeedback.current
    val body = remember(vm, haptic) { PosAnimatedContent(vm, state, haptic, pulseId) }
    val cart = remember(vm, onOpenCheckout) { PosCartContent(state, vm, onOpenCheckout, cartOpen) }
    val clearQuery = remember(vm) { PosClearQueryButton(vm, state) }
    val setGender = remember(vm) { PosGenderSetter(vm) }
    val backToCategories = remember(vm) { PosBackToCategories(vm) }
    val ui = state.value

    Scaffold(
        topBar = { PosScreenTopBar(printerState, vm, scanOpen, heldOpen, state, cartOpen) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            Column(Modifier.fillMaxSize()) {
                AlvizoMainTabs(nav)
                SyncBanner(container)
                ui.message?.let { StatusBanner(it) { vm.clearMessage() } }
                OutlinedTextField(
                    value = ui.query,
                    onValueChange = vm::setQuery,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    placeholder = { Text("Search name, SKU or price") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = { clearQuery() },
                )
                // Genders come from the categories on sale; "All" clears the filter.
                val genders = ui.categories.mapNotNull { it.gender?.takeIf(String::isNotBlank) }.distinct()
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (!ui.showCategoryPicker) {
                        TextButton(onClick = backToCategories) {
                            Icon(Icons.Default.ArrowBack, contentDescription = null)
                            Text("Categories")
                        }
                    }
                    if (genders.isNotEmpty()) {
                        FilterChip(selected = ui.gender == null, onClick = { setGender(null) }, label = { Text("All") })
                        genders.forEach { g ->
                            FilterChip(selected = ui.gender == g, onClick = { setGender(g) }, label = { Text(g) })
                        }
                    }
                }
                if (ui.loading) {
                    LoadingState("Loading products...")
                } else {
                    AnimatedContent(targetState = ui.showCategoryPicker, label = "posBody") { showPicker ->
                        body(this, showPicker)
                    }
                }
            }
            AnimatedVisibility(
                visible = cartOpen.value,
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
            ) { cart(this) }
        }
    }

    if (scanOpen.value) {
        ScanCodeDialog(onCode = vm::addIfExactSku, onDismiss = { scanOpen.value = false })
    }
    if (heldOpen.value) {
        val held by container.heldOrders.flow.collectAsState(emptyList())
        HeldSalesDialog(
            held,
            onResume = { id -> vm.resumeHeld(id); heldOpen.value = false },
            onDismiss = { heldOpen.value = false },
        )
    }
}

/** "Till" over the printer's connection, so the cashier sees whether receipts will print. */
@Composable
fun PosScreenTitle(printerState: State<BluetoothPrinterManager.PrinterState>) {
    val printer = printerState.value
    Column {
        Text("Till", fontWeight = FontWeight.Bold)
        Text(
            if (printer.connected) "Printer: ${printer.deviceName ?: printer.address ?: "connected"}" else "Printer not connected",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The "All items" card across the first row, then one card per category. */
@Composable
fun CategoryPicker(
    categories: List<Category>,
    allProducts: List<CatalogProduct>,
    onPickCategory: (String) -> Unit,
    onPickAll: () -> Unit,
) {
    // A null entry stands for the "All items" card.
    val entries: List<Category?> = listOf(null) + categories
    LazyVerticalGrid(
        columns = GridCells.Adaptive(160.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(
            entries.size,
            key = { entries[it]?.id ?: "all" },
            span = PosItemSpan({ scope, entry -> GridItemSpan(if (entry == null) scope.maxLineSpan else 1) }, entries),
        ) { index ->
            val cat = entries[index]
            if (cat == null) {
                CategoryPickerItemCard(allProducts, onPickAll)
            } else {
                val inCategory = allProducts.filter { it.categoryId == cat.id }
                Card(
                    Modifier.fillMaxWidth().pressable(onClick = openCategoryAction(onPickCategory, cat)),
                    RoundedCornerShape(16.dp),
                    CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(1.dp),
                ) {
                    CategoryCardContent(cat, inCategory.size, inCategory.sumOf { it.stock })
                }
            }
        }
    }
}

/** One product in the grid; [highlighted] pulses the card that was just added. */
@Composable
fun ProductCard(product: CatalogProduct, highlighted: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Card(
        modifier.fillMaxWidth().pulseHighlight(highlighted, MaterialTheme.colorScheme.secondary).pressable(onClick = onClick),
        RoundedCornerShape(14.dp),
        CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(1.dp),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(product.itemName(), fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(product.sku, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(Money.formatKes(product.price), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            Text(
                if (product.stock <= 0) "Out of stock" else "${product.stock} in stock",
                style = MaterialTheme.typography.bodySmall,
                color = if (product.stock <= 0) Danger else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The open cart: its lines with less/more/remove, the total, and Clear, Hold and Checkout. */
@Composable
fun CartSheet(
    cart: CartState,
    onClose: () -> Unit,
    onIncrement: (String) -> Unit,
    onDecrement: (String) -> Unit,
    onRemove: (String) -> Unit,
    onClear: () -> Unit,
    onHold: () -> Unit,
    onCheckout: () -> Unit,
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Cart · ${cart.itemCount} pcs",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onClear, enabled = cart.lines.isNotEmpty()) { Text("Clear") }
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close cart") }
            }
            if (cart.lines.isEmpty()) {
                Box(Modifier.weight(1f)) { EmptyState("Cart is empty", "Tap items on the till to add them.") }
            } else {
                val row = CartLineRow(cart.lines, onDecrement, onIncrement, onRemove)
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        cart.lines.size,
                        key = CartLineKey({ it.product.id }, cart.lines),
                        contentType = CartLineContentType(NoContentType, cart.lines),
                    ) { index -> row.invoke(this, index) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Total", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Text(Money.formatKes(cart.total), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = onHold,
                    enabled = cart.lines.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                    content = CartSheetButtons.holdLabel,
                )
                Button(onClick = onCheckout, enabled = cart.lines.isNotEmpty(), modifier = Modifier.weight(1f)) {
                    Text("Checkout")
                }
            }
        }
    }
}

/** Code entry for the scan button; a hardware scanner types the code and presses Enter. */
@Composable
fun ScanCodeDialog(onCode: (String) -> Boolean, onDismiss: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    val submit: () -> Unit = {
        if (code.isNotBlank()) {
            if (onCode(code)) onDismiss() else { error = "No item has the code ${code.trim()}." }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Scan or type a code") },
        text = {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it; error = null },
                singleLine = true,
                label = { Text("SKU") },
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
            )
            LaunchedEffect(Unit) { focus.requestFocus() }
        },
        confirmButton = { TextButton(onClick = submit, enabled = code.isNotBlank()) { Text("Add") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Parked sales, newest first; tapping one puts it back into the till. */
@Composable
fun HeldSalesDialog(held: List<HeldOrder>, onResume: (String) -> Unit, onDismiss: () -> Unit) {
    val fmt = remember { DateTimeFormatter.ofPattern("d MMM HH:mm") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Held sales") },
        text = {
            if (held.isEmpty()) {
                Text("No held sales.")
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(held.size, key = { held[it].id }) { index ->
                        val h = held[index]
                        val time = runCatching { Instant.parse(h.createdAt).atZone(Nairobi).format(fmt) }.getOrDefault(h.createdAt)
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            modifier = Modifier.fillMaxWidth().pressable { onResume(h.id) },
                        ) {
                            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text("${h.cart.itemCount} pcs · ${Money.formatKes(h.cart.total)}", fontWeight = FontWeight.SemiBold)
                                Text(listOfNotNull(time, h.note).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                                Text(
                                    h.cart.lines.joinToString { it.product.itemName() },
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
