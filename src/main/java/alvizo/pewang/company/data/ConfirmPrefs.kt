/*
 * Stores the payment-confirmation settings (base URL, client code and integration key) in a
 * preferences DataStore and reads them back as a ConfirmConfig. save normalizes values before
 * writing, and load fills in gaps: a missing or blank base URL falls back to the bundled string
 * resource, and a missing code or key loads as an empty string.
 */
package alvizo.pewang.company.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import alvizo.pewang.company.R

class ConfirmPrefs(context: Context) {

    private val app = context.applicationContext

    private val keyBase = stringPreferencesKey("base_url")
    private val keyCode = stringPreferencesKey("client_code")
    private val keySecret = stringPreferencesKey("integration_key")

    suspend fun load(): ConfirmConfig {
        val p = app.confirmStore.data.first()
        return ConfirmConfig(
            baseUrl = p[keyBase]?.takeIf { it.isNotBlank() } ?: app.getString(R.string.confirm_app_base_url),
            clientCode = p[keyCode].orEmpty(),
            integrationKey = p[keySecret].orEmpty(),
        )
    }

    suspend fun save(config: ConfirmConfig) {
        app.confirmStore.edit { p ->
            p[keyBase] = config.baseUrl.trim().trimEnd('/')
            p[keyCode] = config.clientCode.trim()
            p[keySecret] = config.integrationKey.trim()
        }
    }
}
