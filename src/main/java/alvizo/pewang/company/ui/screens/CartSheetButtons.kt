package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambda singletons used by the POS screen.
object CartSheetButtons {
    /**
     * Entries are plain composable lambdas. The contentDescription strings are what accessibility
     * services read aloud. The minus icon is labelled "Less" so that it is not confused with the
     * delete action.
     */
    internal val lessIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Remove, contentDescription = "Less")
    }

    internal val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = "More")
    }

    /**
     * The delete icon takes the "Remove" description, which stays distinct from the "Less" label
     * above.
     */
    internal val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = "Remove")
    }

    /**
     * The RowScope receiver lets this label go straight into a Row-based content slot.
     */
    internal val holdLabel: @Composable RowScope.() -> Unit = {
        Text("Hold")
    }
}
