package alvizo.pewang.company.ui

/** Bottom-nav state for a destination: the active tab, whether Reports shows, and how to open a tab. */
data class MainNav(
    val current: MainTab,
    val showReports: Boolean,
    val onOpen: (MainTab) -> Unit,
)
