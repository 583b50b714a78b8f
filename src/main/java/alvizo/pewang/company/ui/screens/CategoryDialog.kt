/*
 * Collects a category name and an optional gender choice in a dialog and hands both to onCreate.
 * The dialog keeps its own form state and leaves closing to the caller.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Adds a category: its name and who it is for (the repository takes Men, Ladies, Unisex or Kids). */
@Composable
internal fun CategoryDialog(onDismiss: () -> Unit, onCreate: (name: String, gender: String?) -> Unit) {
    // The form state lives inside the dialog, so it starts empty each time the dialog enters the
    // composition and is lost when it leaves.
    var name by remember { mutableStateOf("") }
    // Null means no option is chosen, and at most one option is selected at a time.
    var gender by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add category") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The name is passed as typed, without trimming. Add is enabled only while the
                // name has a non-space character, so "  " cannot be added, but " Shoes " is sent
                // with its spaces.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Category name") },
                    placeholder = { Text("Shoes") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (option in listOf("Men", "Ladies", "Unisex", "Kids")) {
                        // Tapping the selected chip clears the choice back to null. Tapping
                        // another chip replaces it, so Men then Kids leaves Kids.
                        FilterChip(
                            selected = gender == option,
                            onClick = { gender = if (gender == option) null else option },
                            label = { Text(option) },
                        )
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { onCreate(name, gender) }, enabled = name.isNotBlank()) { Text("Add") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
