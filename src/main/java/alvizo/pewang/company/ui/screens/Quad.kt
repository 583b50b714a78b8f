package alvizo.pewang.company.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only this file can build one; action may be null.
 */
private data class Quad(
    val icon: ImageVector,
    val title: String,
    val body: String,
    val action: String?,
)
