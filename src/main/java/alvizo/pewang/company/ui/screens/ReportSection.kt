package alvizo.pewang.company.ui.screens

/**
 * Ordinal and entries order follow declaration order, starting at Hub.
 */
enum class ReportSection {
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
