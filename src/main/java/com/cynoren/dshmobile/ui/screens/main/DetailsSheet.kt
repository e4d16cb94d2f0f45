package com.cynoren.dshmobile.ui.screens.main

/** Which details sheet to show: models or presets. */
internal enum class DetailsSheet { Models, Presets }
