package alvizo.pewang.company.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsSignInScreenKt1 {

  /** Title slot of the sign-in top bar. */
  @Composable
  operator fun invoke() {
    Text("Sign in", fontWeight = FontWeight.SemiBold)
  }
}
