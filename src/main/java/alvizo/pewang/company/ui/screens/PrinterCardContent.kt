package alvizo.pewang.company.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The card content PrinterItem picks; action may be null.
 */
data class PrinterCardContent(
    val icon: ImageVector,
    val title: String,
    val body: String,
    val action: String?,
)
