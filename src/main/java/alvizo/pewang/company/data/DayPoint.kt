package alvizo.pewang.company.data

import java.time.LocalDate

/** A single day's sales totals. */
data class DayPoint(val date: LocalDate, val total: Double, val receipts: Int, val pieces: Int)
