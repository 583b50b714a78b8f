/*
 * Renders the M-Pesa payment card of the checkout screen, reading and writing all its state
 * through CheckoutViewModel and keeping none of its own. A header row can refresh the inbox, and
 * each existing claim is listed with a remove button. Inbox payments whose code is not yet claimed
 * are offered as one-tap buttons. Below them, a code and an amount can be typed and added by hand.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.util.Locale

import alvizo.pewang.company.data.Money
import alvizo.pewang.company.ui.IconWell
import alvizo.pewang.company.ui.theme.Orange

/**
 * total is passed on to the view model when a payment is attached or a code is added; remaining is
 * used only as the amount field's placeholder.
 */
@Composable
internal fun ColumnScope.MpesaCardContent(
    vm: CheckoutViewModel,
    total: Double,
    remaining: Double,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconWell(
                icon = Icons.Outlined.PhoneAndroid,
                size = 32.dp,
                iconSize = 18.dp,
                background = MaterialTheme.colorScheme.surface,
                tint = Orange
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("M-Pesa", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1.0f))
            // Asks the view model to reload its inbox; the payment buttons further down are
            // derived from vm.inbox each time this card is composed.
            IconButton(onClick = { vm.refreshInbox() }) {
                Icon(Icons.Outlined.Refresh, contentDescription = null)
            }
        }

        if (vm.claims.isNotEmpty()) {
            for (c in vm.claims) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // listOfNotNull drops a null code, leaving just the formatted amount;
                    // otherwise the code and amount are joined by a spaced middle dot.
                    Text(
                        text = listOfNotNull(c.code, Money.formatKes(c.amount)).joinToString("  \u00B7  "),
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1.0f)
                    )
                    // Removal is keyed by the claim's code, not by its position in the list.
                    IconButton(onClick = { vm.removeClaim(c.code) }) {
                        Icon(Icons.Outlined.Close, contentDescription = null)
                    }
                }
            }
        }

        // Inbox payments whose code has not been claimed yet
        val free = vm.inbox.filter { payment ->
            vm.claims.none { c -> c.code.equals(payment.mpesaCode, ignoreCase = true) }
        }

        // Branch order matters: missing Confirm App keys win over everything else. The spinner and
        // the error show only when no unclaimed payment exists, so with inboxBusy true and two
        // free payments the two buttons still appear.
        if (!vm.confirmCfg.isReady) {
            Text("Type the M-Pesa code, or add Confirm App keys in Settings.", style = MaterialTheme.typography.bodySmall)
        } else if (vm.inboxBusy && free.isEmpty()) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else if (vm.inboxError != null && free.isEmpty()) {
            // inboxError is read again here as a property, so the null check above does not narrow
            // it and the fallback is needed.
            Text(vm.inboxError ?: "", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        } else if (free.isEmpty()) {
            Text("No live M-Pesa yet. Type the code below.", style = MaterialTheme.typography.bodySmall)
        } else {
            // At most three unclaimed payments get buttons; with five free, only the first three
            // in inbox order are shown.
            for (payment in free.take(3)) {
                OutlinedButton(onClick = { vm.attachInbox(payment, total) }, modifier = Modifier.fillMaxWidth()) {
                    Text(payment.mpesaCode)
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedTextField(
                value = vm.mpesaCodeText,
                onValueChange = { vm.mpesaCodeText = it.uppercase(Locale.ROOT) },
                modifier = Modifier.weight(1.3f),
                label = { Text("M-Pesa code") },
                placeholder = { Text("Code") },
                singleLine = true
            )
            // The amount is stored as raw text; the Number keyboard type is only a hint to the
            // soft keyboard.
            OutlinedTextField(
                value = vm.mpesaAmountText,
                onValueChange = { vm.mpesaAmountText = it },
                modifier = Modifier.weight(1.0f),
                label = { Text("Amount") },
                placeholder = { Text("%.0f".format(remaining)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        }
        OutlinedButton(
            onClick = { vm.addTypedCode(total) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Add code")
        }
    }
}
