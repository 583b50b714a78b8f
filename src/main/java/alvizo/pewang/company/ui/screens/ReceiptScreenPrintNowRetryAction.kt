/*
 * Acts as a retry action by capturing the same eight inputs as ReceiptScreenPrintNowAction and
 * exposing them as a () -> Unit.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.printing.BluetoothPrinterManager

internal class ReceiptScreenPrintNowRetryAction(
    private val sale: SaleRecord,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val shopName: String,
    private val printing: MutableState<Boolean>,
    private val printerState: State<BluetoothPrinterManager.PrinterState>,
    private val printStatus: MutableState<String>,
    private val printSucceeded: MutableState<Boolean>) : () -> Unit {
  /**
   * Each invocation calls printNow with the original sale and the same state objects, so a retry
   * shares printing, printStatus and printSucceeded with the first attempt.
   */
  public override fun invoke() {
    printNow(
      sale,
      scope,
      container,
      shopName,
      printing,
      printerState,
      printStatus,
      printSucceeded
    )
  }
}
