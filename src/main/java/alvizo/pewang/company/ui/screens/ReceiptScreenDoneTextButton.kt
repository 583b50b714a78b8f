/*
 * Holds a done callback and renders it as a text button labelled Done; calling the instance with a
 * RowScope draws the button.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ReceiptScreenDoneTextButton(private val onDone: () -> Unit) {
  // Action slot content of the top app bar.
  @Composable
  public operator fun invoke(topAppBarScope: RowScope) {
    TextButton(onClick = onDone) {
      Text(text = "Done")
    }
  }
}
