/*
 * Draws the content row for a reprint button, reading the shared printing flag so the label
 * follows the print state.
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
import androidx.compose.ui.unit.dp

internal class ReceiptScreenPrintAgainContent(private val printing: MutableState<Boolean>) {
  @Composable
  public operator fun invoke(outlinedButtonScope: RowScope) {
    Icon(imageVector = Icons.Outlined.Print, contentDescription = null)
    // Padding on an empty Spacer gives a fixed 6dp gap between the icon and the text.
    Spacer(modifier = Modifier.padding(start = 6.dp))
    // Reading printing.value here makes the label recompose whenever that state flips.
    Text(text = if (printing.value) "Printing..." else "Print again")
  }
}
