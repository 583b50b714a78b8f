/*
 * Exposes setGender as a function value and passes a null gender through unchanged.
 */
package alvizo.pewang.company.ui.screens

class PosGenderSetter(
    private val viewModel: PosViewModel
) : (String?) -> Unit {
    override fun invoke(gender: String?) { viewModel.setGender(gender) }
}
