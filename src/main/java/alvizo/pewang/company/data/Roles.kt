/*
 * Turns free-form role strings, trimmed and compared without regard to case, into permission
 * checks and display labels.
 */
package alvizo.pewang.company.data

/**
 * Catalog admin (price, SKU, stock changes) = owner, admin, manager only.
 */
object Roles {
    private val catalogManagers = setOf("owner", "admin", "manager")

    fun canManageCatalog(role: String?): Boolean =
        role?.trim()?.lowercase() in catalogManagers

    fun canViewReports(role: String?): Boolean =
        canManageCatalog(role)

    /**
     * Throws IllegalStateException for any role outside the three catalog roles.
     */
    fun requireCatalogManager(role: String?) {
        check(canManageCatalog(role)) {
            "Only Admin or Manager can change prices, add SKUs, or adjust stock. Sign in as Admin."
        }
    }

    /**
     * Unknown non-blank roles are shown exactly as given, untrimmed. Null or blank becomes Staff.
     */
    fun label(role: String?): String = when (role?.trim()?.lowercase()) {
        "admin" -> "Admin"
        "owner" -> "Owner"
        "manager" -> "Manager"
        "cashier" -> "Cashier"
        else -> role?.ifBlank { null } ?: "Staff"
    }
}
