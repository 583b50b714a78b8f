/*
 * Exposes the view model's remove call as a function value that takes one String.
 */
package alvizo.pewang.company.ui.screens

class PosRemoveItem(
    private val viewModel: PosViewModel
) : (String) -> Unit {
    override fun invoke(item: String) { viewModel.remove(item) }
}
