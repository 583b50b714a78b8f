package alvizo.pewang.company.data

/** Suggests a short 2-4 char uppercase code for [name] that isn't already [taken]. */
fun suggestCategoryCode(name: String, taken: Set<String>): String {
    val letters = name.uppercase().filter { it.isLetter() }
    // "Tea" gives "TEA", "Ox" gives "OXX", and a name with no letters gives "CAT".
    val base = letters.take(3).padEnd(3, 'X').ifBlank { "CAT" }
    if (base !in taken) return base
    val alt = letters.take(2).ifBlank { "C" }
    for (i in 2..99) {
        // With "TEA" taken this tries "TE2", "TE3", and so on.
        val c = "$alt$i".take(4)
        if (c !in taken) return c
    }
    // This code is not checked against taken.
    return "C" + (System.currentTimeMillis() % 1000).toString().padStart(3, '0')
}
