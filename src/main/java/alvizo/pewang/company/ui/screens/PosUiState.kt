/*
 * Holds one immutable snapshot of the point-of-sale screen: the products and allProducts lists,
 * categories, the query and filter values, the cart, a message and a shop name.
 */
package alvizo.pewang.company.ui.screens

import alvizo.pewang.company.data.CartState
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category

/**
 * Defaults start in loading with an empty query, no category or gender filter, and the category
 * picker shown.
 */
data class PosUiState(
    val loading: Boolean = true,
    val products: List<CatalogProduct> = emptyList(),
    val allProducts: List<CatalogProduct> = emptyList(),
    val categories: List<Category> = emptyList(),
    val query: String = "",
    val categoryId: String? = null,
    val gender: String? = null,
    val showCategoryPicker: Boolean = true,
    val cart: CartState = CartState(),
    val message: String? = null,
    val shopName: String = "DEMO SHOP",
)
