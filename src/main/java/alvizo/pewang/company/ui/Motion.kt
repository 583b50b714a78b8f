package alvizo.pewang.company.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/** Forward navigation: new screen slides in from the right with a quick fade. */
fun alvizoEnter(): EnterTransition =
    fadeIn(tween(220)) + slideInHorizontally(tween(280)) { it / 10 }

/**
 * Forward exit only fades, so the old screen stays put while the new one slides over it.
 */
fun alvizoExit(): ExitTransition = fadeOut(tween(160))

/** Back navigation: the revealed screen fades in while the leaving one slides out to the right. */
fun alvizoPopEnter(): EnterTransition = fadeIn(tween(200))

/**
 * The offset is a tenth of the width: on a 1080 px wide screen it slides 108 px. The fade ends at
 * 160 ms, before the 260 ms slide finishes.
 */
fun alvizoPopExit(): ExitTransition =
    fadeOut(tween(160)) + slideOutHorizontally(tween(260)) { it / 10 }

/**
 * Adds a subtle press-squeeze (springy scale) to a clickable element,
 * without a ripple indication.
 */
@Composable
fun Modifier.pressable(enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // The same source is passed to clickable, which is how presses reach the pressed state.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A disabled element never squeezes, even while pressed.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.97f else 1f,
        animationSpec = spring(stiffness = Spring.StiffnessMedium),
        label = "press",
    )
    // graphicsLayer scaling leaves layout size unchanged, so neighbours do not shift.
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
}

/**
 * Springy scale-up plus an animated rounded border in [color] while
 * [highlighted] is set.
 */
@Composable
fun Modifier.pulseHighlight(highlighted: Boolean, color: Color): Modifier {
    val scale by animateFloatAsState(
        targetValue = if (highlighted) 1.04f else 1f,
        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
        label = "pulseScale",
    )
    val border by animateFloatAsState(
        targetValue = if (highlighted) 3f else 0f,
        animationSpec = tween(220),
        label = "pulseBorder",
    )
    // The border is dropped below 0.5 dp so the last frames of the 220 ms fade-out draw no
    // hairline.
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .then(if (border > 0.5f) Modifier.border(border.dp, color, RoundedCornerShape(14.dp)) else Modifier)
}
