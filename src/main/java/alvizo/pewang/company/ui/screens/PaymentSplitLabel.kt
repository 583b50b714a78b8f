package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.PaymentSplit
import alvizo.pewang.company.ui.paymentIcon

/** One payment leg of a sale card: method icon, label and amount. */
@Composable
fun PaymentSplitLabel(split: PaymentSplit) {
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(paymentIcon(split.isMpesa), contentDescription = null, modifier = Modifier.size(14.dp))
        Text("${split.label()} ${Money.formatKes(split.amount)}", style = MaterialTheme.typography.labelSmall)
    }
}
