/*
 * Holds the state of a point-of-sale checkout: the cash the cashier typed, M-Pesa payments
 * attached from a confirmation inbox or by typed code, and the busy and error flags that Compose
 * observes. The balance helpers work out applied cash, the remaining amount and change from the
 * current claims and cash text, against a total the caller passes in. confirm reads the shared
 * cart and builds payment splits from that state. It then commits the sale through the container,
 * publishes the result to CartHolder, clears the cart and starts an admin notification.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.ceil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CartLine
import alvizo.pewang.company.data.ClaimedMpesa
import alvizo.pewang.company.data.ConfirmConfig
import alvizo.pewang.company.data.ConfirmPayment
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.PaymentSplit
import alvizo.pewang.company.data.Payments
import alvizo.pewang.company.ui.CartHolder
import alvizo.pewang.company.data.CartState

class CheckoutViewModel(private val container: AppContainer) : ViewModel() {
    var cashText by mutableStateOf("")
    var processing by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    // ── M-Pesa confirmation ──────────────────────────────────────────────
    var confirmCfg by mutableStateOf(ConfirmConfig())
    var inbox by mutableStateOf<List<ConfirmPayment>>(emptyList())
    var inboxBusy by mutableStateOf(false)
    var inboxError by mutableStateOf<String?>(null)
    /** M-Pesa legs the cashier has attached to this sale. */
    var claims by mutableStateOf<List<ClaimedMpesa>>(emptyList())
    var mpesaCodeText by mutableStateOf("")
    var mpesaAmountText by mutableStateOf("")

    init {
        // The load is asynchronous, so confirmCfg keeps a default ConfirmConfig until it returns;
        // refreshInbox loads it again anyway.
        viewModelScope.launch { confirmCfg = container.confirmPrefs.load() }
    }

    /** Sum of attached M-Pesa claims. */
    val mpesaPaid: Double get() = claims.sumOf { it.amount }

    /**
     * Blank or unparseable cash counts as 0. Example: total 500, M-Pesa 300, cash 250 gives
     * cashApplied min(250, 200) = 200, remaining 0 and changeDue 50.
     */
    fun cashReceived(): Double = (Money.parse(cashText) ?: 0.0).coerceAtLeast(0.0)

    /** Still to be covered: total − M-Pesa − cash-applied. */
    fun remaining(total: Double) =
        (total - mpesaPaid - cashApplied(total)).coerceAtLeast(0.0)

    /** Cash counted toward the sale — capped to what's left after M-Pesa. */
    fun cashApplied(total: Double) =
        minOf(cashReceived(), (total - mpesaPaid).coerceAtLeast(0.0))

    /** Change is only due on cash typed beyond what's owed (M-Pesa exact-only). */
    fun changeDue(total: Double) = (cashReceived() - cashApplied(total)).coerceAtLeast(0.0)

    /**
     * The 0.001 tolerance absorbs floating-point sums that fall a hair short of the total.
     */
    fun covered(total: Double) = mpesaPaid + cashApplied(total) + 0.001 >= total

    fun setCashExact(total: Double) {
        // Rounded up to whole shillings, so 349.5 owed is entered as "350" and covers the sale.
        cashText = ceil((total - mpesaPaid).coerceAtLeast(0.0)).toInt().toString()
        error = null
    }

    // ── M-Pesa attach ────────────────────────────────────────────────────

    /** Attach a parsed payment from the confirmation inbox.
     *  Capped to what's actually still owed, so a big payment can't overshoot. */
    fun attachInbox(pay: ConfirmPayment, total: Double) {
        // A code that is already attached is silently ignored, with no error.
        if (claims.any { it.code.equals(pay.mpesaCode, ignoreCase = true) }) return
        // This also subtracts applied cash, so an inbox payment only fills the gap the typed cash
        // leaves; with 500 owed and 500 cash typed, it is refused.
        val remaining = (total - mpesaPaid - cashApplied(total)).coerceAtLeast(0.0)
        if (remaining <= 0.001) {
            error = "The sale is already covered."
            return
        }
        // A payment of 1000 against 400 still owed attaches as 400.
        claims = claims + ClaimedMpesa(
            code = pay.mpesaCode,
            amount = minOf(pay.remainingKes.toDouble(), remaining),
            senderName = pay.senderName,
        )
        mpesaCodeText = ""
        error = null
    }

    fun addTypedCode(total: Double) {
        val code = mpesaCodeText.trim().uppercase()
        if (code.length < 8) {
            error = "Enter the full M-Pesa code."
            return
        }
        if (claims.any { it.code.equals(code, ignoreCase = true) }) {
            error = "That M-Pesa is already attached."
            return
        }
        // Unlike attachInbox, cash already typed is not subtracted here. The typed M-Pesa can
        // cover everything left after earlier claims, and cashApplied then shrinks, with the
        // surplus cash becoming change.
        val remaining = (total - mpesaPaid).coerceAtLeast(0.0)
        if (remaining <= 0.001) {
            error = "The sale is already covered."
            return
        }
        // Blank amount means "all of what's left".
        val typed = Money.parse(mpesaAmountText) ?: remaining
        // A parse failure falls back to the remaining amount, so only a parsed zero or negative
        // value reaches this error.
        if (typed <= 0.001) {
            error = "Enter how much this M-Pesa covers."
            return
        }
        claims = claims + ClaimedMpesa(code, amount = minOf(typed, remaining), senderName = null)
        mpesaCodeText = ""
        mpesaAmountText = ""
        error = null
    }

    /**
     * The amounts of the remaining claims are not readjusted after a removal.
     */
    fun removeClaim(code: String) {
        claims = claims.filterNot { it.code.equals(code, ignoreCase = true) }
    }

    /**
     * Passing showBusy = false refreshes without the spinner; inboxBusy is still cleared at the
     * end.
     */
    fun refreshInbox(showBusy: Boolean = true) {
        viewModelScope.launch {
            if (showBusy) inboxBusy = true
            inboxError = null
            confirmCfg = container.confirmPrefs.load()
            // An unready config leaves the previous inbox contents and sets no error.
            if (!confirmCfg.isReady) {
                inboxBusy = false
                return@launch
            }
            container.confirmApp.live(confirmCfg)
                .onSuccess { inbox = it }
                .onFailure { inboxError = it.message }
            inboxBusy = false
        }
    }

    fun confirm(onDone: () -> Unit) {
        // The cart comes from the shared CartHolder; an empty cart returns without an error.
        val cart = CartHolder.cart.value
        if (cart.lines.isEmpty()) return
        val total = cart.total

        val mpesaSplits = claims.map {
            PaymentSplit("mpesa", it.amount, it.code)
        }
        val cashApplied = cashApplied(total)
        val cashReceived = cashReceived()

        // The full cash received is counted here, so any overpayment passes this check and becomes
        // change.
        if (mpesaPaid + cashReceived + 0.001 < total) {
            error = "Add cash or M-Pesa until the remaining amount is zero."
            return
        }
        // Only applied cash is recorded, so change is not part of the payment reference: 300
        // M-Pesa plus 250 cash on 500 gives splits of 300 M-Pesa and 200 cash.
        val splits = mpesaSplits + buildList {
            if (cashApplied > 0.001) add(PaymentSplit("cash", cashApplied))
        }
        // This is reached only with no claims and no applied cash, for example when the total is
        // zero.
        if (splits.isEmpty()) {
            error = "Add a payment first."
            return
        }
        processing = true
        error = null

        // Stock left per product after this sale, for the admin alert.
        val lines = cart.lines
        // Computed from the cart before the coroutine starts; if two lines share a product id, the
        // later line wins.
        val stockLeft = lines.associate { line: CartLine ->
            line.product.id to (line.product.stock - line.qty).coerceAtLeast(0)
        }

        viewModelScope.launch {
            runCatching {
                val store = container.store.require()
                // A missing cashier id becomes an empty string.
                val cashierId = container.sessionStore.activeCashierIdFlow.first().orEmpty()
                val cashier = container.sessionStore.activeCashierNameFlow.first()

                // amountTendered includes the cash that comes back as change.
                val sale = container.sales.commit(
                    store = store,
                    cashierId = cashierId,
                    cashierName = cashier,
                    cart = cart,
                    paymentMethod = Payments.methodOf(splits),
                    amountTendered = mpesaPaid + cashReceived,
                    paymentReference = Payments.encode(splits),
                    claims = claims,
                    sendReceiptSms = !cart.customerPhone.isNullOrBlank(),
                    confirm = container.confirmApp,
                    confirmCfg = confirmCfg,
                )
                // changeDue is read from cashText at the moment the commit finishes.
                sale.copy(changeDue = changeDue(total), payments = splits)
            }.onSuccess { sale ->
                CartHolder.lastSale = sale
                // The cart is reset only after a successful commit, so a failure leaves it intact
                // for a retry.
                CartHolder.cart.value = CartState() // new sale starts empty
                processing = false

                // The notification runs in its own coroutine and its failures are swallowed. It
                // can neither delay onDone nor turn a committed sale into an error.
                viewModelScope.launch {
                    runCatching { container.adminNotify.notifySale(sale, stockLeft) }
                }
                onDone()
            }.onFailure {
                processing = false
                // Failures from the store lookup, the session reads or the commit all end here.
                error = it.message ?: "Could not complete the sale."
            }
        }
    }
}
