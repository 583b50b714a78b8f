package alvizo.pewang.company.data

/** Aggregated dashboard analytics. */
data class DashboardReport(
    val todayTotal: Double = 0.0,
    val todayReceipts: Int = 0,
    val todayPieces: Int = 0,
    val yesterdayTotal: Double = 0.0,
    val monthTotal: Double = 0.0,
    val monthReceipts: Int = 0,
    val monthPieces: Int = 0,
    /** Daily points for the last 7 days. */
    val last7: List<DayPoint> = emptyList(),
    /** Revenue split by payment method type. */
    val cashTotal: Double = 0.0,
    val mpesaTotal: Double = 0.0,
    val otherTotal: Double = 0.0,
    val topItems: List<NamedAmount> = emptyList(),
    val cashiers: List<NamedAmount> = emptyList(),
    val lowStock: Int = 0,
    val outOfStock: Int = 0,
) {
    /**
     * Today's change against yesterday; negative when today is behind. With today 1500.0 and
     * yesterday 1200.0 it gives 300.0.
     */
    val todayDelta: Double get() = todayTotal - yesterdayTotal
}
