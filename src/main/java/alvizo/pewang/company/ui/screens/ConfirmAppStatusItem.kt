/*
 * Shows a read-only status card for the Confirm App setup, choosing its wording from isReady on
 * the shared ConfirmConfig state.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import alvizo.pewang.company.data.ConfirmConfig

class ConfirmAppStatusItem(
    private val confirmCfg: MutableState<ConfirmConfig>,
) {
    /**
     * Reading confirmCfg.value here subscribes this composable, so setting a new ConfirmConfig
     * redraws the card. With isReady true it shows the ready title and inbox note. With isReady
     * false it shows the not-set title and asks the user to contact Admin.
     */
    @Composable
    operator fun invoke(receiver: LazyItemScope) {
        // Title and subtitle each read isReady separately. Both must stay in step.
        SettingCard(
            icon = Icons.Outlined.Wifi,
            title = if (confirmCfg.value.isReady) "Confirm App is ready" else "Confirm App is not set",
            subtitle =
                if (confirmCfg.value.isReady) {
                    "M-Pesa inbox is available at checkout. Only Admin can change the keys."
                } else {
                    "Ask Admin to add the Confirm App client code and key so M-Pesa payments appear at checkout."
                },
        )
    }
}
