/*
 * Ten string constants used as route keys; each value must differ from the others so routes can be
 * told apart.
 */
package alvizo.pewang.company.ui

object Routes {
    const val Splash = "splash"
    const val Setup = "setup"
    const val SignIn = "signin"
    const val Dashboard = "dashboard"
    const val Pos = "pos"
    const val Checkout = "checkout"
    const val Receipt = "receipt"
    const val Inventory = "inventory"
    const val History = "history"
    const val Settings = "settings"
}
