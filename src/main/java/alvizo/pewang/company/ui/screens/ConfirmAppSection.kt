/*
 * Renders the settings card for linking the M-Pesa confirm app: a status line, inputs for a client
 * code and an integration key, and a button that starts confirmation. All values live in
 * MutableState holders passed in by the caller, so typing writes straight into shared state.
 * Pressing the button marks the section busy and hands every holder to runConfirmation in a
 * coroutine on the supplied scope.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.ConfirmConfig

/**
 * Holds no state of its own; each constructor argument is a holder owned by the caller, so changes
 * made here are seen by anything else holding the same references.
 */
internal class ConfirmAppSection(
    private val confirmCfg: MutableState<ConfirmConfig>,
    private val clientCode: MutableState<String>,
    private val integrationKey: MutableState<String>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val confirmBusy: MutableState<Boolean>,
    private val message: MutableState<String>,
) {

    /**
     * Called inside the caller's ColumnScope, but wraps everything in its own padded Column with
     * 10 dp gaps between the header, the two fields and the button row.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Wifi,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Column(
                    modifier = Modifier
                        .padding(start = 14.dp)
                ) {
                    Text(
                        "Confirm App (M-Pesa)",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The status text reads only confirmCfg.isReady, so it reflects that
                    // configuration rather than what is currently typed. Editing the fields alone
                    // does not change it.
                    val detail =
                        if (confirmCfg.value.isReady) "Connected. Checkout can attach live payments."
                        else "Add the client code and key so M-Pesa payments appear at checkout."
                    Text(
                        detail,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Each keystroke replaces clientCode.value with the full, untrimmed field text. Blank
            // input is checked only by the button's enabled rule.
            OutlinedTextField(
                value = clientCode.value,
                onValueChange = { clientCode.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Client code") },
                singleLine = true
            )
            // The key is masked on screen by PasswordVisualTransformation, but the holder keeps
            // the plain text that is passed to runConfirmation.
            OutlinedTextField(
                value = integrationKey.value,
                onValueChange = { integrationKey.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Integration key") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(
                    onClick = {
                        confirmBusy.value = true
                        scope.launch {
                            runConfirmation(
                                container = container,
                                clientCode = clientCode,
                                integrationKey = integrationKey,
                                confirmCfg = confirmCfg,
                                message = message,
                                confirmBusy = confirmBusy
                            )
                        }
                    },
                    enabled = !confirmBusy.value &&
                            clientCode.value.isNotBlank() && integrationKey.value.isNotBlank(),
                    content = { ConfirmButtonLabel(busy = confirmBusy.value) }
                )
            }
        }
    }
}
