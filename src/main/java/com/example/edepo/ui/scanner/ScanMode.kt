/*
 * Two scan directions, one of which is passed to processBarcode with each scanned value.
 */
package com.example.edepo.ui.scanner

enum class ScanMode { INBOUND, OUTBOUND }
