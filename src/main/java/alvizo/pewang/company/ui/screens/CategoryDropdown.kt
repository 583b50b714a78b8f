/*
 * Renders the category picker inside an ExposedDropdownMenuBox: a read-only outlined field shows
 * the chosen category's name and anchors a menu whose open state is categoryMenuState. Both states
 * belong to the caller. This code reads the flag for the menu and the trailing arrow, and sets it
 * false on dismiss. Rows from CategoryMenuContent write the selection and close the menu.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import alvizo.pewang.company.data.Category

/** Read-only category field with its dropdown menu of categories. */
@OptIn(ExperimentalMaterial3Api::class)
internal class CategoryDropdown(
    private val categoryState: MutableState<Category?>,
    private val categoryMenuState: MutableState<Boolean>,
    private val categories: List<Category>,
) {
    @Composable
    operator fun invoke(boxScope: ExposedDropdownMenuBoxScope) {
        val selectedCategory = categoryState.value
        // A null selection shows the prompt text instead of a category name.
        val fieldText = selectedCategory?.name ?: "Pick a category"
        val categoryDropdownModifier = with(boxScope) {
            // Marks the field as the menu anchor for a non-editable field, which matches readOnly
            // below.
            Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
        }
        // A remembered no-op keeps the callback the same across recompositions. Typing is
        // discarded because the text comes only from categoryState.
        val ignoreTyping = remember { { _: String -> } }
        OutlinedTextField(
            value = fieldText,
            onValueChange = ignoreTyping,
            readOnly = true,
            label = { Text("Category") },
            modifier = categoryDropdownModifier,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryMenuState.value) }
        )
        // Captures the state object rather than its value, so one remembered lambda stays correct
        // on every recomposition.
        val categoryDropdownDismiss =
            remember { { categoryMenuState.value = false } }
        // Each composition of the menu builds a fresh CategoryMenuContent and invokes it with the
        // menu's ColumnScope.
        boxScope.ExposedDropdownMenu(
            expanded = categoryMenuState.value,
            onDismissRequest = categoryDropdownDismiss,
            content = { CategoryMenuContent(categories, categoryState, categoryMenuState)(this) }
        )
    }
}
