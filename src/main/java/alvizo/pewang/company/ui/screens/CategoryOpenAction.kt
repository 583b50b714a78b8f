/*
 * Builds a click callback that passes the category's id to onOpenCategory.
 */
package alvizo.pewang.company.ui.screens

import alvizo.pewang.company.data.Category

fun openCategoryAction(onOpenCategory: (String) -> Unit, cat: Category): () -> Unit = {
    onOpenCategory(cat.id)
}
