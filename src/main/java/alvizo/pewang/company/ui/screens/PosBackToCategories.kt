/*
 * Exposes the view model's backToCategories call as a function value that takes no arguments.
 */
package alvizo.pewang.company.ui.screens

class PosBackToCategories(
    private val viewModel: PosViewModel
) : () -> Unit {
    override fun invoke() { viewModel.backToCategories() }
}
