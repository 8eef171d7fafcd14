package com.example.edepo

/**
 * OrderPicking is the only case with data; equal orderId values make equal screens. Serializable,
 * so MainActivity can save the current screen across activity recreation.
 */
sealed class Screen : java.io.Serializable {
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
