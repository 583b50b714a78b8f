/*
 * Maps a list index to the key computed for the cart line there.
 */
package alvizo.pewang.company.ui.screens

import alvizo.pewang.company.data.CartLine

class CartLineKey(
        private val key: (CartLine) -> Any,
        private val items: List<CartLine>,
    ) : (Int) -> Any {
        override fun invoke(index: Int): Any = key(items[index])
    }
