/*
 * Sign-in happens in two steps on one screen: a list of the shop's cashiers, then a PIN pad for
 * the one picked. SignInScreen owns a SignInViewModel, starts its load, and redraws from its
 * state. A single when picks which view shows, and a selected cashier outranks the loading, error
 * and empty views. Taps go straight to the view model through select, pushDigit, popDigit and
 * clearSelection. Success is reported upward only once state.signedIn turns true, and the top bar
 * is built from composable lambdas held in SignInSlots.
 */
package alvizo.pewang.company.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.Roles
import alvizo.pewang.company.data.Staff
import alvizo.pewang.company.ui.EmptyState
import alvizo.pewang.company.ui.ErrorState
import alvizo.pewang.company.ui.IconWell
import alvizo.pewang.company.ui.LoadingState
import alvizo.pewang.company.ui.pressable

/**
 * Cashier sign-in: pick a name from the shop's active staff, then type the 4-digit PIN.
 * [onSignedIn] gets the cashier's role once the PIN is accepted and the session is stored.
 */
@Composable
fun SignInScreen(container: AppContainer, onSignedIn: (role: String) -> Unit) {
    // The factory runs only when no SignInViewModel is stored for this owner yet, so the container
    // is captured once and the same view model survives recomposition.
    val vm = viewModel { SignInViewModel(container) }
    val state by vm.state.collectAsState()
    // Keyed on vm, so load runs once when this view model first enters composition, not on every
    // recomposition; the Retry buttons call load again directly.
    LaunchedEffect(vm) { vm.load() }
    // Keyed on signedIn, so the callback fires when it turns true; if no cashier is selected at
    // that moment, nothing is reported.
    LaunchedEffect(state.signedIn) {
        if (state.signedIn) state.selected?.let { onSignedIn(it.role) }
    }
    // Back from the PIN pad returns to the cashier list.
    BackHandler(enabled = state.selected != null) { vm.clearSelection() }

    Scaffold(topBar = SignInSlots.topBar) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val who = state.selected
            // Order matters: a chosen cashier shows the PIN pad even while a reload runs or an
            // error is set; only without a selection do loading, error, empty and the list follow,
            // in that order.
            when {
                who != null -> PinPad(who, state, vm)
                state.loading -> LoadingState("Loading cashiers...")
                // state is a local delegated property, so the null check in this branch cannot
                // smart-cast it; the elvis gives Text a non-null string.
                state.error != null -> ErrorState("Could not load cashiers", state.error ?: "", onRetry = vm::load)
                state.staff.isEmpty() ->
                    EmptyState("No cashiers yet", "Ask Admin to add cashiers.", actionLabel = "Retry", onAction = vm::load)
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { Text("Who is selling?", style = MaterialTheme.typography.titleMedium) }
                    // Keys must be unique in the list, so two staff with the same id would make
                    // LazyColumn throw; the key also keeps each card tied to its staff member when
                    // the list changes.
                    items(state.staff, key = { it.id }) { staff ->
                        Card(
                            modifier = Modifier.fillMaxWidth().pressable { vm.select(staff) },
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        ) {
                            Row(
                                Modifier.padding(16.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                IconWell(Icons.Outlined.Person)
                                Column {
                                    Text(staff.displayName, fontWeight = FontWeight.SemiBold)
                                    Text(Roles.label(staff.role), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PinPad(who: Staff, state: SignInState, vm: SignInViewModel) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(who.displayName, style = MaterialTheme.typography.titleLarge)
        Text("Enter your 4-digit PIN", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // There are always four dots, and a dot is filled while its index is below the PIN
            // length, so 2 digits typed fill the first two; a PIN longer than four would show all
            // four filled.
            repeat(4) { i ->
                val filled = i < state.pin.length
                Surface(
                    modifier = Modifier.size(16.dp),
                    shape = CircleShape,
                    color = if (filled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                ) {}
            }
        }
        // The fixed 24dp height keeps the keypad from shifting when the spinner or error text
        // appears or goes; while verifying, the spinner hides any earlier pinError.
        Box(Modifier.height(24.dp), contentAlignment = Alignment.Center) {
            when {
                state.verifying -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                state.pinError != null -> Text(state.pinError, color = MaterialTheme.colorScheme.error)
            }
        }
        // The keypad layout is given as data: null is an empty gap at bottom left, -1 is the
        // backspace key, and every other number is a digit key that sends that number to
        // pushDigit.
        listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9), listOf(null, 0, -1)).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { key ->
                    val keyModifier = Modifier.size(width = 84.dp, height = 56.dp)
                    when (key) {
                        null -> Box(keyModifier)
                        -1 -> TextButton(onClick = vm::popDigit, modifier = keyModifier) {
                            Icon(Icons.AutoMirrored.Outlined.Backspace, contentDescription = "Delete digit")
                        }
                        else -> FilledTonalButton(onClick = { vm.pushDigit(key) }, modifier = keyModifier) {
                            Text("$key", style = MaterialTheme.typography.titleLarge)
                        }
                    }
                }
            }
        }
        // Clearing the selection makes the when in SignInScreen show the cashier list again, the
        // same as the back gesture.
        TextButton(onClick = vm::clearSelection) { Text("Choose another cashier") }
    }
}

/**
 * Each lambda is built once and shared; topBar renders the top app bar.
 */
object SignInSlots {
    /**
     * These lambdas are fields of an object, so each is created once for the process and passed by
     * reference on every recomposition.
     */
    internal val title: @Composable () -> Unit = { SignInTitle() }
    internal val navigationIcon: @Composable () -> Unit = { SignInLockIcon() }
    internal val topBar: @Composable () -> Unit = { SignInTopBar() }
}

/** Title slot of the sign-in top bar. */
@Composable
internal fun SignInTitle() {
    Text("Sign in", fontWeight = FontWeight.SemiBold)
}

/** Navigation-icon slot of the sign-in top bar: a lock, since it captures no callback. */
@Composable
internal fun SignInLockIcon() {
    // contentDescription is null, so accessibility services treat the lock as decoration; it has
    // no click handler.
    Icon(Icons.Outlined.Lock, contentDescription = null, modifier = Modifier.padding(horizontal = 12.dp))
}

/**
 * TopAppBar is marked experimental in Material 3, so the opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SignInTopBar() {
    // Slot contents come from title and navigationIcon.
    TopAppBar(
        title = SignInSlots.title,
        navigationIcon = SignInSlots.navigationIcon,
        colors =
            TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
            ),
    )
}
