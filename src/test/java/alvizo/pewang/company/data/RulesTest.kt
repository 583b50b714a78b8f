/*
 * Unit checks on the data rules: how payment splits are stored and read back, how a cart discount
 * is folded into line prices before commit, how a staff PIN is checked, and how an offline failure
 * is recognised. Each test builds its own inputs. Only the PIN test touches storage, through an
 * in-memory Room database.
 */
package alvizo.pewang.company.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import java.net.ConnectException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {

    /**
     * Only id, price and stock vary between products built here, and every other constructor
     * argument is fixed.
     */
    private fun product(id: String, price: Double, stock: Int = 10) =
        CatalogProduct(id, "SKU-$id", "Item $id", "c1", "Tops", "TOP", null, null, null, price, stock, 1, "in_stock", true)

    @Test
    fun paymentsEncodeAndDecodeEveryStoredForm() {
        // The first split is spelled "Cash" and the third has amount 0. The decode below expects
        // every method in lower case and the zero split gone, so encode and decode between them
        // must normalise methods and drop empty amounts.
        val encoded = Payments.encode(listOf(PaymentSplit("Cash", 300.0), PaymentSplit("mpesa", 700.0, "QK1"), PaymentSplit("cash", 0.0)))
        assertEquals(listOf(PaymentSplit("cash", 300.0, null), PaymentSplit("mpesa", 700.0, "QK1")), Payments.decode(encoded, "mixed", 1000.0))
        // A stored JSON list wins over the fallback method passed in: "cash" is ignored, and
        // "MPESA" comes back lower-cased.
        assertEquals(listOf(PaymentSplit("mpesa", 50.0, "R9")),
            Payments.decode("""[{"method":"MPESA","amount":50,"reference":"R9"}]""", "cash", 50.0))
        // A stored value that is not JSON becomes the reference of a single split, carrying the
        // fallback method and the full total.
        assertEquals(listOf(PaymentSplit("mpesa", 80.0, "QX2")), Payments.decode("QX2", "mpesa", 80.0))
        // Broken JSON with the cash fallback gives one cash split of the full 80 with no
        // reference, unlike the M-Pesa case above.
        assertEquals(listOf(PaymentSplit("cash", 80.0, null)), Payments.decode("[not json", "cash", 80.0))
        // Two different methods make methodOf report "mixed", whatever fallback was passed to
        // decode.
        assertEquals("mixed", Payments.methodOf(Payments.decode(encoded, "cash", 1000.0)))
    }

    @Test
    fun aDiscountIsSpreadOverTheLinePrices() {
        // The subtotal is 2 × 200 + 600 = 1,000, so a discount of 100 is 10%, giving 180 and 540
        // per unit and 900 in all. The discount is then zeroed because it now lives in the prices.
        val cart = CartState(listOf(CartLine(product("a", 200.0), 2), CartLine(product("b", 600.0), 1)), discountKes = 100.0)
        val priced = cart.pricedForCommit()
        assertEquals(listOf(180.0, 540.0), priced.lines.map { it.unitPrice })
        assertEquals(0.0, priced.discountKes, 0.0)
        assertEquals(900.0, priced.total, 0.001)
        // A discount of 5,000 is larger than the 1,000 subtotal, and the total stops at 0 rather
        // than going negative.
        assertEquals(0.0, cart.copy(discountKes = 5000.0).pricedForCommit().total, 0.001)
    }

    @Test
    fun pinChecks() {
        // StaffRepository needs a LocalCache, so one is built over an in-memory AlvizoDb, which
        // keeps nothing on disk.
        val repo = StaffRepository(alvizo.pewang.company.data.local.LocalCache(
            androidx.room.Room.inMemoryDatabaseBuilder(androidx.test.core.app.ApplicationProvider.getApplicationContext(),
                alvizo.pewang.company.data.local.AlvizoDb::class.java).build()))
        // The stored hash is the SHA-256 hex of the PIN, made with the same Ids helper the
        // repository is checked against.
        val hashed = Staff("s1", "Amina", "cashier", Ids.sha256Hex("4821"), active = true)
        assertTrue(repo.verifyPin(hashed, "4821"))
        assertFalse(repo.verifyPin(hashed, "0000"))
        // An inactive staff member is refused even with the right PIN.
        assertFalse(repo.verifyPin(hashed.copy(active = false), "4821"))
        // With no stored hash, the check is pinned down by example: the four-character "0000"
        // passes and the five-character "00000" fails.
        assertTrue(repo.verifyPin(hashed.copy(pinHash = null), "0000"))
        assertFalse(repo.verifyPin(hashed.copy(pinHash = null), "00000"))
    }

    @Test
    fun offlineFailuresAreFoundThroughWrappedCauses() {
        // The ConnectException sits two causes deep, so the check must walk the cause chain, not
        // just the outer exception.
        assertTrue(isOfflineFailure(RuntimeException("sale failed", IOException(ConnectException("refused")))))
        // No I/O exception appears anywhere here, so the message text alone is enough to count as
        // offline.
        assertTrue(IllegalStateException("Failed to connect to /127.0.0.1").isOfflineFailure())
        assertFalse(isOfflineFailure(IllegalStateException("Not enough stock")))
    }
}
