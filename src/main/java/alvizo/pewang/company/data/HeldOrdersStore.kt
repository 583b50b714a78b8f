/*
 * Keeps held orders as one JSON array string under a single key in the alvizoCartStore DataStore.
 * Reads come through flow, which decodes that string on each emission. hold and remove each decode
 * the current list inside an edit block, change it and write it back encoded, so every change
 * reads and rewrites the whole key.
 */
package alvizo.pewang.company.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class HeldOrdersStore(context: Context) {

    private val app = context.applicationContext
    private val keyHeld = stringPreferencesKey("held_orders")

    val flow: Flow<List<HeldOrder>> =
        app.alvizoCartStore.data.map { prefs -> decode(prefs[keyHeld]) }

    suspend fun all(): List<HeldOrder> = flow.first()

    suspend fun hold(cart: CartState, note: String? = null): HeldOrder {
        val order = HeldOrder(id = Ids.makeId("hold"), createdAt = Ids.nowIso(), note = note, cart = cart)
        app.alvizoCartStore.edit { prefs ->
            val list = decode(prefs[keyHeld]).toMutableList()
            // Putting the new order at index 0 keeps it through the trim below, so when 80 are
            // already stored the oldest one is dropped.
            list.add(0, order)
            // Newest first, at most 80 held orders are kept
            prefs[keyHeld] = encode(list.take(80))
        }
        return order
    }

    suspend fun remove(id: String) {
        app.alvizoCartStore.edit { prefs ->
            val list = decode(prefs[keyHeld]).filter { it.id != id }
            prefs[keyHeld] = encode(list)
        }
    }

    private fun encode(list: List<HeldOrder>): String {
        val arr = JSONArray()
        list.forEach { h ->
            arr.put(JSONObject().put("id", h.id).put("createdAt", h.createdAt).put("note", h.note).put("cart", h.cart.toJson()))
        }
        return arr.toString()
    }

    private fun decode(raw: String?): List<HeldOrder> {
        // A missing or blank value gives an empty list, and any exception while parsing discards
        // the whole list rather than failing.
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val cart = cartFromJson(o.optJSONObject("cart")?.toString() ?: "")
                    // Entries whose cart has no lines are skipped here, so the next write drops
                    // them from storage.
                    if (cart.lines.isEmpty()) continue
                    add(HeldOrder(o.optString("id"), o.optString("createdAt"), o.optString("note").takeIf { it.isNotBlank() }, cart))
                }
            }
        }.getOrDefault(emptyList())
    }
}
