package alvizo.pewang.company.data

/** A staff member with their role and optional PIN hash. */
data class Staff(
    val id: String,
    val displayName: String,
    val role: String,
    val pinHash: String?,
    val active: Boolean,
) {
    /**
     * This is derived from role on every read, so it stays out of equals and copy.
     */
    val canManageCatalog: Boolean get() = Roles.canManageCatalog(role)
}
