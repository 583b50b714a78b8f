/*
 * Wraps the Confirm App settings editor in a full-width card with 16 dp rounded corners and the
 * theme's surface colour, for use as a lazy-list item. The constructor takes the config, code and
 * key states, the busy flag, the message, the coroutine scope and the container once. The card
 * body lambda is built at construction and hands all of them to ConfirmAppSettingsContent, which
 * receives the same holders the caller owns.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.ConfirmConfig

/**
 * Lazy-list item content: the caller invokes it with its LazyItemScope, which is not used. The
 * state holders themselves are passed on, not their current values.
 */
class ConfirmAppSettingsItem(
    private val confirmCfg: MutableState<ConfirmConfig>,
    private val clientCode: MutableState<String>,
    private val integrationKey: MutableState<String>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val confirmBusy: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    // Card body: Confirm App client code and key editing
    private val content: @Composable ColumnScope.() -> Unit = {
        ConfirmAppSettingsContent(
            confirmCfg,
            clientCode,
            integrationKey,
            scope,
            container,
            confirmBusy,
            message,
        )
    }

    /**
     * Each call, whatever LazyItemScope it gets, draws the same card, because content is the
     * lambda stored at construction and is not rebuilt on recomposition.
     */
    @Composable
    operator fun invoke(receiver: LazyItemScope) {
        // The card's colours come from MaterialTheme at call time, so a theme change reaches the
        // card while the body lambda stays the same.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors =
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            content = content,
        )
    }
}
