package alvizo.pewang.company.ui.screens

import alvizo.pewang.company.data.Staff

/** What the sign-in screen shows: the cashier list, the chosen cashier and the PIN typed so far. */
data class SignInState(
    val loading: Boolean = false,
    val error: String? = null,
    val staff: List<Staff> = emptyList(),
    val selected: Staff? = null,
    val pin: String = "",
    val pinError: String? = null,
    val verifying: Boolean = false,
    val signedIn: Boolean = false,
)
