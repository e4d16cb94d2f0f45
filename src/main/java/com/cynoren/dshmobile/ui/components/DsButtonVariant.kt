/*
 * Chooses which color scheme and border DsButton uses.
 */
package com.cynoren.dshmobile.ui.components

enum class DsButtonVariant { Primary, Info, Ghost, Outline, Danger }
