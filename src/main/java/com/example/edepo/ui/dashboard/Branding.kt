/*
 * Holds a company display name and an optional logo URL; the name has a fixed default and the logo
 * defaults to null.
 */
package com.example.edepo.ui.dashboard

data class Branding(
    val companyName: String = "Acme™ WMS",
    val logoUrl: String? = null
)
