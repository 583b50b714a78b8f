/*
 * Runs the point-of-sale screen. Private flows hold the catalog, categories, filter inputs and
 * load status, and these are merged with the shared cart in CartHolder into one PosUiState stream
 * for the screen to observe. Filter setters only write flows, and the merged state is then
 * recomputed. Cart edits write CartHolder.cart directly, and the collector started in init saves
 * each new value through cartPersist. Held sales are parked and restored through
 * container.heldOrders.
 */
package alvizo.pewang.company.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CartLine
import alvizo.pewang.company.data.CartState
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category
import alvizo.pewang.company.ui.CartHolder

class PosViewModel(private val container: AppContainer) : ViewModel() {
    private val products = MutableStateFlow<List<CatalogProduct>>(emptyList())
    private val categories = MutableStateFlow<List<Category>>(emptyList())
    private val query = MutableStateFlow("")
    private val categoryId = MutableStateFlow<String?>(null)
    private val browseCategories = MutableStateFlow(true)
    private val gender = MutableStateFlow<String?>(null)
    private val loading = MutableStateFlow(true)
    private val message = MutableStateFlow<String?>(null)

    /**
     * The inputs are split into two inner combines of five and four flows, and each packs its
     * values into Triples that are unpacked below. Unit only fills the third slot. The shared
     * state keeps running for five seconds after the last subscriber leaves.
     */
    val state: StateFlow<PosUiState> = combine(
        combine(products, categories, query, categoryId, gender) { productList, categoryList, searchQuery, selectedCategory, selectedGender ->
            Triple(Triple(productList, categoryList, searchQuery), selectedCategory, selectedGender)
        },
        combine(CartHolder.cart, loading, message, browseCategories) { cart, isLoading, error, browse -> Triple(cart, Triple(isLoading, error, browse), Unit) },
    ) { data, cartData ->
        val (productAndCategoriesAndQuery, selectedCategory, selectedGender) = data
        val (catalog, categoryList, searchQuery) = productAndCategoriesAndQuery
        val cart = cartData.first
        val (isLoading, error, browse) = cartData.second
        val q = searchQuery.trim()
        val catsById = categoryList.associateBy { it.id }
        val visible = catalog.filter {
            // A null or blank gender matches every product. "Unisex" also matches products whose
            // category has no gender or is not found in catsById. Any other gender must equal the
            // category's gender, ignoring case.
            val genderMatch = selectedGender.isNullOrBlank() ||
                catsById[it.categoryId]?.gender.equals(selectedGender, ignoreCase = true) ||
                (selectedGender == "Unisex" && catsById[it.categoryId]?.gender.isNullOrBlank())
            // A non-empty query searches across all categories, so the selected category is
            // ignored while typing.
            val categoryMatch = q.isNotEmpty() || selectedCategory == null || it.categoryId == selectedCategory
            genderMatch && categoryMatch &&
                it.active &&
                (q.isEmpty() ||
                    it.sku.contains(q, ignoreCase = true) ||
                    it.name.contains(q, ignoreCase = true) ||
                    it.categoryName.contains(q, ignoreCase = true) ||
                    it.price.toInt().toString() == q)
        }
        PosUiState(
            loading = isLoading && catalog.isEmpty(),
            products = visible,
            allProducts = catalog.filter { it.active },
            categories = categoryList.filter { cat -> cat.active && catalog.any { it.active && it.categoryId == cat.id } },
            query = searchQuery,
            categoryId = selectedCategory,
            gender = selectedGender,
            showCategoryPicker = browse && q.isEmpty() && selectedCategory == null,
            cart = cart,
            message = error,
            shopName = container.store.context?.businessName ?: "ALVIZO",
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PosUiState())

    init {
        refresh()
        // Saves the open cart on every change after this one, so the value found at start never
        // overwrites the cart saved before a restart.
        viewModelScope.launch { CartHolder.cart.drop(1).collect { container.cartPersist.save(it) } }
    }

    /** Puts the cart saved before the app was closed back into the till; nothing saved changes nothing. */
    fun recoverLastOrder() {
        viewModelScope.launch {
            val saved = container.cartPersist.load()
            if (saved.lines.isNotEmpty()) CartHolder.cart.value = saved
        }
    }

    fun refresh() {
        viewModelScope.launch {
            loading.value = true; message.value = null
            // Categories are loaded before products. If products then fail, the new categories
            // stay alongside the old products. On any failure the earlier values are kept and an
            // error message is set. The loading flag is reset after success or failure.
            runCatching {
                val cfg = container.store.require()
                categories.value = container.catalog.loadCategories(cfg.businessId)
                products.value = container.catalog.loadProducts(cfg.businessId)
            }.onFailure { message.value = it.message ?: "Could not load products." }
            loading.value = false
        }
    }

    fun setQuery(value: String) { query.value = value }

    fun clearMessage() { message.value = null }

    fun setGender(value: String?) { gender.value = value }

    /**
     * Unlike openCategory, this keeps the current query.
     */
    fun setCategory(id: String?) {
        categoryId.value = id
        browseCategories.value = false
    }

    fun openCategory(id: String) {
        categoryId.value = id
        browseCategories.value = false
        query.value = ""
    }

    /**
     * Leaves browse mode and lists every active product, with no category filter.
     */
    fun showAllSkus() {
        categoryId.value = null
        browseCategories.value = false
        query.value = ""
    }

    fun backToCategories() {
        categoryId.value = null
        browseCategories.value = true
        query.value = ""
    }

    /** Adds the active product whose SKU or id matches the code, ignoring case. Returns whether one matched. */
    fun addIfExactSku(code: String): Boolean {
        val needle = code.trim()
        // The search runs over the whole loaded catalog, not the filtered list, so a scan works
        // whatever filter is showing. Because it goes through add, the stock limit still applies.
        val match = products.value.firstOrNull {
            it.active && (it.sku.equals(needle, ignoreCase = true) || it.id.equals(needle, ignoreCase = true))
        } ?: return false
        add(match)
        return true
    }

    fun holdCart() {
        val cart = CartHolder.cart.value
        if (cart.lines.isEmpty()) return
        // The cart is captured and cleared before launch, so items added while hold runs stay in
        // the new cart.
        CartHolder.cart.value = CartState()
        viewModelScope.launch {
            container.heldOrders.hold(cart)
            message.value = "Sale parked. Open held sales to resume it."
        }
    }

    fun resumeHeld(id: String) {
        viewModelScope.launch {
            // An unknown id does nothing. The current cart is replaced without being held, and the
            // held entry is removed only after the cart is set.
            val held = container.heldOrders.all().firstOrNull { it.id == id } ?: return@launch
            CartHolder.cart.value = held.cart
            container.heldOrders.remove(id)
        }
    }

    fun add(product: CatalogProduct) {
        val current = CartHolder.cart.value
        val existing = current.lines.firstOrNull { it.product.id == product.id }
        val requested = (existing?.qty ?: 0) + 1
        // The limit counts the quantity already in the cart. With a stock of 3 and a line at qty
        // 3, requested is 4, so the message is set and the cart stays unchanged.
        if (requested > product.stock) {
            message.value = "${product.itemName()} only has ${product.stock} in stock."
            return
        }
        val next = if (existing == null) current.copy(lines = current.lines + CartLine(product, 1))
            else current.copy(lines = current.lines.map { if (it.product.id == product.id) it.copy(qty = requested) else it })
        CartHolder.cart.value = next
        // The query is cleared after a successful add, so the next search or scan starts empty.
        query.value = ""
        message.value = null
    }
    fun setQty(productId: String, qty: Int) {
        val cart = CartHolder.cart.value
        // A qty of zero or less removes the line. An unknown productId with a positive qty changes
        // nothing.
        if (qty <= 0) { CartHolder.cart.value = cart.copy(lines = cart.lines.filterNot { it.product.id == productId }); return }
        val line = cart.lines.firstOrNull { it.product.id == productId } ?: return
        if (qty > line.product.stock) { message.value = "${line.product.itemName()} only has ${line.product.stock} in stock."; return }
        CartHolder.cart.value = cart.copy(lines = cart.lines.map { if (it.product.id == productId) it.copy(qty = qty) else it })
    }
    fun remove(productId: String) { CartHolder.cart.value = CartHolder.cart.value.copy(lines = CartHolder.cart.value.lines.filterNot { it.product.id == productId }) }
    /**
     * Clearing the cart also saves the empty cart through the collector started in init.
     */
    fun clearCart() { CartHolder.cart.value = CartState() }
}
