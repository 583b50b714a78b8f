/*
 * Shows the receipt of a fixed mixed-payment sale placed in CartHolder.lastSale and checks its
 * lines, total and payment split. It also covers printing over Robolectric's Bluetooth shadows,
 * the no-printer message and sharing a PDF. pairPrinter sets up one bonded device whose socket
 * output feeds a pipe the print test reads. The sale is set before each compose, and the printer
 * link is closed after each test.
 */
package alvizo.pewang.company.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import alvizo.pewang.company.AlvizoApp
import alvizo.pewang.company.FreshApp
import alvizo.pewang.company.ShadowPdfDocument
import alvizo.pewang.company.Stubs
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.PaymentSplit
import alvizo.pewang.company.data.SaleLine
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.printing.ReceiptBrand
import alvizo.pewang.company.ui.screens.ReceiptScreen
import alvizo.pewang.company.ui.theme.AlvizoTheme

/** Grants Bluetooth and pairs one printer, "XP-58 Printer"; returns what is printed on it. */
internal fun pairPrinter(app: AlvizoApp): PipedInputStream {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    // The adapter comes from the app's printer manager, so the device set up here is the one it
    // sees; !! ends the test at once if there is none.
    val adapter = app.container.printer.adapter()!!
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice("00:11:22:33:44:55")
    shadowOf(device).setName("XP-58 Printer")
    // The device is the only bonded one, which is why bondedPrinters().single() holds in the print
    // test.
    shadowOf(adapter).setBondedDevices(setOf(device))
    // The stand-in hands every device the same socket: route its output into a roomy pipe.
    val sink = PipedInputStream(1 shl 16)
    shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(PipedOutputStream(sink))
    return sink
}

/** The receipt of the last sale: shown, printed on Robolectric's Bluetooth stand-in, shared. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp", shadows = [ShadowPdfDocument::class])
class ReceiptTest {
    @get:Rule
    val fresh = FreshApp()
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AlvizoApp>()
    private val c get() = app.container
    private var done = false
    /**
     * Two caps at 800 and one tee at 650 give the 2250 total, and the splits 1000 + 1250 add up to
     * it too; the screen shows it as KSh 2,250.
     */
    private val sale = SaleRecord(
        "sale-1", "SUM25010209150042", "Kamau Cashier",
        listOf(SaleLine("prd-cap-001", "CAP-001", "Baseball Cap", 2, 800.0), SaleLine("prd-kts-001", "KTS-001", "Cartoon Tee", 1, 650.0)),
        2250.0, "mixed", 2300.0, 50.0, "2025-01-02T09:15:00.000Z",
        payments = listOf(PaymentSplit("mpesa", 1000.0, "TKA1B2C3D4"), PaymentSplit("cash", 1250.0)),
    )

    @Before
    fun up() {
        // The receipt screen takes no sale argument, so the sale it shows must be in place before
        // show().
        CartHolder.lastSale = sale
    }

    // The printer manager is one per process: close its link before FreshApp drops it.
    @After
    fun down() {
        runBlocking { c.printer.disconnect() }
    }

    private fun show() = rule.setContent { AlvizoTheme { ReceiptScreen(c) { done = true } } }

    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsLinesAndTotalAndDoneLeaves() {
        show()
        rule.onNodeWithText("2 x Baseball Cap").assertExists()
        rule.onNodeWithText("1 x Cartoon Tee").assertExists()
        rule.onNodeWithText("KSh 2,250").assertExists()
        // Each split shows its label, then its reference when it has one, and the splits are
        // joined by two spaces, a plus and two spaces.
        rule.onNodeWithText("M-Pesa TKA1B2C3D4 KSh 1,000  +  Cash KSh 1,250").assertExists()
        rule.onNodeWithText("Done").performClick()
        assertTrue(done)
    }

    @Test
    fun printsToTheBondedPrinter() {
        val sink = pairPrinter(app)
        val entry = c.printer.bondedPrinters().single()
        // connect gets the device looked up by the bonded entry's address and must report success
        // before the screen opens.
        assertTrue(runBlocking { c.printer.connect(c.printer.adapter()!!.getRemoteDevice(entry.address)) })

        show()
        // Connected, so the receipt prints on arrival; "Print again" prints it once more.
        waitText("Receipt printed")
        rule.onNodeWithText("Print again").performClick()
        val printed = StringBuilder()
        // Each poll drains what the pipe holds, decoding one byte per char with ISO-8859-1 so raw
        // printer bytes survive; splitting on the receipt number yields 3 parts once it has
        // appeared twice, once for the print on arrival and once for Print again.
        rule.waitUntil(15_000) {
            val bytes = ByteArray(sink.available()).also { sink.read(it, 0, it.size) }
            printed.append(String(bytes, Charsets.ISO_8859_1))
            printed.split(sale.receiptNo).size == 3
        }
        assertTrue(printed.contains(Money.formatKes(sale.total)))
    }

    @Test
    fun noPrinterSaysSo() {
        show()
        rule.onNodeWithText("No printer connected. Pair one in Settings, then tap Print.").assertExists()
        rule.onNodeWithText("Print receipt").performClick()
        waitText("No printer paired. Pair one from Settings.")
        rule.onNodeWithText("Print receipt").assertExists()
    }

    @Test
    fun sharesThePdfThroughTheFileProvider() {
        Stubs.start()
        runBlocking { c.store.load() }
        show()
        rule.onNodeWithText("Share PDF").performClick()
        waitText("Opened share sheet with the PDF receipt.")
        // The PDF is written as receipts/<receipt number>.pdf under cacheDir and must not be
        // empty.
        assertTrue(File(app.cacheDir, "receipts/${sale.receiptNo}.pdf").length() > 0)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent; its stream extra is a content URI under the app's
        // FileProvider authority.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("alvizo.pewang.company.fileprovider", uri.authority)
        assertEquals("application/pdf", send.type)
        // The caption names the store the sale was made in, and the receipts' phone.
        assertEquals("ALVIZO\n${ReceiptBrand.LOCATION}\nReceipt ${sale.receiptNo}. Total KSh 2,250.\nTel ${ReceiptBrand.PHONE}",
            send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
