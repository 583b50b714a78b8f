/*
 * Returns null as the content type for every item given.
 */
package alvizo.pewang.company.ui.screens

object NoContentType : (Any?) -> Any? {
        override fun invoke(item: Any?): Any? = null
    }
