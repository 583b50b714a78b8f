/*
 * Adapts a done callback into a composable close icon button; the instance is called like a
 * composable function through its operator invoke, and clicks go straight to onDone.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ReceiptScreenDoneIconButton(private val onDone: () -> Unit) {
  @Composable
  public operator fun invoke() {
    IconButton(onClick = onDone) {
      Icon(imageVector = Icons.Outlined.Close, contentDescription = "Close")
    }
  }
}
