/*
 * Maps a list index to the content type computed for that cart line.
 */
package alvizo.pewang.company.ui.screens

import alvizo.pewang.company.data.CartLine

class CartLineContentType(
        private val contentType: (CartLine) -> Any?,
        private val items: List<CartLine>,
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
