package alvizo.pewang.company.ui.screens

/**
 * Passes the gender to setGender unchanged, including null.
 */
private class PosGenderSetter(
    private val viewModel: PosViewModel
) : (String?) -> Unit {
    override fun invoke(gender: String?) { viewModel.setGender(gender) }
}
