/*
 * Identifies the resolved business and shop location, plus the business currency.
 */
package alvizo.pewang.company.data

data class StoreContext(
    val businessId: String,
    val businessName: String,
    val businessCode: String,
    val locationId: String,
    val locationName: String,
    val currency: String
)
