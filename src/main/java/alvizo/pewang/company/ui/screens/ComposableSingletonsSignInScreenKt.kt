package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.Composable

/**
 * Each lambda is built once and shared; lambda_3 renders the top app bar.
 */
object ComposableSingletonsSignInScreenKt {
  internal val lambda_1: @Composable () -> Unit = { ComposableSingletonsSignInScreenKt1.invoke() }
  internal val lambda_2: @Composable () -> Unit = { ComposableSingletonsSignInScreenKt2.invoke() }
  internal val lambda_3: @Composable () -> Unit = { ComposableSingletonsSignInScreenKt3.invoke() }
}
