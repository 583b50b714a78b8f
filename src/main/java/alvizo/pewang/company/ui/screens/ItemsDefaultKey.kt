package alvizo.pewang.company.ui.screens

/**
 * Always yields null for any item, including a null item.
 */
object ItemsDefaultKey : (Any?) -> Any? {
        override fun invoke(item: Any?): Any? = null
    }
