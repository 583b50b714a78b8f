/*
 * Draws one day's header in a lazy list. The label comes from DateUtils.dayHeaderLabel, which is
 * given the day, today's date, the formatter and the number of that day's sales. The label is
 * followed by the sum of those sales' totals, formatted with Money.formatKes. The scope parameter
 * is unused, and all data arrives through the constructor.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.ui.theme.Orange

class DayHeaderItem(
    private val day: LocalDate,
    private val today: LocalDate,
    private val dayFmt: DateTimeFormatter,
    private val rows: List<SaleRecord>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // The Surface paints the screen's background colour behind the text, so the header has an
        // opaque background.
        Surface(color = MaterialTheme.colorScheme.background) {
            val dayTitle = DateUtils.dayHeaderLabel(day, today, dayFmt, rows.size)
            // An empty rows list sums to zero, so a day with no sales shows a zero total.
            val dayTotal = rows.sumOf { it.total }
            Text(
                "$dayTitle  ·  ${Money.formatKes(dayTotal)}",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                color = Orange,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
