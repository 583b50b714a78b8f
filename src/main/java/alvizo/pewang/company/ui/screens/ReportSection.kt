package alvizo.pewang.company.ui.screens

/**
 * File-private; ordinal and entries order follow declaration order, starting at Hub.
 */
private enum class ReportSection {
    Hub,
    Today,
    Month,
    Week,
    Pay,
    Items,
    Stock,
    Staff,
    Pdf,
}
