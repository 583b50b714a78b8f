package alvizo.pewang.company.ui.screens
