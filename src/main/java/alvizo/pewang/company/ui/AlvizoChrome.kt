/*
 * Shared chrome for the main screens: a tab-switching helper for NavController, keyword-based icon
 * pickers, a connectivity and pending-sales banner, and the bottom tab bar. AlvizoMainTabs builds
 * the visible tab list from MainNav, draws one MainTabItem per tab, highlights the tab equal to
 * nav.current, and passes clicks to nav.onOpen. SyncBanner reads two state flows from AppContainer
 * and hides itself when the device is online and nothing is pending.
 */
package alvizo.pewang.company.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bed
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.DirectionsWalk
import androidx.compose.material.icons.outlined.DryCleaning
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Man
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.Watch
import androidx.compose.material.icons.outlined.Woman
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import alvizo.pewang.company.data.AppContainer
import java.util.Locale

fun NavController.openMainTab(tab: MainTab) {
    val route = currentDestination?.route
    // Re-tapping the tab already shown does nothing, so that tab is neither re-pushed nor reset.
    if (route == tab.route) return
    // Routes of every MainTab are used to tell whether the current destination is a main tab. From
    // any other screen, the back stack is left alone and the tab is pushed on top.
    val mainRoutes = MainTab.entries.map { it.route }.toSet()
    navigate(tab.route) {
        launchSingleTop = true
        // This brings back the state that saveState stored when this tab was last popped by the
        // block below.
        restoreState = true
        // Replace the current main tab instead of stacking tabs, keeping its state for later
        if (route != null && mainRoutes.contains(route)) {
            popUpTo(route) {
                inclusive = true
                saveState = true
            }
        }
    }
}

fun categoryIcon(name: String): ImageVector {
    // Locale.ROOT keeps the lowercasing independent of device language. Matching is by substring,
    // and the first branch that matches wins, so branch order decides the icon.
    val c = name.lowercase(Locale.ROOT)
    return when {
        // Ordering example: "Women's Shoes" becomes "women's shoes", which contains "shoe", so it
        // gets DirectionsWalk before the Woman branch is reached. An empty name matches no branch
        // and falls to Category.
        listOf("shoe", "boot", "sandal").any { c.contains(it) } -> Icons.Outlined.DirectionsWalk
        listOf("bag", "purse", "handbag").any { c.contains(it) } -> Icons.Outlined.ShoppingBag
        listOf("watch", "jewel", "accessor").any { c.contains(it) } -> Icons.Outlined.Watch
        listOf("hat", "cap", "beanie").any { c.contains(it) } -> Icons.Outlined.Face
        listOf("kid", "child", "baby").any { c.contains(it) } -> Icons.Outlined.ChildCare
        listOf("bed", "sheet", "linen", "duvet").any { c.contains(it) } -> Icons.Outlined.Bed
        listOf("sock", "under").any { c.contains(it) } -> Icons.Outlined.DryCleaning
        // This must stay above the Man branch, because "women" also contains "men".
        listOf("women", "ladies", "girl").any { c.contains(it) } -> Icons.Outlined.Woman
        listOf("men", "gents", "boy").any { c.contains(it) } -> Icons.Outlined.Man
        listOf("trouser", "jean", "pant", "dress", "skirt", "shirt", "jacket", "coat", "hoodie", "top", "blouse")
            .any { c.contains(it) } -> Icons.Outlined.Checkroom
        else -> Icons.Outlined.Category
    }
}

/**
 * Returns the phone icon for M-Pesa payments and the generic payments icon for everything else.
 */
fun paymentIcon(isMpesa: Boolean): ImageVector =
    if (isMpesa) Icons.Outlined.PhoneAndroid else Icons.Outlined.Payments

@Composable
fun SyncBanner(container: AppContainer, modifier: Modifier = Modifier) {
    // collectAsState recomposes the banner whenever either flow emits.
    val pending by container.pendingSyncCount.collectAsState()
    val online by container.network.online.collectAsState()
    // The banner is hidden only when both hold: zero pending sales and online. Being offline
    // always shows it, even with nothing queued.
    if (pending <= 0 && online) return
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = if (!online) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Text(
            text = when {
                // The plural suffix follows the count: 1 gives "1 sale waiting", 3 gives "3 sales
                // waiting". The final else branch can only mean online with pending above zero,
                // because the early return covers the other online case.
                !online && pending > 0 ->
                    "$pending sale${if (pending != 1) "s" else ""} waiting. Selling still works. They send when data returns."
                !online -> "No internet. You can still sell. Sales will send when data returns."
                else -> "$pending sale${if (pending != 1) "s" else ""} waiting to send."
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Draws the icon centred on a filled circle of the given size. The null content description marks
 * it as decorative.
 */
@Composable
fun IconWell(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    iconSize: Dp = 22.dp,
    background: Color = MaterialTheme.colorScheme.primaryContainer,
    tint: Color = MaterialTheme.colorScheme.primary,
) {
    Box(
        modifier = modifier
            .size(size)
            .background(background, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, modifier = Modifier.size(iconSize), tint = tint)
    }
}

@Composable
fun AlvizoMainTabs(nav: MainNav, modifier: Modifier = Modifier) {
    // Tab order is fixed. Reports appears only when nav.showReports is true, so the bar shows
    // either four or five tabs.
    val tabs = buildList {
        add(MainTab.Till)
        add(MainTab.Sales)
        add(MainTab.Stock)
        if (nav.showReports) add(MainTab.Reports)
        add(MainTab.Settings)
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is plain equality with nav.current. If the current tab is not in the list,
            // for example Reports while it is hidden, no tab is highlighted.
            tabs.forEach { tab ->
                MainTabItem(
                    tab = tab,
                    selected = tab == nav.current,
                    onClick = { nav.onOpen(tab) },
                )
            }
        }
    }
}

@Composable
private fun RowScope.MainTabItem(
    tab: MainTab,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    // weight(1f) gives each tab an equal share of the row width, whether there are four tabs or
    // five.
    Column(
        modifier = Modifier
            .weight(1f)
            .pressable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box stays 36dp whether or not the tab is selected. Only its background changes, so
        // selecting a tab does not shift the layout.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                    RoundedCornerShape(12.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(tab.icon, contentDescription = tab.label, modifier = Modifier.size(22.dp), tint = tint)
        }
        // Labels are kept to one line and ellipsized, so a long label cannot make one tab taller
        // than the others.
        Text(
            text = tab.label,
            style = MaterialTheme.typography.labelLarge,
            color = tint,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
