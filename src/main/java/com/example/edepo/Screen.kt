package com.example.edepo

/**
 * OrderPicking is the only case with data; equal orderId values make equal screens.
 */
sealed class Screen {
    data object Scanner : Screen()
    data object Orders : Screen()
    data class OrderPicking(val orderId: String) : Screen()
    data object CycleCount : Screen()
    data object Despatch : Screen()
    data object Returns : Screen()
    data object Login : Screen()
    data object Onboarding : Screen()
    data object Dashboard : Screen()
}
