package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the SettingCard's outlined action button: a single Text
// showing the caller's actionLabel.
internal class SettingCardActionContent(
    private val actionLabel: String,
) {
    /**
     * Called with the button's RowScope receiver. The label is the only child.
     */
    @Composable
    operator fun invoke(rowScope: RowScope): Unit {
        Text(actionLabel)
    }
}
