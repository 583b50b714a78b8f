package alvizo.pewang.company.data

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.first

/**
 * Survives restarts: serializes the open POS cart as one JSON string so a
 * cashier's in-progress sale isn't lost if the app is killed.
 */
class CartPersist(context: Context) {
    private val app = context.applicationContext
    private val keyCart: Preferences.Key<String> = stringPreferencesKey("open_cart")

    suspend fun load(): CartState {
        val raw = app.alvizoCartStore.data.first()[keyCart]
        // Missing, blank or unparsable stored JSON all yield an empty cart instead of throwing.
        if (raw.isNullOrBlank()) return CartState()
        return runCatching { cartFromJson(raw) }.getOrDefault(CartState())
    }

    /**
     * Replaces the whole stored cart string each time, so the last save wins.
     */
    suspend fun save(cart: CartState) {
        app.alvizoCartStore.edit { prefs ->
            prefs[keyCart] = cart.toJson().toString()
        }
    }
}
