/*
 * Shows the sales history: it loads up to 400 recent sales for the current store's business,
 * filters them in memory by a text query and a payment type, groups them by day and lists them
 * with sticky day headers. Screen state lives in remembered holders. Each HistoryItem row gets
 * lambdas that write back into these holders, so a row action can set the banner, the loading flag
 * or the error, or replace the whole sales list. The PDF action exports exactly the currently
 * filtered list.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.Roles
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.data.localDate
import alvizo.pewang.company.data.Nairobi
import alvizo.pewang.company.ui.EmptyState
import alvizo.pewang.company.ui.ErrorState
import alvizo.pewang.company.ui.LoadingState
import alvizo.pewang.company.ui.StatusBanner
import alvizo.pewang.company.ui.MainNav
import alvizo.pewang.company.ui.AlvizoMainTabs
import alvizo.pewang.company.ui.SyncBanner

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun HistoryScreen(container: AppContainer, mainNav: MainNav) {
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var sales by remember { mutableStateOf<List<SaleRecord>>(emptyList()) }
    // These are kept as state holders rather than delegates so that the same holder can be handed
    // to every HistoryItem row.
    val sharingId = remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // The holder is passed to PayFilterRowItem, while payFilter delegates to the same state, so a
    // change made there re-runs the filter. Any value other than cash, mpesa or mixed, including
    // the initial "all", keeps every sale.
    val payFilterState = remember { mutableStateOf<String?>("all") }
    var payFilter by payFilterState
    val expandedId = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val printerState = container.printer.state.collectAsState()
    val session = container.sessionStore.activeCashierRoleFlow.collectAsState(initial = null)
    // Until the session flow emits, session.value is null, and that null is what
    // Roles.canManageCatalog receives.
    val canManageCatalog = Roles.canManageCatalog(session.value)

    // Loading is set and the error cleared before the coroutine starts. Both store.require() and
    // loadRecent run inside runCatching, so a failure in either becomes the error text. An
    // exception without a message shows "Could not load sales."
    fun reload() {
        loading = true
        error = null
        scope.launch {
            runCatching {
                container.sales.loadRecent(container.store.require().businessId, 400)
            }.onSuccess {
                sales = it
                loading = false
            }.onFailure {
                error = it.message ?: "Could not load sales."
                loading = false
            }
        }
    }

    // Keyed on Unit, so this load runs once when the screen enters composition; after that only
    // Refresh, Retry or a row callback changes the list.
    LaunchedEffect(Unit) { reload() }

    val fmt = remember { DateTimeFormatter.ofPattern("EEE d MMM", Locale.US) }
    // This is read on every recomposition in the Nairobi zone, so day labels follow that zone's
    // date rather than the device's.
    val today = LocalDate.now(Nairobi)
    // This is recomputed only when sales, query or payFilter change, not on every recomposition.
    val visible = remember(sales, query, payFilter) {
        // Trimming means a whitespace-only query matches everything. Matching is case-insensitive,
        // and a null cashier name is treated as empty.
        val q = query.trim()
        sales.filter { s ->
            val matchesQuery = q.isEmpty() ||
                s.receiptNo.contains(q, ignoreCase = true) ||
                (s.cashierName.orEmpty()).contains(q, ignoreCase = true) ||
                s.items.any { it.itemName().contains(q, ignoreCase = true) }
            // A method counts as used only above 0.001. For example, cash 200 with M-Pesa 300 is
            // mixed, and cash 500 with M-Pesa 0.0004 is cash only. A sale with both at or below
            // the threshold matches only the catch-all filter.
            val c = s.cashPaid > 0.001
            val m = s.mpesaPaid > 0.001
            val matchesPay = when (payFilter) {
                "cash" -> c && !m
                "mpesa" -> m && !c
                "mixed" -> c && m
                else -> true
            }
            matchesQuery && matchesPay
        }
    }
    // Newest day first; sales without a date are grouped under LocalDate.MIN
    val byDay = remember(visible) {
        // The descending order puts the LocalDate.MIN group after every real day.
        visible.groupBy { it.localDate() ?: LocalDate.MIN }
            .toSortedMap(compareByDescending { it })
    }

    // The PDF button is disabled while the filtered list is empty, and its result message lands in
    // the status banner.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sales") },
                windowInsets = WindowInsets(0.dp),
                modifier = Modifier.statusBarsPadding(),
                actions = {
                    IconButton(
                        onClick = { exportPdf(scope, container, visible, "All sales") { status = it } },
                        enabled = visible.isNotEmpty()
                    ) { Icon(Icons.Filled.PictureAsPdf, contentDescription = "Export PDF") }
                    IconButton(onClick = { reload() }) { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            AlvizoMainTabs(mainNav)
            SyncBanner(container)
            // Order decides precedence: loading hides an error, and an error hides the empty
            // state. The empty check uses the unfiltered sales, so filters that exclude everything
            // still show the search field, the filter row and the NoSalesMatch item.
            when {
                loading -> LoadingState("Loading sales...")
                error != null -> ErrorState("Could not load sales", error ?: "", onRetry = { reload() })
                sales.isEmpty() -> EmptyState("No sales yet", "Completed sales will show here.")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The search field and filter row are list items, so they scroll together with
                    // the sales.
                    item {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Search receipt, cashier or item") },
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                            trailingIcon = {
                                if (query.isNotEmpty()) {
                                    IconButton(onClick = { query = "" }) { Icon(Icons.Default.Close, contentDescription = "Clear") }
                                }
                            }
                        )
                    }
                    item { PayFilterRowItem(payFilterState)(this) }
                    // Dismissing the banner sets status to null, which removes this item on the
                    // next recomposition.
                    status?.let { shown -> item { StatusBanner(shown) { status = null } } }
                    if (visible.isEmpty()) item { NoSalesMatch() }
                    byDay.forEach { (day, daySales) ->
                        stickyHeader { DayHeaderItem(day, today, fmt, daySales)(this) }
                        // Keys come from sale ids, so per-row state follows its sale when
                        // filtering shifts positions. LazyColumn rejects duplicate keys, so an id
                        // repeated across the list would fail. The error callback keeps the
                        // current error when given null, so rows cannot clear it this way.
                        // Replacing sales re-runs visible and byDay.
                        items(daySales.size, key = HistoryItemKey({ it.id }, daySales), contentType = HistoryItemContentType({ "sale" }, daySales)) { index ->
                            HistoryItem(daySales, index, expandedId, container, scope, printerState, canManageCatalog, session, sharingId, { status = it }, { loading = it }, { error = it ?: error }, { list -> sales = list })
                        }
                    }
                }
            }
        }
    }
}
