/*
 * Carries four integer counts for products, low stock, and today's inbound and outbound, each
 * defaulting to zero when not supplied.
 */
package com.example.edepo.ui.dashboard

data class DashboardStats(
    val totalProducts: Int = 0,
    val lowStockCount: Int = 0,
    val todayInbound: Int = 0,
    val todayOutbound: Int = 0
)
