/*
 * Emits one DropdownMenuItem per category, in list order. Clicking a row stores that category in
 * categoryState and sets categoryMenuState to false, which closes the menu CategoryDropdown shows.
 * An empty list gives an empty menu, and duplicate categories appear as separate rows.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import alvizo.pewang.company.data.Category

/** Lists every category in the dropdown; picking one selects it and closes the menu. */
internal class CategoryMenuContent(
    private val categories: List<Category>,
    private val categoryState: MutableState<Category?>,
    private val categoryMenuState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        for (categoryRow in categories) {
            // Keyed on categoryRow, so a row's click lambda is rebuilt only when the category at
            // that position changes.
            val categoryRowClickAction = remember(categoryRow) {
                {
                    categoryState.value = categoryRow
                    // Runs after the selection is stored, so the menu closes with the new value
                    // already set.
                    categoryMenuState.value = false
                }
            }
            DropdownMenuItem(
                text = { Text(categoryRow.name) },
                onClick = categoryRowClickAction
            )
        }
    }
}
