/*
 * Renders the Cash-up dialog's Save button, which persists one Cashup record when tapped and then
 * reports and closes. The figures passed as plain Doubles are fixed when the button is built,
 * while cash sales, expense total and note are read from their states at tap time. The save, the
 * message and the dismissal run in that order inside one coroutine launched in the caller's scope.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.Cashup
import alvizo.pewang.company.data.Ids

// The save-and-dismiss button of the Cash-up dialog. Persists a Cashup with the
// opening amount, cash sales, expenses, expected/counted amounts, difference and
// optional note, reports the success message, then closes the dialog via onDismiss.
internal class CashupSaveButton(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val openAmt: Double,
    private val expected: Double,
    private val countedAmt: Double,
    private val diff: Double,
    private val onMessage: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val cashSales: MutableState<Double>,
    private val expenseTotal: MutableState<Double>,
    private val note: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        // The keys rebuild the click lambda when a fixed figure or callback changes; the states
        // need no key because they are read when the lambda runs.
        val onClick = remember<() -> Unit>(scope, container, openAmt, expected, countedAmt, diff, onMessage, onDismiss) {
            {
                scope.launch {
                // A blank note such as "  " is stored as null.
                container.cashups.save(
                    Cashup(
                        id = Ids.makeId("cashup"),
                        createdAt = Ids.nowIso(),
                        openingFloat = openAmt,
                        cashSales = cashSales.value,
                        expenses = expenseTotal.value,
                        expectedCash = expected,
                        countedCash = countedAmt,
                        difference = diff,
                        note = note.value.ifBlank { null },
                    ),
                )
                // Runs only after save returns normally, so a throwing save skips both the message
                // and the dismissal.
                onMessage("Cash up saved on this phone.")
                onDismiss()
                }
            }
        }
        Button(onClick = onClick) { Text("Save") }
    }
}
