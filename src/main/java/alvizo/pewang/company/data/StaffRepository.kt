/*
 * Keeps a business's staff list in step between the remote inv_staff table and a local cache.
 * Reads go to the server first and refresh the cache. They fall back to cached rows only on an
 * offline failure, and only when the cache is not empty. PIN resets and activation changes are
 * patched remotely, or queued as "staff_patch" ops when offline, and then applied to the cached
 * copy in either case. Adding staff needs a connection, and PIN checks run locally against the
 * stored hash.
 */
package alvizo.pewang.company.data

import org.json.JSONObject
import alvizo.pewang.company.data.local.LocalCache
import alvizo.pewang.company.data.local.QueuedOpEntity

/** Staff loading, editing and PIN verification. */
class StaffRepository(private val cache: LocalCache) {
    /** Fetch staff and cache the list. Falls back to cache offline. */
    suspend fun loadAll(businessId: String): Result<List<Staff>> = runCatching {
        // Offline failures are handled inside runCatching, so any other exception rethrown here
        // ends up as a failed Result.
        try {
            val rows = Supabase.restGet(
                "inv_staff?select=id,display_name,role,pin_hash,active" +
                    "&business_id=eq.$businessId&order=display_name.asc",
            )
            val list = ArrayList<Staff>()
            for (i in 0 until rows.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole load.
                val r = rows.optJSONObject(i) ?: continue
                // Missing columns fall back to defaults: display_name to "Staff", role to
                // "cashier" and active to true.
                val s = Staff(
                    id = r.getString("id"),
                    displayName = r.optString("display_name", "Staff"),
                    role = r.optString("role", "cashier"),
                    pinHash = r.optText("pin_hash"),
                    active = r.optBoolean("active", true),
                )
                list.add(s)
            }
            // The fresh list is cached so that later offline loads, and the cache edits in
            // resetPin and setActive, can find these rows.
            cache.putStaff(list)
            list
        } catch (e: Exception) {
            if (!isOfflineFailure(e)) throw e
            // With an empty cache, the original offline error is rethrown, so the caller gets a
            // failure instead of an empty list.
            cache.getStaff().ifEmpty { throw e }
        }
    }

    /** Active staff only. */
    suspend fun loadActive(businessId: String): Result<List<Staff>> =
        loadAll(businessId).map { it.filter { s -> s.active } }

    /** Verify a 4-digit PIN against the staff row's hash; '0000' when no hash is set. */
    fun verifyPin(staff: Staff, pin: String): Boolean {
        // An inactive member is rejected before the PIN is looked at.
        if (!staff.active) return false
        if (pin.length != 4 || !pin.all { it.isDigit() }) return false
        val hash = staff.pinHash
        // With no stored hash, only "0000" passes; for example, "1234" returns false.
        if (hash.isNullOrBlank()) return pin == "0000"
        // This is an exact string comparison with the output of Ids.sha256Hex, so the stored value
        // must match that format, including letter case.
        return hash == Ids.sha256Hex(pin)
    }

    /** Add a staff member (online). Hashes the PIN. */
    suspend fun addStaff(
        businessId: String,
        name: String,
        role: String,
        pin: String,
    ): Result<Staff> = runCatching {
        if (name.isBlank()) throw IllegalArgumentException("Name is required.")
        if (pin.length != 4 || !pin.all { it.isDigit() }) {
            throw IllegalArgumentException("PIN must be 4 digits.")
        }
        // For example, " Manager " becomes "manager", while an unknown role such as "owner"
        // becomes "cashier".
        val normalizedRole = role.trim().lowercase().let {
            if (it in setOf("admin", "manager", "cashier")) it else "cashier"
        }
        try {
            val body = JSONObject()
                .put("business_id", businessId)
                .put("display_name", name.trim())
                .put("role", normalizedRole)
                .put("pin_hash", Ids.sha256Hex(pin))
                .put("active", true)
            val row = Supabase.restInsert("inv_staff", body)
            // Fields the server echoes back take priority, and the submitted values are the
            // fallbacks; a blank pin_hash is stored as null.
            val staff = Staff(
                id = row.getString("id"),
                displayName = row.optString("display_name", name),
                role = row.optString("role", normalizedRole),
                pinHash = row.optString("pin_hash").ifBlank { null },
                active = true,
            )
            // Adds the new member to the cache without refetching the whole list.
            cache.upsertStaff(staff)
            staff
        } catch (e: Exception) {
            // Only offline failures become this user-facing message; every other error propagates
            // unchanged.
            if (isOfflineFailure(e)) {
                throw IllegalStateException(
                    "Connect to the internet to add a new cashier. " +
                        "Selling still works offline.",
                )
            }
            throw e
        }
    }

    /** Reset a staff member's PIN; requires the catalog-manager role. Queued when offline. */
    suspend fun resetPin(staffId: String, pin: String, actorRole: String): Result<Unit> =
        runCatching {
            // The role check comes first, so an unauthorised caller fails even when the PIN is
            // also invalid.
            Roles.requireCatalogManager(actorRole)
            if (pin.length != 4 || !pin.all { it.isDigit() }) {
                throw IllegalArgumentException("PIN must be 4 digits.")
            }
            // This one hash is used for the remote patch, the queued payload and the cached copy.
            val hash = Ids.sha256Hex(pin)
            try {
                Supabase.restPatch(
                    table = "inv_staff",
                    filter = "id=eq.$staffId",
                    row = JSONObject().put("pin_hash", hash),
                )
            } catch (e: Exception) {
                if (isOfflineFailure(e)) {
                    // The payload holds staffId plus the changed column only; setActive queues the
                    // same kind with an "active" key instead.
                    val payload = JSONObject()
                        .put("staffId", staffId)
                        .put("pin_hash", hash)
                        .toString()
                    cache.enqueueOp(
                        QueuedOpEntity(
                            id = Ids.makeId("op"),
                            createdAt = Ids.nowIso(),
                            kind = "staff_patch",
                            payloadJson = payload,
                        ),
                    )
                } else throw e
            }
            // Runs after both the online and queued paths; if the member is not cached, nothing is
            // updated and no error is raised.
            cache.getStaff().find { it.id == staffId }?.let {
                cache.upsertStaff(it.copy(pinHash = hash))
            }
        }

    /** Activate or deactivate a staff member; requires the catalog-manager role. Queued when offline. */
    suspend fun setActive(staffId: String, active: Boolean, actorRole: String): Result<Unit> =
        runCatching {
            // As in resetPin, the role check comes before any network call or queueing.
            Roles.requireCatalogManager(actorRole)
            try {
                Supabase.restPatch(
                    table = "inv_staff",
                    filter = "id=eq.$staffId",
                    row = JSONObject().put("active", active),
                )
            } catch (e: Exception) {
                if (isOfflineFailure(e)) {
                    val payload = JSONObject()
                        .put("staffId", staffId)
                        .put("active", active)
                        .toString()
                    cache.enqueueOp(
                        QueuedOpEntity(
                            id = Ids.makeId("op"),
                            createdAt = Ids.nowIso(),
                            kind = "staff_patch",
                            payloadJson = payload,
                        ),
                    )
                } else throw e
            }
            // Mirrors the cache update in resetPin, so the local active flag changes even while
            // the patch waits in the queue.
            cache.getStaff().find { it.id == staffId }?.let {
                cache.upsertStaff(it.copy(active = active))
            }
        }
}
