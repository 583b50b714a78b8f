package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambda singletons used by the POS screen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$PosScreenKt` {
    /**
     * Each entry is built once and held here, so every composition reuses the same instance. The
     * false argument creates it untracked, because its body never changes after creation. The
     * unchecked cast picks the call shape the slot expects: two arguments (Composer, Int) for
     * plain content.
     */
    internal val `lambda-1`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -199278432,
            false,
            `ComposableSingletons$PosScreenKt$1`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda-2`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1584488553,
            false,
            `ComposableSingletons$PosScreenKt$12`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda-3`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            704987864,
            false,
            `ComposableSingletons$PosScreenKt$14`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda-4`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            155515366,
            false,
            `ComposableSingletons$PosScreenKt$15`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    /**
     * Three-argument shape (RowScope, Composer, Int): this entry fills a slot whose content runs
     * inside a RowScope receiver, such as button content.
     */
    internal val `lambda-5`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            843405274,
            false,
            `ComposableSingletons$PosScreenKt$16`.INSTANCE,
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda-6`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1747985928,
            false,
            `ComposableSingletons$PosScreenKt$17`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda-7`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1321315575,
            false,
            `ComposableSingletons$PosScreenKt$18`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda-8`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            978672130,
            false,
            `ComposableSingletons$PosScreenKt$19`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda-9`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1916877435,
            false,
            `ComposableSingletons$PosScreenKt$20`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda-10`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1865571490,
            false,
            `ComposableSingletons$PosScreenKt$2`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda-11`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1550430709,
            false,
            `ComposableSingletons$PosScreenKt$3`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda-12`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            82010958,
            false,
            `ComposableSingletons$PosScreenKt$4`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda-13`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -442228301,
            false,
            `ComposableSingletons$PosScreenKt$5`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    /**
     * From here on, entries are plain composable lambdas with no wrapping. The contentDescription
     * strings are what accessibility services read aloud. The minus icon is labelled "Less" so
     * that it is not confused with the delete action.
     */
    internal val `lambda-14`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Remove, contentDescription = "Less")
    }

    internal val `lambda-15`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = "More")
    }

    /**
     * The delete icon takes the "Remove" description, which stays distinct from the "Less" label
     * above.
     */
    internal val `lambda-16`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = "Remove")
    }

    /**
     * The RowScope receiver lets this label go straight into a Row-based content slot.
     */
    internal val `lambda-17`: @Composable RowScope.() -> Unit = {
        Text("Hold")
    }

    internal val `lambda-18`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -789814038,
            false,
            `ComposableSingletons$PosScreenKt$10`.INSTANCE,
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda-19`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1965364242,
            false,
            `ComposableSingletons$PosScreenKt$11`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    internal val `lambda-20`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1535730247,
            false,
            `ComposableSingletons$PosScreenKt$13`.INSTANCE,
        ) as Function2<Composer, Int, Unit>
}
