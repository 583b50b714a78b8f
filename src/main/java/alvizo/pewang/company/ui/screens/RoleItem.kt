/*
 * Shows a read-only card that tells the cashier whether they may change prices, choosing both
 * texts from canManage.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import alvizo.pewang.company.data.Roles

@Composable
fun LazyItemScope.RoleItem(canManage: Boolean, cashierRole: State<String?>) {
    // No actionLabel or onClick is passed, so this card offers no action. The role label comes
    // from Roles.label on a role that may be null.
    SettingCard(
        icon = Icons.Outlined.Lock,
        title = if (canManage) "You can change prices" else "Cashiers cannot change prices",
        subtitle =
            if (canManage) {
                "As ${Roles.label(cashierRole.value)} you can add SKUs, change prices, and adjust stock from the Stock screen."
            } else {
                "Sell from the till. Ask Admin or Manager to change a price, add a SKU, or adjust stock."
            }
    )
}
