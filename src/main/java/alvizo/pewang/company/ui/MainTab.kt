/*
 * Lists the bottom navigation destinations in declaration order, each pairing a navigation route
 * string with a label and an outlined icon. Routes differ from labels: Sales uses "history" and
 * Reports uses "dashboard", so a lookup by route and a lookup by label are not interchangeable.
 */
package alvizo.pewang.company.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Bottom navigation destinations. */
enum class MainTab(val route: String, val label: String, val icon: ImageVector) {
    Till("pos", "Till", Icons.Outlined.PointOfSale),
    Sales("history", "Sales", Icons.Outlined.ReceiptLong),
    Stock("inventory", "Stock", Icons.Outlined.Inventory2),
    Reports("dashboard", "Reports", Icons.Outlined.Insights),
    Settings("settings", "Settings", Icons.Outlined.Settings),
}
