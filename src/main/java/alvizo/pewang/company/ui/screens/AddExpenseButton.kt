package alvizo.pewang.company.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.Expense
import alvizo.pewang.company.data.Money

// The save-and-refresh button of the Expenses dialog.
// Parses the amount, requires a positive value and a non-blank note, records the expense,
// refreshes the recent list, then clears both fields for the next entry. A tap while a save is
// running does nothing.
internal class AddExpenseButton(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val amount: MutableState<String>,
    private val note: MutableState<String>,
    private val rows: MutableState<List<Expense>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        val saving = remember { mutableStateOf(false) }
        // Amount and note are read when clicked, so the lambda needs rebuilding only when scope or
        // container changes.
        val onClick = remember(scope, container) {
            {
                val amt = Money.parse(amount.value)
                // Zero, negative or unparseable amounts and blank notes do nothing and show no
                // message.
                if (!saving.value && amt != null && !(amt <= 0.0) && note.value.isNotBlank()) {
                    saving.value = true
                    scope.launch {
                        try {
                            container.expenses.add(amt, note.value)
                            rows.value = container.expenses.recent()
                            // Fields clear only after the add and the refresh, so a failed save
                            // keeps the entry.
                            amount.value = ""
                            note.value = ""
                        } finally {
                            saving.value = false
                        }
                    }
                }
            }
        }
        Button(onClick = onClick) { Text("Add expense") }
    }
}
