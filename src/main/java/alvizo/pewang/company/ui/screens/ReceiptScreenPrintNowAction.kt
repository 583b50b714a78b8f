/*
 * Bundles a sale, coroutine scope, container, shop name and four print states into a () -> Unit,
 * so a button can trigger printNow without holding those values itself.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.printing.BluetoothPrinterManager

internal class ReceiptScreenPrintNowAction(
    private val sale: SaleRecord,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val shopName: String,
    private val printing: MutableState<Boolean>,
    private val printerState: State<BluetoothPrinterManager.PrinterState>,
    private val printStatus: MutableState<String>,
    private val printSucceeded: MutableState<Boolean>) : () -> Unit {
  /**
   * Every call forwards the eight captured values to printNow unchanged and in constructor order.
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
