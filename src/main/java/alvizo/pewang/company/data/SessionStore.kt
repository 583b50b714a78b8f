/*
 * Keeps the active cashier's id, name and role in a preferences DataStore and exposes each as a
 * Flow. setActiveCashier writes all three together, and clear wipes them.
 */
package alvizo.pewang.company.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every SessionStore shares one DataStore for this file name.
 */
private val Context.alvizoSession by preferencesDataStore(name = "alvizo_session")

class SessionStore(private val context: Context) {
    private val keyCashierId   = stringPreferencesKey("cashier_id")
    private val keyCashierName = stringPreferencesKey("cashier_name")
    private val keyCashierRole = stringPreferencesKey("cashier_role")

    // Emits null until setActiveCashier runs, and again after clear.
    val activeCashierIdFlow: Flow<String?>   = context.alvizoSession.data.map { it[keyCashierId] }
    val activeCashierNameFlow: Flow<String?> = context.alvizoSession.data.map { it[keyCashierName] }
    val activeCashierRoleFlow: Flow<String?> = context.alvizoSession.data.map { it[keyCashierRole] }

    suspend fun setActiveCashier(id: String, name: String?, role: String) {
        // One edit writes all three keys atomically, so no reader sees one cashier's id beside
        // another's role.
        context.alvizoSession.edit {
            it[keyCashierId] = id
            // A null name is stored as "", so the name flow then yields "" rather than null.
            it[keyCashierName] = name ?: ""
            it[keyCashierRole] = role
        }
    }

    /** Removes every stored session value. */
    suspend fun clear() {
        context.alvizoSession.edit { it.clear() }
    }
}
