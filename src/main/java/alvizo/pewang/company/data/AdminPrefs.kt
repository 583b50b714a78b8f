/*
 * Persists admin alert settings in a preferences DataStore. load reads one snapshot into an
 * AdminConfig, save writes the phones and both flags, and markDigest writes only the digest key.
 */
package alvizo.pewang.company.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The delegate gives one file-backed store that every AdminPrefs instance shares.
 */
private val Context.adminStore by preferencesDataStore(name = "alvizo_admin")

/** Admin SMS numbers and which alerts they get. */
data class AdminConfig(
    val phones: List<String> = emptyList(),
    val saleAlerts: Boolean = true,
    val periodicAlerts: Boolean = true,
    val lastDigestKey: String? = null,
)

class AdminPrefs(context: Context) {

    private val app = context.applicationContext

    private val keyPhones = stringPreferencesKey("phones")
    private val keySaleAlerts = booleanPreferencesKey("sale_alerts")
    private val keyPeriodic = booleanPreferencesKey("periodic_alerts")
    private val keyDigest = stringPreferencesKey("last_digest_key")

    suspend fun load(): AdminConfig {
        val p = app.adminStore.data.first()
        // Phones are stored as one comma string, so "111, ,222" loads as [111, 222] and a missing
        // key loads as an empty list. Flags that were never saved read as true.
        return AdminConfig(
            phones = p[keyPhones].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() },
            saleAlerts = p[keySaleAlerts] ?: true,
            periodicAlerts = p[keyPeriodic] ?: true,
            lastDigestKey = p[keyDigest],
        )
    }

    // lastDigestKey is not written here, so saving keeps whatever markDigest stored.
    suspend fun save(config: AdminConfig) {
        app.adminStore.edit { p ->
            p[keyPhones] = config.phones.joinToString(",") { it.trim() }
            p[keySaleAlerts] = config.saleAlerts
            p[keyPeriodic] = config.periodicAlerts
        }
    }

    suspend fun markDigest(key: String) {
        app.adminStore.edit { p -> p[keyDigest] = key }
    }
}
