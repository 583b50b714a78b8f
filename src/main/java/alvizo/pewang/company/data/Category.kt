/*
 * Holds a category's id, name, code, optional gender and active flag, which defaults to true.
 */
package alvizo.pewang.company.data

data class Category(
    val id: String,
    val name: String,
    val code: String,
    val gender: String?,
    val active: Boolean = true,
)
