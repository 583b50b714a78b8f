/*
 * Shows the checkout for the shared cart and works out how far the sale is paid, from M-Pesa money
 * the view model tracks plus cash the cashier types in. The cart lives in CartHolder.cart: the
 * screen reads it as state, and the discount and phone fields write edited copies back to it,
 * which redraws the screen. Payment figures come from CheckoutViewModel on each composition. A
 * coroutine refreshes the view model's inbox for as long as the screen is shown. The bottom bar
 * turns the same figures into a progress bar, a paid and change-or-need line, and a Confirm button
 * that only enables once the total is covered.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.ui.CartHolder
import alvizo.pewang.company.ui.posBottomBarInsets
import alvizo.pewang.company.ui.theme.Forest
import alvizo.pewang.company.ui.theme.Orange
import alvizo.pewang.company.ui.theme.OrangeMist

/**
 * Checkout: cart summary, editable discount and customer phone, payment cards and a bottom bar
 * with the payment progress and the confirm button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutScreen(
    container: AppContainer,
    onCancel: () -> Unit,
    onCompleted: () -> Unit,
) {
    // The factory lambda runs only when this view model owner has no CheckoutViewModel yet, so the
    // container is captured at first creation and recompositions reuse that instance.
    val vm: CheckoutViewModel = viewModel { CheckoutViewModel(container) }
    val cart by CartHolder.cart.collectAsState()
    val total = cart.total

    // derived payment figures.
    val mpesaPaid = vm.mpesaPaid
    // Paid adds the M-Pesa amount to the cash the view model applies against this total. Remaining
    // is clamped at zero. Example: total 1000, M-Pesa 600 and cash 300 give paid 900 and remaining
    // 100; with cash 500, paid is 1100 and remaining is 0 rather than -100.
    val cashApplied = vm.cashApplied(total)
    val paid = mpesaPaid + cashApplied
    val remaining = (total - paid).coerceAtLeast(0.0)
    // Change and the covered flag come from the view model for the same total, so the bar colour,
    // the change line and the Confirm button all follow one rule.
    val changeDue = vm.changeDue(total)
    val covered = vm.covered(total)

    // poll the inbox: every 3s while money is owed, otherwise every 8s. The loop reads the balance of
    // the latest composition.
    val owed by rememberUpdatedState(remaining)
    // The Unit key starts the loop once when the screen enters composition and cancels it when the
    // screen leaves. The first refresh passes true and every later one passes false. Because owed
    // comes from rememberUpdatedState, the delay picks up the latest balance without restarting
    // the effect. A balance of 0.001 or less counts as nothing owed and takes the slower 8s
    // interval.
    LaunchedEffect(Unit) {
        vm.refreshInbox(true)
        while (true) {
            delay(if (owed > 0.001) 3_000L else 8_000L)
            vm.refreshInbox(false)
        }
    }

    // paid share of the total (0..1), animated.
    val target = if (total <= 0.0) 0f else (paid / total).toFloat().coerceIn(0f, 1f)
    val barFraction by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = 350),
        label = "paid",
    )
    // Colour follows covered rather than remaining, so the bar turns Forest exactly when Confirm
    // can enable.
    val barColor by animateColorAsState(
        targetValue = if (covered) Forest else Orange,
        animationSpec = tween(durationMillis = 250),
        label = "bar",
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Checkout") },
                navigationIcon = {
                    IconButton(onClick = onCancel) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
        bottomBar = {
            Column(
                modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).posBottomBarInsets().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // payment progress bar.
                Box(
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(99.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                ) {
                    // The fill's width is the animated fraction of the track's width, drawn over
                    // the surfaceVariant track.
                    Box(
                        Modifier.fillMaxWidth(barFraction).height(4.dp).clip(RoundedCornerShape(99.dp)).background(barColor),
                    )
                }
                // the always-visible "paid · change / need" line.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Paid ${Money.formatKes(paid)}", fontWeight = FontWeight.SemiBold)
                    // Shows the change due when the total is covered, otherwise the clamped amount
                    // still needed.
                    Text(
                        if (covered) "Change ${Money.formatKes(changeDue)}" else "Need ${Money.formatKes(remaining)}",
                        color = if (covered) Forest else MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Any error message from the view model appears just above the button.
                vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // Confirm stays disabled while a confirmation is processing, which blocks a second
                // tap. It also stays disabled for an empty cart or an uncovered total.
                val confirmEnabled = !vm.processing && cart.lines.isNotEmpty() && covered
                Button(
                    onClick = {
                        vm.confirm(onCompleted)
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    enabled = confirmEnabled,
                ) { Text(if (vm.processing) "Processing..." else "Confirm") }
            }
        },
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // first three cart lines, then the total and the editable discount/phone.
            val hiddenCount = (cart.lines.size - 3).coerceAtLeast(0)
            // Only the first three lines are listed. With five lines, three show and hiddenCount
            // is 2, giving "+2 more". With two lines, hiddenCount is 0 and no label appears.
            cart.lines.take(3).forEach { line ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        "${line.qty} x ${line.product.itemName()}",
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        Money.formatKes(line.lineTotal),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            if (hiddenCount > 0) {
                Text(
                    "+$hiddenCount more",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "Total ${Money.formatKes(total)}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A zero discount shows as an empty field. A positive one shows only its whole
                // part through toInt, so 12.5 reads as 12. Input is run through Money.parse; a
                // null result becomes 0.0 and negatives are raised to 0.0. Each edit writes a copy
                // of the cart read in this composition back into CartHolder.
                OutlinedTextField(
                    value = if (cart.discountKes > 0) cart.discountKes.toInt().toString() else "",
                    onValueChange = { v: String -> CartHolder.cart.value = cart.copy(discountKes = Money.parse(v)?.coerceAtLeast(0.0) ?: 0.0) },
                    label = { Text("Discount (KES)") },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // Blank input is stored as a null phone, and orEmpty shows a null phone as an
                // empty field.
                OutlinedTextField(
                    value = cart.customerPhone.orEmpty(),
                    onValueChange = { v: String -> CartHolder.cart.value = cart.copy(customerPhone = v.ifBlank { null }) },
                    label = { Text("Customer phone") },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
            }

            // ── M-Pesa card ───────────────────────────────────────────────────────────────────
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            ) {
                // The M-Pesa content receives the clamped remaining balance as well as the total.
                MpesaCardContent(vm, total, remaining)
                Column(Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Counts only the M-Pesa share, not cash.
                    Text("Received ${Money.formatKes(mpesaPaid)} of ${Money.formatKes(total)}")
                }
            }

            // ── remaining-balance card ────────────────────────────────────────────────────────
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = OrangeMist),
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Cash", fontWeight = FontWeight.SemiBold)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The raw cash text is kept on the view model, which turns it into the
                        // applied amount through cashApplied.
                        OutlinedTextField(
                            value = vm.cashText,
                            onValueChange = { v: String -> vm.cashText = v },
                            label = { Text("Cash received") },
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        // Asks the view model to set the cash entry to match the cart total.
                        OutlinedButton(onClick = { vm.setCashExact(total) }) { Text("Exact") }
                    }
                    // Uses the same cashApplied figure that feeds paid above, so this card and the
                    // bottom bar agree.
                    Text("Applied ${Money.formatKes(vm.cashApplied(total))}")
                    Text("Remaining ${Money.formatKes(remaining)}")
                }
            }
        }
    }

}
