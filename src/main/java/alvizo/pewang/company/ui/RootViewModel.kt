/*
 * Decides which startup phase the app shows and publishes it as a StateFlow. bootstrap runs on
 * viewModelScope and stops at NeedsSetup if Supabase is not configured. Otherwise it tries sign-in
 * and a store load, tolerating failures in either. Whether store context exists then decides
 * between NeedsSetup and reading the saved cashier: a non-blank id means Ready, otherwise
 * NeedsSignIn. retry resets to Loading and runs the same sequence again.
 */
package alvizo.pewang.company.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.Supabase

class RootViewModel(
    private val container: AppContainer,
) : ViewModel() {
    /**
     * Starts at Loading through the RootState defaults, so observers see a loading phase before
     * bootstrap finishes.
     */
    private val _state = MutableStateFlow(RootState())
    val state: StateFlow<RootState> = _state.asStateFlow()

    fun bootstrap() {
        viewModelScope.launch {
            try {
                if (!Supabase.isConfigured) {
                    _state.value =
                        RootState(
                            phase = RootState.Phase.NeedsSetup,
                            message =
                                "This app is missing store settings. Reinstall from the link your administrator shared.",
                        )
                    return@launch
                }
                // Sign-in and store load failures are tolerated; cached shop data may still allow offline use.
                runCatching {
                    // Caps the sign-in wait at 20 seconds. On timeout withTimeoutOrNull returns
                    // null, and runCatching swallows any thrown error, so startup continues either
                    // way.
                    withTimeoutOrNull(20_000) { Supabase.ensureSignedIn() }
                }
                val storeResult = runCatching { container.store.load() }
                // Store context, not the load result, decides the phase. A failed load with
                // previously saved data still proceeds, while a null context shows the load
                // error's message or the fallback text.
                if (container.store.context == null) {
                    _state.value =
                        RootState(
                            phase = RootState.Phase.NeedsSetup,
                            message =
                                storeResult.exceptionOrNull()?.message
                                    ?: "Could not reach the store server, and this phone has no saved shop data yet. " +
                                    "Connect to Wi-Fi or mobile data once, then you can sell offline.",
                        )
                    return@launch
                }

                // first() reads each flow's current saved value once and does not observe later
                // changes.
                val cashierId = container.sessionStore.activeCashierIdFlow.first()
                val cashierName = container.sessionStore.activeCashierNameFlow.first()
                val cashierRole = container.sessionStore.activeCashierRoleFlow.first()

                _state.value =
                    RootState(
                        phase =
                            if (cashierId.isNullOrBlank()) {
                                RootState.Phase.NeedsSignIn
                            } else {
                                RootState.Phase.Ready
                            },
                        cashierId = cashierId,
                        cashierName = cashierName,
                        cashierRole = cashierRole,
                    )
            } catch (e: Exception) {
                // Failures outside the runCatching blocks, such as reading the session store, end
                // up here and go through the same store-context check.
                if (container.store.context == null) {
                    _state.value =
                        RootState(
                            phase = RootState.Phase.NeedsSetup,
                            message = e.message ?: "Something went wrong during startup.",
                        )
                    return@launch
                }
                val cashierId = container.sessionStore.activeCashierIdFlow.first()
                val cashierName = container.sessionStore.activeCashierNameFlow.first()
                val cashierRole = container.sessionStore.activeCashierRoleFlow.first()
                _state.value =
                    RootState(
                        phase =
                            if (cashierId.isNullOrBlank()) {
                                RootState.Phase.NeedsSignIn
                            } else {
                                RootState.Phase.Ready
                            },
                        cashierId = cashierId,
                        cashierName = cashierName,
                        cashierRole = cashierRole,
                    )
            }
        }
    }

    fun retry() {
        // Resetting to Loading first clears the previous message and cashier fields while
        // bootstrap runs.
        _state.value = RootState(phase = RootState.Phase.Loading)
        bootstrap()
    }
}
