/*
 * Drives a cashier sign-in screen: load fetches the active staff for the current business, select
 * picks one, and pushDigit and popDigit build a four-digit PIN that submit checks. Each change is
 * written as a new SignInState copy into one flow that the screen observes. load must succeed
 * before there is staff to select. A correct PIN stores the cashier in the session store before
 * signedIn turns true.
 */
package alvizo.pewang.company.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.Staff

class SignInViewModel(private val container: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(SignInState())
    val state: StateFlow<SignInState> = _state.asStateFlow()

    fun load() {
        val context = container.store.context
        // Without a loaded context there is no business id, so the state is replaced outright and
        // no request starts.
        if (context == null) {
            _state.value = SignInState(
                error = "Shop is not loaded yet. Go back and try again.",
            )
            return
        }
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            container.staff.loadActive(context.businessId)
                .onSuccess { _state.value = _state.value.copy(loading = false, staff = it) }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = e.message ?: "Could not load cashiers.",
                    )
                }
        }
    }

    fun select(staff: Staff) {
        _state.value = _state.value.copy(selected = staff, pin = "", pinError = null)
    }

    fun clearSelection() {
        _state.value = _state.value.copy(selected = null, pin = "", pinError = null)
    }

    fun pushDigit(d: Int) {
        val s = _state.value
        // Digits past the fourth are dropped, and so is any input while a check is running.
        if (s.pin.length >= 4 || s.verifying) return
        val next = s.copy(pin = s.pin + d, pinError = null)
        _state.value = next
        // A complete PIN is checked right away
        if (next.pin.length == 4) submit()
    }

    fun popDigit() {
        val s = _state.value
        if (s.pin.isEmpty()) return
        _state.value = s.copy(pin = s.pin.dropLast(1), pinError = null)
    }

    fun submit() {
        val s = _state.value
        val who = s.selected ?: return
        // A second call while verifying returns here, so the auto-submit in pushDigit and a manual
        // submit cannot both start a check.
        if (s.pin.length != 4 || s.verifying) return
        _state.value = s.copy(pinError = null, verifying = true)
        viewModelScope.launch {
            val ok = container.staff.verifyPin(who, _state.value.pin)
            // A wrong PIN empties the field, so the cashier types all four digits again.
            if (!ok) {
                _state.value = _state.value.copy(
                    pin = "",
                    pinError = "PIN is incorrect",
                    verifying = false,
                )
            } else {
                // The session is set before signedIn, so anything that reacts to signedIn finds
                // the cashier already stored.
                container.sessionStore.setActiveCashier(who.id, who.displayName, who.role)
                _state.value = _state.value.copy(verifying = false, signedIn = true)
            }
        }
    }
}
