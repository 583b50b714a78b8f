package alvizo.pewang.company.data

/** A named total together with its quantity. */
data class NamedAmount(val name: String, val amount: Double, val qty: Int)
