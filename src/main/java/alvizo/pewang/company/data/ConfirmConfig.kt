package alvizo.pewang.company.data

// --- Confirm App (M-Pesa confirmation) -------------------------------------

/** Credentials for the Confirm App integration. User pastes these in Settings. */
data class ConfirmConfig(
    val baseUrl: String = "https://payments.example",
    val clientCode: String = "",
    val integrationKey: String = "",
) {
    val isReady: Boolean get() = clientCode.isNotBlank() && integrationKey.isNotBlank()
}
