/*
 * Draws the content of the main print button: a print icon, a 6dp gap, and a semibold label that
 * swaps to Printing... while the shared printing flag is true.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ReceiptScreenPrintReceiptContent(private val printing: MutableState<Boolean>) {
  @Composable
  public operator fun invoke(buttonScope: RowScope) {
    // The icon has no content description because the label beside it already names the action.
    Icon(imageVector = Icons.Outlined.Print, contentDescription = null)
    Spacer(modifier = Modifier.padding(start = 6.dp))
    Text(
      text = if (printing.value) "Printing..." else "Print receipt",
      fontWeight = FontWeight.SemiBold
    )
  }
}
