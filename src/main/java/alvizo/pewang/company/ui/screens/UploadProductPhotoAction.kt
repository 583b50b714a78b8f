/*
 * Saves an image picked by URI for a product, then attaches the saved result to that product in
 * the catalog. On success it clears the selected product and calls reload with the shared states.
 * Any failure's message goes to errorState.
 */
package alvizo.pewang.company.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CatalogProduct
import alvizo.pewang.company.data.Category

internal suspend fun uploadProductPhotoAction(
    container: AppContainer,
    product: CatalogProduct,
    uri: Uri,
    selectedState: MutableState<CatalogProduct?>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    canManage: Boolean,
    categoriesState: MutableState<List<Category>>,
    productsState: MutableState<List<CatalogProduct>>
) {
    // Both steps share one runCatching. If saveFromUri throws, setPhoto is never called and the
    // error is reported.
    val result = runCatching {
        val uploaded = container.photos.saveFromUri(product.id, uri)
        container.catalog.setPhoto(product, uploaded)
    }
    if (result.isSuccess) {
        // The selection is cleared only after both the save and the attach succeed.
        selectedState.value = null
        reload(
            scope,
            loadingState,
            errorState,
            container,
            canManage,
            categoriesState,
            productsState
        )
    }
    result.exceptionOrNull()?.let { errorState.value = it.message }
}
