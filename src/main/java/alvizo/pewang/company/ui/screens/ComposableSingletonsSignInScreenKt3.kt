package alvizo.pewang.company.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSignInScreenKt3 {

  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke() {
    // Slot contents come from lambda_1 and lambda_2.
    TopAppBar(
      title = ComposableSingletonsSignInScreenKt.lambda_1,
      navigationIcon = ComposableSingletonsSignInScreenKt.lambda_2,
      colors =
        TopAppBarDefaults.topAppBarColors(
          containerColor = MaterialTheme.colorScheme.primary,
          navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
          titleContentColor = MaterialTheme.colorScheme.onPrimary,
        ),
    )
  }
}
