/*
 * Resolves the active business and its main location from the remote database, then stores the
 * result in the local cache and in memory. Call load before require; when load fails offline, it
 * returns the last known context.
 */
package alvizo.pewang.company.data

import alvizo.pewang.company.data.local.LocalCache

class StoreRepository(private val cache: LocalCache) {
    /**
     * Volatile so a context set by load on one thread is seen by readers on other threads.
     */
    @Volatile
    private var currentContext: StoreContext? = null
    val context: StoreContext? get() = currentContext

    suspend fun load(): StoreContext {
        // Seeds memory from the local cache first, so the offline fallback below has a context
        // even on a fresh start.
        cache.getStore()?.let { currentContext = it }
        return try {
            val businesses = Supabase.restGet(
                "inv_businesses?select=id,name,code,currency,active&code=eq.${enc("SUM")}&limit=1"
            )
            val business = businesses.optJSONObject(0)
                ?: error("ALVIZO business was not found in the store database.")
            // A missing active field counts as active.
            if (!business.optBoolean("active", true)) error("This business is not active.")

            val businessId = business.getString("id")
            val locations = Supabase.restGet(
                "inv_locations?select=id,name,code,active&business_id=eq.$businessId&code=eq.${enc("MAIN")}&limit=1"
            )
            val location = locations.optJSONObject(0)
                ?: error("Main shop location was not found.")
            if (!location.optBoolean("active", true)) error("The shop location is not active.")

            val resolved = StoreContext(
                businessId = businessId,
                businessName = business.optString("name", "ALVIZO"),
                businessCode = business.optString("code", "SUM"),
                locationId = location.getString("id"),
                locationName = location.optString("name", "Main Shop"),
                currency = business.optString("currency", "KES")
            )
            // Cached before being published in memory, so a later load can seed from it and fall
            // back to it.
            cache.putStore(resolved)
            currentContext = resolved
            resolved
        } catch (err: Exception) {
            // When offline, fall back to the last known store context
            val last = currentContext
            // Any other failure, or an offline one with no context loaded, is rethrown to the
            // caller.
            if (isOfflineFailure(err) && last != null) last else throw err
        }
    }

    fun require(): StoreContext =
        currentContext ?: error("Store is not loaded yet.")
}
