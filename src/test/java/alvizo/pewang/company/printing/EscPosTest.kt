/*
 * Checks that EscPos.buildReceipt writes the receipt number, the item name and the grouped total
 * into the printer bytes. It also checks that the byte sequence held in cut appears only when
 * autoCut is true.
 */
package alvizo.pewang.company.printing

import alvizo.pewang.company.data.PaymentSplit
import alvizo.pewang.company.data.SaleLine
import alvizo.pewang.company.data.SaleRecord
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EscPosTest {

    private val cut = byteArrayOf(0x1D, 0x56, 0x41, 0x03)

    /**
     * This is a plain sub-array search. When part is longer than the array, the range is empty and
     * any returns false.
     */
    private fun ByteArray.has(part: ByteArray) = (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }

    @Test
    fun receiptCarriesTheSaleAndCutsOnlyWhenAsked() {
        val sale = SaleRecord("s1", "R-0042", "Amina", listOf(SaleLine("p1", "SKU1", "Denim jacket", 2, 750.0)), 1500.0,
            "cash", 2000.0, 500.0, "2026-12-16T08:00:00Z", payments = listOf(PaymentSplit("cash", 1500.0)))
        val withCut = EscPos.buildReceipt(sale, "SUM SHOP", autoCut = true)
        // ISO_8859_1 maps each byte to exactly one char, so text searches see the raw receipt
        // bytes unchanged.
        val text = String(withCut, Charsets.ISO_8859_1)
        assertTrue(text.contains("R-0042"))
        assertTrue(text.contains("Denim jacket"))
        assertTrue(text.contains("1,500"))
        assertTrue(withCut.has(cut))
        assertFalse(EscPos.buildReceipt(sale, "SUM SHOP", autoCut = false).has(cut))
    }
}
