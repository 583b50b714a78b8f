/*
 * Renders the share controls for one completed sale: a WhatsApp PDF share, a text-message option
 * and a general PDF share. Both PDF buttons use the same pattern: they guard against repeat taps,
 * raise the caller's busy flag and run ReceiptShare.sharePdf in a coroutine. When the share
 * finishes, they report the result text through onStatus and lower the flag again. The Text button
 * opens a dialog that collects a phone number and passes it to ReceiptShare.sendSms. The busy flag
 * belongs to the caller and is shared by all three buttons, so one running share disables the
 * others.
 */
package alvizo.pewang.company.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.printing.ReceiptShare

/**
 * The caller owns busy and must feed each onBusyChange value back in as busy; otherwise the
 * buttons never disable and the labels never change.
 */
@Composable
fun ReceiptShareRow(
    sale: SaleRecord,
    container: AppContainer,
    onStatus: (String) -> Unit,
    busy: Boolean,
    onBusyChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only toggles the dialog; the Text button sets it and every dialog exit clears it.
    var showSms by remember { mutableStateOf(false) }
    // The store's names go into every PDF share. The SMS path gets only the store name.
    val storeName = container.store.context?.businessName.orEmpty()
    val locationName = container.store.context?.locationName.orEmpty()
    // Set at the tap itself, so a second tap before recomposition passes the new busy value sees it.
    var starting by remember { mutableStateOf(false) }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The busy and starting checks in onClick catch a second tap that lands before
        // recomposition disables the button.
        OutlinedButton(
            onClick = {
                if (busy || starting) return@OutlinedButton
                starting = true
                onBusyChange(true)
                scope.launch {
                    // Passing true narrows the share to WhatsApp. A failed Result becomes a status
                    // message through the exception text, or the fixed fallback when that text is
                    // null.
                    val result = ReceiptShare.sharePdf(context, sale, storeName, locationName, whatsappOnly = true)
                    onStatus(result.getOrElse { it.message ?: "Could not share the receipt." })
                    // The caller's flag is cleared before the local one, so both are false by the
                    // time another tap can pass the guard.
                    onBusyChange(false)
                    starting = false
                }
            },
            enabled = !busy,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(14.dp),
        ) {
            Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null)
            Spacer(Modifier.padding(start = 4.dp))
            // Because busy is shared, this label also shows "..." while the full-width PDF share
            // is running.
            Text(if (busy) "..." else "WhatsApp", maxLines = 1, style = MaterialTheme.typography.labelLarge)
        }
        // Opening the dialog does not set busy, since sending happens only from the dialog's
        // confirm button.
        OutlinedButton(
            onClick = { showSms = true },
            enabled = !busy,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(14.dp),
        ) {
            Icon(Icons.Outlined.Sms, contentDescription = null)
            Spacer(Modifier.padding(start = 4.dp))
            Text("Text", style = MaterialTheme.typography.labelLarge)
        }
    }
    Spacer(Modifier.height(10.dp))
    // Same guard, busy handling and status reporting as the WhatsApp button, but with whatsappOnly
    // false, which leaves the target open.
    OutlinedButton(
        onClick = {
            if (busy || starting) return@OutlinedButton
            starting = true
            onBusyChange(true)
            scope.launch {
                val result = ReceiptShare.sharePdf(context, sale, storeName, locationName, whatsappOnly = false)
                onStatus(result.getOrElse { it.message ?: "Could not share the receipt." })
                onBusyChange(false)
                starting = false
            }
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    ) {
        Icon(Icons.Outlined.PictureAsPdf, contentDescription = null)
        Spacer(Modifier.padding(start = 6.dp))
        Text(if (busy) "Preparing PDF..." else "Share PDF", fontWeight = FontWeight.SemiBold)
    }

    // The phone and error state are remembered inside this branch, so both are dropped when the
    // dialog closes and start empty the next time it opens.
    if (showSms) {
        var phone by remember { mutableStateOf("") }
        var localError by remember { mutableStateOf<String?>(null) }
        // The confirm action calls sendSms directly without a coroutine or busy flag. On success
        // it reports the status and closes the dialog. On failure it keeps the dialog open and
        // shows the exception message, and a failure whose message is null shows no error text.
        AlertDialog(
            onDismissRequest = { showSms = false },
            title = { Text("Text the receipt") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Enter the customer phone number. The message is a short receipt summary.")
                    // Each edit clears any earlier error, so a message shown after a failed send
                    // disappears once the number is changed.
                    OutlinedTextField(
                        value = phone,
                        onValueChange = {
                            phone = it
                            localError = null
                        },
                        label = { Text("Phone number") },
                        placeholder = { Text("+254…") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Drawn in the theme's error colour below the field, only while an error is
                    // set.
                    localError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    val r = ReceiptShare.sendSms(context, sale, storeName, phone)
                    r.onSuccess { onStatus(it); showSms = false }
                    r.onFailure { localError = it.message }
                }) { Text("Open Messages") }
            },
            dismissButton = {
                TextButton(onClick = { showSms = false }) { Text("Cancel") }
            },
        )
    }
}
