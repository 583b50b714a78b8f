package alvizo.pewang.company.ui.screens

import java.time.LocalDate
import java.time.format.DateTimeFormatter

object DateUtils {
    /** Title of a day's group in the sales list, with its number of sales. */
    fun dayHeaderLabel(day: LocalDate, today: LocalDate, fmt: DateTimeFormatter, count: Int): String {
        // LocalDate compares by value, and "Today" is checked first. Any date two or more days
        // before today falls through to fmt.
        val title = when (day) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> day.format(fmt)
        }
        return "$title  ·  $count sale${if (count != 1) "s" else ""}"
    }
}
