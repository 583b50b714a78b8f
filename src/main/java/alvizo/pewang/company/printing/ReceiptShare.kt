/*
 * Hands receipt files to other apps on the device. A file is first turned into a content URI
 * through the app's FileProvider on the IO dispatcher, then an ACTION_SEND intent is started on
 * the main thread, either aimed at WhatsApp packages or routed through the system chooser. Sending
 * by SMS instead builds a smsto intent with a text body. Each public method wraps its work in
 * runCatching, so any thrown exception becomes a failed Result, and success carries a status
 * message for the user.
 */
package alvizo.pewang.company.printing

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import alvizo.pewang.company.data.SaleRecord

object ReceiptShare {
    suspend fun shareFile(context: Context, file: File, caption: String, chooserTitle: String): Result<String> {
        return withContext(Dispatchers.IO) {
            runCatching {
                // The authority must match the provider declared for this app. A file outside the
                // provider's configured paths makes this throw, which ends in a failed Result.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                // Activities are started on the main thread, while URI lookup and PDF writing stay
                // on IO.
                withContext(Dispatchers.Main) {
                    val opened = sendChooser(context, uri, caption, chooserTitle)
                    // A false result throws IllegalStateException with this message, which
                    // runCatching returns as the failure.
                    check(opened) { "Could not open a share app." }
                }
                "Opened share sheet."
            }
        }
    }

    suspend fun sharePdf(context: Context, sale: SaleRecord, storeName: String, locationName: String, whatsappOnly: Boolean): Result<String> {
        return withContext(Dispatchers.IO) {
            runCatching {
                val file = ReceiptPdf.write(context, sale, storeName, locationName)
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                val caption = ReceiptPdf.caption(sale, storeName)
                withContext(Dispatchers.Main) {
                    // Falls back to the system chooser when no WhatsApp app takes the intent
                    val opened = if (whatsappOnly) {
                        sendWhatsapp(context, uri, caption) || sendChooser(context, uri, caption, "Share receipt PDF")
                    } else {
                        sendChooser(context, uri, caption, "Share receipt PDF")
                    }
                    check(opened) { "Could not open a share app." }
                }
                if (whatsappOnly) "Opened WhatsApp with the PDF receipt." else "Opened share sheet with the PDF receipt."
            }
        }
    }

    fun sendSms(context: Context, sale: SaleRecord, storeName: String, phoneDigits: String): Result<String> {
        return runCatching {
            // Formatting is stripped before the length check. For example, "(07) 1234 5678"
            // becomes "0712345678" (10 digits, accepted), while "12-34" leaves 4 digits and is
            // rejected.
            val digits = phoneDigits.filter { it.isDigit() }
            check(digits.length >= 9) { "Enter a valid phone number." }
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("smsto:$digits")
                putExtra("sms_body", ReceiptPdf.smsBody(sale, storeName))
            }
            context.startActivity(Intent.createChooser(intent, "Send SMS"))
            "Opened SMS with the receipt."
        }
    }

    private fun sendWhatsapp(context: Context, uri: Uri, caption: String): Boolean {
        // any stops at the first package that starts without throwing. A package that is not
        // installed throws, which counts as false and moves on to the next name.
        return listOf("com.whatsapp", "com.whatsapp.w4b").any { packageName ->
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                // The URI is also set as clipData so that the read-grant flag covers it for the
                // receiving app.
                clipData = ClipData.newRawUri("receipt", uri)
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, caption)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setPackage(packageName)
            }
            runCatching { context.startActivity(intent) }.isSuccess
        }
    }

    private fun sendChooser(context: Context, uri: Uri, caption: String, title: String): Boolean {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            clipData = ClipData.newRawUri("report", uri)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, caption)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching {
            // NEW_TASK is also set on the chooser so it can launch from a context that is not an
            // Activity.
            context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
    }
}
