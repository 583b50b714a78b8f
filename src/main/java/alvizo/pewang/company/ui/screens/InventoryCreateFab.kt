/*
 * Shows a floating add button that, when tapped, sets the shared showCreate state to true so
 * whoever holds that state can react.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InventoryCreateFab(
    private val canManage: Boolean,
    private val showCreate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // When canManage is false nothing is emitted, so no button takes space.
        if (canManage) {
            FloatingActionButton(onClick = { showCreate.value = true }) {
                Icon(Icons.Default.Add, contentDescription = "Add item")
            }
        }
    }
}
