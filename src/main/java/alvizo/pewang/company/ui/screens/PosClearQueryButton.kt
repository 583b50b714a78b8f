/*
 * Shows a clear button for the search query, which sets the query to an empty string through the
 * view model when tapped.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class PosClearQueryButton(
    private val vm: PosViewModel,
    private val state: State<PosUiState>,
) {
    @Composable
    operator fun invoke() {
        // A query made only of whitespace counts as blank and hides the button, so it cannot be
        // cleared here.
        if (state.value.query.isNotBlank()) {
            IconButton(
                onClick = { vm.setQuery("") },
            ) {
                Icon(Icons.Default.Clear, contentDescription = null)
            }
        }
    }
}
