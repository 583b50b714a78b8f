/*
 * Immutable startup state: a phase from Loading through Ready, plus the active cashier's details
 * and an optional user-facing message.
 */
package alvizo.pewang.company.ui

data class RootState(
    val phase: Phase = Phase.Loading,
    val cashierId: String? = null,
    val cashierName: String? = null,
    val cashierRole: String? = null,
    val message: String? = null,
) {
    enum class Phase {
        Loading,
        NeedsSetup,
        NeedsSignIn,
        Ready,
    }
}
