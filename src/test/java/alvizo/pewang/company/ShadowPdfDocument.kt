package alvizo.pewang.company

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no native PDF writer, so PdfDocument reports "document is closed!". This test
 * shadow draws each page on a bitmap canvas and writes a PDF header with the page count. Use with
 * `@Config(shadows = [ShadowPdfDocument::class])`.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var pages = 0

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        pages++
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        return PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(canvas, info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun writeTo(out: OutputStream) = out.write("%PDF-1.4\n% pages: $pages\n%%EOF\n".toByteArray())

    @Implementation
    fun close() = Unit
}
