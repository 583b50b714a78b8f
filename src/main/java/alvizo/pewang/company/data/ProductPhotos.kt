package alvizo.pewang.company.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local storage for product photos, saved inside the app's private files dir.
 */
class ProductPhotos(private val context: Context) {

    private val dir = File(context.applicationContext.filesDir, "product_photos")

    /**
     * One file per product id, so saving again replaces the earlier photo.
     */
    fun fileFor(productId: String) = File(dir, "$productId.jpg")

    /** Copy a picked photo (camera or gallery) in as the product's image; returns the absolute path. */
    suspend fun saveFromUri(productId: String, uri: Uri): String =
        withContext(Dispatchers.IO) {
            // Creates the folder on first save; later calls leave it as is.
            dir.mkdirs()
            val target = fileFor(productId)
            val input = context.applicationContext.contentResolver.openInputStream(uri)
                ?: error("Could not read that photo.")
            // The output stream truncates any existing file, and both streams close even if
            // copying fails.
            input.use { inp -> FileOutputStream(target).use { out -> inp.copyTo(out) } }
            target.absolutePath
        }
}
