package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSignInScreenKt2 {

  /** Navigation-icon slot of the sign-in top bar: a lock, since it captures no callback. */
  @Composable
  operator fun invoke() {
    Icon(Icons.Outlined.Lock, contentDescription = null, modifier = Modifier.padding(horizontal = 12.dp))
  }
}
