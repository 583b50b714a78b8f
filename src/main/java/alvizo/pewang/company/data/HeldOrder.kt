package alvizo.pewang.company.data

/** A parked sale: the cart put aside at the till, to be resumed later. */
data class HeldOrder(
    val id: String,
    val createdAt: String,
    val note: String?,
    val cart: CartState,
)
