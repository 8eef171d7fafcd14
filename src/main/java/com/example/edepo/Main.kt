package com.example.edepo

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** The first key of MainNavigation's back stack. */
@Serializable
data object Main : NavKey
