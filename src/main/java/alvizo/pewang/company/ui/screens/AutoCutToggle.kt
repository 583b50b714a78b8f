/*
 * Writes the inverse of the observed auto-cut flag to the printer, so true sends false.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.State
import alvizo.pewang.company.printing.BluetoothPrinterManager

// Flips the printer's auto-cut setting.
internal suspend fun toggleAutoCut(
    printer: BluetoothPrinterManager,
    autoCutEnabled: State<Boolean>
) {
    printer.setAutoCut(!autoCutEnabled.value)
}
